package com.cyroro.gems.bbb.jsp.snip.wiki;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class LeftSnip implements GemsJSP {

    String sCacheKey;
    boolean bCanCacheResult = false;

    @Override
    public boolean canCacheResult() {
        return bCanCacheResult; 
    }

    public String getCacheKey() {
        return sCacheKey; 
    }
    public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception {

        
        B3Req oR = (B3Req) oRP;
        GemsWriter out = oOut;
        oR.setGemsWriter(oOut);
        out.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.wiki.LeftSnip ts=2010-Mar-08 16:32:04 -->\r\n");
        
oR.gemsWrite("<div class=ssLeftNorm>");
oR.gemsWrite("<a href='");
// The home link's href comes from the request, so it can differ between requests.
oR.getGemsWriter().print(oR.getHomePage());
oR.gemsWrite("'>HOME");
oR.gemsWrite("</a>&nbsp;");
oR.gemsWrite("</div>");
oR.gemsWrite("\r\n");
oR.gemsWrite("<br>");
oR.gemsWrite("\r\n");

oR.gemsWrite("<div class=ssLeftNorm>");
oR.gemsWrite("<a href='load.syswiki'>Root&nbsp;Page");
oR.gemsWrite("</a>&nbsp;");
oR.gemsWrite("</div>");
oR.gemsWrite("\r\n");
oR.gemsWrite("<br>");
oR.gemsWrite("\r\n");
    
    // -- Offer an edit link for the current page when allowed
    if (oR.getWikiPage() != null && oR.getCanEdit()){
oR.gemsWrite("\r\n  ");
oR.gemsWrite("<div class=ssLeftNorm>");
oR.gemsWrite("<a href='load.wikiedit?ww=");
// The edit link passes the page's numeric GekID as ww; for example, GekID 42 gives
// load.wikiedit?ww=42, the same form EditOldWiki uses in its back URL.
oR.getGemsWriter().print(oR.getWikiPage().getGekID());
oR.gemsWrite("'>Edit&nbsp;Page");
oR.gemsWrite("</a>&nbsp;");
oR.gemsWrite("</div>");
oR.gemsWrite("\r\n  ");
oR.gemsWrite("<br>");
oR.gemsWrite("\r\n");
    }
oR.gemsWrite("\r\n");

oR.gemsWrite("<div class=ssLeftNorm>");
oR.gemsWrite("<a href='load.wikiutil?op=TODO' title='Create list of outstanding Wiki Links'>TODO");
oR.gemsWrite("</a>&nbsp;");
oR.gemsWrite("</div>");
oR.gemsWrite("\r\n");
oR.gemsWrite("<br>");
oR.gemsWrite("\r\n");

oR.gemsWrite("<div class=ssLeftNorm>");
oR.gemsWrite("<a href='load.wikiutil?op=TOC' title='Create Table of Contents for this Wiki'>T.O.C");
oR.gemsWrite("</a>&nbsp;");
oR.gemsWrite("</div>");
oR.gemsWrite("\r\n");
oR.gemsWrite("<br>");
oR.gemsWrite("\r\n");

oR.gemsWrite("<div class=ssLeftNorm>");
oR.gemsWrite("<a href='load.wikiutil?op=PAGELIST' title='Create Sorted list of pages for this Wiki'>Page&nbsp;List");
oR.gemsWrite("</a>&nbsp;");
oR.gemsWrite("</div>");
oR.gemsWrite("\r\n");
oR.gemsWrite("<br>");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");

        // Every path reaches this marker, since gen has no early return.
        oR.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.wiki.LeftSnip ts=2010-Mar-08 16:32:04 -->\r\n");
    }

}
