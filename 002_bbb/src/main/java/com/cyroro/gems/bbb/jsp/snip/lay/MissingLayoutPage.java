/*
 * Writes a one-paragraph alert that names the current page and the config key that would supply
 * its layout. The key is built from the app name, ".layout." and the page name.
 */
package com.cyroro.gems.bbb.jsp.snip.lay;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

// ======================================================================================
// MissingLayoutPage: the column of view.<type> when no layout is configured for it.
public class MissingLayoutPage implements GemsJSP {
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
		// Only the app name is lowercased. An app named "Shop" showing page "item" gets the key
		// shop.layout.item, while a page "Item" would give shop.layout.Item.
		String sKey = oR.getApp().getName().toLowerCase() + ".layout." + oR.getPath().getPage();
		oR.gemsWrite("<p class=alert>No layout for view.");oR.getGemsWriter().print(oR.getPath().getPage());
		oR.gemsWrite(": add the GdoSysConfig value ");oR.getGemsWriter().print(sKey);oR.gemsWrite(".</p>\r\n");
	}
}
