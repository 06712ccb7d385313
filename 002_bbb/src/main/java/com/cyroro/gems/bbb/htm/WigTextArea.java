/*
 * Renders a multi-line text entry: the constructor sets the widget type to B3.kwTextArea, and emit
 * writes a textarea holding the widget value, escaped.
 */
package com.cyroro.gems.bbb.htm;

import com.cyroro.gems.bbb.B3;

// ======================================================================================
// WigTextArea: multi-line text entry (B3.kwTextArea), <textarea> holding the escaped value.
public class WigTextArea extends Widget {
    public WigTextArea() {
        nType = B3.kwTextArea;
    }


    public String emit() throws Exception {
        // & is replaced first so the &lt; and &gt; made afterwards are not escaped again; a null
        // value gives an empty area.
        String sText = sValue == null ? "" : sValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<textarea" + genID() + emitName() + getOptDomClass() + getOptAttrs() + ">" + sText + "</textarea>";
    }
}
