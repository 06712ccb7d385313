/*
 * Renders a message span, with an id built from the "Msg" prefix and class "alert" used when no
 * class is given.
 */
package com.cyroro.gems.bbb.htm;

import com.cyroro.gems.bbb.B3;
import com.cyroro.gems.bbb.run.B3Req;

public class WigAlert extends Widget {
    public WigAlert() {
        nType = B3.kwAlert;
    }


    public Widget populate(final B3Req oR, String sParms, String sValue, String sAttrs, String sActions) throws Exception {
        // The prepended default lets the caller's own id override it; with the counter at 1005 the
        // default id becomes "Msg1004".
        sParms = addProp(sParms, "id=Msg", true);
        return super.populate(oR, sParms, sValue, sAttrs, sActions);
    }

    public String emit() throws Exception {

        String sClass = getOptDomClass();

        // no DOM class given: fall back to the alert class
        if (sClass.length() == 0) sClass = " class=alert";

        return "<span" + genID() + sClass + getOptAttrs() + ">" + sValue + "</span>" ;
    }
}
