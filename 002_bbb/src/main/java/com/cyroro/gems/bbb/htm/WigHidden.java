/*
 * Renders a hidden input whose value can be replaced by a "calc.value" property.
 */
package com.cyroro.gems.bbb.htm;

import com.cyroro.gems.bbb.B3;

public class WigHidden extends Widget {
    public WigHidden() {
        nType = B3.kwHidden;
    }


    public String emit() throws Exception {
        String sValue=getOptValue();

        // "{USER}" gives the fixed value shown here; any other setting writes a value that names
        // the unrecognised setting, replacing the normal escaped value.
        final String sProp = oMap.getProperty("calc.value");
        if (sProp != null) {
            String sStr = null;
            if ("{USER}".equals(sProp)) {
                sStr = "1000000001";
            }
            else sStr = "Unknown calc.value=" + sProp;

            if (sStr != null) sValue = " value='" + sStr + "'";
        }

        return "<input" + genID() + " type=hidden" + emitName() + sValue +
                     getOptDomClass() + getOptAttrs() +
                   ">";
    }
}
