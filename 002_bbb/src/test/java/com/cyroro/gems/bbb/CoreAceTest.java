/*
 * Starts the servlet harness and checks the site it built from the configuration. The checks cover
 * the GEMS cust with its first app, that app's pages and handlers, and the /r.sys dump. They then
 * check that a page comes back whole inside its frame, and that request text and snippet names are
 * shown escaped.
 */
package com.cyroro.gems.bbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyroro.gems.bbb.run.B3Harness;
import com.cyroro.gems.bbb.run.B3Router;
import com.cyroro.gems.run.App;
import com.cyroro.gems.run.Cust;

import org.junit.Test;

// ==========================================================================
// The configuration job: web-gems/core.ace loaded by the servlet as in the
// development server, dumped by GET /r.sys; pages in their frame.
// ==========================================================================
public class CoreAceTest
{
   @Test
   public void coreAceBuildsCustGemsWithAppBbb() throws Exception
   {
      // Nothing in this class runs start in a @BeforeClass method; this test calls it.
      B3Harness.start() ;
      Cust oCust = B3Router.getSite().findCust("GEMS") ;
      App oApp = oCust.getApps()[0] ;
      assertEquals("Bbb", oApp.getName()) ;
      assertEquals("home", oApp.getDefaultPage().getName()) ;
      // The "*" page must exist.
      assertNotNull(oApp.findPage("*")) ;
      assertEquals("com.cyroro.gems.bbb.wiki.WikiHandlerStd", oApp.findPage("syswiki").getParm("Handler")) ;

      String sDump = new B3Harness().get("/r.sys") ;
      assertTrue(sDump.contains("GEMS") && sDump.contains("Bbb") && sDump.contains("wikiutil")) ;
      assertFalse(sDump.contains("Basic Site Load Error")) ;
      // A request value containing < comes back escaped in the dump's table.
      sDump = new B3Harness().get("/r.sys", "note", "a < b") ;              // request text shown as text
      assertTrue(sDump, sDump.contains("<td>note</td><td>a &lt; b</td>")) ;
   }

   @Test
   public void homePageIsAWholePageWithLeftPanelAndBody() throws Exception
   {
      String sHtml = new B3Harness().get("/r/load.home") ;
      assertTrue(sHtml, sHtml.startsWith("<!DOCTYPE html>") && sHtml.contains("<title>B3 - Home</title>")) ;
      // Both scripts are loaded before </head>.
      assertTrue(sHtml, sHtml.matches("(?s).*<script src='/[^']*/jquery.min.js'>.*<script src='/[^']*/bbb.js'>.*</head>.*")) ;
      assertTrue(sHtml, sHtml.matches("(?s).*<td class=frame-left.*b3.LeftSnipHome.*Admin&nbsp;Page.*</td>.*")) ;
      assertTrue(sHtml, sHtml.matches("(?s).*<td class=frame-body.*GemsB3Home.*<h3>Introduction</h3>.*</td>.*</html>.*")) ;
   }

   @Test
   public void snippetNotFoundIsNamedAsText() throws Exception
   {
      // A snippet name with an apostrophe shows up escaped in the not-located message.
      String sHtml = new B3Harness().get("/r/load.snip", "snip", "std.O'Brien") ;
      assertTrue(sHtml, sHtml.contains("<p class=alert>JSP std.O&#39;Brien not located for App Bbb</p>")) ;
   }
}
