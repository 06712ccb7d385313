/*
 * Renders the admin page for linking groups to roles. It sets the Left.Snip and Page.Title tokens
 * on the request, writes an explanatory paragraph with a link to the groups page that carries the
 * owner parameter, inserts the message-block and group-and-roles snippets, and lays out a search
 * form. The form's two text widgets are populated and registered first. Their generated IDs are
 * then put into the Find Groups button's parameter string, so the button must be built after them.
 * All output is bracketed by start and end HTML comments naming the class.
 */
package com.cyroro.gems.bbb.jsp.snip.admin;

import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.htm.WigButton;
import com.cyroro.gems.bbb.htm.WigLabel;
import com.cyroro.gems.bbb.htm.WigText;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class RolesMaintenance implements GemsJSP
{
  /**
   * Never assigned in this class, so getCacheKey returns null.
   */
  String sCacheKey; 
  /**
   * Nothing here sets this to true, so canCacheResult reports false.
   */
  boolean bCanCacheResult = false;

  public boolean canCacheResult()
  { 
    return bCanCacheResult;
  }

  public String getCacheKey()
  {
    return sCacheKey;
  }

  // Escapes characters that could break out of a quoted HTML attribute
  private static String escapeHtml(String s)
  {
    // Null is returned unchanged instead of being turned into text.
    if (s == null)
    {
      return null;
    }
    // The & is replaced first, because a later pass would turn the & of entities already produced,
    // such as &lt;, into &amp;lt;. Example: a'b<c becomes a&#39;b&lt;c.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("'", "&#39;").replace("\"", "&quot;");
  }

  public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception
  {
    // The cast throws ClassCastException if the request is not a B3Req, and every later call
    // relies on B3Req methods.
    B3Req  oR = (B3Req) oRP; 
    GemsWriter out = oOut; 
    // The writer is attached to the request before the first gemsWrite, and the later
    // getGemsWriter().print calls fetch it back from there.
    oR.setGemsWriter(oOut); 
    out.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.admin.RolesMaintenance ts=2010-Mar-08 16:32:04 -->\r\n");
 
 oR.gemsWrite("\r\n\r\n\r\n");

    // When the request has no owner parameter, the fixed default string is used; the value is only
    // echoed into the Groups link below.
    String sOwner = oR.getReqParm("owner", "1000000001");

    // Both tokens are stored in the request's token map rather than written to the output.
    oR.toks().put("Left.Snip", "admin.LeftSnipAdmin");
    oR.toks().put("Page.Title", "Administer Group/Roles Relationships");

    Widget oGrpName  = new WigText();
    Widget oGrpTitle = new WigText();

    oR.gemsWrite("\r\n\r\n");
    oR.gemsWrite("<div class=standard>\r\n");
    oR.gemsWrite("<h3>Roles Maintenance");
    oR.gemsWrite("</h3>\r\n\r\n");

    oR.gemsWrite("<p>Users are assigned to Groups. Each Group has Roles associated with it.\r\n");
    oR.gemsWrite("When the User logs in, the B3 System merges all the Group/Role associations\r\n");
    oR.gemsWrite("and constructs an access permissions matrix for the session of the particular user.\r\n");
    oR.gemsWrite("");
    oR.gemsWrite("</p>\r\n\r\n");

    oR.gemsWrite("<p>\r\n");
    oR.gemsWrite("This page creates the ");
    oR.gemsWrite("<b>Group/Roles");
    oR.gemsWrite("</b> associations.  Use the\r\n");
    oR.gemsWrite("<a href='load.snip?snip=admin.GroupsMaintenance&owner=");
 
 // The owner comes from the request and is placed inside a single-quoted href, so it is escaped;
 // an owner of x'y is written as x&#39;y and cannot close the attribute early.
 oR.getGemsWriter().print(escapeHtml(sOwner));
 
 oR.gemsWrite("'>User/Groups");
    oR.gemsWrite("</a>\r\n to associate Groups and Users.\r\n");
    oR.gemsWrite("<p>\r\n");
    oR.gemsWrite("\r\n\r\n");
 
 // The snippet's rendered text is printed in place, ahead of the results div, as the HTML comment
 // after it describes.
 oR.getGemsWriter().print(oR.insertSnippet("std.MessageBlock"));
 
 oR.gemsWrite("\r\n\r\n");
    oR.gemsWrite("<!-- placed here so that can see message block when changing User Data -->\r\n");
    oR.gemsWrite("<div id=results-here class=shift-rgt>");
    oR.gemsWrite("</div>\r\n\r\n");
 
 oR.gemsWrite("<input type=hidden id=ManyManyParms value='par=GdoSysGroups;par.fld=GroupRoles'>\r\n\r\n");
 
 oR.gemsWrite("<div id=form-update-links class=hidden>\r\n");
 
 oR.gemsWrite("  ");
 
 oR.getGemsWriter().print(oR.insertSnippet("admin.LoadGroupAndRoles"));
 
 oR.gemsWrite("\r\n");
 
 oR.gemsWrite("</div>\r\n\r\n");
    oR.gemsWrite("<h4>Select Groups");
    oR.gemsWrite("</h4>\r\n");
    oR.gemsWrite("<fieldset>\r\n");
 
 oR.gemsWrite("  ");
    oR.gemsWrite("<table class=associations>\r\n");
 
 oR.gemsWrite("    ");
    oR.gemsWrite("<tr width=100%>\r\n");
 
 oR.gemsWrite("      ");
    oR.gemsWrite("<td width=25%>\r\n");
 
 oR.gemsWrite("        ");
 
 oR.getGemsWriter().print(oR.addWidget(WigLabel.class, "id=Lab+", "Group Name:", null, null));
 
 oR.gemsWrite("<br>\r\n");
 
 oR.gemsWrite("        ");
 
 // Unlike the title widget, the name widget gets % as its third populate argument; under the SQL
 // LIKE matching that the hint below describes, % matches any text.
 oR.getGemsWriter().print(oR.addWidget(oGrpName.populate(oR, "class=fld-edit-text-small", "%", null, null)));
 
 oR.gemsWrite("\r\n");
 
 oR.gemsWrite("        ");
    // The ID is read only after populate and addWidget have run, and it is what lets the Find
    // Groups button refer to this field.
    String sGrpName = oGrpName.getID();
 oR.gemsWrite("\r\n");
 
 oR.gemsWrite("      ");
    oR.gemsWrite("</td>\r\n");
 
 oR.gemsWrite("      ");
    oR.gemsWrite("<td width=25%>\r\n");
 
 oR.gemsWrite("        ");
 
 oR.getGemsWriter().print(oR.addWidget(WigLabel.class, "id=Lab+", "Group Title:", null, null));
 
 oR.gemsWrite("<br>\r\n");
 
 oR.gemsWrite("        ");
 
 oR.getGemsWriter().print(oR.addWidget(oGrpTitle.populate(oR, "class=fld-edit-text-small", null, null, null)));
 
 oR.gemsWrite("\r\n");
 
 oR.gemsWrite("        ");
    String sGrpTitle = oGrpTitle.getID();
 oR.gemsWrite("\r\n");
 
 oR.gemsWrite("      ");
    oR.gemsWrite("</td>\r\n");
 
 oR.gemsWrite("    ");
    oR.gemsWrite("</tr>");
    oR.gemsWrite("<tr>\r\n");
 
 oR.gemsWrite("      ");
    oR.gemsWrite("<td colspan=1>");
    oR.gemsWrite("<span class=faint>Enter the Group Name.");
    oR.gemsWrite("<br>");
 
 oR.getGemsWriter().print("Match uses <a href=# onClick='return BBB.showLikeHelp();'>SQL&nbsp;Like</a> construct.");
 
 oR.gemsWrite("</span>");
    oR.gemsWrite("</td>\r\n");
 
 oR.gemsWrite("      ");
    oR.gemsWrite("<td colspan=1>");
    oR.gemsWrite("<span class=faint>Enter the Title.");
    oR.gemsWrite("<br>");
 
 oR.getGemsWriter().print("Match uses <a href=# onClick='return BBB.showLikeHelp();'>SQL&nbsp;Like</a> construct.");
 
 oR.gemsWrite("</span>");
    oR.gemsWrite("</td>\r\n");
 
 oR.gemsWrite("    ");
    oR.gemsWrite("</tr>");
    oR.gemsWrite("<tr>\r\n");
 
 oR.gemsWrite("      ");
    oR.gemsWrite("<td colspan=10>\r\n");
 
 oR.gemsWrite("        ");
 
 // The last spec joins the two widget IDs into the button's parameters; with IDs n1 and t1 it
 // becomes f=findGroups;on=click;name=n1;title=t1.
 oR.getGemsWriter().print(oR.addWidget(WigButton.class, "class=action-button;join=msg-area", "Find Groups", null, "f=findGroups;on=click;name="+sGrpName+";title="+sGrpTitle));
 
 oR.gemsWrite("\r\n");
 
 oR.gemsWrite("      ");
    oR.gemsWrite("</td>\r\n");
 
 oR.gemsWrite("    ");
    oR.gemsWrite("</tr>");
    oR.gemsWrite("<tr>\r\n");
 
 oR.gemsWrite("      ");
    oR.gemsWrite("<td class=align-top colspan=10>");
    oR.gemsWrite("<span class=faint>Fill in at least one field above. Press find to search for groups.");
    oR.gemsWrite("</span>");
    oR.gemsWrite("</td>\r\n");
 
 oR.gemsWrite("    ");
    oR.gemsWrite("</tr>\r\n");
 
 oR.gemsWrite("  ");
    oR.gemsWrite("</table>\r\n");
    oR.gemsWrite("</fieldset>\r\n\r\n");

    // The closing comment pairs with the opening one written at the start of gen and marks where
    // this class's output ends.
    oR.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.admin.RolesMaintenance ts=2010-Mar-08 16:32:04 -->\r\n");
 
  }
}
