package com.cyroro.gems.bbb.jsp.snip;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Emitter;
import com.cyroro.gems.run.Layout;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.server.Router;
import com.cyroro.gems.utl.CU;

import java.util.ArrayList;

// ======================================================================================
// B3Frame: the page around a page's body snippet (JspPage of every B3 page). Head with
// title, icon, stylesheet, jQuery, jQuery UI, the BBB library and the JS/CSS the
// snippets queued; the left panel (login or user and logout, then Left.Snip /
// LeftSnipJSP), the body (Body.Text, or the Page.Layout of view.<type>, after the request
// to change a temporary password) and the debug panel when App parm logwhen allows logging.
public class B3Frame implements GemsJSP {
	boolean			bCanCacheResult	= false;
	String			sCacheKey;

	@Override
	public boolean canCacheResult() {
		return bCanCacheResult;
	}

	public String getCacheKey() {
		return sCacheKey;
	}

	public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception {
		B3Req oR = (B3Req)oRP; GemsWriter oMyOut = oOut;
		// Start time for the ta= figure in the closing HTML comment.
		long mClockIn = System.currentTimeMillis();
		// left panel and debug panel first: their snippets may queue JS/CSS for the head
		String sLeft = (oR.isLogged() ? "<div class=ssLeftNorm>" + CU.escHtml(oR.getUserName()) + " <a href='login.home'>Logout</a></div>"
		                              : "<div class=ssLeftNorm><a href='load.login'>Login</a></div>") + oR.getLeftSnippet();
		// Only a logged-in user flagged for a forced reset gets the reset snippet, shown above the
		// body.
		String sReset = oR.isLogged() && oR.getUserB3().isForceReset() ? oR.insertSnippet("std.ResetPassword") : "";
		String sDebug = oR.isLogging() ? oR.insertSnippet("test.DebugPanel") : "";
		CU.Str oBody = (CU.Str)oR.toks().get("Body.Text");
		Layout oLO = (Layout)oR.toks().get("Page.Layout");
		// A Page.Layout wins over Body.Text; with neither the body is empty.
		String sBody = oLO != null ? emitLayout(oR, oLO) : oBody == null ? "" : oBody.getStr();
		String sRef = oR.getAppRef();
		// The page writer is set only after all snippets have run, so everything they queued is
		// known before the head is written.
		oR.setGemsWriter(oOut);
		oMyOut.write("<!DOCTYPE html>\r\n<html>\r\n<head>\r\n");
		oR.gemsWrite("<title>");oR.getGemsWriter().print(oR.getAppTitle() + " - " + oR.getPageTitle());oR.gemsWrite("</title>\r\n");
		oR.gemsWrite("<link rel='icon' href='" + sRef + "/" + oR.getIconName() + "'>\r\n");
		oR.gemsWrite("<link rel='stylesheet' href='" + sRef + "/bbb.css'>\r\n");
		oR.gemsWrite("<script src='" + sRef + "/jquery.min.js'></script>\r\n");
		// Queued rather than written, so they come out in the loop below, after jquery.min.js.
		oR.queueInsertJS("jquery-ui-1.7.2.custom.min.js");
		oR.queueInsertCSS("eggplant/jquery-ui-1.7.2.custom.css");
		ArrayList oInserts = oR.getInsertQueue();
		for (int i=0, iMax=oInserts.size(); i < iMax; i++) {
			String sItem = (String)oInserts.get(i);
			// Each queue item starts with a prefix: "JS." and "CSS." name a file under the app
			// ref, e.g. "JS.x.js" gives <script src='REF/x.js'>; any other item is written as is
			// after its first six characters.
			if (sItem.startsWith("JS."))
				oR.gemsWrite("<script src='" + sRef + "/" + sItem.substring(3) + "'></script>\r\n");
			else if (sItem.startsWith("CSS."))
				oR.gemsWrite("<link rel='stylesheet' href='" + sRef + "/" + sItem.substring(4) + "'>\r\n");
			else
				oR.gemsWrite(sItem.substring(6) + "\r\n");
		}
		// bbb.js is written after jQuery and every queued insert.
		oR.gemsWrite("<script src='" + sRef + "/bbb.js'></script>\r\n");
		oR.gemsWrite("</head>\r\n<body>\r\n");
		oR.gemsWrite("<table class=frame width=100%><tr>\r\n");
		oR.gemsWrite("<td class=frame-left valign=top width=160>\r\n");oR.getGemsWriter().print(sLeft);oR.gemsWrite("\r\n</td>\r\n");
		oR.gemsWrite("<td class=frame-body valign=top>\r\n");oR.getGemsWriter().print(sReset + sBody);oR.gemsWrite("\r\n</td>\r\n");
		oR.gemsWrite("</tr></table>\r\n");
		oR.getGemsWriter().print(sDebug);
		oR.gemsWrite("\r\n</body>\r\n</html>\r\n");
		oR.gemsWrite("<!-- E.G.O com.cyroro.gems.bbb.jsp.snip.B3Frame ta=" + Router.execTime(System.currentTimeMillis() - mClockIn) + " -->\r\n");
	}

	// the layout as a table row: a <col class=layout-NAME> per name of cols=NAME/NAME (emitTop), then
	// a cell per column colN, the snippet of "snip:<snippet>" or else the text itself (emitCols)
	String emitLayout(final B3Req oR, Layout oLO) throws Exception {
		Emitter oEmit = new Emitter() {
			public String emit(Object oObj, EmitContext oEC) throws Exception {
				// One emitter serves both passes; nRows 0 marks the <col> pass, any other value a
				// body cell.
				if (oEC.nRows == 0)
					return "<col class='layout-" + oEC.sStr + "'>";
				// "snip:" is five characters, so "snip:std.X" inserts snippet std.X.
				return "<td valign=top>" + (oEC.sStr.startsWith("snip:") ? oR.insertSnippet(oEC.sStr.substring(5)) : oEC.sStr) + "</td>\r\n";
			}
		};
		EmitContext oEC = new EmitContext().set(oR);
		return "<table class=layout width=100%><colgroup>" + oLO.emitTop(oEC, oEmit) + "</colgroup><tr>\r\n" + oLO.emitCols(oEC, oEmit) + "</tr></table>\r\n";
	}
}
