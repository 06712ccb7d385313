/*
 * Renders a special wiki page whose body comes from the handler's emitSpecial; LeftSnip's links
 * pick the page through the op request parameter. The handler is found as in the edit pages, the
 * left navigation snippet is selected, and the title is built from op after HTML escaping.
 */
package com.cyroro.gems.bbb.jsp.snip.wiki;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.wiki.WikiHandler;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class UtilPage implements GemsJSP {

    String sCacheKey;
    boolean bCanCacheResult = false;

    @Override
    public boolean canCacheResult() {
        return bCanCacheResult; 
    }

    public String getCacheKey() {
        return sCacheKey; 
    }

    /**
     * Copies each character and replaces the five HTML-special ones with entities, so a<b becomes
     * a&lt;b. Ampersands are always replaced, so an existing entity such as &lt; becomes &amp;lt;.
     */
    private static String escapeHtml(String s) {
        StringBuilder oSB = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': oSB.append("&lt;"); break;
                case '>': oSB.append("&gt;"); break;
                case '&': oSB.append("&amp;"); break;
                case '"': oSB.append("&quot;"); break;
                case '\'': oSB.append("&#39;"); break;
                default: oSB.append(c);
            }
        }
        return oSB.toString();
    }
    public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception {

        
        B3Req oR = (B3Req) oRP;
        GemsWriter out = oOut;
        oR.setGemsWriter(oOut);
        out.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.wiki.UtilPage ts=2010-Mar-08 16:32:04 -->\r\n");
        
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");

    WikiHandler oWH = (WikiHandler) oR.getPage().getCustObj();
    if (oWH == null){
        String sHandler = oR.getPage().getParm("Handler");
        if (sHandler == null) {
oR.gemsWrite("Handler not specified");
            return;
        }
        oWH = (WikiHandler) Class.forName(sHandler).newInstance();
    }

    oR.toks().put("Left.Snip", "wiki.LeftSnip");
    // String.valueOf turns a missing op into the text null, so the title is Special null. With
    // op=TOC it is Special TOC.
    oR.toks().put("Page.Title", "Special " + escapeHtml(String.valueOf(oR.getReqParm("op"))));

oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("<div class=standard>");
oR.gemsWrite("\r\n  ");
// Only the request is passed, so any choice based on op is made inside emitSpecial.
oR.getGemsWriter().print(oWH.emitSpecial(oR));
oR.gemsWrite("\r\n");
oR.gemsWrite("</div>");
oR.gemsWrite("\r\n");
            
        // Written only when gen completes; a missing Handler returns before it.
        oR.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.wiki.UtilPage ts=2010-Mar-08 16:32:04 -->\r\n");
    }

}
