package com.cyroro.gems.bbb.wiki;

import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.run.StringResolver;
import com.cyroro.gems.run.EmitContext;

/**
 * Emits the parameter string padded with one space on each side, but only in mode 2 and when the
 * widget's value is non-empty.
 */
public class AddReadOnlyFlag implements StringResolver {

	public String emit(Object oObj, EmitContext oEC, String sParmStr) throws Exception {

		Widget oWig = (Widget) oObj;

		// If not in mode 2
		if (oEC.nMode != 2) {

			// Do nothing
			return "";
		}

		// If there is a backed value
		if (oWig.getValue() != null && oWig.getValue().length() > 0) {

			// Emit the context parm string with surrounding spaces
			return " " + sParmStr + " ";
		}

		// Emit nothing
		return "";
	}
}
