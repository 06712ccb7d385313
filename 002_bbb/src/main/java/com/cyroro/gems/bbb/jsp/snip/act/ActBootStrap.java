/*
 * Renders the ACT bootstrap control page as HTML for one request. gen casts the request to B3Req
 * and stores the writer on it before any gemsWrite or getGemsWriter call. If the app parameter
 * ActHandler names a class, that class is loaded as a B3Handler and its handle method runs before
 * the page body is written, yielding the message and the item set used later. The body is a
 * four-column table of operation links. Edit-only links and the Create button depend on
 * getCanEdit, and an anonymous Emitter turns each item string into a select option.
 */
package com.cyroro.gems.bbb.jsp.snip.act;

import com.cyroro.gems.bbb.run.B3Handler;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Emitter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class ActBootStrap implements GemsJSP {

  /**
   * Not assigned in this class, so getCacheKey returns null.
   */
  String     sCacheKey;
  /**
   * Never set true here, so canCacheResult always reports false.
   */
  boolean    bCanCacheResult = false;

  public boolean canCacheResult () {
    return (bCanCacheResult);
  }

  public String getCacheKey () {
    return (sCacheKey);
  }

  public void gen (Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception {

    B3Req oR = (B3Req) oRP;
    GemsWriter out = oOut;
    // Must precede the gemsWrite calls and the later getGemsWriter().print calls, which reach the
    // writer through the request.
    oR.setGemsWriter (oOut);
    // emit code from snip ActBootStrap and send output to Current GemsWriter ActBootStrap
    out.write ("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.act.ActBootStrap ts=2010-Mar-08 16:32:04 -->\r\n");
oR.gemsWrite("<!--  %@ page import=\"com.cyroro.gems.gae.gdo.*\" % -->\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
// GEMS WebApp Control Format

String sMsg = "";
B3Handler oGH = null;
// When ActHandler is not configured, no handler is built, sMsg stays empty and the item select is
// left with no options.
String sHandler = oR.getApp().getParm("ActHandler");
if (sHandler != null) {
  // Class.forName or newInstance throw if the class is missing or cannot be instantiated, and the
  // cast fails if it is not a B3Handler; any of these ends gen after the start marker has already
  // been written.
  Class oCls     = Class.forName(sHandler);
  oGH = (B3Handler) oCls.newInstance();
  // Runs before any page markup so its returned message can be shown under Messages at the end.
  sMsg = oGH.handle ( oR );
}

Emitter oEmit = new Emitter() {

  String str (String sStr) {
    if (sStr == null) return ("&nbsp;");
    return (sStr);
  }

  public String emit (Object oObj, EmitContext oEC) throws Exception {

    B3Req oR = (B3Req) oEC.oR;
    String sSelected = "";
    // Row 0 is marked selected, so the first item becomes the default choice.
    if (oEC.nRow == 0) sSelected = "selected";
    String sStr     = (String) oObj;
    // Shows only the text after the last dot, e.g. "a.b.Sample1" displays "Sample1"; with no dot,
    // lastIndexOf gives -1, so the whole string is shown.
    String sDisplay = sStr.substring(sStr.lastIndexOf(".")+1);

    // The option value keeps the full string, so the form submits the complete name as cls.
    return (new StringBuilder ()
            .append("<option value='").append(sStr).append("' ").append(sSelected).append(">")
            .append(sDisplay).append("</option>\r\n")

            .toString());

  }

}; // create oEmit

oR.gemsWrite("\r\n");
oR.gemsWrite("<h3>ACT Bootstrap V2.1");
oR.gemsWrite("</h3>\r\n");
oR.gemsWrite("<p>\r\n");
oR.gemsWrite("The ");
oR.gemsWrite("<b>A");
oR.gemsWrite("</b>pplication ");
oR.gemsWrite("<b>C");
oR.gemsWrite("</b>ontrol ");
oR.gemsWrite("<b>T");
oR.gemsWrite("</b>echnology is used to manage the application\r\n");
oR.gemsWrite("entities stored on the Google AppEngine Datastore.\r\n");
oR.gemsWrite("</p>\r\n");
oR.gemsWrite("<p>\r\n");
oR.gemsWrite("This page lets you manage and display resources in the ACT ControlRecord.\r\n");
oR.gemsWrite("It should be secured in a production environment.\r\n");
oR.gemsWrite("</p>\r\n");
oR.gemsWrite("<table>\r\n");
oR.gemsWrite("  ");
oR.gemsWrite("<tr>\r\n");
oR.gemsWrite("    ");
oR.gemsWrite("<td width=15%>");
oR.gemsWrite("<b>Control Record");
oR.gemsWrite("</b>");
oR.gemsWrite("</td>\r\n");
oR.gemsWrite("    ");
oR.gemsWrite("<td width=15%>");
oR.gemsWrite("<b>Items");
oR.gemsWrite("</b>");
oR.gemsWrite("</td>\r\n");
oR.gemsWrite("    ");
oR.gemsWrite("<td width=15%>");
oR.gemsWrite("<b>Links");
oR.gemsWrite("</b>");
oR.gemsWrite("</td>\r\n");
oR.gemsWrite("    ");
oR.gemsWrite("<td width=15%>");
oR.gemsWrite("<b>Miscellaneous");
oR.gemsWrite("</b>");
oR.gemsWrite("</td>\r\n");
oR.gemsWrite("  ");
oR.gemsWrite("</tr>\r\n");
oR.gemsWrite("  ");
oR.gemsWrite("<tr>\r\n");
oR.gemsWrite("    ");
oR.gemsWrite("<td>\r\n");
oR.gemsWrite("       ");
 // Format and GEK assignment links appear only to users who can edit; View Current is shown to
 // everyone.
 if (oR.getCanEdit()) { 
oR.gemsWrite("\r\n         ");
oR.gemsWrite("<a href=\"?op=format.cr\">Initial.FORMAT");
oR.gemsWrite("</a>\r\n         ");
oR.gemsWrite("<br>\r\n         ");
oR.gemsWrite("<a href=\"?op=fmt.geks\">Assign GEKs");
oR.gemsWrite("</a>\r\n         ");
oR.gemsWrite("<br>\r\n       ");
 } 
oR.gemsWrite("\r\n       ");
oR.gemsWrite("<a href=\"?op=view.cr\">View Current");
oR.gemsWrite("</a>\r\n    ");
oR.gemsWrite("</td>\r\n");
oR.gemsWrite("    ");
oR.gemsWrite("<td>\r\n       ");
// Submits op=ent.creform together with the selected cls.
oR.gemsWrite("<form action=\"\" name=>\r\n         ");
oR.gemsWrite("<input type=hidden name=op  value='ent.creform'>\r\n         ");
oR.gemsWrite("<select name=cls>\r\n           ");

// without a configured handler there are no items to list
if (oGH != null) {
// Each item from the handler is passed through oEmit and the joined options are printed inside the
// select.
oR.getGemsWriter().print (oR.emitArray (oGH.getItemSet(), oEmit, oR.getEmitContext())); 
}
oR.gemsWrite("\r\n");
oR.gemsWrite("         ");
oR.gemsWrite("</select>\r\n");
oR.gemsWrite("         ");
 // The Create button appears only when getCanEdit is true.
 if (oR.getCanEdit()) { 
oR.gemsWrite("\r\n");
oR.gemsWrite("           ");
oR.gemsWrite("<input type=submit value=\"Create\" name=action>\r\n");
oR.gemsWrite("         ");
 } 
oR.gemsWrite("\r\n       ");
oR.gemsWrite("</form>\r\n");
oR.gemsWrite("       ");
oR.gemsWrite("<a href=\"?op=ent.view\">View Items");
oR.gemsWrite("</a>\r\n");
oR.gemsWrite("    ");
oR.gemsWrite("</td>\r\n");
oR.gemsWrite("    ");
oR.gemsWrite("<td>\r\n");
oR.gemsWrite("       ");
 if (oR.getCanEdit()) { 
oR.gemsWrite("\r\n");
oR.gemsWrite("         ");
oR.gemsWrite("<a href=\"?op=lnk.lnkform\">Define Link");
oR.gemsWrite("</a>\r\n");
oR.gemsWrite("       ");
 } 
oR.gemsWrite("\r\n");
oR.gemsWrite("       ");
oR.gemsWrite("<br>");
oR.gemsWrite("<br>\r\n");
oR.gemsWrite("       ");
oR.gemsWrite("<a href=\"?op=lnk.view\">View Links");
oR.gemsWrite("</a>\r\n");
oR.gemsWrite("    ");
oR.gemsWrite("</td>\r\n");
oR.gemsWrite("    ");
oR.gemsWrite("<td>\r\n");
oR.gemsWrite("       ");
oR.gemsWrite("<a href=\"?op=clear\">Clear Page");
oR.gemsWrite("</a>\r\n");
oR.gemsWrite("       ");
oR.gemsWrite("<br>");
oR.gemsWrite("<br>\r\n");
oR.gemsWrite("       ");
oR.gemsWrite("<a href=\"?op=pm.props\">Display PM Properties");
oR.gemsWrite("</a>\r\n");
oR.gemsWrite("    ");
oR.gemsWrite("</td>\r\n");
oR.gemsWrite("  ");
oR.gemsWrite("</tr>\r\n");
oR.gemsWrite("</table>\r\n");
oR.gemsWrite("\r\n    ");
oR.gemsWrite("<h3>Messages");
oR.gemsWrite("</h3>\r\n");
oR.gemsWrite("    ");
// Printed as is, so any markup in the handler's message reaches the page; it is empty when no
// handler ran.
oR.getGemsWriter().print(sMsg);
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");

    oR.gemsWrite ("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.act.ActBootStrap ts=2010-Mar-08 16:32:04 -->\r\n");
  }
}
