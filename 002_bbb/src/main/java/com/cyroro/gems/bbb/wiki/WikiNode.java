/*
 * Holds the properties of one wiki reference (id, name, section, description, tags and command
 * text) and a flag that makes it a command instead of a link. Each setter returns the node, so the
 * parser can build a node in one chained expression.
 */
package com.cyroro.gems.bbb.wiki;

import com.cyroro.gems.bbb.gdo.GdoSysWiki;

public class WikiNode
{
	int          nWid ;
	String       sName ;
	String       sSect ;
	String       sDesc ;
	String       sTags ;
	String       sCmd ;
	/**
	 * Starts false, so every node counts as a link until the no-argument setCmd is called. Nothing
	 * resets it afterwards.
	 */
	boolean      bCmd = false ;

	public WikiNode( GdoSysWiki oRec )
	{
	}

	public WikiNode()
	{
	}

	public WikiNode( String sWikiName, String sWikiDesc )
	{
		nWid  = 0 ;
		sName = sWikiName ;
		sDesc = sWikiDesc ;
	}

	public int getWid()
	{
		return nWid ;
	}

	public String getName()
	{
		return sName ;
	}

	public String getSect()
	{
		return sSect ;
	}

	public String getDesc()
	{
		return sDesc ;
	}

	public String getTags()
	{
		return sTags ;
	}

	public String getCmd()
	{
		return sCmd ;
	}

	public boolean isLink()
	{
		return !bCmd ;
	}
	
	public boolean isCmd()
	{
		return bCmd ;
	}
	
	public WikiNode setWid( int nWid )
	{
		this.nWid = nWid ;
		return this ;
	}

	public WikiNode setName( String sName )
	{
		this.sName = sName ;
		return this ;
	}

	public WikiNode setSect( String sSect )
	{
		this.sSect = sSect ;
		return this ;
	}

	public WikiNode setDesc( String sDesc )
	{
		this.sDesc = sDesc ;
		return this ;
	}

	public WikiNode setTags( String sTags )
	{
		this.sTags = sTags ;
		return this ;
	}

	public WikiNode setCmd( String sCmd )
	{
		this.sCmd = sCmd ;
		return this ;
	}

	/**
	 * Only marks the node as a command. Unlike setCmd(String), it leaves the command text
	 * unchanged.
	 */
	public WikiNode setCmd()
	{
		this.bCmd = true ;
		return this ;
	}


}
