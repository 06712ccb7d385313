/*
 * Builds the Act As menu, a list of links, one per permitted user, each calling BBB.actAs with
 * that user's id. A single anonymous Emitter runs twice over the same user quads. The first pass
 * has the current user in the emit context; it emits only the "self" link and stores that user in
 * oSelf. The second pass has a null context object and emits every other user the current user may
 * act as. If an act-as user is already set, that user's name is shown before the menu label.
 */
package com.cyroro.gems.bbb.jsp.snip.test;

import com.cyroro.gems.bbb.gdo.GdoSysUsers;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.FlaggedUser;
import com.cyroro.gems.bbb.run.Quad;
import com.cyroro.gems.bbb.run.UserB3;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Emitter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.utl.CU;

public class ActAs implements GemsJSP {

   String sCacheKey;
   boolean bCanCacheResult = false;


   public ActAs() {}

   public boolean canCacheResult() { return bCanCacheResult; }

   public String getCacheKey() {
      return sCacheKey;
   }

   //==================================================
   public void gen(
      Req           oRP,
      Page          oP,
      GemsWriter          oOut,
      EmitContext   oEC )

   throws Exception {

      B3Req           oR = (B3Req) oRP;
      GemsWriter oResp = oOut;

      oR.setGemsWriter( oOut );
      oResp.write( "\r\n<!-- S.G.O com.cyroro.gems.bbb.jsp.snip.test.ActAs ts=2010-Mar-12 18:28:36 CanCache="+bCanCacheResult+" -->\r\n" );

      try {

oR.gemsWrite( "\r\n" );
oR.gemsWrite( "\r\n\r\n" );
Emitter oEmit = new Emitter(){

   // Carries the current user from the first emitArray pass into the second; the null pass relies
   // on this having been set first, otherwise oSelf.getUid() would throw.
   UserB3 oSelf;


   public String emit(
      Object   oObj,
      EmitContext   oEC )

   throws Exception {

      B3Req oR   = (B3Req) oEC.oR;
      Quad  oQ   = (Quad)  oObj;
      GdoSysUsers oGSU  = (GdoSysUsers)oQ.getObj();
      StringBuffer oSB  = new StringBuffer();
      boolean      bAllow = false;
      int          nUid = oGSU.getGekID();




// Selects entries by pass: with a context object only the self entry goes on, and with null only
// the other entries go on, so each user is emitted at most once across both passes.
if ( oEC.oObj != null ) { oSelf = (UserB3)oEC.oObj; }
if ( oEC.oObj == null ) {
   if ( nUid == oSelf.getUid() ) return "";
}
else if ( nUid != oSelf.getUid() )  return "";


// A non-superuser may act as another user only when holding all of
// that user's roles; the anonymous user skips the role check...

if ( nUid == oSelf.getUid() ) bAllow = true;
else {

   // Example: a non-superuser holding admin and editor may act as a user whose role string is
   // "admin/editor", but not as one with "admin/audit". A superuser, or a target whose userid is
   // anonymous, is allowed without entering the role loop.
   bAllow = true;   // might get disproved later
   if ( !oSelf.isSuperUser() ) {

      String sThisRS = UserB3.getUserRoleStr(oR,nUid);
      String[] sRoles = sThisRS.split("/");

      if ( ! oGSU.getUserid().equals("anonymous") ) {

         for( int i=0,iMax=sRoles.length; i<iMax; i++ ) {
            String sRole = sRoles[i];
            // String.split drops trailing empty strings, so the empty entries skipped here come
            // from a leading or doubled slash.
            if ( sRole.length() == 0 ) continue;  // usually the last one...
            if (   !oSelf.hasRole(sRole) ) {
               bAllow = false;
               break;
            }
         } // end of for()...

      } // end of if(!anonymous)...

   } // end of if(!superuser)...
} // end of if !self...


if ( bAllow ) {
   oSB.append(
      "\r\n<a class=act-as-link href=# onclick='return BBB.actAs(this,"+nUid+");'>" );
   // The self entry shows a fixed label; other users show their HTML-escaped first and last names.
   oSB.append( (oSelf.getUid()==nUid) ? "--&nbsp;self&nbsp;--" :
      CU.escHtml(oGSU.getFirstName()) + "&nbsp;" + CU.escHtml(oGSU.getLastName()) );
   oSB.append( "</a><br>" );
}

return oSB+"";

   } // end of emit()...

};


Quad oQs[] = FlaggedUser.getQuads(oR,4,4);



// The self pass must run first because it sets oSelf for the second pass; its output also leads
// the list.
String sActorStr = oR.emitArray(oQs,oEmit,oR.getEmitContext().setObj(oR.getUserB3()));
sActorStr       += oR.emitArray(oQs,oEmit,oR.getEmitContext().setObj(null));

UserB3 oActAs = oR.getUserB3().getActAs();
String sActorName = "";
if ( oActAs != null ) sActorName = "<i>" + CU.escHtml(oActAs.getName()) + "</i>&nbsp;";

oR.gemsWrite( "\r\n" );
oR.gemsWrite( "<div class=act-as-section>\r\n  " );
oR.gemsWrite(   "<div class=act-as-menu>\r\n    " );
oR.getGemsWriter().print( sActorName );
oR.gemsWrite(     "\r\n    Act&nbsp;As" );
oR.gemsWrite(     "</a>\r\n    " );
oR.gemsWrite(     "<div class='act-as-users'>\r\n      " );
oR.getGemsWriter().print( sActorStr );
oR.gemsWrite(     "\r\n    " );
oR.gemsWrite(     "</div>\r\n  " );
oR.gemsWrite(   "</div>\r\n  " );
oR.gemsWrite(   "<br class=clear-float>\r\n" );
oR.gemsWrite( "</div>\r\n" );
      }
      finally {
         oR.gemsWrite( "\r\n<!-- E.G.O com.cyroro.gems.bbb.jsp.snip.test.ActAs ts=2010-Mar-12 18:28:36 CanCache="+bCanCacheResult+" -->" );
      }

   } // end of gen(oRP,oP,oOut,oEC)...

} // end of ActAs...
