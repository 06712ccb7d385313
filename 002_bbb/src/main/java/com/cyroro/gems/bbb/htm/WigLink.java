/*
 * Renders an anchor with the raw value as link text, tagging its actions with type=Link.
 */
package com.cyroro.gems.bbb.htm;

import com.cyroro.gems.bbb.B3;
import com.cyroro.gems.bbb.run.B3Req;

public class WigLink extends Widget {


    public WigLink() {
        nType = B3.kwLink;
    }

    public Widget populate(final B3Req oR, String sParms, String sValue, String sAttrs, String sActions) throws Exception {
        // Added after the caller's parameters, so it overrides any "type" the caller gives.
        sParms = addProp(sParms, "type=Link");

        // Without attributes, the anchor gets href=#.
        if (sAttrs == null) sAttrs = "href=#";
        return super.populate(oR, sParms, sValue, sAttrs, sActions);
    }

    public String emit() throws Exception {
        return "<a" + genID() + getOptDomClass() + getOptAttrs() + ">" + (sValue==null?"":sValue) + "</a>";
    }
}
