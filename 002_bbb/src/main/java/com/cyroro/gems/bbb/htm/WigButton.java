package com.cyroro.gems.bbb.htm;

public class WigButton extends Widget {
    public WigButton() {
        nType = 8;
    }


    public String emit() throws Exception {
        return "<input" + genID() + " type=button" + emitName() + getOptValue() + getOptDomClass() + getOptAttrs() + ">";
    }
}
