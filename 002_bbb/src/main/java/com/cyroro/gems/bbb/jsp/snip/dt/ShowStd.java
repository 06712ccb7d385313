/*
 * Shows a field's text in a display widget, shortened for listing. gen takes the HunkEmit from the
 * emit context, remakes its widget, picks the value, and trims and escapes it. It then prints what
 * addWidget returns between start and end HTML comments.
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
import com.cyroro.gems.utl.CU;

public class ShowStd implements GemsJSP {
	String sCacheKey;
	boolean bCanCacheResult = false;

	public boolean canCacheResult() {
		return bCanCacheResult;
	}

	public String getCacheKey() {
		return sCacheKey;
	}

	public void gen(Req oReq, Page oPage, GemsWriter out, EmitContext oEC)
			throws Exception {
		B3Req oB3Req = (B3Req) oReq;
		oB3Req.setGemsWriter(out);
		out.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.dt.ShowStd ts=2010-Mar-08 16:32:04 -->\r\n");
		oB3Req.gemsWrite("\r\n\r\n");
		HunkEmit oHE = (HunkEmit) oEC.oObj;
		Widget oWig = oHE.oWig;
		oWig.remake(oB3Req);
		// at this point we want to process the output, and put the value we get
		// from the getValue method, into the widget
		String sVal = null;
		// A preset sValue wins over the item's getValue result.
		if (oHE.sValue != null) {
			sVal = oHE.sValue;
		} else if (oHE.oItem != null) {
			sVal = oHE.oIF.getValue(4, oHE.oIM, oHE.oItem);
		}
		if (sVal != null) {
			// Text over 20 characters keeps its first 20 plus ..., so a 25-character value becomes
			// 23 characters. The cut is made on the raw text before CU.escHtml. A null value
			// leaves the widget as remake set it.
			if (sVal.length() > 20)
				sVal = sVal.substring(0, 20) + "...";
			oWig.setValue(CU.escHtml(sVal)); // the field's text in the HTML widget
		}
		oB3Req.gemsWrite("\r\n");
		oB3Req.getGemsWriter()
				.print("" + oB3Req.addWidget(oWig));
		oB3Req.gemsWrite("\r\n\r\n");
		oB3Req
				.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.dt.ShowStd ts=2010-Mar-08 16:32:04 -->\r\n");
	}
}
