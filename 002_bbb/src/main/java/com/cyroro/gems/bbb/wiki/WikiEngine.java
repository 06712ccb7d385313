/*
 * Declares a wiki link engine: populate and setParser configure it, findWikiNode resolves a name
 * and optional description to a node, and renderLink and renderCmd turn nodes into HTML anchor
 * markup.
 */
package com.cyroro.gems.bbb.wiki;

import com.cyroro.gems.bbb.gdo.GdoSysWiki;
import com.cyroro.gems.bbb.run.B3Req;

import java.util.Properties;

public interface WikiEngine {

	public void populate(GdoSysWiki oGSO, Properties oProps);
	public void setParser(WikiParser oWP);

	public WikiNode findWikiNode(B3Req oR, String sWikiName, String sWikiDesc) throws Exception;

	public String renderLink(B3Req oR, String sWikiName) throws Exception;
	public String renderLink(B3Req oR, String sWikiName, String sWikiDesc) throws Exception;
	public String renderLink(B3Req oR, WikiNode oWN) throws Exception;

	public String renderCmd(B3Req oR, WikiNode oWN) throws Exception;
}
