/*
 * Runs the B3Router servlet inside the test JVM. Dynamic proxies provide its config, context,
 * request, response and session, so a test reads the page text a URI produces without a web
 * server. App Engine's local datastore, memcache and mail services start once per JVM, together
 * with the servlet. Each instance acts as one browser: responses fill its cookie map, which is
 * sent back with every request. Its session attribute map is created by the first getSession,
 * round-tripped through serialization after each request, and dropped by invalidate. bootstrap and
 * loadModels fill an empty datastore through the boot pages, and restart clears the servlet's
 * static caches so the next request rebuilds them.
 */
package com.cyroro.gems.bbb.run;

import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMailServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMemcacheServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

// ==========================================================================
// Test harness: the B3 servlet as web.xml starts it in the development server
// (init params, the war folder as real path, App Engine's local services),
// and a browser of one session sending it requests. Each test class runs in
// a JVM of its own (surefire reuseForks=false): the servlet keeps static state.
// ==========================================================================
public class B3Harness
{
   /**
    * Holds the local datastore, memcache and mail services; setUp runs only inside start and
    * nothing here tears them down, so their data lasts for the whole JVM.
    */
   public static final LocalServiceTestHelper oHelper = new LocalServiceTestHelper(
      new LocalDatastoreServiceTestConfig(), new LocalMemcacheServiceTestConfig(),
      new LocalMailServiceTestConfig()) ;
   /**
    * Set by the first start; when it is non-null, the servlet and services are already running.
    */
   static B3Router oRouter ;

   /**
    * Cookie name to value as responses set them, kept per browser and sent with each request.
    */
   HashMap<String,String> oCookies = new HashMap<String,String>() ;
   /**
    * Null until a request asks for a session, and null again after invalidate.
    */
   HashMap<String,Object> oSessAttrs ;
   /**
    * Status and redirect target of the last request; send resets them to 200 and null before each
    * request.
    */
   public int nStatus ;
   public String sRedirect ;

   // A servlet config of web.xml's init params over the war folder
   static ServletConfig config()
   {
      // Resolved against the working folder, so the servlet finds the war files only when tests
      // run from the module's folder.
      final String sWar = new File("src/main/webapp").getAbsolutePath() ;
      final HashMap<String,String> oParms = new HashMap<String,String>() ;
      oParms.put("AceFile", "web-gems/core.ace") ;
      oParms.put("CustList", "GEMS") ;
      // The context answers only getRealPath, with the war folder for any path, and
      // getInitParameterNames, which is empty; other calls fall to proxy's defaults.
      final ServletContext oCtx = (ServletContext) proxy(ServletContext.class, (oP, oM, oArgs) ->
         oM.getName().equals("getRealPath") ? sWar
         : oM.getName().equals("getInitParameterNames") ? Collections.emptyEnumeration() : null) ;
      // getInitParameter reads the two params above, AceFile and CustList; any other name gives
      // null.
      return (ServletConfig) proxy(ServletConfig.class, (oP, oM, oArgs) ->
         oM.getName().equals("getServletContext") ? oCtx
         : oM.getName().equals("getInitParameter") ? oParms.get(oArgs[0])
         : oM.getName().equals("getInitParameterNames") ? Collections.enumeration(oParms.keySet())
         : oM.getName().equals("getServletName") ? "gems" : null) ;
   }

   /**
    * Wraps a handler so that a null answer from a method returning int, boolean or long becomes
    * -1, false or 0L, since a proxy returning null for a primitive throws NullPointerException.
    */
   static Object proxy(Class<?> oCls, java.lang.reflect.InvocationHandler oH)
   {
      return Proxy.newProxyInstance(B3Harness.class.getClassLoader(), new Class[] { oCls }, (oP, oM, oArgs) -> {
         Object oRet = oH.invoke(oP, oM, oArgs) ;
         if (oRet == null && oM.getReturnType() == int.class) return -1 ;
         if (oRet == null && oM.getReturnType() == boolean.class) return false ;
         if (oRet == null && oM.getReturnType() == long.class) return 0L ;
         return oRet ;
      }) ;
   }

