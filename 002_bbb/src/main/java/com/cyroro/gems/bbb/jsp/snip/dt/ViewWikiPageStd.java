/*
 * Renders a wiki page inside a div. gen finds a WikiHandler, primes it with the request, and sets
 * the left-snip and page-title tokens. It then prints the handler's header in an h3 and its body
 * after an hr, between start and end HTML comments.
 */
package com.cyroro.gems.bbb.jsp.snip.dt;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.wiki.WikiHandler;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class ViewWikiPageStd implements GemsJSP {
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
		out.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.dt.ViewWikiPageStd ts=2010-Mar-08 16:32:04 -->\r\n");
		oB3Req.gemsWrite("\r\n");
		oB3Req.gemsWrite("\r\n\r\n");

		WikiHandler oWH = (WikiHandler) oB3Req.getPage().getCustObj();
		// Without a handler on the page, the class named by the page's Handler parameter is built
		// by reflection and is not kept on the page here. With no such parameter, the message is
		// written and gen returns before the div and the end marker.
		if (oWH == null) {
			String sClass = oB3Req.getPage().getParm("Handler");
			if (sClass == null) {
				oB3Req.gemsWrite("Handler not specified");
				return;
			}
			oWH = (WikiHandler) Class.forName(sClass).newInstance();
		}
		oWH.prime(oB3Req);
		// add the left snip to the display
		oB3Req.toks().put("Left.Snip", "wiki.LeftSnip");
		// add the page title to the display
		if (oB3Req.getWikiPage() != null)
			oB3Req.toks().put("Page.Title",
					oB3Req.getWikiPage().getGekDesc());

		oB3Req.gemsWrite("\r\n\r\n");
		oB3Req.gemsWrite("<div id='wiki' class='standard'>\r\n  ");
		oB3Req.gemsWrite("<h3>");
		oB3Req.getGemsWriter().print(oWH.getHeader(oB3Req));
		oB3Req.gemsWrite("</h3>\r\n  ");
		oB3Req.gemsWrite("<hr>\r\n  ");
		oB3Req.getGemsWriter().print(oWH.getBody(oB3Req));
		oB3Req.gemsWrite("\r\n");
		oB3Req.gemsWrite("</div>\r\n");
		oB3Req
				.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.dt.ViewWikiPageStd ts=2010-Mar-08 16:32:04 -->\r\n");
	}
}
