/*
 * Writes the Locks Maintenance admin page. It sets the Left.Snip token in the request's token map
 * and prints a heading and text explaining locks. It then inserts the std.MessageBlock snippet,
 * adds an empty results-here div and a select of lock entity types. The select calls
 * BBB.loadLocksResults on both change and click. As in the other snippets, caching is reported off
 * while bCanCacheResult stays false.
 */
package com.cyroro.gems.bbb.jsp.snip.admin;

import com.cyroro.gems.bbb.htm.WigText;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class LocksMaintenance implements GemsJSP { // Snippet:admin.LocksMaintenance --------------------

  String  sCacheKey;
  boolean bCanCacheResult=false;
  @Override
  public boolean canCacheResult() { return bCanCacheResult; }
  public String  getCacheKey(  ) { return sCacheKey; }

  public void gen( Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception {
    final B3Req oR = (B3Req)oRP;
    final GemsWriter out = oOut;

    // Binds the writer to the request first, since every later gemsWrite and print goes through
    // oR.
    oR.setGemsWriter(oOut);
    out.write( "\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.admin.LocksMaintenance ts=2010-Mar-08 16:32:04 -->\r\n" );
oR.gemsWrite( "\r\n\r\n" );
// If the request has no owner parameter, the value falls back to "1000000001".
String sOwner = oR.getReqParm("owner", "1000000001");
oR.toks().put("Left.Snip", "admin.LeftSnipAdmin");

WigText oPicker = new WigText();
WigText oToggle = new WigText();

oR.gemsWrite( "\r\n\r\n" );
oR.gemsWrite( "<div class=standard>\r\n" );
oR.gemsWrite( "<h3>Locks Maintenance" );
oR.gemsWrite( "</h3>\r\n\r\n" );
oR.gemsWrite( "<p>Locks are used to define entities that have no related Table for which controlled access via permissions\r\nis required.  Snippets, Pages, Applications and Methods are entities that fall into\r\nthis category.\r\n" );
oR.gemsWrite( "</p>" );
oR.gemsWrite( "<p>\r\nAs the first step the entity is named in a lock.  Following this permissions are applied to the lock\r\nin the usual manner.\r\n" );
oR.gemsWrite( "</p>\r\n\r\n" );

// The message block is printed ahead of the results-here div, so messages sit above whatever is
// later loaded into that div.
oR.getGemsWriter().print( oR.insertSnippet("std.MessageBlock") );
oR.gemsWrite( "\r\n\r\n" );
oR.gemsWrite( "<!-- placed here so that can see message block when changing User Data -->\r\n" );
oR.gemsWrite( "<div id=results-here>" );
oR.gemsWrite( "</div>\r\n\r\n" );

oR.gemsWrite( "<h4>Select Entity Type to Lock" );
oR.gemsWrite( "</h4>\r\n" );
// The same handler runs on change and on click and receives the select element. The first option
// carries value=initial, and snip, app, page and other name the entity types.
oR.gemsWrite( "<select name=entity-type id=select-lock onChange='return BBB.loadLocksResults(this);' onClick='return BBB.loadLocksResults(this);' style='width:200px'>\r\n  " );
oR.gemsWrite( "<option title='Select a lock type'                 selected value=initial>---- Select Type ---" );
oR.gemsWrite( "</option>\r\n  " );
oR.gemsWrite( "<option title='Manage Snippet locks'                        value=snip>Snippets" );
oR.gemsWrite( "</option>\r\n  " );
oR.gemsWrite( "<option title='Manage Application locks'                    value=app>Applications" );
oR.gemsWrite( "</option>\r\n  " );
oR.gemsWrite( "<option title='Manage Pages of application locks'           value=page>Pages" );
oR.gemsWrite( "</option>\r\n  " );
oR.gemsWrite( "<option title='Manage Other locks'                          value=other>Other" );
oR.gemsWrite( "</option>\r\n" );
oR.gemsWrite( "</select>\r\n" );
oR.gemsWrite( "<br>\r\n" );
oR.gemsWrite( "<span class=faint>Select the lock type you wish to maintain" );
oR.gemsWrite( "</span>\r\n\r\n" );

    // This end marker matches the start marker, so the snippet's output can be found in the page
    // source.
    oR.gemsWrite( "\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.admin.LocksMaintenance ts=2010-Mar-08 16:32:04 -->\r\n" );
  }
}
