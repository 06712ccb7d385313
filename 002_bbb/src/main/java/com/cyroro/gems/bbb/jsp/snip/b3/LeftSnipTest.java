/*
 * Writes the left-hand navigation for the test pages, with HOME, Test Menu, and a link that
 * reloads the test page for the current "gid" parameter.
 */
package com.cyroro.gems.bbb.jsp.snip.b3;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class LeftSnipTest implements GemsJSP {
	/**
	 * Nothing in the class changes this flag, so canCacheResult always returns false.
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
	
	public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC)
			throws Exception {
		B3Req oR = (B3Req) oRP;
		GemsWriter oMyOut = oOut;
		oR.setGemsWriter(oOut);
		
		oMyOut
				.write(
						"\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.b3.LeftSnipTest ts=2010-Mar-08 16:32:04 -->\r\n");
		
		oR.gemsWrite("<div class=ssLeftNorm>");
		oR.gemsWrite("<a href='");
		oR
				.getGemsWriter()
				.print(oR.getHomePage());
		oR.gemsWrite("'>HOME");
		oR.gemsWrite("</a>");
		oR.gemsWrite("</div>\r\n");
		oR.gemsWrite("<br>\r\n");
		oR.gemsWrite("<div class=ssLeftNorm>");
		oR.gemsWrite("<a href='load.tests'>Test&nbsp;Menu");
		oR.gemsWrite("</a>");
		oR.gemsWrite("</div>\r\n");
		oR.gemsWrite("<br>\r\n");
		oR.gemsWrite("<div class=ssLeftNorm>");
		oR.gemsWrite("<a href='test.testpage?gid=");
		// String.valueOf turns a missing gid into the text "null", so the link reads gid=null
		// instead of URLEncoder.encode throwing NullPointerException.
		oR
				.getGemsWriter()
				.print(java.net.URLEncoder.encode(String.valueOf(oR.getReqParm("gid")), "UTF-8"));
		oR.gemsWrite("'>Reload&nbsp;Test");
		oR.gemsWrite("</a>");
		oR.gemsWrite("</div>\r\n");
		oR.gemsWrite("<br>\r\n");
		
		oR
				.gemsWrite(
						"\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.b3.LeftSnipTest ts=2010-Mar-08 16:32:04 -->\r\n");
	}
}
