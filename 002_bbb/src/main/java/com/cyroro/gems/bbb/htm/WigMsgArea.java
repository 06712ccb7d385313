/*
 * Renders a message container, a span by default, with the raw value as content; its actions carry
 * type=MsgArea.
 */
package com.cyroro.gems.bbb.htm;

import com.cyroro.gems.bbb.B3;
import com.cyroro.gems.bbb.run.B3Req;

public class WigMsgArea extends Widget {
    public WigMsgArea() {
        nType = B3.kwMsgArea;
    }


    public Widget populate(final B3Req oR, String sParms, String sValue, String sAttrs, String sActions) throws Exception {
        // Appended last, so it wins over any "type" in the caller's parameters.
        sParms = addProp(sParms, "type=MsgArea");
        return super.populate(oR, sParms, sValue, sAttrs, sActions);
    }

    public String emit() throws Exception {

        // The "html" property chooses the tag, and "close=skip" leaves out the closing tag, just
        // as in WigHTML.
        String sHTML = oMap.getProperty("html", "span");
        String sClose = "</" + sHTML + ">";
        if ("skip".equals(oMap.getProperty("close"))) sClose = "";

        return "<" + sHTML + genID() + getOptDomClass() + getOptAttrs() + ">" +
                    (sValue== null ? "" : sValue) +
                sClose;

    }
}
