/*
 * Splits a request path into site, route, customer, app, method, page and snippet. The literal
 * site name "GEMS" replaces the path's leading character, and the result is split on "/". Only 2
 * to 5 segments are accepted. Customer and app first default to the site's default customer and
 * that customer's first app, then longer paths override the app, and the customer as well for five
 * segments.
 */
package com.cyroro.gems.run;

import com.cyroro.gems.utl.CU;

public class PathParse implements Path.IPathParse
{
	public void parse(Site oSite, Path oPath, String sPath) throws Exception
	{
		// put the site name at the beginning of the path
		String sJettyPath = "GEMS/" + sPath.substring(1);
		// For example, "/r/load.home" becomes "GEMS/r/load.home", which has three parts.
		String[] sParts = sJettyPath.split("/");

		// A two-part path such as "/r" is accepted and keeps the default method and page.
		if (sParts.length < 2 || sParts.length > 5)
			throw new Exception("Badly form URI " + sPath + " " + sParts.length);

		// site/route/meth.page[.snip]
		// site/route/app/meth.page[.snip]
		// site/route/cust/app/meth.page[.snip]

		oPath.sSite = sParts[0];
		oPath.sRoute = sParts[1];
		oPath.sCust = oSite.sDefCust;

		// The default customer and its apps are checked even when the path names its own customer,
		// so a site without them rejects every path.
		Cust oCust = oSite.findCust(oPath.sCust);
		if (oCust == null)
			throw CU.e("Lost default customer " + oPath.sCust);

		App[] oApps = oCust.getApps();
		if (oApps == null || oApps.length == 0)
			throw CU.e("Lost default application ");

		oPath.sApp = oApps[0].sName;

		//-----------------------------------------------------------------------------
		if (sParts.length == 3)
			parseMethPageSnip(oPath, sParts[2]);

		//-----------------------------------------------------------------------------
		if (sParts.length == 4)
		{
			// The app segment is normalized with CU.proper.
			oPath.sApp = CU.proper(sParts[2]);
			parseMethPageSnip(oPath, sParts[3]);
		}

		//-----------------------------------------------------------------------------
		if (sParts.length == 5)
		{
			// The customer segment is uppercased, for example "acme" becomes "ACME".
			oPath.sCust = sParts[2].toUpperCase();
			oPath.sApp = CU.proper(sParts[3]);
			parseMethPageSnip(oPath, sParts[4]);
		}
	}

	//-------------------------------------------------------------------------------------------------------------------------------------
	private void parseMethPageSnip(Path oPath, String sStr)
	{
		String[] sParts = sStr.split("\\.");

		// For example, "edit.Cart.side" gives method "edit", page "cart" and snippet "side". A
		// single part sets only the method, and parts beyond the third are ignored.
		oPath.sMeth = sParts[0];
		if (sParts.length > 1)
			oPath.sPage = sParts[1].toLowerCase();
		if (sParts.length > 2)
			oPath.sSnip = sParts[2];
	}

	//-------------------------------------------------------------------------------------------------------------------------------------
}
