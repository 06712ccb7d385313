package com.cyroro.gems.bbb.wiki;

import com.cyroro.gems.bbb.run.B3Req;

// Defines the interface used to acquire
// the main and context elements of the html that represents the wiki page.
// It also offers the chance to provide specific rendering for an embedded wiki command
public interface WikiHandler {

	/**
	 * Each method receives the current request; getHeader and getBody return page HTML as strings.
	 */
	public String getHeader(B3Req oR) throws Exception;
	public String getBody(B3Req oR) throws Exception;

	public String emitSpecial(B3Req oR) throws Exception;

	public void prime(B3Req oR) throws Exception;
	public void prime(B3Req oR, String sArg) throws Exception;


}
