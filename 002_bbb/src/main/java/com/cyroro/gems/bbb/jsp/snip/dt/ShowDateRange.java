/*
 * Shows a numeric value as a date range inside the HunkEmit's widget, and wraps its output in
 * markers that report whether results may be cached and how long the work took.
 */
package com.cyroro.gems.bbb.jsp.snip.dt;

import com.cyroro.bbb.bdo.HunkEmit;
import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.ut.DF;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.server.Router;

public class ShowDateRange implements GemsJSP {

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
      out.write("\r\n<!-- S.G.O com.cyroro.gems.bbb.jsp.snip.dt.ShowDateRange ts=2010-Mar-18 18:14:34 CanCache=" + bCanCacheResult + " -->\r\n");
long mClockIn = System.currentTimeMillis();
try {
oR.gemsWrite("\r\n");
HunkEmit oHE = (HunkEmit) oEC.oObj;
Widget    oWig = oHE.oWig;
oWig.remake(oR);
String sValue = null;
// A preset value wins; otherwise the value is read from the item through oIF.getValue with 4, and
// with neither, or a null read, it becomes 0.
if (oHE.sValue != null) {
	sValue = oHE.sValue;
} else if (oHE.oItem != null) {
	sValue = oHE.oIF.getValue(4,oHE.oIM,oHE.oItem);
}
if (sValue == null) {
	sValue = "0";
}
// A non-numeric value throws NumberFormatException here; the finally block still writes the
// closing marker.
long mLong = Long.parseLong(sValue);
String sSep = "&nbsp;to<br>";
sValue = DF.asDateRange(mLong,sSep);
oWig.setValue(sValue);
oR.gemsWrite("\r\n");
oR.getGemsWriter().print("" + oR.addWidget(oWig));
oR.gemsWrite("\r\n");
} finally {
// Milliseconds elapsed since mClockIn, formatted by Router.execTime for the closing marker.
long mDuration = System.currentTimeMillis() - mClockIn;
oR.gemsWrite("\r\n<!-- E.G.O com.cyroro.gems.bbb.jsp.snip.dt.ShowDateRange ta=" + Router.execTime(mDuration) + " ts=2010-Mar-18 18:14:34 CanCache=" + bCanCacheResult + " -->");
}
   }
}
