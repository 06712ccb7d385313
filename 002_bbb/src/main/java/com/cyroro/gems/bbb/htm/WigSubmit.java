package com.cyroro.gems.bbb.htm;

public class WigSubmit extends Widget {
    public WigSubmit() {
        nType = 2;
    }


    public String emit() throws Exception {
        String sVal = getValue();
        if (sVal == null) sVal = sName;
        return "<input" + genID() + " type=submit value='" + sVal + "'" + emitName() + getOptValue() + getOptDomClass() + getOptAttrs() + ">";
    }
}
