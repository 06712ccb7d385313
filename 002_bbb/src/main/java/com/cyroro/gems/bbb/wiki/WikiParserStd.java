/*
 * Each [[...]] span is passed to parseWikiWord, and the text around it is kept unchanged. The span
 * is split on semicolons. A single part is rendered as a link by name. An empty first part builds
 * a command node, and any other first part builds a named reference whose id is fetched from the
 * engine. An exception inside one span becomes inline trap text, so the rest of the body still
 * renders.
 */
package com.cyroro.gems.bbb.wiki;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.run.EmitContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*

Replaces [[wikiword]] markup in a wiki body with rendered links or commands.

*/

public class WikiParserStd implements WikiParser
{
	WikiEngine      oWE ;
	public void setEngine( WikiEngine oWE )
	{
		this.oWE = oWE ;
	}
	/**
	 * Group 1 captures the text between the double brackets, which cannot contain ']'.
	 */
	static Pattern oP = Pattern.compile( "\\[\\[([^\\]]+)\\]\\]" ) ;
	public String parseWikiBody( String sWikiBody, EmitContext oEC ) throws Exception
	{
		B3Req oR = (B3Req) oEC.oR ;
		if ( sWikiBody == null ) return null ;
		StringBuffer oSB = new StringBuffer() ;
		Matcher oM = oP.matcher( sWikiBody ) ;
		while( oM.find() )
		{
			// Copies the text before the match and replaces the match with nothing. The rendered
			// word is appended directly, so a '$' or '\' in it is never read as a group reference.
			oM.appendReplacement( oSB, "" ) ;
			oSB.append( parseWikiWord( oR, oM.group( 1 ) ) ) ;
		}
		oM.appendTail( oSB ) ;
		return oSB.toString() ;
	}

	String parseWikiWord( B3Req oR, String sWord )
	{
		try
		{
			// A limit of -1 keeps trailing empty parts. For example, "a;" gives two parts and is
			// built as a node instead of a plain link.
			String[] sParts = sWord.split( ";", -1 ) ;
			WikiNode oWN = null ;
			sParts[0] = sParts[0].trim() ;
			if ( sParts.length == 1 )
			{
				if ( sParts[0].length() == 0 )
				{
					return "<!-- empty wikiword -->" ;
				}
				return oWE.renderLink( oR, sParts[0], null ) ;
			}
			// An empty first part marks a command rather than a link
			if ( sParts[0].trim().length() == 0 )
				oWN = makeCmdNode( oR, sParts ) ;
			else
				oWN = makeRefNode( oR, sParts ) ;
			if ( oWN.isLink() )
				return oWE.renderLink( oR, oWN ) ;
			else
				return oWE.renderCmd(  oR, oWN ) ;
		}
		catch( Exception e )
		{
			return "Trap.parseWikiWord:" + e ;
		}
	}

 	WikiNode makeCmdNode( B3Req oR, String[] sParts ) throws Exception
	{	
		WikiNode oWN = (new WikiNode()).setCmd() ;
		addProperties( oWN, sParts ) ;
		return oWN ;
	}

 	WikiNode makeRefNode( B3Req oR, String[] sParts ) throws Exception
	{	
		WikiNode oWN = (new WikiNode()).setName( sParts[0] ) ;
		addProperties( oWN, sParts ) ;
		WikiNode oMastWN = oWE.findWikiNode( oR, oWN.getName(), null ) ;
		// The looked-up id is copied only when it is non-zero. Otherwise the node keeps its
		// default id of 0.
		if ( oMastWN.getWid() == 0 )
		{
			return oWN ;
		}
		else
		{
			oWN.setWid( oMastWN.getWid() ) ;
			return oWN ;
		}
	}

	void addProperties( WikiNode oWN, String[] sParts ) throws Exception
	{
		int iMax = sParts.length ;
		for( int i = 0 ; i < iMax ; i++ )
		{
			String sProp = sParts[i] ;
			// Every part is scanned, including the first. A later duplicate key overwrites an
			// earlier one, and unrecognised parts are ignored.
			if ( sProp.startsWith( "t=" ) )
			{
				oWN.setDesc( sProp.substring( 2 ) ) ;
			}
			else if ( sProp.startsWith( "s=" ) )
			{
				oWN.setSect( sProp.substring( 2 ) ) ;
			}
			else if ( sProp.startsWith( "tags=" ) )
			{
				oWN.setTags( sProp.substring( 5 ) ) ;
			}
			else if ( sProp.startsWith( "cmd=" ) )
			{
				oWN.setCmd( sProp.substring( 4 ) ) ;
			}
			else if ( sProp.startsWith( "new=" ) )
			{
				// Only command nodes take a name from new=. On references it is ignored.
				if ( oWN.isCmd() )
					oWN.setName( sProp.substring( 4 ) ) ;
			}
		}
	}


}
