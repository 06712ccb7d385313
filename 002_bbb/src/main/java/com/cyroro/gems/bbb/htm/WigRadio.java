/*
 * Renders a radio input, followed by a label when one is set; the title goes on both elements.
 */
package com.cyroro.gems.bbb.htm;

import com.cyroro.gems.bbb.B3;

public class WigRadio extends Widget {
    public WigRadio() {
        nType = B3.kwRadio;
    }


    public String emit() throws Exception {
        final StringBuffer oSB = new StringBuffer();

        String sStrTitle = "";
        if (sTitle != null) sStrTitle = " title=" + sTitle;

        oSB.append("<input" + genID() + " type=radio" + emitName() +
                     getOptValue() + getOptDomClass() + getOptAttrs() + sStrTitle +
                   ">");

        // The label's "for" points at the radio input's id, so clicking the label selects it.
        if (sLabel != null) {
            oSB.append("<label"
            + " for=" + getID() + " class=radio" + sStrTitle + ">" + sLabel + "</label>");
        }

        return oSB + "";
    }

}
