package com.cyroro.gems.bbb.test;

import com.cyroro.gems.bbb.run.B3Req;

/**
 * Emitter of the HTML for one type of test.
 */

public interface TestHandler {


	/**
	 * Returns the HTML fragment for one test unit; errors propagate to the caller.
	 */
	public String emitHTML(B3Req oR, TestUnit oTU) throws Exception ;
	
	
}
