/*
 * Parses ACE text with AceParse.parseString and hands the tree to Gen.build under the root "Cust"
 * "GEMS". Malformed text must throw an exception whose message starts with the "ACE line N:"
 * prefix that Eng.err builds. A well-formed customer must come back with its values, ${...}
 * substitutions, references and nested objects in place. The token map from toks feeds both the
 * substitutions and the !SITE object.
 */
package com.cyroro.ace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyroro.ace.apar.AceParse;
import com.cyroro.gems.run.App;
import com.cyroro.gems.run.Cust;
import com.cyroro.gems.run.Site;

import java.util.HashMap;

import org.junit.Test;

// ==========================================================================
// AceParseTest: ACE errors name their line; a Cust with an App and Pages builds
// ==========================================================================
public class AceParseTest
{
   static final String sCust =
        "// merged file\r\n"
      + "Cust GEMS\r\n"
      + "{\r\n"
      + "   Site = !SITE;\r\n"
      + "   DevpMode = \"${DevpGAE}\";\r\n"
      + "   GblLinks = [ \"Home;/r\", \"Help;/r/help\" ];   // Title;href\r\n"
      + "   Parms { Encoding = UTF-8; }\r\n"
      + "   Apps = [ @Bbb ];\r\n"
      + "}\r\n"
      + "App Bbb\r\n"
      + "{\r\n"
      + "   Title = B3;\r\n"
      + "   Desc = \"in ${FileBase}\";\r\n"
      + "   Injects = [ { Match = \"<b>\"; RepStr = \"<i>\"; } ];\r\n"
      + "   Pages = [ Page login { Snippet = std.Login; },\r\n"
      + "             Page home { PageToks { Left = no; } } ];\r\n"
      + "}\r\n" ;

   /**
    * Plain keys fill ${...} in quoted text, so "${DevpGAE}" becomes "true". The "!SITE" key maps
    * the bare token !SITE to the Site object itself, and buildsCust checks that object by
    * identity.
    */
   HashMap<String,Object> toks(Site oSite)
   {
      HashMap<String,Object> oToks = new HashMap<String,Object>() ;
      oToks.put("DevpGAE", "true") ;
      oToks.put("FileBase", "/srv/w") ;
      oToks.put("!SITE", oSite) ;
      return oToks ;
   }

   void expectLine(String sText, int nLine)
   {
      try
      {
         Gen.build(toks(new Site()), AceParse.parseString(sText), "Cust", "GEMS") ;
         // The catch below takes only Exception, so the AssertionError from fail is not swallowed
         // and the test fails when no error is thrown.
         fail("no error for: " + sText) ;
      }
      catch (Exception e)
      {
         assertTrue(e.getMessage(), e.getMessage().startsWith("ACE line " + nLine + ":")) ;
      }
   }

   @Test
   public void errorsNameTheLine()
   {
      expectLine("Cust GEMS\r\n{\r\n   Title = \"x\"\r\n}\r\n", 4) ;      // missing ';'
      expectLine("Cust GEMS\n{\n   Title = \"x;\n}\n", 3) ;             // unterminated string
      expectLine("Cust GEMS\n{\n   Nope = x;\n}\n", 3) ;                 // unknown key
      expectLine("Cust GEMS\n{\n   DevpMode = [ a ];\n}\n", 3) ;         // wrong type
      expectLine("Cust GEMS\n{\n\n   Apps = [ @Gone ];\n}\n", 4) ;       // unresolved reference
      expectLine("Cust OTHER { }\n\n", 3) ;                              // no root def
   }

   @Test
   public void buildsCust() throws Exception
   {
      Site oSite = new Site() ;
      Cust oCust = (Cust) Gen.build(toks(oSite), AceParse.parseString(sCust), "Cust", "GEMS") ;
      assertEquals("GEMS", oCust.getName()) ;
      assertTrue(oCust.isDevp()) ;
      // A list of quoted strings becomes a String array in the order written.
      assertArrayEquals(new String[] { "Home;/r", "Help;/r/help" }, oCust.getGblLinks()) ;
      App oApp = oCust.getApps()[0] ;
      // The @Bbb reference and findApp must yield the same App instance.
      assertSame(oApp, oCust.findApp("Bbb")) ;
      assertEquals("B3", oApp.getTitle()) ;
      assertEquals("in /srv/w", oApp.getDesc()) ;
      // Parms entries are expected to be readable as app parameters.
      assertEquals("UTF-8", oApp.getParm("Encoding")) ;
      // login, the first page in the Pages list, is expected as the default page.
      assertEquals("login", oApp.getDefaultPage().getName()) ;
      assertEquals("std.Login", oApp.getDefaultPage().getSnippet()) ;
      assertEquals("no", oApp.findPage("home").getPageTok("Left", null)) ;
      assertSame(oSite, oApp.findPage("home").getSite()) ;
      assertEquals("<i>", oApp.getInjects()[0].sRepStr) ;
      // Besides RepStr, the Inject object must have oM filled in.
      assertNotNull(oApp.getInjects()[0].oM) ;
   }
}
