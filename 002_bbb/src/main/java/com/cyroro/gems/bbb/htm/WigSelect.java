/*
 * Renders a select element with one option for each entry from getQuads.
 */
package com.cyroro.gems.bbb.htm;

import com.cyroro.gems.bbb.B3;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.Quad;

public class WigSelect extends Widget {
    public WigSelect() {
        nType = B3.kwSelect;
    }


    public String emit() throws Exception {
        StringBuffer oSB = new StringBuffer();

        oSB.append("\r\n<select" + genID() + emitName() + getOptDomClass() + getOptAttrs() + ">");

        // Uses the quads set directly, or else those parsed from the value.
        Quad[] oQuads = getQuads();

        // When a "quads" property exists, the "selected" flags are not written and the empty
        // placeholder option is left out.
        String sQuads = oMap.getProperty("quads");

        int iMax = oQuads.length;
        for (int i=0;i<iMax;i++) {
            final Quad oQuad = oQuads[i];
            oSB.append("\r\n  <option");

            // Option values and titles go inside single quotes without escaping; a null value
            // leaves out the attribute, so the browser submits the option text.
            if (oQuad.getValue() != null) oSB.append(" value='" + oQuad.getValue() + "'");

            if (oQuad.isSelected() && sQuads==null) oSB.append(" selected");
            if (oQuad.getDesc() != null) oSB.append(" title='" + oQuad.getDesc() + "'");

            oSB.append(">");
            oSB.append(oQuad.getName());
            oSB.append("</option>");
        }

        // Example: no options and no "quads" property give one "-- empty --" option with value -1.
        if (oQuads.length == 0 && sQuads==null)
            oSB.append("\r\n  <option value=-1>-- empty --</option>");

        oSB.append("\r\n</select>");
        return oSB + "";
    }

	@Override
	public void postPopulate(B3Req oR) throws Exception {
		
	}

}
