package com.cyroro.gems.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// ==========================================================================
// The web-app location: a Site is named by its folder under it, and the
// customer's reference path is cut just after it.
// ==========================================================================
public class SiteTest
{
   @Rule
   public TemporaryFolder oTmp = new TemporaryFolder() ;

   // web.xml's init params CustList and AceFile, over the real path sReal
   static ServletConfig config(final String sReal)
   {
      // Dynamic proxy: only getRealPath is answered, every other call returns null.
      final ServletContext oCtx = (ServletContext) Proxy.newProxyInstance(SiteTest.class.getClassLoader(),
         new Class[] { ServletContext.class }, (oP, oM, oArgs) -> oM.getName().equals("getRealPath") ? sReal : null) ;
      // Everything but getServletContext is taken as a getInitParameter call, with CustList "GEMS"
      // and AceFile "gems.ace".
      return (ServletConfig) Proxy.newProxyInstance(SiteTest.class.getClassLoader(), new Class[] { ServletConfig.class },
         (oP, oM, oArgs) -> oM.getName().equals("getServletContext") ? oCtx
                          : oArgs[0].equals("CustList") ? "GEMS" : oArgs[0].equals("AceFile") ? "gems.ace" : null) ;
   }

   @Test
   public void siteIsNamedByItsFolderUnderWebapps() throws Exception
   {
      // The folder sits directly under "webapps", so the site ID ends with its name in brackets.
      File oDir = oTmp.newFolder("webapps", "b3") ;
      Files.write(new File(oDir, "gems.ace").toPath(),
         "Cust GEMS\n{\n   Site = !SITE;\n   Apps = [ @Demo ];\n}\nApp Demo\n{\n   Title = Demo;\n}\n".getBytes("UTF-8")) ;
      Site oSite = new Site(config(oDir.getPath()), null) ;
      oSite.init() ;
      assertTrue(oSite.getID(), oSite.getID().endsWith("[b3]")) ;
   }

   @Test
   public void custRefStartsAfterTheWebAppLocation() throws Exception
   {
      Site oSite = new Site() ;
      // The location has no leading slash, yet the file base has one; the ref is what follows it,
      // "/srv/b3/war/web-gems" giving "/web-gems".
      oSite.sWebAppLocn = "srv/b3/war" ;          // as taken from the working directory on App Engine
      Cust oCust = new Cust() ;
      oCust.setSite(oSite) ;
      oCust.setCustFileBase("/srv/b3/war/web-gems") ;
      assertEquals("/web-gems", oCust.getCustRef()) ;
   }
}
