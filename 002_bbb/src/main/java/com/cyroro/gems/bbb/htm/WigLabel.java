/*
 * Renders a label containing the raw value, with a required marker added when the widget is
 * required.
 */
package com.cyroro.gems.bbb.htm;

import com.cyroro.gems.bbb.B3;

public class WigLabel extends Widget {
    public WigLabel() {
        nType = B3.kwLabel;
    }


    public String emit() throws Exception {
        String sReqd = isRequired() ? "<sup class=is-required title='Required Field'></sup>" : "";

        // Note: "for" is not generated if attrs are specified
        final String sFor = getOptAttrs().trim().length() == 0 ? " for=Wig" + getID().substring(3) : "";

        // With no attributes, "for" is built as "Wig" plus the id after its first three
        // characters, so the id "Lbl1004" targets Wig1004.
        return "<label" + genID() + sFor +
                     getOptDomClass() + getOptAttrs() +
                   ">" + sValue +sReqd+ "</label>";
    }
}
