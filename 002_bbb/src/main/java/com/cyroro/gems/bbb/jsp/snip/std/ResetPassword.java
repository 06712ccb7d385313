package com.cyroro.gems.bbb.jsp.snip.std;

import com.cyroro.gems.bbb.htm.WigPassword;
import com.cyroro.gems.bbb.htm.WigSubmit;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

// ======================================================================================
// ResetPassword: the request to change a temporary password for a permanent one, shown
// by the page frame while the logged-in user must reset it (ajaxResetPassword).
public class ResetPassword implements GemsJSP {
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
		B3Req oR = (B3Req)oRP; oR.setGemsWriter(oOut);
		oR.gemsWrite("<div class=standard>\r\n<h3>Change your temporary password</h3>\r\n");
		try { oR.findNotedWidget("msg-area"); }   // the page body may have its message area already
		catch (Exception e) { oR.getGemsWriter().print(oR.insertSnippet("std.MessageBlock")); }
		oR.getGemsWriter().print("" + oR.startForm("ResetPassword"));
		oR.gemsWrite("New password ");
		oR.getGemsWriter().print("" + oR.addWidget(WigPassword.class, "name=Password;tok.targ={SKIP}", null));
		oR.gemsWrite("\r\n");
		oR.getGemsWriter().print("" + oR.addWidget(WigSubmit.class, "name=SetPassword;join=msg-area", "Set Password", null, "f=haveSubmit;on=click;mode=ResetPassword"));
		oR.getGemsWriter().print(oR.endForm());
		oR.gemsWrite("</div>\r\n");
	}
}
