package com.cyroro.gems.bbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyroro.gems.bbb.run.B3Router;
import com.cyroro.gems.run.App;
import com.cyroro.gems.run.Cust;

import org.junit.Test;

// ==========================================================================
// The configuration job: web-gems/core.ace loaded by the servlet as in the
// development server, and dumped by GET /r.sys.
// ==========================================================================
public class CoreAceTest
{
   @Test
   public void coreAceBuildsCustGemsWithAppBbb() throws Exception
   {
      B3Harness.start() ;
      Cust oCust = B3Router.getSite().findCust("GEMS") ;
      App oApp = oCust.getApps()[0] ;
      assertEquals("Bbb", oApp.getName()) ;
      assertEquals("home", oApp.getDefaultPage().getName()) ;
      assertNotNull(oApp.findPage("*")) ;
      assertEquals("com.cyroro.gems.bbb.wiki.WikiHandlerStd", oApp.findPage("syswiki").getParm("Handler")) ;

      String sDump = new B3Harness().get("/r.sys") ;
      assertTrue(sDump.contains("GEMS") && sDump.contains("Bbb") && sDump.contains("wikiutil")) ;
      assertFalse(sDump.contains("Basic Site Load Error")) ;
   }
}
