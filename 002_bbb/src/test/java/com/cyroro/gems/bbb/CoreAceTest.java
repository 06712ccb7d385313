package com.cyroro.gems.bbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.cyroro.gems.run.App;
import com.cyroro.gems.run.Cust;
import com.cyroro.gems.run.Site;
import com.cyroro.gems.server.Router;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.Test;

// ==========================================================================
// The configuration job: web-gems/core.ace loaded by the servlet as in the
// development server (init params of web.xml, the war folder as real path).
// ==========================================================================
public class CoreAceTest
{
   // A servlet config of web.xml's init params over the war folder
   static ServletConfig config()
   {
      final String sWar = new File("src/main/webapp").getAbsolutePath() ;
      final HashMap<String,String> oParms = new HashMap<String,String>() ;
      oParms.put("AceFile", "web-gems/core.ace") ;
      oParms.put("CustList", "GEMS") ;
      final ServletContext oCtx = (ServletContext) Proxy.newProxyInstance(
         CoreAceTest.class.getClassLoader(), new Class[] { ServletContext.class },
         (oP, oM, oArgs) -> oM.getName().equals("getRealPath") ? sWar
                          : oM.getName().equals("getInitParameterNames") ? Collections.emptyEnumeration() : null) ;
      return (ServletConfig) Proxy.newProxyInstance(
         CoreAceTest.class.getClassLoader(), new Class[] { ServletConfig.class },
         (oP, oM, oArgs) -> oM.getName().equals("getServletContext") ? oCtx
                          : oM.getName().equals("getInitParameter") ? oParms.get(oArgs[0])
                          : oM.getName().equals("getInitParameterNames") ? Collections.enumeration(oParms.keySet())
                          : oM.getName().equals("getServletName") ? "gems" : null) ;
   }

   public static Site loadSite() throws Exception
   {
      System.setProperty("com.google.appengine.runtime.environment", "Development") ;
      new Router().init(config()) ;
      Site oSite = Router.getSite() ;
      if (oSite.isFailed())
         throw oSite.getFail() ;
      return oSite ;
   }

   @Test
   public void coreAceBuildsCustGemsWithAppBbb() throws Exception
   {
      Site oSite = loadSite() ;
      assertFalse(oSite.isFailed()) ;
      Cust oCust = oSite.findCust("GEMS") ;
      assertNotNull(oCust) ;
      App oApp = oCust.getApps()[0] ;
      assertEquals("Bbb", oApp.getName()) ;
      assertEquals("home", oApp.getDefaultPage().getName()) ;
      assertNotNull(oApp.findPage("login")) ;
      assertNotNull(oApp.findPage("*")) ;
   }
}
