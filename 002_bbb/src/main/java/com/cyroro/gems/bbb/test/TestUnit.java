package com.cyroro.gems.bbb.test;

import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.gdo.GdoSysTests;

/**
 * Holder tying a test object to its model and to the handler that emits it.
 */
public class TestUnit {

	
	public TestHandler oTH;		// emitter for this type of test
	
	public GdoItemModel oIM;	// ItemModel for GdoSysTests
	public GdoSysTests oST;		// test object
	
}
