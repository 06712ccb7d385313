/*
 * Puts a field's raw value into the HunkEmit's widget and writes the widget, with no conversion of
 * the value here.
 */
package com.cyroro.gems.bbb.jsp.snip.dt;

import com.cyroro.bbb.bdo.HunkEmit;
import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class ShowDateValue implements GemsJSP {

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
      out.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.dt.ShowDateValue ts=2010-Mar-08 16:32:04 -->\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
HunkEmit oHE = (HunkEmit) oEC.oObj;
Widget    oWig = oHE.oWig;
// remake runs before setValue, so the value found below is applied to the remade widget.
oWig.remake(oR);
String sValue = null;
// A preset value wins over the item's value read through oIF.getValue with 4; if there is no item
// or the read gives null, the widget gets 0, so it is never given a null value.
if (oHE.sValue != null) {
	sValue = oHE.sValue;
} else if (oHE.oItem != null) {
	sValue = oHE.oIF.getValue(4,oHE.oIM,oHE.oItem);
}
if (sValue == null) {
	sValue = "0";
}
oWig.setValue(sValue);
oR.gemsWrite("\r\n");
oR.getGemsWriter().print("" + oR.addWidget(oWig));
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.dt.ShowDateValue ts=2010-Mar-08 16:32:04 -->\r\n");
   }
}
