package com.cyroro.gems.bbb.jsp.snip.b3;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

/**
 * Emits the navigation links for test pages. bCanCacheResult starts false, and this class never
 * sets it.
 */
public class TestLeftSnip implements com.cyroro.gems.jsp.GemsJSP
{
   String sCacheKey;
   boolean bCanCacheResult = false;
   public boolean canCacheResult() { return bCanCacheResult; }
   public String getCacheKey() { return sCacheKey; }

public void gen(final Req _rp, final Page _pb, final GemsWriter out, final com.cyroro.gems.run.EmitContext _ec) throws Exception
   {
   final B3Req _r = (B3Req) _rp;
   // The writer is stored on the request first because the getGemsWriter() calls below read it
   // back.
   final com.cyroro.gems.jsp.GemsWriter oJavaJSPGemsWriter = out;  _r.setGemsWriter(out);
   out.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.b3.TestLeftSnip ts=2010-Jan-02 23:12:57 -->\r\n");

   _r.gemsWrite("<div class=ssLeftNorm>"); // str literal for write()
   _r.gemsWrite("<a href='"); // str literal for write()
   _r.getGemsWriter().print(
      _r.getHomePage());

   _r.gemsWrite("'>HOME"); // str literal for write()
   _r.gemsWrite("</a>"); // str literal for write()
   _r.gemsWrite("</div>\r\n");
   _r.gemsWrite("<br>\r\n");
   _r.gemsWrite("<div class=ssLeftNorm>"); // str literal for write()
   _r.gemsWrite("<a href='load.tests'>Test&nbsp;Menu"); // str literal for write()
   _r.gemsWrite("</a>"); // str literal for write()
   _r.gemsWrite("</div>\r\n");
   _r.gemsWrite("<br>\r\n");
   _r.gemsWrite("<div class=ssLeftNorm>"); // str literal for write()
   _r.gemsWrite("<a href='test.testpage?gid="); // str literal for write()
   // gid is URL-encoded as UTF-8 so characters such as & or spaces cannot break the query string.
   // When the parameter is absent, the null goes to print unencoded.
   String sGid = _r.getReqParm("gid");
   _r.getGemsWriter().print(
      sGid == null ? sGid : java.net.URLEncoder.encode(sGid, "UTF-8"));
   _r.gemsWrite("'>Reload&nbsp;Test"); // str literal for write()
   _r.gemsWrite("</a>"); // str literal for write()
   _r.gemsWrite("</div>\r\n");
   _r.gemsWrite("<br>\r\n");
   _r.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.b3.TestLeftSnip ts=2010-Jan-02 23:12:57 -->\r\n");
   }
}