   // Starts App Engine's local services and the servlet, once per JVM
   public static B3Router start() throws Exception
   {
      if (oRouter == null)
      { System.setProperty("com.google.appengine.runtime.environment", "Development") ;
        oHelper.setUp() ;
        oRouter = new B3Router() ;
        oRouter.init(config()) ;
        // A site that failed in init throws its failure here, stopping the first request of the
        // test class.
        if (B3Router.getSite().isFailed())
           throw B3Router.getSite().getFail() ;
      }
      return oRouter ;
   }

   // The README's bootstrap of an empty datastore through load.boot (act.ActBootStrap),
   // then the restart it asks for
   public static final String [] sBootOps = {
      "op=format.cr", "op=fmt.geks",
      "op=lnk.alloc&par=$.GdoSysUsers&kid=$.GdoSysGroups&RelID=1001",
      "op=lnk.alloc&par=$.GdoSysGroups&kid=$.GdoSysRoles&RelID=1002",
      "op=lnk.alloc&par=Variable&kid=$.GdoSysFlags&RelID=1003",
      "op=lnk.alloc&par=Variable&kid=$.GdoSysRoles&RelID=0",
      "op=ent.create&cls=$.GdoSysRoles&RoleName=user&Title=Users",
      "op=ent.create&cls=$.GdoSysRoles&RoleName=anonymous&Title=Visitors",
      "op=ent.create&cls=$.GdoSysRoles&RoleName=admin&Title=Administrators",
      "op=ent.create&cls=$.GdoSysUsers&Userid=admin&FirstName=Site&LastName=Admin&Email=admin@example.com&Password=%23secret",
      "op=ent.create&cls=$.GdoSysUsers&Userid=anon&FirstName=Guest&LastName=Visitor&Password=..",
      "op=ent.create&cls=$.GdoSysGroups&GroupName=Admins&Title=Administrators",
      "op=lnk.insert&lid=4295099369&par=admin&kid=Admins",
      "op=lnk.insert&lid=8590132202&par=Admins&kid=admin" } ;

   public static void bootstrap() throws Exception
   {
      B3Harness oB = new B3Harness() ;
      // Each op runs on one browser with $ replaced by the gdo package; the first page lacking the
      // bold GOOD marker throws with that page, and the later ops do not run.
      for (String sOp : sBootOps)
      { String sHtml = oB.get("/r/load.boot?" + sOp.replace("$", "com.cyroro.gems.bbb.gdo")) ;
        if (!sHtml.contains("<b>GOOD</b>"))
           throw new Exception(sOp + " failed: " + sHtml) ;
      }
      // The restart makes the next request rebuild its Permit and caches from the newly booted
      // datastore.
      restart() ;
   }

   // The README's loading of the model rows: WEB-INF/b3-models.txt posted to gdo.store as LoadModels does
   public static String loadModels() throws Exception
   {
      // The model text is read as UTF-8, parsed into items by LoadModels and serialized, then
      // posted with its byte count in the payload parameter.
      String sText = new String(java.nio.file.Files.readAllBytes(new File("src/main/webapp/WEB-INF/b3-models.txt").toPath()), "UTF-8") ;
      byte [] oPayload = com.cyroro.gems.utl.CU.serializeObject(com.cyroro.gems.bbb.ut.LoadModels.parse(sText)) ;
      return new B3Harness().post("/r/post.boot?req=gdo.store&payload=" + oPayload.length, oPayload) ;
   }

   // What a restart of the development server does to the servlet's state (the
   // datastore stays): the next request starts cold and builds its Permit anew
   public static void restart()
   {
      // Only these four statics are reset; the datastore and any other static state of the servlet
      // carry over to later requests.
      B3Req.oPermit = null ;
      UserB3.oDummy = null ;
      Cache.oCache.clear() ;
      Cache.oDepMap.clear() ;
   }

   // An ajax call as the BBB library makes it: ajax.<page>?json={AjaxID, EXEC:{ajaxMeth, ...}, ...}
   public JSONObject ajax(String sPage, JSONObject oExec, Object... oKVs) throws Exception
   {
      // AjaxID is fixed at T1, and oKVs add top-level keys beside EXEC as alternating name and
      // value pairs; the reply body must parse as JSON.
      JSONObject oIn = new JSONObject().put("AjaxID", "T1").put("EXEC", oExec) ;
      for (int i = 0 ; i < oKVs.length ; i += 2)
         oIn.put((String) oKVs[i], oKVs[i + 1]) ;
      return new JSONObject(get("/r/ajax." + sPage, "json", oIn.toString())) ;
   }

