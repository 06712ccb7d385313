/*
 * Renders an admin form that links users to groups. All output is written through the request's
 * writer: a heading, then a form tied to the GdoSysUsers item with a hidden xid field, then a
 * table filled by LoadManyManyCtl, then an Update button and the form's end. The button is live
 * only when the request allows editing; otherwise a disabled variant is shown. bCanCacheResult
 * starts false and nothing here sets it, so canCacheResult reports false unless other code changes
 * the field.
 */
package com.cyroro.gems.bbb.jsp.snip.admin;

import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.htm.Form;
import com.cyroro.gems.bbb.htm.WigHidden;
import com.cyroro.gems.bbb.htm.WigSubmit;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.ut.LoadManyManyCtl;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Emitter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class LoadUserAndGroups implements GemsJSP { // Snippet:admin.LoadUserAndGroups --------------------

  /**
   * Nothing here assigns this, so getCacheKey returns null unless other code sets it.
   */
  String  sCacheKey;
  boolean bCanCacheResult=false;
  @Override
  public boolean canCacheResult() { return bCanCacheResult; }
  public String  getCacheKey(  ) { return sCacheKey; }

  public void gen( Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception {
    final B3Req oR = (B3Req)oRP;
    final GemsWriter out = oOut;

    // This must run before any gemsWrite call, because those calls write to the writer held by the
    // request.
    oR.setGemsWriter(oOut);
    out.write( "\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.admin.LoadUserAndGroups ts=2010-Mar-08 16:32:04 -->\r\n" );
oR.gemsWrite( "\r\n" );
oR.gemsWrite( "\r\n\r\n" );
String sButton = "Update";

          GdoItemModel oIM    = (GdoItemModel)oR.fetch(GdoItemModel.class, "GdoSysUsers");
          Emitter      oEm    = new Emitter() {

              String str( String sS ) { return (sS==null?"&nbsp;":sS ); }

              @Override
              public String emit(Object oO, EmitContext oEC ) throws Exception {
                  B3Req        oR    = (B3Req) oEC.oR;
                  StringBuffer oSB   = new StringBuffer();
                  return oSB + "";
              }
          };

oR.gemsWrite( "\r\n\r\n" );
oR.gemsWrite( "<h4 class=selected-title>Selected X...." );
oR.gemsWrite( "</h4>\r\n\r\n" );

Form oForm = oR.startForm("User-Group", "link-form", "table=Users");
oR.gemsWrite( "\r\n" );
// The .item pair is added before the form is printed on the next lines, so the printed form can
// carry it.
oForm.addFormTokenPair(".item", "GdoSysUsers");
oR.gemsWrite( "\r\n" );
oR.getGemsWriter().print( ""+oForm );
oR.gemsWrite( "\r\n" );
oR.getGemsWriter().print( ""+oR.addWidget(WigHidden.class, "name=xid", null, null, null) );
oR.gemsWrite( "\r\n" );
// This token is added through oR.getForm() after the form tag has already been printed.
oR.getForm().addFormFldToken("xid", "targ", "{SKIP}");
oR.gemsWrite( "\r\n\r\n" );

oR.gemsWrite( "<table class=standard>\r\n  " );
oR.getGemsWriter().print( "" );
oR.gemsWrite( "\r\n  " );
// The table rows come from LoadManyManyCtl, which is given the UserGroups, Users and SysGroups
// names along with the GroupName and Title column names.
oR.getGemsWriter().print( LoadManyManyCtl.emit(oR, 0, "UserGroups", "Users", "SysGroups", "GroupName", "Title", 1001) );
oR.gemsWrite( "\r\n" );
oR.gemsWrite( "</table>\r\n\r\n" );
// Editors get a button whose click runs haveSubmit in mode Update. Everyone else gets a disabled
// "Update(d)" button whose onclick returns BBB.demoMessage().
if( oR.getCanEdit() ) {
oR.gemsWrite( "\r\n  " );
oR.getGemsWriter().print( ""+oR.addWidget(WigSubmit.class, "name="+ sButton + ";join=msg-area;class='submit-vbl-action submit-button'", null, null, "f=haveSubmit;"+"on=click;"+"mode="+ sButton) );
oR.gemsWrite( "\r\n" );
} else {
oR.gemsWrite( "\r\n  " );
oR.getGemsWriter().print( ""+oR.addWidget(WigSubmit.class, "name="+ sButton + "(d);join=msg-area;class='submit-vbl-action submit-button'", null, "onclick='return BBB.demoMessage();' disabled", null) );
oR.gemsWrite( "\r\n" );
}
oR.gemsWrite( "\r\n" );
// Closes the form opened by startForm, after the table and button.
oR.getGemsWriter().print( ""+oR.endForm() );
oR.gemsWrite( "\r\n\r\n" );
oR.gemsWrite( "<br>" );
oR.gemsWrite( "<br>\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n" );

    oR.gemsWrite( "\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.admin.LoadUserAndGroups ts=2010-Mar-08 16:32:04 -->\r\n" );
  }
}
