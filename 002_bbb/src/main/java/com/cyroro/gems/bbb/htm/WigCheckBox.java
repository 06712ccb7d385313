package com.cyroro.gems.bbb.htm;

public class WigCheckBox extends Widget {
    public WigCheckBox() {
        nType = 7;
    }

    public String emit() throws Exception {
        final StringBuffer oSB = new StringBuffer();


        String sStrTitle = "";
        if (sTitle != null) sStrTitle = " title=" + sTitle;


        oSB.append("<input" + genID() + " type=checkbox" + emitName() + sStrTitle +
                     getOptValue() + getOptDomClass() + getOptAttrs() +
                   ">");

        if (sLabel != null) {
            oSB.append("<label"
                + " for=" + getID() + " class=radio" + sStrTitle + ">" + sLabel + "</label>");
        }
        return oSB + "";
    }
}
