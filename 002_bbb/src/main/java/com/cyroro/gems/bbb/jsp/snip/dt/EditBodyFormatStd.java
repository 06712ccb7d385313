/*
 * Writes a "Format:" label followed by a select widget, named BodyFmt, inside a faint span. The
 * widget is populated with its name and class, gets the quads resolved for "kb" on this request,
 * and has its form-field token registered before addWidget prints it.
 */
package com.cyroro.gems.bbb.jsp.snip.dt;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class EditBodyFormatStd implements com.cyroro.gems.jsp.GemsJSP
{
   String sCacheKey;
   /**
    * Stays false, so canCacheResult reports this output as not cacheable and sCacheKey is never
    * set here.
    */
   boolean bCanCacheResult=false;

   @Override
   public boolean canCacheResult()
   {  return(bCanCacheResult);
   }

   public String getCacheKey()
   {  return(sCacheKey);
   }
public void gen(final Req _rp, final Page _pb, final GemsWriter out, final com.cyroro.gems.run.EmitContext _ec) throws Exception
   {
   final B3Req _r = (B3Req) _rp;
   // The request gets this writer first, so _r.gemsWrite and _r.getGemsWriter() below write to the
   // same output as out.
   final com.cyroro.gems.jsp.GemsWriter oJavaJSPGemsWriter = out;  _r.setGemsWriter(out);
   out.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.dt.EditBodyFormatStd ts=2010-Mar-08 16:32:04 -->\r\n");
   _r.gemsWrite("\r\n");
   
   
   _r.gemsWrite("\r\n\r\n");

      com.cyroro.gems.bbb.htm.Widget oWig   = new com.cyroro.gems.bbb.htm.WigSelect();
      com.cyroro.gems.bbb.run.Quad[] oQs    = new com.cyroro.gems.bbb.sys.ResolveFinalVariables().emit(_r, "kb", null);
      oWig.populate(_r, "name=BodyFmt;class=select-body-format", null, null, null);
      oWig.setQuads( oQs );
      // Registers a "targ" token for BodyFmt, the same name given to the widget in populate.
      _r.addFormFldToken("BodyFmt", "targ", "BodyFmt");
   
   
   _r.gemsWrite("\r\n\r\n");
   _r.gemsWrite("<span class=faint>"); // str literal for write()
   _r.gemsWrite("Format:&nbsp"); // str literal for write()
   // The value returned by addWidget is printed in place, so the select lands inside the span
   // right after the label.
   _r.getGemsWriter().print(
      _r.addWidget(oWig));
   _r.gemsWrite("</span>\r\n\r\n");
   _r.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.dt.EditBodyFormatStd ts=2010-Mar-08 16:32:04 -->\r\n");
   }
}
