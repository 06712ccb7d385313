/*
 * Declares a request handler that turns a B3Req into a reply string.
 */
package com.cyroro.gems.bbb.run;

public interface B3Handler {
	public String handle(B3Req oR) throws Exception;

	public String[] getItemSet();
}
