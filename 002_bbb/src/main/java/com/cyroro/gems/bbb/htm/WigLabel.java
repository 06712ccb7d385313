package com.cyroro.gems.bbb.htm;

public class WigLabel extends Widget {
    public WigLabel() {
        nType = 11;
    }


    public String emit() throws Exception {
        String sReqd = isRequired() ? "<sup class=is-required title='Required Field'></sup>" : "";

        // Note: "for" is not generated if attrs are specified
        final String sFor = getOptAttrs().trim().length() == 0 ? " for=Wig" + getID().substring(3) : "";

        return "<label" + genID() + sFor +
                     getOptDomClass() + getOptAttrs() +
                   ">" + sValue +sReqd+ "</label>";
    }
}
