/*
 * Renders the admin fragment for finding users so they can be assigned to Groups. The page tokens
 * are set first, then fixed HTML is written that includes a link to the Group/Roles page carrying
 * the owner parameter and two inserted snippets. The fragment ends with a search form of three
 * labelled text widgets. Each widget is populated before its ID is read, and those IDs are packed
 * into the Find Users button's parameter string. All output goes through the request object after
 * the writer is bound to it.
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

public class GroupsMaintenance implements GemsJSP
{
  /**
   * Not assigned in this class, so getCacheKey returns whatever it holds, which is null by
   * default.
   */
  String sCacheKey; 
  /**
   * Starts false and gen never changes it, so this fragment reports its output as not cacheable.
   */
  boolean bCanCacheResult = false;

  public boolean canCacheResult() { return bCanCacheResult; }
  public String getCacheKey() { return sCacheKey; }

  /**
   * Writes the fragment strictly top to bottom. Each gemsWrite or print call appends in HTML
   * order, so moving a call moves that markup.
   */
  public void gen( Req oRP, Page oP, GemsWriter oOut, EmitContext oEC )
    throws Exception
  {
    B3Req  oR = ( B3Req )oRP;
    GemsWriter out = oOut;
    
    // Binds oOut to the request before anything else. Everything after the opening marker is
    // written through oR, so this call has to come first.
    oR.setGemsWriter( oOut ); 
    out.write(
            "\r\n"
          + "<!-- Start GemsWriter output from "
          + "com.cyroro.gems.bbb.jsp.snip.admin.GroupsMaintenance ts=2010-Mar-08 16:32:04 "
          + "-->\r\n" );
    oR.gemsWrite( 
            "\r\n" );
    // Falls back to the fixed default when the request has no "owner" parameter. The value is used
    // only in the Group/Roles link below.
    String sOwner = oR.getReqParm("owner","1000000001"); 

// Records the left-side snippet name and the page title as request tokens instead of writing them
// into this output.
oR.toks().put( "Left.Snip", "admin.LeftSnipAdmin" );
oR.toks().put( "Page.Title", "Administer User/Groups Relationships" );

// The three widgets are created up front because each one is populated, emitted and then asked for
// its ID further down.
Widget oUserID    = new WigText();
Widget oFirstName = new WigText();
Widget oLastName  = new WigText();
    oR.gemsWrite( 
            "\r\n"
          + "\r\n"
          + "<div class=standard>\r\n"
          + "<h3>Groups Maintenance" );
    oR.gemsWrite( 
            "</h3>\r\n"
          + "\r\n"
          + "<p>Users are assigned to Groups. Each Group has Roles associated with it.\r\n"
          + "When the User logs in, the B3 System merges all the Group/Role associations\r\n"
          + "and constructs an access permissions matrix for the session of the particular user.\r\n" );
    oR.gemsWrite( 
            "</p>\r\n"
          + "\r\n"
          + "<p>\r\n"
          + "This page creates the " );
    oR.gemsWrite( 
            "<b>User/Groups" );
    oR.gemsWrite( 
            "</b> associations.  Use the\r\n" );
    oR.gemsWrite( 
            "<a href='load.snip?snip=admin.RolesMaintenance&owner=" );
    // URL-encodes the owner as UTF-8 so characters such as &, spaces or a quote do not break the
    // query string or the single-quoted href.
    oR.getGemsWriter().print( java.net.URLEncoder.encode( sOwner, "UTF-8" ) ); 
    oR.gemsWrite( 
            "'>Group/Roles" );
    oR.gemsWrite( 
            "</a>\r\n"
          + "link to associate Roles and Groups.\r\n"
          + "<p>\r\n"
          + "\r\n"
          + "\r\n" );
    oR.getGemsWriter().print( oR.insertSnippet("std.MessageBlock") ); 
    oR.gemsWrite( 
            "\r\n"
          + "\r\n"
          + "<!-- placed here so that can see message block when changing User Data -->\r\n"
          + "<div id=results-here class=shift-rgt>" );
    oR.gemsWrite( 
            "</div>\r\n"
          + "\r\n"
          + "<input type=hidden id=ManyManyParms value='par=GdoSysUsers;par.fld=UserGroups'>\r\n"
          + "\r\n"
          + "<div id=form-update-links class=hidden>\r\n"
          + "  " );
    // This snippet's output lands inside a div whose class is "hidden", so it is emitted but not
    // shown as written.
    oR.getGemsWriter().print( oR.insertSnippet("admin.LoadUserAndGroups") ); 
    oR.gemsWrite( 
            "\r\n"
          + "</div>\r\n"
          + "\r\n"
          + "<h4>Select Users" );
    oR.gemsWrite( 
            "</h4>\r\n"
          + "<fieldset>\r\n"
          + "  " );
    oR.gemsWrite( 
            "<table class=associations>\r\n"
          + "    " );
    oR.gemsWrite( 
            "<tr width=100%>\r\n"
          + "      " );
    oR.gemsWrite( 
            "<td width=25%>\r\n"
          + "        " );
    oR.getGemsWriter().print( oR.addWidget(WigLabel.class,"id=Lab+","UserID:",null,null) ); 
    oR.gemsWrite( 
            "<br>\r\n"
          + "        " );
    // populate must run before getID below, and the populated widget is what gets registered and
    // printed.
    oR.getGemsWriter().print( oR.addWidget(oUserID.populate(oR,"class=fld-edit-text-small",null,null,null)) ); 
    oR.gemsWrite( 
            "\r\n"
          + "        " );

// Holds the widget's ID, not anything the user typed. The button below uses it to name the field
// that holds the UserID.
String sUserID = oUserID.getID();
    oR.gemsWrite( 
            "\r\n"
          + "      " );
    oR.gemsWrite( 
            "</td>\r\n"
          + "      " );
    oR.gemsWrite( 
            "<td width=25%>\r\n"
          + "        " );
    oR.getGemsWriter().print( oR.addWidget(WigLabel.class,"id=Lab+","First Name:",null,null) ); 
    oR.gemsWrite( 
            "<br>\r\n"
          + "        " );
    oR.getGemsWriter().print( oR.addWidget(oFirstName.populate(oR,"class=fld-edit-text-small",null,null,null)) ); 
    oR.gemsWrite( 
            "\r\n"
          + "        " );

String sFirstName = oFirstName.getID();
    oR.gemsWrite( 
            "\r\n"
          + "      " );
    oR.gemsWrite( 
            "</td>\r\n"
          + "      " );
    oR.gemsWrite( 
            "<td width=25%>\r\n"
          + "        " );
    oR.getGemsWriter().print( oR.addWidget(WigLabel.class,"id=Lab+","Last Name:",null,null) ); 
    oR.gemsWrite( 
            "<br>\r\n"
          + "        " );
    oR.getGemsWriter().print( oR.addWidget(oLastName.populate(oR,"class=fld-edit-text-small",null,null,null)) ); 
    oR.gemsWrite( 
            "\r\n"
          + "        " );

String sLastName = oLastName.getID();
    oR.gemsWrite( 
            "\r\n"
          + "      " );
    oR.gemsWrite( 
            "</td>\r\n"
          + "    " );
    oR.gemsWrite( 
            "</tr>" );
    oR.gemsWrite( 
            "<tr>\r\n"
          + "      " );
    oR.gemsWrite( 
            "<td colspan=1>" );
    oR.gemsWrite( 
            "<span class=faint>Enter the UserID." );
    oR.gemsWrite( 
            "<br>" );
    // Printed as a literal. The link returns the result of BBB.showLikeHelp() from its onClick
    // handler, so no href navigation happens when that call returns false.
    oR.getGemsWriter().print( "Match uses <a href=# onClick='return BBB.showLikeHelp();'>SQL&nbsp;Like</a> construct." ); 
    oR.gemsWrite( 
            "</span>" );
    oR.gemsWrite( 
            "</td>\r\n"
          + "      " );
    oR.gemsWrite( 
            "<td colspan=1>" );
    oR.gemsWrite( 
            "<span class=faint>Enter the User's first name." );
    oR.gemsWrite( 
            "<br>" );
    oR.getGemsWriter().print( "Match uses <a href=# onClick='return BBB.showLikeHelp();'>SQL&nbsp;Like</a> construct." ); 
    oR.gemsWrite( 
            "</span>" );
    oR.gemsWrite( 
            "</td>\r\n"
          + "      " );
    oR.gemsWrite( 
            "<td colspan=1>" );
    oR.gemsWrite( 
            "<span class=faint>Enter the User's surname." );
    oR.gemsWrite( 
            "<br>" );
    oR.getGemsWriter().print( "Match uses <a href=# onClick='return BBB.showLikeHelp();'>SQL&nbsp;Like</a> construct." ); 
    oR.gemsWrite( 
            "</span>" );
    oR.gemsWrite( 
            "</td>\r\n"
          + "    " );
    oR.gemsWrite( 
            "</tr>" );
    oR.gemsWrite( 
            "<tr>\r\n"
          + "      " );
    oR.gemsWrite( 
            "<td colspan=10>\r\n"
          + "        " );
    // The last argument is a semicolon-separated key=value list. For example, widget IDs w1, w2
    // and w3 give "f=findUsers;on=click;userid=w1;firstname=w2;lastname=w3".
    oR.getGemsWriter().print( oR.addWidget(WigButton.class,"class=action-button;join=msg-area","Find Users",null,("f=findUsers;on=click;userid="+sUserID+";firstname="+sFirstName+";lastname="+sLastName)) ); 
    oR.gemsWrite( 
            "\r\n"
          + "      " );
    oR.gemsWrite( 
            "</td>\r\n"
          + "    " );
    oR.gemsWrite( 
            "</tr>" );
    oR.gemsWrite( 
            "<tr>\r\n"
          + "      " );
    oR.gemsWrite( 
            "<td class=align-top colspan=10>" );
    // This hint is only text; nothing in this method checks that a field was filled in.
    oR.gemsWrite( 
            "<span class=faint>Fill in at least one field above. " );
    oR.gemsWrite( 
            "Press find to search for users." );
    oR.gemsWrite( 
            "</span>" );
    oR.gemsWrite( 
            "</td>\r\n"
          + "    " );
    oR.gemsWrite( 
            "</tr>\r\n"
          + "  " );
    oR.gemsWrite( 
            "</table>\r\n" );
    oR.gemsWrite( 
            "</fieldset>\r\n"
          + "\r\n" );
    oR.gemsWrite( 
            "\r\n"
          + "<!-- End GemsWriter output from "
          + "com.cyroro.gems.bbb.jsp.snip.admin.GroupsMaintenance ts=2010-Mar-08 16:32:04 "
          + "-->\r\n" );

  }
}