   // The same browser after it was closed: its cookies, no session
   public B3Harness withCookiesOnly()
   {
      // Only the cookies are copied, so the new browser has no session and the servlet sees a
      // returning visitor.
      B3Harness oB = new B3Harness() ;
      oB.oCookies.putAll(oCookies) ;
      return oB ;
   }

   // The input the item form of sHtml sends as the BBB library collects it: its token, the
   // .ElemList of the token's fields, and the given name, value pairs
   public static Object [] formInput(String sHtml, Object... sKVs) throws Exception
   {
      // Scans the page's token inputs in order until one contains the quoted text ".item"; if none
      // does, it throws with the page.
      java.util.regex.Matcher oM = java.util.regex.Pattern.compile("name=token value='([^']*)'").matcher(sHtml) ;
      do
         if (!oM.find())
            throw new Exception("no item form token in " + sHtml) ;
      while (!oM.group(1).contains("\".item\"")) ;        // the item form of the page
      JSONObject oTok = new JSONObject(oM.group(1)) ;
      StringBuilder oSB = new StringBuilder() ;
      // Each token key whose value is a JSON object is listed as key/x, joined by semicolons; for
      // example, object values under Userid and Email give Userid/x;Email/x, in keySet order.
      for (String sKey : oTok.keySet())
         if (oTok.opt(sKey) instanceof JSONObject)
            oSB.append(oSB.length() == 0 ? "" : ";").append(sKey).append("/x") ;
      // The result starts with the token and .ElemList pairs and then the caller's pairs, so
      // element 1 is the raw token text.
      Object [] oKVs = new Object[sKVs.length + 4] ;
      oKVs[0] = "token" ; oKVs[1] = oM.group(1) ; oKVs[2] = ".ElemList" ; oKVs[3] = oSB.toString() ;
      System.arraycopy(sKVs, 0, oKVs, 4, sKVs.length) ;
      return oKVs ;
   }

   // GET sURI (below the root, with its query) with more parameters as name, value pairs
   public String get(String sURI, String... sKVs) throws Exception
   {
      return send("GET", sURI, null, sKVs) ;
   }

   public String post(String sURI, byte [] oBody, String... sKVs) throws Exception
   {
      return send("POST", sURI, oBody, sKVs) ;
   }

