/*
 * Renders a plain button input carrying the widget's id, name, escaped value, class and
 * attributes.
 */
package com.cyroro.gems.bbb.htm;

import com.cyroro.gems.bbb.B3;

public class WigButton extends Widget {
    public WigButton() {
        nType = B3.kwButton;
    }


    public String emit() throws Exception {
        return "<input" + genID() + " type=button" + emitName() + getOptValue() + getOptDomClass() + getOptAttrs() + ">";
    }
}
