/*
 * Resolves to the request owner as text only when the emit context mode is 2; any other mode gives
 * null.
 */
package com.cyroro.gems.bbb.cust;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.StringResolver;
import com.cyroro.gems.run.EmitContext;

	public class GetOwner implements StringResolver
	{
	public GetOwner()
	{
	}
	
	public String emit(Object oObj, EmitContext oEC, String sParmStr)throws Exception
	{
		B3Req oR = (B3Req)oEC.oR;
		if (oEC.nMode == 2) return ""+oR.getOwner();
		return null;
	}

}
