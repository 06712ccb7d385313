/*
 * Renders a password input from the id, name, escaped value, class and attributes.
 */
package com.cyroro.gems.bbb.htm;

import com.cyroro.gems.bbb.B3;

public class WigPassword extends Widget {
    public WigPassword() {
        nType = B3.kwPassword;
    }


    public String emit() throws Exception {
        return "<input" + genID() + " type=password" + emitName() + getOptValue() + getOptDomClass() + getOptAttrs() + ">";
    }
}
