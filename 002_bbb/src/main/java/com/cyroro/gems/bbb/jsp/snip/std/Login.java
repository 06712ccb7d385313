/*
 * Renders the body of the site login page: a heading and instructions, the shared message block,
 * and a post form with Userid and Password fields, followed by help links. Before writing any
 * markup, it binds the writer to the request. It then passes any request message to the emit
 * context, so the inserted std.MessageBlock snippet can show it, and names the left panel snippet
 * in the request tokens. The output is framed by start and end HTML comments that name the class.
 */
package com.cyroro.gems.bbb.jsp.snip.std;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class Login implements GemsJSP {
  /**
   * Nothing in this class changes the flag, so canCacheResult reports false and getCacheKey
   * returns the key that is never assigned, which is null.
   */
  boolean bCanCacheResult = false;
  String  sCacheKey;

  public boolean canCacheResult() { return bCanCacheResult; }


  public String getCacheKey()     { return sCacheKey; }

  public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception
  {
    B3Req      oR   = (B3Req) oRP;
    GemsWriter out = oOut;
    // The writer must be bound first, because the later gemsWrite and getGemsWriter calls go
    // through the request rather than through out.
    oR.setGemsWriter(out);
    out.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.std.Login ts=2010-Mar-08 16:32:04 -->\r\n");

    // Forms Handling

    oEC = oR.getEmitContext();

    // The incoming oEC is first replaced by the request's own emit context, which is the one the
    // message block reads. This runs before that block is inserted below, and the block shows only
    // text carrying the message= prefix. For example, the message Bad password is stored as
    // message=Bad password.
    if (oR.getMessage() != null) {

      // Add any message to the context

      oEC.set("message=" + oR.getMessage());

    }

    // Set the left panel content

    oR.toks().put("Left.Snip", "b3.LeftSnipHome");

    oR.gemsWrite("\r\n\r\n");

    // The main area of the page

    oR.gemsWrite("<div class=standard>\r\n  ");

    // Heading

    oR.gemsWrite("<h3>Site login");
    oR.gemsWrite("</h3>\r\n  ");

    // Instructions

    oR.gemsWrite("<p>This will log you into the site.  If you have no Userid you may create one\r\n  by using the\r\n  ");

    // The onclick calls BBB.demoMessage, and its return value decides whether the browser follows
    // the href. The same link appears again in the list at the bottom.
    oR.gemsWrite("<a href=\"/user/password\" onclick='return BBB.demoMessage();' title=\"Request new password via e-mail.\">Request new UserID");
    oR.gemsWrite("</a>\r\n  link.");
    oR.gemsWrite("</p>\r\n\r\n  ");
    // Places the message block between the instructions and the form; insertSnippet returns the
    // block's markup, which is printed here.
    oR.getGemsWriter().print( oR.insertSnippet("std.MessageBlock"));
    oR.gemsWrite("\r\n\r\n  ");

    // User login form

    oR.gemsWrite("<form action=\"login.login?butClick=b3-login\" accept-charset=\"UTF-8\" method=\"post\" id=\"bbb-user-login-form\" remember>\r\n  ");
    // The form posts txtUserID and txtPassword to login.login with butClick=b3-login. Renaming
    // these fields or that value changes what the post delivers to its handler.
    oR.gemsWrite("<fieldset>");
    oR.gemsWrite("<table>\r\n    ");
    oR.gemsWrite("<tr>\r\n      ");
    oR.gemsWrite("<td>\r\n        ");
    oR.gemsWrite("<label for=\"edit-name\">Userid");
    oR.gemsWrite("<sup class=is-required title='Required field'>");
    oR.gemsWrite("</sup>");
    oR.gemsWrite("</label>\r\n      ");
    oR.gemsWrite("</td>");
    oR.gemsWrite("<td>\r\n        ");
    // The Userid input takes up to 60 characters and starts empty; the hint row below says it is
    // case in-sensitive.
    oR.gemsWrite("<input type=\"text\" maxlength=\"60\" name=\"txtUserID\" id=\"edit-name\" size=\"15\" value=\"\" />\r\n      ");
    oR.gemsWrite("</td>\r\n    ");
    oR.gemsWrite("</tr>");
    oR.gemsWrite("<tr>\r\n      ");
    oR.gemsWrite("<td colspan=2>");
    oR.gemsWrite("<span class=faint>Enter your assigned Userid. It is case in-sensitive.");
    oR.gemsWrite("</span>");
    oR.gemsWrite("</td>\r\n    ");
    oR.gemsWrite("</tr>");
    oR.gemsWrite("<tr>\r\n      ");
    oR.gemsWrite("<td>\r\n        ");
    oR.gemsWrite("<label for=\"edit-pass\">Password");
    oR.gemsWrite("<sup class=is-required title='Required field'>");
    oR.gemsWrite("</sup>");
    oR.gemsWrite("</label>\r\n      ");
    oR.gemsWrite("</td>");
    oR.gemsWrite("<td>\r\n        ");
    // The password input also stops at 60 characters and is written with an empty value every time
    // this page renders.
    oR.gemsWrite("<input type=\"password\" maxlength=\"60\" name=\"txtPassword\" id=\"edit-pass\" size=\"15\" value=\"\" />\r\n      ");
    oR.gemsWrite("</td>\r\n    ");
    oR.gemsWrite("</tr>");
    oR.gemsWrite("<tr>\r\n      ");
    oR.gemsWrite("<td colspan=2>");
    oR.gemsWrite("<span class=faint>Enter your password. It is case sensitive.");
    oR.gemsWrite("</span>");
    oR.gemsWrite("</td>\r\n    ");
    oR.gemsWrite("</tr>");
    oR.gemsWrite("<tr>\r\n      ");
    oR.gemsWrite("<td>");
    oR.gemsWrite("<br>");
    oR.gemsWrite("<input type=\"submit\" name=\"op\" id=\"edit-submit\" value=\"Log in\"  class=submit-button />");
    oR.gemsWrite("</td>\r\n    ");
    oR.gemsWrite("</tr>\r\n  ");
    oR.gemsWrite("</table>");
    oR.gemsWrite("</fieldset>\r\n  ");
    oR.gemsWrite("<div>\r\n    ");
    oR.gemsWrite("<div class=\"item-list\">\r\n      ");
    oR.gemsWrite("<ul>\r\n        ");
    oR.gemsWrite("<li>");
    oR.gemsWrite("<a href=\"/user/password\" onclick='return BBB.demoMessage();' title=\"Request new password via e-mail.\">Request new UserID");
    oR.gemsWrite("</a>");
    oR.gemsWrite("</li>\r\n        ");
    oR.gemsWrite("<li>");
    oR.gemsWrite("<a href=\"/user/password\" onclick='return BBB.demoMessage();' title=\"Send current password to registered email address.\">Email existing password");
    oR.gemsWrite("</a>");
    oR.gemsWrite("</li>\r\n      ");
    oR.gemsWrite("</ul>\r\n    ");
    oR.gemsWrite("</div>\r\n  ");
    oR.gemsWrite("</div>\r\n");
    oR.gemsWrite("</div>\r\n");

    // This closing marker pairs with the opening one written at the start.
    oR.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.std.Login ts=2010-Mar-08 16:32:04 -->\r\n");

  }

}  // Close class Login
