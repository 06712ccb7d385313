/*
 * Renders a text input from the id, name, escaped value, class and attributes.
 */
package com.cyroro.gems.bbb.htm;

import com.cyroro.gems.bbb.B3;

public class WigText extends Widget {
    public WigText() {
        nType = B3.kwText;
    }


    public String emit() throws Exception {
        return "<input" + genID() + " type=text" + emitName() + getOptValue() + getOptDomClass() + getOptAttrs() + ">";
    }
}
