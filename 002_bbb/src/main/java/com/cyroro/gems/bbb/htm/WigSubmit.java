/*
 * Renders a submit button whose caption is the value, or the name when there is no value.
 */
package com.cyroro.gems.bbb.htm;

import com.cyroro.gems.bbb.B3;

public class WigSubmit extends Widget {
    public WigSubmit() {
        nType = B3.kwSubmit;
    }


    public String emit() throws Exception {
        String sVal = getValue();
        // Falls back to the name so the button caption is not left empty.
        if (sVal == null) sVal = sName;
        return "<input" + genID() + " type=submit value='" + sVal + "'" + emitName() + getOptValue() + getOptDomClass() + getOptAttrs() + ">";
    }
}
