package com.cyroro.gems.bbb.htm;

public class WigRadio extends Widget {
    public WigRadio() {
        nType = 6;
    }


    public String emit() throws Exception {
        final StringBuffer oSB = new StringBuffer();

        String sStrTitle = "";
        if (sTitle != null) sStrTitle = " title=" + sTitle;

        oSB.append("<input" + genID() + " type=radio" + emitName() +
                     getOptValue() + getOptDomClass() + getOptAttrs() + sStrTitle +
                   ">");

        if (sLabel != null) {
            oSB.append("<label"
            + " for=" + getID() + " class=radio" + sStrTitle + ">" + sLabel + "</label>");
        }

        return oSB + "";
    }

}
