/*
 * Renders a debug area with two textareas, one for server-side log lines and one for local script
 * lines. Each textarea sits below a row of clickable controls (hide/show, clear, auto-clear
 * toggle, expand and decrease rows) that are identified only by CSS classes. Per-session settings
 * decide each panel's initial state: keys ending in -a govern the server panel and keys ending in
 * -b govern the local panel, matching the textareas' name attributes a and b.
 */
package com.cyroro.gems.bbb.jsp.snip.test;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.utl.CU;

public class DebugPanel implements GemsJSP {

   String sCacheKey;
   boolean bCanCacheResult = false;


   public DebugPanel() {}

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
      oResp.write( "\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.test.DebugPanel ts=2010-Mar-08 16:32:04 -->\r\n" );

// Opens a rule and the outer container div, which is closed just before the end marker.
oR.gemsWrite( "\r\n\r\n<hr>\r\n" );
oR.gemsWrite(     "<div id=bbb-debug-area style=\"margin-left:20px\">\r\n  " );

//=== Server Side Lines ===

boolean bAutoClearA = CU.isTrue(oR.getSessKeyValue("AutoClear-a","false"));
oR.gemsWrite( "\r\n  " );
oR.gemsWrite(     "<div style=\"margin:0px\">\r\n    " );

oR.gemsWrite(       "<span class='faint clickable hide-show'>+/- Server-Side debug lines" );
oR.gemsWrite(       "</span>\r\n    " );

oR.gemsWrite(       "<span class='faint'>&nbsp&nbsp" );
oR.gemsWrite(       "</span>" );

oR.gemsWrite(       "<span class='faint clickable clear-textarea'>Clear" );
oR.gemsWrite(       "</span>\r\n    " );

oR.gemsWrite(       "<span class='faint'>&nbsp&nbsp" );
oR.gemsWrite(       "</span>" );

oR.gemsWrite(       "<span class='faint clickable auto-clear-textarea'>" );
// The toggle names the mode it would switch to: with AutoClear-a absent or false it shows Set Auto
// Clear, otherwise Set Manual Clear.
oR.getGemsWriter().print( !bAutoClearA?"Set Auto Clear":"Set Manual Clear" );
oR.gemsWrite(       "</span>\r\n    " );

oR.gemsWrite(       "<span class='faint'>&nbsp&nbsp" );
oR.gemsWrite(       "</span>" );

oR.gemsWrite(       "<span class='faint clickable expand-textarea'>Expand Rows" );
oR.gemsWrite(       "</span>\r\n    " );

oR.gemsWrite(       "<span class='faint'>&nbsp&nbsp" );
oR.gemsWrite(       "</span>" );

oR.gemsWrite(       "<span class='faint clickable decrease-textarea'>Decrease Rows" );
oR.gemsWrite(       "</span>\r\n    " );


oR.gemsWrite(       "<br>\r\n    " );
oR.gemsWrite(       "<textarea name=a id=server-debug-textarea class='debug-panel " );
// Appends the DebugHide-a session value to the class list; a session without that key gets the
// class "debug-panel hidden".
oR.getGemsWriter().print( oR.getSessKeyValue("DebugHide-a","hidden") );
oR.gemsWrite( "' cols=120 rows=6>" );
// Fills the server panel with the request's log lines from getLogLinesV2.
oR.getGemsWriter().print( oR.getLogLinesV2() );
oR.gemsWrite( "</textarea>\r\n  " );
oR.gemsWrite(     "</div>\r\n  " );
oR.gemsWrite(     "<hr>\r\n  " );



//=== Client Side Lines ===

oR.gemsWrite(     "<div style=\"margin:0px\">\r\n    " );

// Read the same way as AutoClear-a, defaulting to false, but controls the local panel's toggle
// label.
boolean bAutoClearB = CU.isTrue(oR.getSessKeyValue("AutoClear-b","false"));

oR.gemsWrite( "\r\n    " );
oR.gemsWrite(     "<span class='faint clickable hide-show'>+/- Local script debug lines" );
oR.gemsWrite(     "</span>\r\n    " );

oR.gemsWrite(     "<span class='faint'>&nbsp&nbsp" );
oR.gemsWrite(     "</span>" );

oR.gemsWrite(     "<span class='faint clickable clear-textarea'>Clear" );
oR.gemsWrite(     "</span>\r\n    " );

oR.gemsWrite(     "<span class='faint'>&nbsp&nbsp" );
oR.gemsWrite(     "</span>" );

oR.gemsWrite(     "<span class='faint clickable auto-clear-textarea'>" );
oR.getGemsWriter().print( !bAutoClearB?"Set Auto Clear":"Set Manual Clear" );
oR.gemsWrite(     "</span>\r\n    " );

oR.gemsWrite(     "<span class='faint'>&nbsp&nbsp" );
oR.gemsWrite(     "</span>" );

oR.gemsWrite(     "<span class='faint clickable expand-textarea'>Expand Rows" );
oR.gemsWrite(     "</span>\r\n    " );

oR.gemsWrite(     "<span class='faint'>&nbsp&nbsp" );
oR.gemsWrite(     "</span>" );

oR.gemsWrite(     "<span class='faint clickable decrease-textarea'>Decrease Rows" );
oR.gemsWrite(     "</span>\r\n    " );

oR.gemsWrite(     "<br>\r\n    " );
oR.gemsWrite(     "<textarea name=b id=local-debug-textarea class='debug-panel " );
// Uses the same class rule as the server panel, keyed on DebugHide-b with the default hidden.
oR.getGemsWriter().print( oR.getSessKeyValue("DebugHide-b","hidden") );
oR.gemsWrite(     "' cols=120 rows=6>" );
// The local panel is rendered empty; the server writes no lines into it.
oR.gemsWrite(     "</textarea>\r\n  " );
oR.gemsWrite(   "</div>\r\n" );
oR.gemsWrite( "</div>\r\n" );
// No try/finally surrounds the writes above, so this end marker appears only if all of them
// succeed, and no timing is recorded.
oR.gemsWrite( "\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.test.DebugPanel ts=2010-Mar-08 16:32:04 -->\r\n" );

   } // end of gen(oRP,oP,oOut,oEC)...

} // end of DebugPanel...
