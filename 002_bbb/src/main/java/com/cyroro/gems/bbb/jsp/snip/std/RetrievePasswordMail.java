/*
 * Renders the body of a password-retrieval message for one user: a greeting, the user's userid and
 * password, and a sign-off. The user is read from oEC.oObj, so the caller must put a UserB3 there
 * before calling gen; a null or another type fails at the cast or at the first method call.
 */
package com.cyroro.gems.bbb.jsp.snip.std;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.UserB3;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.utl.CU;
import com.cyroro.gems.server.Router;

public class RetrievePasswordMail implements GemsJSP {

   String sCacheKey;
   boolean bCanCacheResult = false;


   public RetrievePasswordMail() {}

   public boolean canCacheResult() { return bCanCacheResult; }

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

      oR.setGemsWriter( oOut );
      oResp.write( "\r\n<!-- S.G.O com.cyroro.gems.bbb.jsp.snip.std.RetrievePasswordMail ts=2010-Mar-15 04:54:37 CanCache="+bCanCacheResult+" -->\r\n" );

      long mClockIn = System.currentTimeMillis();
      try {

UserB3 oU = (UserB3) oEC.oObj;
oR.gemsWrite( "\r\n\r\n<p>Hello  " );
// Only the name is HTML-escaped; the userid and password below are printed as they stand.
oR.getGemsWriter().print( CU.escHtml(oU.getName()) );
oR.gemsWrite( ":" );
oR.gemsWrite( "</p>\r\n" );
oR.gemsWrite( "<pre>\r\n  Your userid is: " );
oR.gemsWrite( "<b>" );
oR.getGemsWriter().print( oU.getUserID() );
oR.gemsWrite( "</b>\r\n\r\n  Your password is: " );
oR.gemsWrite( "<b>" );
// Prints the stored password value without its first character; for example, a stored "Xabcd"
// prints "abcd".
oR.getGemsWriter().print( oU.getPassword().substring(1) );
oR.gemsWrite( "</b>\r\n\r\n  You may use these values to login to the system.\r\n\r\n" );
oR.gemsWrite( "</pre>\r\nThanks," );
oR.gemsWrite( "<br>\r\nSysAdmin\r\n\r\n" );
      }
      finally {
         // Written in finally, so the end marker and elapsed time appear even if one of the
         // lookups above throws.
         long mDuration = (System.currentTimeMillis() - mClockIn);
         oR.gemsWrite( "\r\n<!-- E.G.O com.cyroro.gems.bbb.jsp.snip.std.RetrievePasswordMail ta="+Router.execTime(mDuration)+" ts=2010-Mar-15 04:54:37 CanCache="+bCanCacheResult+" -->" );
      }

   } // end of gen(oRP,oP,oOut,oEC)...

} // end of RetrievePasswordMail...
