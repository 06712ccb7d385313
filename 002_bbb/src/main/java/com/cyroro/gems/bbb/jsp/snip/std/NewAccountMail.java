/*
 * Renders the HTML body of a new-account mail: a greeting, the user's ID and temporary password,
 * and login instructions. It takes the user from the emit context passed in, whose object the
 * caller must set to a UserB3. Start and end markers frame the body, and the end marker carries
 * the elapsed time.
 */
package com.cyroro.gems.bbb.jsp.snip.std;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.UserB3;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.server.Router;

public class NewAccountMail implements GemsJSP {
  boolean bCanCacheResult = false;
  String  sCacheKey;

  public boolean canCacheResult() { return bCanCacheResult; }


  public String getCacheKey()     { return sCacheKey; }

  public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception
  {
    B3Req      oR   = (B3Req) oRP;
    GemsWriter out = oOut;
    oR.setGemsWriter(out);
    out.write("\r\n<!-- S.G.O com.cyroro.gems.bbb.jsp.snip.std.NewAccountMail ts=2010-Mar-15 05:38:26 CanCache=" + bCanCacheResult + " -->\r\n");
    long mClockIn = System.currentTimeMillis();
    try
    {

    // Uses the oEC argument as passed. A non-UserB3 object fails the cast, and a null one fails at
    // getName.
    UserB3 oU = (UserB3) oEC.oObj;

    oR.gemsWrite("\r\n\r\n");
    oR.gemsWrite("<p>Hello  ");
    oR.getGemsWriter().print( escapeHtml(oU.getName()));
    oR.gemsWrite(":");
    oR.gemsWrite("</p>\r\n");
    oR.gemsWrite("<pre>\r\n  Your new account userid is: ");
    oR.gemsWrite("<b>");
    oR.getGemsWriter().print( escapeHtml(oU.getUserID()));
    oR.gemsWrite("</b>\r\n\r\n  Your temporary password is: ");
    oR.gemsWrite("<b>");
    // Prints the password from its second character onward; for example, xAbc12 gives Abc12. An
    // empty password throws StringIndexOutOfBoundsException.
    oR.getGemsWriter().print( oU.getPassword().substring(1));
    oR.gemsWrite("</b>\r\n\r\n  You may use these values to login to the system.\r\n\r\n  Once you login you will be prompted to change your password.\r\n\r\n");
    oR.gemsWrite("</pre>\r\nThanks,");
    oR.gemsWrite("<br>\r\nSysAdmin\r\n\r\n");
    }
    finally
    {
      long mDuration = System.currentTimeMillis() - mClockIn;

      oR.gemsWrite("\r\n<!-- E.G.O com.cyroro.gems.bbb.jsp.snip.std.NewAccountMail ta=" + Router.execTime(mDuration) + " ts=2010-Mar-15 05:38:26 CanCache=" + bCanCacheResult + " -->");
    }

  }

  /**
   * Unlike the message block's version, this one turns null into the text null. Any other object
   * goes through String.valueOf before the five special characters are replaced.
   */
  private static String escapeHtml(Object o) {
    if (o == null) {
      return "null";
    }
    String s = String.valueOf(o);
    StringBuilder oSB = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<':  oSB.append("&lt;");   break;
        case '>':  oSB.append("&gt;");   break;
        case '&':  oSB.append("&amp;");  break;
        case '"':  oSB.append("&quot;"); break;
        case '\'': oSB.append("&#39;");  break;
        default:   oSB.append(c);
      }
    }
    return oSB.toString();
  }

}  // Close class NewAccountMail
