/*
 * Renders the shared message area: a message-area widget DIV with a title row and an X close link,
 * the message text, and an empty dump block. It shows text only when the emit context string
 * begins with message=, as Login puts it there. Otherwise the message is empty and the area
 * carries the hidden class.
 */
package com.cyroro.gems.bbb.jsp.snip.std;

import com.cyroro.gems.bbb.htm.WigLink;
import com.cyroro.gems.bbb.htm.WigMsgArea;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class MessageBlock implements GemsJSP {
  boolean bCanCacheResult = false;
  String  sCacheKey;

  public boolean canCacheResult() { return bCanCacheResult; }


  public String getCacheKey()     { return sCacheKey; }

  public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception
  {
    B3Req      oR   = (B3Req) oRP;
    GemsWriter out = oOut;
    oR.setGemsWriter(out);
    out.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.std.MessageBlock ts=2010-Mar-08 16:32:04 -->\r\n");

    // Define a standard place to display messages

    oR.gemsWrite("\r\n\r\n\r\n");

    // Reads the request's emit context, which replaces the oEC argument.
    oEC = oR.getEmitContext();

    String sStr = oEC.sStr;

    String sMsg = "";

    String sHide = "hidden";

    // A passed message arrives as "message=..." in the emit context

    if (sStr != null) {
      // Strips the 8-character prefix: message=Bad password gives Bad password and clears sHide,
      // so the widget class loses hidden. A null or differently prefixed string leaves the message
      // empty and the area hidden.
      if (sStr.startsWith("message="))
      {
        sMsg = sStr.substring(8);
        sHide = "";
      }
    }

    oR.gemsWrite("\r\n");

    // Message Area Widgets

    oR.getGemsWriter().print( oR.addWidget(WigMsgArea.class,"html=DIV;class=msg-area " + sHide + ";note=msg-area;close=skip", null, null, "f=register"));
    oR.gemsWrite("\r\n  ");
    oR.gemsWrite("<table class=msg-area-close>");
    oR.gemsWrite("<tr width=100%>\r\n    ");
    oR.gemsWrite("<td class=msg-area-title>Title");
    oR.gemsWrite("</td>\r\n    ");
    oR.gemsWrite("<td class=msg-area-close>\r\n      ");
    oR.getGemsWriter().print( oR.addWidget(WigLink.class,"id=Lnk;class=msg-area-close","X","href='#' title='Close'", "f=clickHide;on=click;#parent=Wig"));
    oR.gemsWrite("\r\n    ");
    oR.gemsWrite("</td>\r\n  ");
    oR.gemsWrite("</tr>");
    oR.gemsWrite("</table>\r\n  ");
    oR.gemsWrite("<p class=msg-area-text color-success>");
    // Escaped so that any markup in the message shows as plain text.
    oR.getGemsWriter().print( escapeHtml(sMsg));

    //  This is the area for ordinary messages
    oR.gemsWrite("<p>\r\n  ");
    oR.gemsWrite("<pre class=msg-area-dump>");
    oR.gemsWrite("</pre>\r\n");
    // Hand-written close for the DIV element named in the widget spec above.
    oR.gemsWrite("</DIV>\r\n");

    oR.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.std.MessageBlock ts=2010-Mar-08 16:32:04 -->\r\n");

  }

  /**
   * Replaces the five HTML-special characters; for example, a<b&c becomes a&lt;b&amp;c. A null
   * input yields an empty string.
   */
  private static String escapeHtml(String s) {
    if (s == null) {
      return "";
    }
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

}  // Close class MessageBlock