   String send(final String sMethod, String sURI, final byte [] oBody, String... sKVs) throws Exception
   {
      // Starts the servlet and services when the harness is used before any class setup.
      start() ;
      final LinkedHashMap<String,String> oParms = new LinkedHashMap<String,String>() ;
      int nQ = sURI.indexOf('?') ;
      // Query pairs are URL-decoded into an ordered map, and each pair must hold an = sign; the
      // path without the query becomes the request URI.
      if (nQ > 0)
      { for (String sKV : sURI.substring(nQ + 1).split("&"))
        { int nEq = sKV.indexOf('=') ;
          oParms.put(java.net.URLDecoder.decode(sKV.substring(0, nEq), "UTF-8"),
                     java.net.URLDecoder.decode(sKV.substring(nEq + 1), "UTF-8")) ;
        }
        sURI = sURI.substring(0, nQ) ;
      }
      // Extra pairs come after the query pairs and replace those of the same name; all values are
      // URL-encoded again to form the query string.
      for (int i = 0 ; i < sKVs.length ; i += 2)
        oParms.put(sKVs[i], sKVs[i + 1]) ;
      StringBuilder oQS = new StringBuilder() ;
      for (String sKey : oParms.keySet())
        oQS.append(oQS.length() == 0 ? "" : "&").append(sKey).append('=').append(URLEncoder.encode(oParms.get(sKey), "UTF-8")) ;

      final String sPath = sURI ;
      // The servlet path is the URI up to its second slash, so /r/load.home gives /r; only /r.sys
      // is kept whole.
      final String sServletPath = sURI.equals("/r.sys") ? sURI : sURI.substring(0, sURI.indexOf('/', 1)) ;
      final String sQuery = oQS.length() == 0 ? null : oQS.toString() ;
      final ByteArrayOutputStream oOut = new ByteArrayOutputStream() ;
      final PrintWriter oWriter = new PrintWriter(new java.io.OutputStreamWriter(oOut, "UTF-8")) ;
      // The session id comes from this harness's hashCode, so each browser has its own id; every
      // attribute call goes to oSessAttrs.
      final HttpSession oSess = (HttpSession) proxy(HttpSession.class, (oP, oM, oArgs) -> {
         switch (oM.getName())
         { case "getId" : return "sess-" + hashCode() ;
           case "getAttribute" : return oSessAttrs.get(oArgs[0]) ;
           case "setAttribute" : oSessAttrs.put((String) oArgs[0], oArgs[1]) ; return null ;
           case "removeAttribute" : oSessAttrs.remove(oArgs[0]) ; return null ;
           case "invalidate" : oSessAttrs = null ; return null ;
           default : return null ;
         }
      }) ;
      HttpServletRequest oReq = (HttpServletRequest) proxy(HttpServletRequest.class, (oP, oM, oArgs) -> {
         switch (oM.getName())
         { case "getMethod" : return sMethod ;
           case "getServletPath" : return sServletPath ;
           case "getRequestURI" : return sPath ;
           case "getQueryString" : return sQuery ;
           case "getParameterNames" : return Collections.enumeration(oParms.keySet()) ;
           case "getParameter" : return oParms.get(oArgs[0]) ;
           // Only one value is held per name, the last one the map received.
           case "getParameterValues" : return oParms.containsKey(oArgs[0]) ? new String[] { oParms.get(oArgs[0]) } : null ;
           case "getRemoteAddr" : case "getRemoteHost" : case "getServerName" : return "127.0.0.1" ;
           case "getServerPort" : return 8080 ;
           case "getHeaderNames" : return Collections.emptyEnumeration() ;
           // Without a body, a request reports length -1 and no content type, as a GET does; a
           // body is sent as text/plain.
           case "getContentLength" : return oBody == null ? -1 : oBody.length ;
           case "getContentType" : return oBody == null ? null : "text/plain" ;
           case "getInputStream" :
              final ByteArrayInputStream oIn = new ByteArrayInputStream(oBody) ;
              return new ServletInputStream() { public int read() { return oIn.read() ; } } ;
           case "getCookies" :
              // With no cookies, the request returns null rather than an empty array, as the
              // servlet API specifies.
              Cookie [] oCs = new Cookie[oCookies.size()] ;
              int i = 0 ;
              for (String sName : oCookies.keySet())
                 oCs[i++] = new Cookie(sName, oCookies.get(sName)) ;
              return oCs.length == 0 ? null : oCs ;
           case "getSession" :
              // getSession() and getSession(true) create the attribute map when there is none;
              // getSession(false) returns null in that case.
              if (oSessAttrs == null && (oArgs == null || (Boolean) oArgs[0]))
                 oSessAttrs = new HashMap<String,Object>() ;
              return oSessAttrs == null ? null : oSess ;
           default : return null ;
         }
      }) ;
      nStatus = 200 ;
      sRedirect = null ;
      HttpServletResponse oRes = (HttpServletResponse) proxy(HttpServletResponse.class, (oP, oM, oArgs) -> {
         switch (oM.getName())
         { case "getWriter" : return oWriter ;
           case "getOutputStream" : return new ServletOutputStream() { public void write(int n) { oOut.write(n) ; } } ;
           // Only the name and value of a set cookie are kept, and a later cookie with the same
           // name replaces the earlier one.
           case "addCookie" : oCookies.put(((Cookie) oArgs[0]).getName(), ((Cookie) oArgs[0]).getValue()) ; return null ;
           case "sendRedirect" : sRedirect = (String) oArgs[0] ; nStatus = 302 ; return null ;
           // setStatus and sendError record their code, and sendRedirect records 302 along with
           // its target.
           case "sendError" : case "setStatus" : nStatus = (Integer) oArgs[0] ; return null ;
           default : return null ;
         }
      }) ;
      oRouter.service(oReq, oRes) ;
      if (oSessAttrs != null)          // App Engine keeps the session serialized between requests
         oSessAttrs = (HashMap<String,Object>) com.cyroro.gems.utl.CU.deserializeObject(com.cyroro.gems.utl.CU.serializeObject(oSessAttrs)) ;
      // Text written through the writer reaches oOut only once this flush runs, just before the
      // whole output is decoded as UTF-8.
      oWriter.flush() ;
      return oOut.toString("UTF-8") ;
   }
}
