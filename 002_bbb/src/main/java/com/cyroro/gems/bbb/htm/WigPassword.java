package com.cyroro.gems.bbb.htm;

public class WigPassword extends Widget {
    public WigPassword() {
        nType = 10;
    }


    public String emit() throws Exception {
        return "<input" + genID() + " type=password" + emitName() + getOptValue() + getOptDomClass() + getOptAttrs() + ">";
    }
}
