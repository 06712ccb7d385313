package com.cyroro.gems.bbb.htm;

public class WigHTML extends Widget {



    public WigHTML() {
        nType = 15;
    }


    public String emit() throws Exception {
        String sHTML = oMap.getProperty("html", "div");
        String sClose = "</" + sHTML + ">";
        if ("skip".equals(oMap.getProperty("close"))) sClose = "";
        return "<" + sHTML + genID() + emitName() + getOptDomClass() + getOptAttrs() + ">" +
            (sValue == null?"":sValue) + sClose;
    }
}
