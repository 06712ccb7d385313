/*
 * Renders the Define New Link form for a request. gen stores the writer on the B3Req and then
 * writes fixed markup. This is a form whose submission carries op=lnk.alloc, the chosen parent and
 * child entities, a RelID value and three optional checkboxes. The parent and child selects list
 * Sample1 to Sample3, and start on different entries.
 */
package com.cyroro.gems.bbb.jsp.snip.act;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Emitter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class LinkDefine implements GemsJSP {

  String sCacheKey;
  /**
   * Stays false here, so canCacheResult always reports false; sCacheKey is never assigned, so
   * getCacheKey returns null.
   */
  boolean bCanCacheResult = false;

  public boolean canCacheResult () { return bCanCacheResult; }
  public String getCacheKey () { return sCacheKey; }

  public void gen (Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception {

    B3Req oR = (B3Req) oRP;
    GemsWriter out = oOut;
    // Set before the gemsWrite calls so they go to oOut.
    oR.setGemsWriter (oOut);
    // emit code from snip LinkDefine and send output to Current GemsWriter LinkDefine
    out.write ("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.act.LinkDefine ts=2010-Feb-08 05:02:21 -->\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");

Emitter oEmit = new Emitter() {

  String str (String sStr) {
    if (sStr == null) return ("&nbsp;");
    return (sStr);
  }

  // Casts the object to String, so a non-String item raises ClassCastException; each item becomes
  // its text followed by a line break.
  public String emit (Object oObj, EmitContext oEC) throws Exception {

    B3Req oR = (B3Req) oEC.oR;

    return (new StringBuilder ()
            .append((String) oObj)
            .append("<br>")
            .toString());

  }
 }; // end emit

String sPar = oR.getReqParm("item", "Sample1");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("<h3>Define New Link");
oR.gemsWrite("</h3>\r\n");
oR.gemsWrite("\r\n");
// An empty action with no method makes the browser submit as GET to the current page URL.
oR.gemsWrite("<form action=\"\">\r\n");
oR.gemsWrite("  ");
oR.gemsWrite("<table border=1>\r\n");
oR.gemsWrite("  ");
// The hidden op field selects lnk.alloc as the operation that receives this submission.
oR.gemsWrite("<input type=hidden name=op value=\"lnk.alloc\">\r\n");
oR.gemsWrite("    ");
oR.gemsWrite("<tr align=center>\r\n");
oR.gemsWrite("      ");
oR.gemsWrite("<td>");
oR.gemsWrite("<b>Par.Entity");
oR.gemsWrite("</b>");
oR.gemsWrite("</td>\r\n");
oR.gemsWrite("      ");
oR.gemsWrite("<td>");
oR.gemsWrite("<b>Kid.Entity");
oR.gemsWrite("</b>");
oR.gemsWrite("</td>\r\n");
oR.gemsWrite("      ");
oR.gemsWrite("<td>");
oR.gemsWrite("<b>RelIDValue");
oR.gemsWrite("</b>");
oR.gemsWrite("</td>\r\n");
oR.gemsWrite("      ");
oR.gemsWrite("<td>");
oR.gemsWrite("<b>RelIDs");
oR.gemsWrite("</b>");
oR.gemsWrite("</td>\r\n");
oR.gemsWrite("      ");
oR.gemsWrite("<td>");
oR.gemsWrite("<b>CreateTS");
oR.gemsWrite("</b>");
oR.gemsWrite("</td>\r\n");
oR.gemsWrite("      ");
oR.gemsWrite("<td>");
oR.gemsWrite("<b>Who");
oR.gemsWrite("</b>");
oR.gemsWrite("</td>");
oR.gemsWrite("</tr>\r\n");
oR.gemsWrite("    ");
oR.gemsWrite("<tr>\r\n");
oR.gemsWrite("      ");
oR.gemsWrite("<td>\r\n");
oR.gemsWrite("        ");
oR.gemsWrite("<select name=par>\r\n");
oR.gemsWrite("          ");
// Sample1 is preselected as parent while the kid select preselects Sample2, so the default pair
// links two different entities.
oR.gemsWrite("<option value=\"Sample1\" selected>Sample1");
oR.gemsWrite("</option>\r\n");
oR.gemsWrite("          ");
oR.gemsWrite("<option value=\"Sample2\"         >Sample2");
oR.gemsWrite("</option>\r\n");
oR.gemsWrite("          ");
oR.gemsWrite("<option value=\"Sample3\"         >Sample3");
oR.gemsWrite("</option>\r\n");
oR.gemsWrite("        ");
oR.gemsWrite("</select>\r\n");
oR.gemsWrite("      ");
oR.gemsWrite("</td>\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("      ");
oR.gemsWrite("<td>\r\n");
oR.gemsWrite("        ");
oR.gemsWrite("<select name=kid>\r\n");
oR.gemsWrite("          ");
oR.gemsWrite("<option value=\"Sample1\"         >Sample1");
oR.gemsWrite("</option>\r\n");
oR.gemsWrite("          ");
oR.gemsWrite("<option value=\"Sample2\" selected>Sample2");
oR.gemsWrite("</option>\r\n");
oR.gemsWrite("          ");
oR.gemsWrite("<option value=\"Sample3\"         >Sample3");
oR.gemsWrite("</option>\r\n");
oR.gemsWrite("        ");
oR.gemsWrite("</select>\r\n");
oR.gemsWrite("      ");
oR.gemsWrite("</td>\r\n");
oR.gemsWrite("      ");
oR.gemsWrite("<td title='Relative ID or 0 if multiple or not stored'>\r\n");
oR.gemsWrite("        ");
// Defaults to 0, which per the column title means multiple relations or none stored.
oR.gemsWrite("<input type=text value=0 name=RelID  size=24>\r\n");
oR.gemsWrite("      ");
oR.gemsWrite("</td>\r\n");
oR.gemsWrite("      ");
oR.gemsWrite("<td title='check to store RelIDs so multiple types can be stored in one LinkTable (ie The Why column)'>\r\n");
oR.gemsWrite("        ");
// An unchecked checkbox is left out of the submission entirely, so RelIDs, CreateTS and Who arrive
// only when checked.
oR.gemsWrite("<input type=checkbox name=RelIDs >\r\n");
oR.gemsWrite("      ");
oR.gemsWrite("</td>\r\n");
oR.gemsWrite("      ");
oR.gemsWrite("<td title='check to store CreateTS (Nearest second) if useful'>\r\n");
oR.gemsWrite("        ");
oR.gemsWrite("<input type=checkbox name=CreateTS >\r\n");
oR.gemsWrite("      ");
oR.gemsWrite("</td>\r\n");
oR.gemsWrite("      ");
oR.gemsWrite("<td title='check to store link creator string if useful (debugging)'>\r\n");
oR.gemsWrite("        ");
oR.gemsWrite("<input type=checkbox name=Who >\r\n");
oR.gemsWrite("      ");
oR.gemsWrite("</td>\r\n");
oR.gemsWrite("    ");
oR.gemsWrite("</tr>\r\n");
oR.gemsWrite("  ");
oR.gemsWrite("</table>\r\n");
oR.gemsWrite("  ");
oR.gemsWrite("<br>\r\n");
oR.gemsWrite("  ");
// Sends action=Define alongside the other fields.
oR.gemsWrite("<input type=submit name=action value=Define>\r\n");
oR.gemsWrite("</form>\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");

    // Closes the marker pair opened at the start of gen.
    oR.gemsWrite ("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.act.LinkDefine ts=2010-Feb-08 05:02:21 -->\r\n");
  }
}
