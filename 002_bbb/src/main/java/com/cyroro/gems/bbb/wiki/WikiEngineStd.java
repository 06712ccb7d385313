/*
 * Builds HTML anchor tags for wiki nodes. The name-based renderLink overloads resolve a node
 * through findWikiNode, then the node overload chooses a view or create-new snippet and hands off
 * to makeLink, which assembles the href query and escapes the title and link text. populate and
 * setParser only store their arguments.
 */
package com.cyroro.gems.bbb.wiki;

import com.cyroro.gems.bbb.gdo.GdoSysWiki;
import com.cyroro.gems.bbb.run.B3Req;

import java.net.URLEncoder;
import java.util.Properties;

public class WikiEngineStd implements WikiEngine {

	Properties oProps;
	WikiParser oWP;


	String sViewSnip;
	String sEditOldSnip;
	String sEditNewSnip;

	String sDomClassOld;
	String sDomClassNew;

	GdoSysWiki oGSO;

	public void populate(GdoSysWiki oGSO, Properties oProps) {
		this.oGSO = oGSO;
		this.oProps = oProps;
	}


	public void setParser(WikiParser oWP) {
		this.oWP = oWP;
	}


	String encode(String sStr) throws Exception {

		return URLEncoder.encode(sStr, "UTF-8");
	}


	private static String escapeHtml(String sStr) {

		StringBuilder oSB = new StringBuilder(sStr.length());
		for (int i = 0; i < sStr.length(); i++) {
			char c = sStr.charAt(i);
			switch (c) {
				case '&': oSB.append("&amp;"); break;
				case '<': oSB.append("&lt;"); break;
				case '>': oSB.append("&gt;"); break;
				case '"': oSB.append("&quot;"); break;
				case '\'': oSB.append("&#39;"); break;
				default: oSB.append(c);
			}
		}
		return oSB.toString();
	}


	public String renderLink(B3Req oR, String sWikiName) throws Exception {
		return renderLink(oR, sWikiName, null);
	}


	public String renderLink(B3Req oR, String sWikiName, String sWikiDesc)	throws Exception {

		WikiNode oWN = findWikiNode(oR, sWikiName, sWikiDesc);
		return renderLink(oR, oWN);

	}

	public String renderLink(B3Req oR, WikiNode oWN) throws Exception {

		String sTitle = null;

		if (oWN.sDesc != null)
			sTitle = oWN.sDesc;

		String sRef = sViewSnip;
		String sNameTok = null;
		String sDescTok = null;
		boolean bNew = false;

		// A zero nWid marks a node with no stored page, so the link targets the create snippet and
		// carries the name and description as query tokens instead of a Wid.
		if (oWN.nWid == 0) {
			bNew = true;
			sRef = sEditNewSnip;
			sNameTok = oWN.sName;
			sDescTok = oWN.sDesc;
		}

		return makeLink(sRef, bNew, oWN.nWid, oWN.sName, sTitle, sNameTok,
				sDescTok, null, null);
	}

	/**
	 * Attributes are quoted with single quotes, and query values are URL-encoded as UTF-8 before
	 * being appended.
	 */
	String makeLink(String sSnip, boolean bNew, int nWid, String sName,
			String sTitle, String sNameTok, String sDescTok, String sSectTok,
			String sTagsTok) throws Exception {

		StringBuffer oSB = new StringBuffer();

		// anchor

		oSB.append("<a class='" + (bNew ? sDomClassNew : sDomClassOld) + "'");

		// href - list

		oSB.append(" href='");

		// href - snippet

		oSB.append("?snip=" + sSnip);

		// href - existing guid

		if (bNew == false) {

			// Only existing pages carry their id, e.g. nWid 42 adds "&Wid=42" after the snippet.
			oSB.append("&Wid=" + nWid);
		}

		// href - wiki name token

		if (sNameTok != null) {

			oSB.append("&name=" + encode(sNameTok));
		}

		// href - wiki desc token

		if (sDescTok != null) {

			oSB.append("&title=" + encode(sDescTok));
		}

		// href - wiki section token

		if (sSectTok != null) {

			oSB.append("&sect=" + encode(sSectTok));
		}

		// href - wiki tags token

		if (sTagsTok != null) {

			oSB.append("&tags=" + encode(sTagsTok));
		}

		// end of href

		oSB.append("'");

		if (sTitle != null) {

			// The replace runs before escaping, so an apostrophe becomes a space rather than
			// &#39;; "Bob's" gives title 'Bob s'.
			oSB.append(" title='" + escapeHtml(sTitle.replace('\'', ' ')) + "'");
		}

		oSB.append(">");
		// A null name makes StringBuffer append the text "null" as the link text.
		oSB.append(sName == null ? null : escapeHtml(sName));
		oSB.append("</a>");

		return oSB.toString();
	}

	// Default version handles edit only
	public String renderCmd(B3Req oR, WikiNode oWN) throws Exception {

		if (oWN.sName != null) {

			// Command links always use the create snippet with Wid 0; the name is shown as link
			// text but not sent as a query token.
			return makeLink(sEditNewSnip, true, 0, oWN.sName, oWN.sDesc, null,
					oWN.sDesc, oWN.sSect, oWN.sTags);

		} else {
			// A nameless node renders as this plain text, not an anchor.
			return "WikiCmd";
		}
	}

	// Override this to do something more sophisticated
	public WikiNode findWikiNode(B3Req oR, String sWikiName, String sWikiDesc)
			throws Exception {

		// The name-based renderLink overloads read fields of the returned node, so a subclass must
		// return a node here.
		return null;
	}
}
