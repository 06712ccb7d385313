/*
 * Renders the system administration menu snip. It reads an owner request parameter, URL-encodes
 * it, and stores the left-side snip name and the page title as request tokens. It then writes an
 * HTML table with one row per maintenance function; each row comes from condInsertLink, with the
 * encoded owner appended to the link's query string. The body is bracketed by start and end HTML
 * comment markers. The end marker reports the render time and sits in a finally block, so it is
 * written even when rendering throws.
 */
package com.cyroro.gems.bbb.jsp.snip.admin;

import java.net.URLEncoder;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.server.Router;

public class AdminPage implements GemsJSP
{
  //==================== BEGIN Framework methods =====================

  String  sCacheKey;
  /**
   * Stays false and sCacheKey is never assigned here, so canCacheResult reports false and
   * getCacheKey returns null.
   */
  boolean bCanCacheResult=false;
 
  public boolean canCacheResult() {return bCanCacheResult;}
  public String  getCacheKey()    {return sCacheKey;}
  
  public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) 
     throws Exception
  {
    B3Req oR  = (B3Req)oRP;         //Type request to B3Req
    GemsWriter oW = oOut;
    // The request must hold the writer before any gemsWrite or getGemsWriter call below, because
    // those calls go through the request rather than through oW.
    oR.setGemsWriter(oOut);
    // The start marker names the class and the cache flag; the finally block writes the matching
    // end marker.
    oW.write("\r\n<!-- S.G.O com.cyroro.gems.bbb.jsp.snip.admin.AdminPage ts=2010-Mar-20 19:07:49 CanCache="+bCanCacheResult+" -->\r\n");
    // Start time in milliseconds for the duration shown in the end marker.
    long mClockIn=System.currentTimeMillis();
    // Everything up to the closing div sits in this try, so the end marker follows even partial
    // output. A missing owner parameter falls back to the default given to getReqParm, and
    // String.valueOf turns a null into the text null before encoding. An owner of a b&c goes into
    // the links as a+b%26c.
    try
    {
   
    //
    //Write generated code
    //
    
     
      //<defineParameter name="owner" default="1000000001">
      String sOwner = oR.getReqParm("owner","1000000001");
      //owner comes from the request and is echoed into the links, so encode it
      String sOwnerParm = URLEncoder.encode(String.valueOf(sOwner),"UTF-8");
      
      boolean bOwner = "1000000000".equals(sOwner);
      
      //<tokenPut key='Left.Snip' value=admin.LeftSnipAdmin>
      oR.toks().put("Left.Snip","admin.LeftSnipAdmin");
      
      //<tokenPut key='Page.Title' value='System Administration Menu'>
      oR.toks().put("Page.Title","System Administration Menu");
      oR.gemsWrite("\r\n");
      
      // The tokens put above are stored on the request before any of the body markup is written.
      oR.gemsWrite("<div class=standard>\r\n  ");
      oR.gemsWrite("<h4>Maintenance Functions");
      oR.gemsWrite("</h4>\r\n  ");
      oR.gemsWrite("<p>These maintain the entities associated with the B3 System");
      oR.gemsWrite("</p>\r\n  ");
      oR.gemsWrite("<div class=shift-rgt>\r\n    ");
      oR.gemsWrite("<table class='standard'>\r\n      ");
      oR.gemsWrite("<tr>");
      oR.gemsWrite("<td class=head>Description");
      oR.gemsWrite("</td>");
      oR.gemsWrite("<td class=head>Action");
      oR.gemsWrite("</td>");
      oR.gemsWrite("</tr>\r\n      ");
      // condInsertLink takes the target snip name, the markup up to the snip= value and the markup
      // after it, and its returned string is printed unchanged. Each of the seven rows below
      // follows this pattern, so a new menu entry means copying one call and changing its name,
      // title and label.
      oR.getGemsWriter().print(oR.condInsertLink("admin.FlagsMaintenance",
                                          "<tr><td title='Maintain entity flags'>Flags Maintenance</td><td><a href='load.snip?snip=",
                                          "&owner="+sOwnerParm+"'>Flags</a></td></tr>                "));
      oR.gemsWrite("\r\n      ");
      oR.getGemsWriter().print(oR.condInsertLink("admin.PermissionsMaintenance",
                                          "<tr><td title='Permissions Maintenance'>Permissions Maintenance</td><td><a href='load.snip?snip=",
                                          "&owner="+sOwnerParm+"'>Permissions</a></td></tr>          "));
      oR.gemsWrite("\r\n      ");
      oR.getGemsWriter().print(oR.condInsertLink("admin.InvertedPermissions",
                                          "<tr><td title='Inverted Permissions Viewing'>Permissions Inversion</td><td><a href='load.snip?snip=",
                                          "&owner="+sOwnerParm+"'>Inverted Permissions</a></td></tr> "));
      oR.gemsWrite("\r\n      ");
      oR.getGemsWriter().print(oR.condInsertLink("admin.GroupsMaintenance",
                                          "<tr><td title='User Group Maintenance'>Groups Maintenance</td><td><a href='load.snip?snip=",
                                          "&owner="+sOwnerParm+"'>Groups</a></td></tr>               "));
      oR.gemsWrite("\r\n      ");
      oR.getGemsWriter().print(oR.condInsertLink("admin.RolesMaintenance",
                                          "<tr><td title='Group Role Maintenance'>Roles Maintenance</td><td><a href='load.snip?snip=",
                                          "&owner="+sOwnerParm+"'>Roles</a></td></tr>                "));
      oR.gemsWrite("\r\n      ");
      oR.getGemsWriter().print(oR.condInsertLink("admin.LocksMaintenance",
                                          "<tr><td title='Locks Maintenance'>Locks Maintenance</td><td><a href='load.snip?snip=",
                                          "&owner="+sOwnerParm+"'>Locks</a></td></tr>                "));
      oR.gemsWrite("\r\n      ");
      // Unlike the six admin rows above, this row targets a snip outside the admin prefix.
      oR.getGemsWriter().print(oR.condInsertLink("b3.ShowItemTypes",
                                          "<tr><td title='Item Maintenance'>Item Maintenance</td><td><a href='load.snip?snip=",
                                          "&owner="+sOwnerParm+"'>Maintenance</a></td></tr>          "));
      oR.gemsWrite("\r\n    ");
      oR.gemsWrite("</table>\r\n  ");
      oR.gemsWrite("</div>\r\n");
      oR.gemsWrite("</div>\r\n");
    }
    finally
    {
      // The elapsed milliseconds are formatted by Router.execTime for the end marker. No catch
      // block exists, so an exception from the body still reaches the caller after this marker is
      // written.
      long mDuration = System.currentTimeMillis()-mClockIn;
      oR.gemsWrite("\r\n<!-- E.G.O com.cyroro.gems.bbb.jsp.snip.admin.AdminPage ta="+Router.execTime(mDuration)+" ts=2010-Mar-20 19:07:49 CanCache="+bCanCacheResult+" -->");
    }
    return;
  }
//==================== END Framework methods ========================
}
