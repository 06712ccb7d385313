/*
 * Writes a widget showing the item's field value, which is read as an object through
 * oIF.getItemValue and turned into display text before being set on the widget.
 */
package com.cyroro.gems.bbb.jsp.snip.dt;

import com.cyroro.bbb.bdo.HunkEmit;
import com.cyroro.bbb.bdo.Index;
import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class ShowIndex implements GemsJSP {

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
      out.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.dt.ShowIndex ts=2010-Mar-08 16:32:04 -->\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
HunkEmit oHE = (HunkEmit) oEC.oObj;
Widget    oWig = oHE.oWig;
// remake runs before setValue below, as in the other views.
oWig.remake(oR);
Object oObj = oHE.oIF.getItemValue(oHE.oIM,oHE.oItem);
String sValue = null;
// A null value shows as an italic NULL, an Index shows its toString text, and any other type shows
// a question mark and its class name, e.g. ?java.lang.String.
if (oObj == null) {
	sValue = "<i>NULL</i>";
} else if (oObj instanceof Index) {
	sValue = "" + oObj;
} else {
	// unexpected value type: show its class name
	sValue = "?" + oObj.getClass().getName();
}
oWig.setValue(sValue);
oR.gemsWrite("\r\n");
oR.getGemsWriter().print("" + oR.addWidget(oWig));
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.dt.ShowIndex ts=2010-Mar-08 16:32:04 -->\r\n");
   }
}
