/*
 * Renders the admin left-hand navigation as HTML links written to the request's writer. It writes
 * a fixed HOME link, then a home link for the first customer app not named Bbb (if there is one),
 * then admin and bootstrap links, each passed to condInsertLink, which decides what gets printed.
 * The owner request parameter, URL-encoded, is appended to every load.snip link. A start marker
 * comment is written before the links and an end marker in a finally block, so the closing marker
 * and elapsed time appear even when rendering throws.
 */
package com.cyroro.gems.bbb.jsp.snip.admin;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.App;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.server.Router;

import java.net.URLEncoder;

public class LeftSnipAdmin implements com.cyroro.gems.jsp.GemsJSP {
  /**
   * Returned by canCacheResult and echoed in both marker comments; it is false and sCacheKey is
   * never assigned here, so the result is reported as not cacheable.
   */
  boolean bCanCacheResult = false;

  public boolean canCacheResult() {
    return bCanCacheResult;
  } // canCacheResult

  String sCacheKey;

  public String getCacheKey() {
    return sCacheKey;
  } // getCacheKey

  public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception {
    final B3Req   oR  = (B3Req)oRP;
    final GemsWriter out = oOut;
    // Installed before any output so that getGemsWriter further down returns this same writer.
    oR.setGemsWriter(oOut);
    out.write("\r\n<!-- S.G.O com.cyroro.gems.bbb.jsp.snip.admin.LeftSnipAdmin ts=2010-Mar-20 17:25:06 CanCache=" + bCanCacheResult + " -->\r\n");
    
    // Start time for the duration reported in the end marker.
    long mClockIn = System.currentTimeMillis();
    try {
    
      // Falls back to the fixed owner id when the request carries no owner parameter.
      String sOwner = oR.getReqParm("owner", "1000000001");
      // the owner goes into href attributes below, so keep it URL-safe
      if (sOwner != null) {
        // Encoding keeps the value from breaking the query string, e.g. "a b&c" becomes "a+b%26c"
        // instead of starting a new parameter.
        sOwner = URLEncoder.encode(sOwner, "UTF-8");
      }
    
      // find the HOME page for the first non-Bbb loaded app
      String sHomeApp = null;
      String sHomeName = null;
      // List order decides: the first app whose name is not exactly Bbb wins and the loop stops;
      // e.g. an app named Shop gives /gems/shop/load.home labelled Shop&nbsp;Home.
      for (App oApp : oR.getCust().getApps()) {
        if (!(oApp.getName().equals("Bbb"))) {
          sHomeApp = "/gems/" + oApp.getName().toLowerCase() + "/load.home";
          sHomeName = oApp.getName() + "&nbsp;Home";
          break;
        }
      }
      
      // output the html code
      



oR.gemsWrite("\r\n");
oR.gemsWrite("<div class=ssLeftNorm>");
oR.gemsWrite("<a href='");
oR.getGemsWriter().print( oR.getHomePage() );
oR.gemsWrite("'>HOME");
oR.gemsWrite("</a>");
oR.gemsWrite("</div>\r\n");
oR.gemsWrite("<br>\r\n");

  // Stays null when the customer has no app besides Bbb, and then this link is left out.
  if (sHomeApp != null) {


oR.gemsWrite("\r\n  ");
oR.gemsWrite("<div class=ssLeftNorm>");
oR.gemsWrite("<a href='");
oR.getGemsWriter().print( sHomeApp );
oR.gemsWrite("'>");
oR.getGemsWriter().print( sHomeName );
oR.gemsWrite("</a>");
oR.gemsWrite("</div>\r\n  ");
oR.gemsWrite("<br>\r\n");

  }
  
  oR.gemsWrite("\r\n");
// Each admin link goes to condInsertLink with its snip name, a prefix ending at snip= and a suffix
// carrying the encoded owner; the link is emitted only if condInsertLink returns it.
oR.getGemsWriter().print( oR.condInsertLink("admin.AdminPage", "<div class=ssLeftNorm><a href='load.snip?snip=" , "&owner=" + sOwner + "'>Admin&nbsp;Page</a></div><br>  ") );
oR.gemsWrite("\r\n");
oR.getGemsWriter().print( oR.condInsertLink("b3.ShowItemTypes", "<div class=ssLeftNorm><a href='load.snip?snip=" , "&owner=" + sOwner + "'>Item&nbsp;Maint</a></div><br>  ") );
oR.gemsWrite("\r\n");
oR.getGemsWriter().print( oR.condInsertLink("admin.FlagsMaintenance", "<div class=ssLeftNorm><a href='load.snip?snip=" , "&owner=" + sOwner + "'>Flags&nbsp;Maint</a></div><br> ") );
oR.gemsWrite("\r\n");
oR.getGemsWriter().print( oR.condInsertLink("admin.LocksMaintenance", "<div class=ssLeftNorm><a href='load.snip?snip=" , "&owner=" + sOwner + "'>Locks</a></div><br>            ") );
oR.gemsWrite("\r\n");
oR.getGemsWriter().print( oR.condInsertLink("admin.GroupsMaintenance", "<div class=ssLeftNorm><a href='load.snip?snip=" , "&owner=" + sOwner + "'>Groups&nbsp;Maint</a></div><br>") );
oR.gemsWrite("\r\n");
oR.getGemsWriter().print( oR.condInsertLink("admin.RolesMaintenance", "<div class=ssLeftNorm><a href='load.snip?snip=" , "&owner=" + sOwner + "'>Roles&nbsp;Maint</a></div><br> ") );
oR.gemsWrite("\r\n");
oR.getGemsWriter().print( oR.condInsertLink("admin.PermissionsMaintenance", "<div class=ssLeftNorm><a href='load.snip?snip=" , "&owner=" + sOwner + "'>Permissions</a></div><br>      ") );
oR.gemsWrite("\r\n");
oR.getGemsWriter().print( oR.condInsertLink("admin.InvertedPermissions", "<div class=ssLeftNorm><a href='load.snip?snip=" , "&owner=" + sOwner + "'>Inverted</a></div><br>         ") );
oR.gemsWrite("\r\n");
// Unlike the admin links, these two pass a null prefix and put the whole link in the suffix,
// pointing at load.boot and load.models with no owner parameter.
oR.getGemsWriter().print( oR.condInsertLink("act.ActBootStrap", null, "<div class=ssLeftNorm><a href='load.boot'>ACT&nbsp;Bootstrap</a></div><br> ") );
oR.gemsWrite("\r\n");
oR.getGemsWriter().print( oR.condInsertLink("b3.B3BootStrap", null, "<div class=ssLeftNorm><a href='load.models'>Basic&nbsp;Models</a></div><br>") );
oR.gemsWrite("\r\n");

    
    
   } finally {
      // Measured inside finally so a failure part-way still closes the output with its end marker
      // and timing.
      long mDuration = System.currentTimeMillis() - mClockIn;
      oR.gemsWrite("\r\n<!-- E.G.O com.cyroro.gems.bbb.jsp.snip.admin.LeftSnipAdmin ta=" + Router.execTime(mDuration) + " ts=2010-Mar-20 17:25:06 CanCache=" + bCanCacheResult + " -->");
    }
  } // gen

} // LeftSnipAdmin
