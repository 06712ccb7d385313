/*
 * Renders an element whose tag comes from the "html" property, "div" by default, with the raw
 * value as its content.
 */
package com.cyroro.gems.bbb.htm;

import com.cyroro.gems.bbb.B3;

public class WigHTML extends Widget {



    public WigHTML() {
        nType = B3.kwHTML;
    }


    public String emit() throws Exception {
        String sHTML = oMap.getProperty("html", "div");
        String sClose = "</" + sHTML + ">";
        // "close=skip" leaves out the closing tag, leaving the element open for markup that
        // follows.
        if ("skip".equals(oMap.getProperty("close"))) sClose = "";
        return "<" + sHTML + genID() + emitName() + getOptDomClass() + getOptAttrs() + ">" +
            (sValue == null?"":sValue) + sClose;
    }
}
