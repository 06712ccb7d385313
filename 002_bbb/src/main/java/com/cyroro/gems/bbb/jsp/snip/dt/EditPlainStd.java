/*
 * Writes a single widget from the HunkEmit in oEC.oObj with no table row. When an item is present
 * and the widget has no quads, the widget value is taken from oEC.sDBValue before remake. A widget
 * of type B3.kwHidden is written alone; any other is followed by its help text and a hidden alert
 * whose id is # plus the widget id.
 */
package com.cyroro.gems.bbb.jsp.snip.dt;

import com.cyroro.bbb.bdo.HunkEmit;
import com.cyroro.gems.bbb.B3;
import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.htm.WigAlert;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class EditPlainStd implements GemsJSP {

   String sCacheKey;
   boolean bCanCacheResult = false;

   @Override
   public boolean canCacheResult() { return bCanCacheResult; }
   public String getCacheKey() { return sCacheKey; }

   public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC)
   throws Exception
   {
      B3Req oR = (B3Req) oRP;
      GemsWriter out = oOut;
      oR.setGemsWriter(oOut);
      out.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.dt.EditPlainStd ts=2010-Mar-08 16:32:04 -->\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
HunkEmit oHE = (HunkEmit) oEC.oObj;
Widget    oWig = oHE.oWig;
// With no item, or with quads, the widget keeps whatever value it already has.
if ((oHE.oItem != null) && (! oWig.hasQuads())) {
	oWig.setValue(oEC.sDBValue);
}
oWig.remake(oR);
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n\r\n");
if (oWig.getType() == B3.kwHidden) { // hidden widget: emitted bare
oR.gemsWrite("\r\n   ");
oR.getGemsWriter().print("" + oR.addWidget(oWig));
oR.gemsWrite("\r\n");
} else { // standard non-hidden form
oR.gemsWrite("\r\n   ");
oR.getGemsWriter().print("" + oR.addWidget(oWig));
oR.gemsWrite("<br>\r\n   ");
oR.gemsWrite("<span class=faint ");
oR.getGemsWriter().print(oWig.getHelpTitle() == null ? "" : (" title='" + oWig.getHelpTitle().replace('\'',' ') + "'"));
oR.gemsWrite(">");
oR.getGemsWriter().print("" + oWig.getHelp());
oR.gemsWrite("</span>\r\n    ");
oR.gemsWrite("<div class=edit-msg>\r\n      ");
// Unlike the row forms, which use the fixed id Msg, this alert id is derived from the widget id.
oR.getGemsWriter().print("&nbsp;" + oR.addWidget(WigAlert.class,"id=#" + oWig.getID() + ";class=edit-msg " + "hidden","Edit msg here"));
oR.gemsWrite("\r\n    ");
oR.gemsWrite("</div>\r\n");
}
oR.gemsWrite("\r\n\r\n");
oR.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.dt.EditPlainStd ts=2010-Mar-08 16:32:04 -->\r\n");
   }
}
