/*
 * Renders wiki body text, using a WikiEngine supplied through setEngine.
 */
package com.cyroro.gems.bbb.wiki;

import com.cyroro.gems.run.EmitContext;

public interface WikiParser
{
	public void setEngine(WikiEngine oWE ) ;
	public String parseWikiBody( String sWikiBody, EmitContext oEC ) throws Exception ;

}
