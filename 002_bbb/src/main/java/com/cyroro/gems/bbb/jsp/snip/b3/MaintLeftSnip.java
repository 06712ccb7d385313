/*
 * Writes the left-hand navigation block for maintenance pages. It always emits a HOME link to the
 * request's home page and a link to load.maint. A third link, to reload the items for a gid,
 * appears only when the request carries a gid parameter. Start and end HTML comments frame the
 * block.
 */
package com.cyroro.gems.bbb.jsp.snip.b3;

import java.net.URLEncoder;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

/**
 * Show navigation bar for Maint Windows
 */
public class MaintLeftSnip 
    implements GemsJSP
{
    String sCacheKey;
    /**
     * Nothing in this class sets this to true or assigns sCacheKey. canCacheResult therefore
     * reports false, which suits output that changes with the gid parameter.
     */
    boolean bCanCacheResult = false;

    @Override
    public boolean canCacheResult() { return bCanCacheResult; }
    public String getCacheKey() { return sCacheKey; }

    @Override
    public void gen( Req oRP, Page oP, GemsWriter oOut, EmitContext oEC )
        throws Exception
    {
        B3Req oR = (B3Req) oRP;
        final GemsWriter out = oOut;
        // This must come before the first gemsWrite or getGemsWriter call, because both write
        // through the writer held on the request.
        oR.setGemsWriter( oOut );
        out.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.b3.MaintLeftSnip ts=2010-Jan-06 07:12:40 -->\r\n");
oR.gemsWrite("<div class=ssLeftNorm>");
oR.gemsWrite("<a href='");
oR.getGemsWriter().print( oR.getHomePage() );
oR.gemsWrite("'>HOME");
oR.gemsWrite("</a>");
oR.gemsWrite("</div>\r\n");
oR.gemsWrite("<br>\r\n");
oR.gemsWrite("<div class=ssLeftNorm>");
oR.gemsWrite("<a href='load.maint'>Item&nbsp;Maint.");
oR.gemsWrite("</a>");
oR.gemsWrite("</div>\r\n");
oR.gemsWrite("<br>\r\n");
// When gid is absent the Reload link is left out entirely. When it is present, it is read a second
// time when the link is built.
if( oR.getReqParm( "gid" ) != null ) {
oR.gemsWrite("\r\n  ");
oR.gemsWrite("<div class=ssLeftNorm>");
oR.gemsWrite("<a href='load.items?gid=");
// request value goes into a link, so it is URL-encoded
oR.getGemsWriter().print( URLEncoder.encode( oR.getReqParm( "gid" ), "UTF-8" ));
oR.gemsWrite("'>Reload&nbsp;Item");
oR.gemsWrite("</a>");
oR.gemsWrite("</div>\r\n");
}
oR.gemsWrite("\r\n");
oR.gemsWrite("<br>\r\n");
        oR.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.b3.MaintLeftSnip ts=2010-Jan-06 07:12:40 -->\r\n");
    }
}
