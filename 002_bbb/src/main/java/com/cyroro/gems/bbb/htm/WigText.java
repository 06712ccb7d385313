package com.cyroro.gems.bbb.htm;

public class WigText extends Widget {
    public WigText() {
        nType = 1;
    }


    public String emit() throws Exception {
        return "<input" + genID() + " type=text" + emitName() + getOptValue() + getOptDomClass() + getOptAttrs() + ">";
    }
}
