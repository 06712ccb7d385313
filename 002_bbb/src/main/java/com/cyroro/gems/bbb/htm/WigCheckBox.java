/*
 * Renders a checkbox input, followed by a label when one is set; the title goes on both elements.
 */
package com.cyroro.gems.bbb.htm;

import com.cyroro.gems.bbb.B3;

public class WigCheckBox extends Widget {
    public WigCheckBox() {
        nType = B3.kwCheckBox;
    }

    public String emit() throws Exception {
        final StringBuffer oSB = new StringBuffer();


        String sStrTitle = "";
        if (sTitle != null) sStrTitle = " title=" + sTitle;


        oSB.append("<input" + genID() + " type=checkbox" + emitName() + sStrTitle +
                     getOptValue() + getOptDomClass() + getOptAttrs() +
                   ">");

        // The label's "for" points at the checkbox id and uses class "radio"; no label is written
        // when sLabel is null.
        if (sLabel != null) {
            oSB.append("<label"
                + " for=" + getID() + " class=radio" + sStrTitle + ">" + sLabel + "</label>");
        }
        return oSB + "";
    }
}
