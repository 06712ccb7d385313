/*
 * Renders the password-reset request page: a short explanation, the shared message block, and a
 * form with Userid and Email fields whose submit button posts to the std.RetrievePasswordMail
 * snippet. gen wraps its HTML between start and end marker comments. The end marker is written in
 * a finally block and reports the elapsed render time even when rendering throws. Caching is off,
 * so each request regenerates the markup.
 */
package com.cyroro.gems.bbb.jsp.snip.std;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.server.Router;

public class RetrievePassword implements GemsJSP {

   String sCacheKey;
   /**
    * Stays false here, so canCacheResult tells the framework not to reuse this output; the value
    * is also echoed into both marker comments.
    */
   boolean bCanCacheResult = false;


   public RetrievePassword() {}

   public boolean canCacheResult() { return bCanCacheResult; }

   /**
    * No code here assigns sCacheKey, so this returns null.
    */
   public String getCacheKey() {
      return sCacheKey;
   }

   //==================================================
   public void gen(
      Req           oRP,
      Page          oP,
      GemsWriter          oOut,
      EmitContext   oEC )

   throws Exception {

      B3Req           oR = (B3Req) oRP;
      GemsWriter oResp = oOut;

      // Binds the request to this writer first, so every later gemsWrite and getGemsWriter call
      // goes to the same stream as the start marker.
      oR.setGemsWriter( oOut );
      oResp.write( "\r\n<!-- S.G.O com.cyroro.gems.bbb.jsp.snip.std.RetrievePassword ts=2010-Mar-14 20:28:00 CanCache="+bCanCacheResult+" -->\r\n" );

      // Start time for the duration reported in the end marker.
      long mClockIn = System.currentTimeMillis();
      try {

// Uses the request's own emit context in place of the one passed in. Any pending request message
// is stored as "message=..." before the std.MessageBlock snippet is inserted further down, so it
// is already in place when that snippet renders.
oEC = oR.getEmitContext();
if ( oR.getMessage() != null ) oEC.set( "message="+oR.getMessage() );
oR.gemsWrite( "\r\n\r\n<div class=standard>\r\n  " );
oR.gemsWrite(     "<p>This will reset your password and mail you the reset value." );
oR.gemsWrite(     "</p>\r\n\r\n  " );
oR.gemsWrite(     "<p>Enter either the " );
oR.gemsWrite(     "<b>" );
oR.gemsWrite(     "Userid" );
oR.gemsWrite(     "</b>" );
oR.gemsWrite(     " or the " );
oR.gemsWrite(     "<b>" );
oR.gemsWrite(     "Email" );
oR.gemsWrite(     "</b>" );
oR.gemsWrite(     " address." );
oR.gemsWrite(     "</p>\r\n\r\n  " );
// Inserts the std.MessageBlock snippet's output at this point in the page.
oR.getGemsWriter().print( oR.insertSnippet("std.MessageBlock") );
oR.gemsWrite( "\r\n\r\n  " );
oR.gemsWrite(     "<br>" );
oR.gemsWrite(     "<br>\r\n  " );
// The fields below carry ids, which the submit handler receives, rather than name attributes.
oR.gemsWrite(     "<form action=\"std.RetrievePasswordMail\" accept-charset=\"UTF-8\" method=\"post\" remember>\r\n  " );
oR.gemsWrite(     "<table>\r\n    " );
oR.gemsWrite(       "<tr>\r\n      " );
oR.gemsWrite(         "<td class=input-label>\r\n        " );
oR.gemsWrite(           "<label for=\"input-userid\">Userid:" );
oR.gemsWrite(           "</sup>" );
oR.gemsWrite(           "</label>\r\n      " );
oR.gemsWrite(         "</td>" );
oR.gemsWrite(         "<td class=input-fld>\r\n        " );
oR.gemsWrite(           "<input type=\"text\" maxlength=\"60\" id=\"input-userid\" size=\"30\" value=\"\" />\r\n      " );
oR.gemsWrite(         "</td>\r\n    " );
oR.gemsWrite(       "</tr>" );
oR.gemsWrite(       "<tr>\r\n      " );
oR.gemsWrite(         "<td colspan=2>" );
oR.gemsWrite(           "<span class=faint>Enter your assigned Userid. It is case in-sensitive." );
oR.gemsWrite(           "</span>" );
oR.gemsWrite(         "</td>\r\n    " );
oR.gemsWrite(       "</tr>" );
oR.gemsWrite(       "<tr>\r\n      " );
oR.gemsWrite(         "<td colspan=2>" );
oR.gemsWrite(           "<b>OR" );
oR.gemsWrite(           "</b>" );
oR.gemsWrite(         "</td>\r\n    " );
oR.gemsWrite(       "</tr>" );
oR.gemsWrite(       "<tr>\r\n      " );
oR.gemsWrite(         "<td class=input-label>\r\n        " );
oR.gemsWrite(           "<label for=\"input-email\">Email:" );
oR.gemsWrite(           "</label>\r\n      " );
oR.gemsWrite(         "</td>" );
oR.gemsWrite(         "<td class=input-fld>\r\n        " );
oR.gemsWrite(           "<input type=\"text\" maxlength=\"60\" id=\"input-email\" size=\"30\" value=\"\" />\r\n      " );
oR.gemsWrite(         "</td>\r\n    " );
oR.gemsWrite(       "</tr>" );
oR.gemsWrite(       "<tr>\r\n      " );
oR.gemsWrite(         "<td colspan=2>" );
oR.gemsWrite(           "<span class=faint>Enter your email address as recorded when you registered your Userid." );
oR.gemsWrite(           "</span>" );
oR.gemsWrite(         "</td>\r\n    " );
oR.gemsWrite(       "</tr>" );
oR.gemsWrite(       "<tr>\r\n      " );
oR.gemsWrite(         "<td colspan=2>\r\n        " );
oR.gemsWrite(           "<br>" );
// The onClick returns the result of BBB.retrievePassword, called with the button and both input
// ids; in a browser a false return cancels the form submission.
oR.gemsWrite(           "<input type=\"submit\" name=\"op\" id=\"edit-submit\" value=\"Retrieve Password\"  onClick='return BBB.retrievePassword(this,\"input-userid\",\"input-email\");' class=submit-button />\r\n      " );
oR.gemsWrite(         "</td>\r\n    " );
oR.gemsWrite(       "</tr>\r\n  " );
oR.gemsWrite(     "</table>\r\n" );
oR.gemsWrite(     "</div>\r\n" );
      }
      finally {
         // Runs even when rendering throws, so the closing marker is always written;
         // Router.execTime formats the elapsed milliseconds.
         long mDuration = (System.currentTimeMillis() - mClockIn);
         oR.gemsWrite( "\r\n<!-- E.G.O com.cyroro.gems.bbb.jsp.snip.std.RetrievePassword ta="+Router.execTime(mDuration)+" ts=2010-Mar-14 20:28:00 CanCache="+bCanCacheResult+" -->" );
      }

   } // end of gen(oRP,oP,oOut,oEC)...

} // end of RetrievePassword...
