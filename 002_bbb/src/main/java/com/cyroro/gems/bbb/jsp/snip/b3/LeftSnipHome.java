/*
 * Writes the left-hand navigation for the home page, one div-and-br block per link. HOME and Admin
 * Page always appear. The first application not named "Bbb" gets its own home link, Item Maint and
 * Test Menu depend on getCanEdit, and Basic Models and ACT Bootstrap depend on canAccess for the
 * lock ids of two named JSPs. The body runs in try/finally, so the closing comment with the
 * elapsed time is written even when an exception escapes.
 */
package com.cyroro.gems.bbb.jsp.snip.b3;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.App;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.server.Router;

public class LeftSnipHome implements GemsJSP {
	/**
	 * Nothing in the class changes this flag, so it is false both in canCacheResult and in the
	 * marker comments.
	 */
	boolean			bCanCacheResult	= false;
	/**
	 * Never assigned here, so getCacheKey returns null.
	 */
	String			sCacheKey;
	
	@Override
	public boolean canCacheResult() {
		return bCanCacheResult;
	}
	
	public String getCacheKey() {
		return sCacheKey;
	}

	public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception {
		B3Req oR = (B3Req)oRP; GemsWriter oMyOut = oOut; oR.setGemsWriter(oOut);
		oMyOut.write("\r\n<!-- S.G.O com.cyroro.gems.bbb.jsp.snip.b3.LeftSnipHome ts=2010-Mar-20 17:20:30 CanCache=" + bCanCacheResult + " -->\r\n");
		long mClockIn = System.currentTimeMillis();
		try {
		  // The owner defaults to a fixed value when absent and is used only in the Admin Page
		  // link.
		  String sKey_owner = oR.getReqParm("owner", "1000000001");
			
			String sHomeApp = null, sHomeName = null;
		  // The loop takes the first application not named "Bbb"; an app "Shop" gives
		  // "/gems/shop/load.home" and "Shop&nbsp;Home". If every application is "Bbb", or there
		  // are none, both stay null and the link is skipped.
		  for (App oApp : oR.getCust().getApps()) {
		    if (!oApp.getName().equals("Bbb")) {
		      sHomeApp = "/gems/" + oApp.getName().toLowerCase() + "/load.home";
		      sHomeName = oApp.getName() + "&nbsp;Home";
		      break;
		    }
		  }
		  // Lock ids are looked up by JSP name on each request and checked with canAccess further
		  // down.
		  int nJspBootID = oR.getJSPLockID("b3.B3BootStrap");
		   int nJspActBootID = oR.getJSPLockID("act.ActBootStrap");
		  oR.gemsWrite("\r\n");
		  oR.gemsWrite("<div class=ssLeftNorm>");
		  oR.gemsWrite("<a href='");oR.getGemsWriter().print(oR.getHomePage());oR.gemsWrite("'>HOME");oR.gemsWrite("</a>");
		  oR.gemsWrite("</div>\r\n");
		  oR.gemsWrite("<br>\r\n");
		  if (sHomeApp != null){
		    oR.gemsWrite("\r\n  ");
		    oR.gemsWrite("<div class=ssLeftNorm>");
		    oR.gemsWrite("<a href='");oR.getGemsWriter().print(sHomeApp);oR.gemsWrite("'>");oR.getGemsWriter().print(sHomeName);oR.gemsWrite("</a>");
		    oR.gemsWrite("</div>\r\n  ");
		    oR.gemsWrite("<br>\r\n");
		  }
		  oR.gemsWrite("\r\n");
		  oR.gemsWrite("<div class=ssLeftNorm>");
		  // The owner is URL-encoded as UTF-8 so characters such as '&' cannot split the query
		  // string.
		  oR.gemsWrite("<a href=\"load.snip?snip=admin.AdminPage&owner=");oR.getGemsWriter().print(java.net.URLEncoder.encode(sKey_owner, "UTF-8"));oR.gemsWrite("\">Admin&nbsp;Page");oR.gemsWrite("</a>");
		  oR.gemsWrite("</div>\r\n");
		  oR.gemsWrite("<br>\r\n");
		  if (oR.getCanEdit()){
		    oR.gemsWrite("\r\n  ");
		    oR.gemsWrite("<div class=ssLeftNorm>");
		    oR.gemsWrite("<a href='load.maint'>Item&nbsp;Maint.");oR.gemsWrite("</a>");
		    oR.gemsWrite("</div>\r\n  ");
		    oR.gemsWrite("<br>\r\n");
		  }
		  oR.gemsWrite("\r\n");
		  if (oR.canAccess(nJspBootID)){
		    oR.gemsWrite("\r\n  ");
		    oR.gemsWrite("<div class=ssLeftNorm>");
		    oR.gemsWrite("<a href='load.models'>Basic&nbsp;Models");oR.gemsWrite("</a>");
		    oR.gemsWrite("</div>\r\n  ");
		    oR.gemsWrite("<br>\r\n");
		  }
		  oR.gemsWrite("\r\n");
		  if (oR.canAccess(nJspActBootID)){
		    oR.gemsWrite("\r\n  ");
		    oR.gemsWrite("<div class=ssLeftNorm>");
		    oR.gemsWrite("<a href='load.boot'>ACT&nbsp;Bootstrap");oR.gemsWrite("</a>");
		    oR.gemsWrite("</div>\r\n  ");
		    oR.gemsWrite("<br>\r\n");
		  }
		  oR.gemsWrite("\r\n");
		  if (oR.getCanEdit()){
		    oR.gemsWrite("\r\n  ");
		    oR.gemsWrite("<div class=ssLeftNorm>");
		    oR.gemsWrite("<a href='load.tests'>Test&nbsp;Menu");oR.gemsWrite("</a>");
		    oR.gemsWrite("</div>\r\n  ");
		    oR.gemsWrite("<br>\r\n");
		  }
		  oR.gemsWrite("\r\n");
		} finally {
		  // The elapsed milliseconds are formatted by Router.execTime for the end marker.
		  long mDuration = System.currentTimeMillis() - mClockIn;
		  oR.gemsWrite("\r\n<!-- E.G.O com.cyroro.gems.bbb.jsp.snip.b3.LeftSnipHome ta=" + Router.execTime(mDuration) + " ts=2010-Mar-20 17:20:30 CanCache=" + bCanCacheResult + " -->");
		}
		}
}
