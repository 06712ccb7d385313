package com.cyroro.gems.run;

import com.cyroro.gems.utl.CU;
import com.cyroro.gems.utl.Tub;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** BaseMethods provides input handling.  For each input its dispatched to a method
 * in this class or a derived class.
 */

public abstract class BaseMethods {

 public String sSep = ""+File.separatorChar;
 HashMap oMeths;

 public interface IAuthT {
  public boolean isOK(Req oR, Link oLink) throws Exception;
 }

 interface ISF {
   public void setFld(PageMeth oPM, String sVal) throws Exception;
 }

// Handle information about the methods in the application that handle
// JSP requests.
public class PageMeth extends BaseRun {
 String sID;    // Internal name
 String sRawName;   // Base Name for Reflection
 String sTitle;    // Name for display
 String sDesc;
 String sPage;    // Default Page
 String sLocks;
 Method oMeth;
 IAuthT oAuthTest;

 public PageMeth(String sID, String sRawName, Method oMeth) {
  this.sID = sID;
  this.sRawName = sRawName;
  this.oMeth = oMeth;
 }

 public String getID() { return sID; }
 public String getRef() { return sID+"."+this.hashCode(); }
 public String getName() { return sRawName; }

 public String getTitle() { return sTitle; }
 public void setTitle(String sTitle) { this.sTitle = sTitle; }
 public String getLocks() { return sLocks; }
 public void setLocks(String sLocks) { this.sLocks = sLocks; }
 public String getPage() { return sPage; }
 public void setPage(String sPage) { this.sPage = sPage; }
 public String getDesc() { return sDesc; }
 public void setDesc(String sDesc) { this.sDesc = sDesc; }

 public boolean isAuth(Req oR) throws Exception {
   if (sLocks == null)    // show%a
     return false;
   if (sLocks.equals("")) // lock%a
     return true;
   return oR.isAuth(sLocks);
 }
}

// All extensions must implement customInit for post building initialization.
public abstract void customInit(App oApp) throws Exception;

// Provide information about this object suitable for using it as a
// stand alone identifier for its purpose.
@Override
public String toString() {
  return getClass().getName();
}

// Get a required parameter and throw an exception if it is missing.
public String getReqdParm(Req oR, String sKey) throws Exception {
 String sStr = oR.getReqParm(sKey);
 // Only null counts as missing; an empty string is returned as is.
 if (sStr == null)
   throw CU.e("Required parm ("+sKey+") missing");
 return sStr;
}

public void L(String s) {
  System.out.println(s);
}

/** Parse through all of the defined methods that represent inputs and map
 * some of their additional properties into a PageMeths object.
 * @param oApp - Application for which methods are being loaded.
 */
public HashMap makeMethods(App oApp) throws Exception {
 HashMap<String, PageMeth> oMap = new HashMap<String, PageMeth>();
 Class oCls = getClass();
 Method[] oMs = oCls.getMethods();
 Class[] oParms = new Class[]{Req.class, Page.class};
 for(int i=0,iMax=oMs.length;i<iMax;++i) {
  String sName = oMs[i].getName();
  if (sName.startsWith("meth")) {
   // Every public method whose name starts with meth, inherited ones included, must take (Req,
   // Page). Otherwise getMethod throws NoSuchMethodException and the whole build fails.
   Method oM = oCls.getMethod(sName, oParms);
   String sID = sName.substring(4);
   PageMeth oPM = new PageMeth(sID, sName, oM);
   String sExtName = sID.toLowerCase();
   // Keys are the name after "meth" in lower case, so methLoad is stored as "load". An overload of
   // a meth method appears twice in getMethods, so it also hits this clash check.
   PageMeth oPM0 = oMap.put(sExtName, oPM);
   // Note - there could potentially be a problem with going to lower-case
   // on a druid dispatch if two methods are defined that only differ by the
   // case of a letter somewhere in the method name.
   if (oPM0 != null)
     throw CU.e("PageMeth "+oPM0+" clashes with "+oPM);
   String sVerb = sName.substring(4);

   // Get the display name of the method.
   setField(oCls, "show"+sVerb, oPM, new ISF() {
     public void setFld(PageMeth oPM, String sVal) { oPM.setTitle(sVal); }
   });

   // Get the list of locks controllingt the method.
   setField(oCls, "lock"+sVerb, oPM, new ISF() {
     public void setFld(PageMeth oPM, String sVal) { oPM.setLocks(sVal); }
   });

   // Get the default JSP Page for the method.
   setField(oCls, "page"+sVerb, oPM, new ISF() {
     public void setFld(PageMeth oPM, String sVal) { oPM.setPage(sVal); }
   });

   // Get the developer oriented description for the method.
   setField(oCls, "desc"+sVerb, oPM, new ISF() {
     public void setFld(PageMeth oPM, String sVal) { oPM.setDesc(sVal); }
   });

   // Get the class field that defines the authorization defined for
   // this input method.
   setAuthT(oCls, "auth"+sVerb, oPM);
  }
 }
 // The map is published before customInit so that extensions can read it through getPageMeths
 // during their own setup.
 oMeths = oMap;
 customInit(oApp);
 return oMap;
}

// Get the value from a field with a particular name and then pass that
// value off to be processed.
void setField(Class oCls, String sFld, PageMeth oPM, ISF oSF)
 throws Exception {
 try {
  // getField sees only public fields. A missing field is ignored and leaves that property null.
  Field oFld = oCls.getField(sFld);
  Object oVal = oFld.get(this);
  if (oVal instanceof String)
   oSF.setFld(oPM, ""+oVal);
  else if (oVal instanceof IAuthT) {
   oPM.oAuthTest = (IAuthT)oVal;
  }
  else if (oVal != null)
   oSF.setFld(oPM, "Not string:"+oVal.getClass().getName());
 } catch(NoSuchFieldException e) {}
}

// Get the authentication test associated with a particular instance of
// a druid method and load that information into the corresponding method.
// This looks at a specific name in addition to the verb/class name of
// the method.
void setAuthT(Class oCls, String sFld, PageMeth oPM) throws Exception {
 try {
  Field oFld = oCls.getField(sFld);
  Object oVal = oFld.get(this);
  // Unlike setField, a non-null value of any other type aborts the build here.
  if (oVal != null) {
   if (oVal instanceof IAuthT)
    oPM.oAuthTest = (IAuthT)oVal;
   else
    throw CU.e("Expected AuthT type field");
  }
 } catch(NoSuchFieldException e) {}
}

// Return a HashMap of all of the methods available in this type of application.
public HashMap getPageMeths() { return oMeths; }

/** Execute a Java Method based upon a dispatch parameter.
 * @param oR - Request for which a method is to be dispatched.
 * @param oP - Page from which the method invocation originated.
 * @param sMeth - Name of invocation method being dispatched.
 */
public String dispatch(Req oR, Page oP, String sMeth)
 throws Exception {
 // Lower-casing matches the keys built in makeMethods, which makes dispatch names
 // case-insensitive.
 sMeth = sMeth.toLowerCase();
 PageMeth oPM = (PageMeth)oMeths.get(sMeth);
 if (oPM == null)
   throw CU.e("Method "+sMeth+" not found in "+getClass().getName());

 // A refused request gets the security page back as if it were the method's output. setMeth is
 // never called for it.
 String sAuthMsg = verifyAuth(oR, oP, oPM);
 if (sAuthMsg != null)
   return sAuthMsg;
 oR.setMeth(oPM);
 try {
  return (String)oPM.oMeth.invoke(this, oR, oP);
 } catch(InvocationTargetException e) {
  Object eTarget = e.getTargetException();
  // Exceptions thrown by the target are rethrown unwrapped, so callers see the original type. An
  // Error or other Throwable is rethrown still wrapped.
  if (eTarget instanceof Exception) {
   oR.log("Method "+sMeth+" threw e1="+eTarget);
   throw (Exception)eTarget;
  }
  oR.log("Method "+sMeth+" threw e="+e);
  throw e;
 }
}

/** Verify the authentication on the application, the requested
 * Page and the method's locks and auth test. Returns null when access is
 * permitted, otherwise the text of a security error page.
*/
public String verifyAuth(Req oR, Page oP, PageMeth oPM) throws Exception {
 // Checks run from application to page to method. The first failure returns its error page, and
 // the later checks are not run.
 App oApp = oR.getApp();
 if (!oApp.checkLock(oR))
   return securityError(oR, "You cannot use this application");
 if (!oP.checkLock(oR, oApp))
   return securityError(oR, "You cannot use this application page");
 // A method with no lock field has null locks and skips this check, so only its auth test applies.
 // An empty lock string always passes.
 if (oPM.getLocks() != null && !oPM.isAuth(oR))
   return securityError(oR, "You cannot use this application method");
 // The auth test is given no Link here.
 if (oPM.oAuthTest != null && !oPM.oAuthTest.isOK(oR, null))
   return securityError(oR, "You cannot use this application method");
 return null;
}

/** Generate a security error.
 * @param oR - Request that generated the message.
 * @param sMsg - Security message.
 */
public String securityError(Req oR, String sMsg) {
 String sTitle = "Security Violation";
 StringBuffer oSB = new StringBuffer();
 wrt(oSB, "<html>");
 wrt(oSB, "<body>");
 wrt(oSB, "<head>");
 wrt(oSB, "<title>"+sTitle+"</title>");
 wrt(oSB, "</head>");
 wrt(oSB, "<body>");
 wrt(oSB, "<h3>"+sTitle+"</h3>");
 wrt(oSB, sMsg);
 wrt(oSB, "</body>");
 wrt(oSB, "</html>");
 return oSB+"";
}

// Write a line into a string buffer with appropriate <eol>.
void wrt(StringBuffer oSB, String sLine) { oSB.append(sLine+"\r\n"); }

/** Return the final formatting for the HTML. This is overridden by extensions
 * of the Base Method Application.
 * @param oR - Request for which the page is being generated.
 * @param oApp - Application information used in processing the page.
 * @param oP - Page for the which the HTML is being generated.
 */
public String getFinalHTML(Req oR, App oApp, Page oP)
 throws Exception {
 String sAppFrame = oApp.getAppFrame();
 return oApp.getFinalHTML(oR, sAppFrame, oP); }

/** Get a set of links for this application page. By default there are none.
 * @param oR - Request for which the page links are being defined.
 * @param oP - Page for which the links are being defined.
 */
public String pageLinks(Req oR, Page oP) throws Exception { return ""; }

// Add application specific links to the Request.
public void addAppLinks(Req oR, App oApp, Page oP) throws Exception { }

// Add a column to a String buffer
void addCol(StringBuffer oSB, String sFld) {
 oSB.append("<td>"+sFld+"</td>");
}

// Format an array of log lines into an HTML area.
String formatLogLines(Req oR, Page oP) {
 ArrayList oLines = null;
 if (oLines == null)
   return "";
 StringBuffer oSB = new StringBuffer();
 oSB.append("<span id=logLines>");
 oSB.append("<hr>");
 for(int i=0,iMax=oLines.size();i<iMax;++i) {
  String s = (String)oLines.get(i);
  oSB.append(s);
  oSB.append("<hr>");
 }
 oSB.append("</span>");
 return oSB+"";
}

/** Format the values returned from a method and detect the presence of
 * conversion errors.
 * @param oR - Request for which the result is being generated.
 * @param oApp - Application to which the request is being directed.
 * @param oP - Page from which the request is being generated.
 */
public void formatResultMsgs(Req oR, App oApp, Page oP) throws Exception { }

/** Get any XML result that can be formatted and returned. The text is
  * placed into a Tub under the "Data" key.
 @param oR - Request for which the XML result is being generated.
 @param sMethod - Method for which the result is being generated.
 @param sText - Text for the result.
 */
public String getXMLResult(Req oR, String sMethod, String sText) {
 Tub oTub = new Tub();
 try { oTub.add("Data", sText); }
 catch(Exception e) { }
 return getXMLResult(oR, sMethod, oTub);
}

/** Get any XML result that can be formatted and returned.
 @param oR - Request for which the XML result is being generated.
 @param sMethod - Method for which the result is being generated.
 @param oRet - Tub with the information earnged at the request of the
  original method.
 */
public String getXMLResult(Req oR, String sMethod, Tub oRet) {
 try {
  String[] sLines = oR.getLogLinesRaw();
  if (sLines != null) {
   Tub[] oTubs = new Tub[sLines.length];
   for(int i=0,iMax=sLines.length;i<iMax;++i) {
     Tub oLine = new Tub();
     oLine.add("T", sLines[i]);
     oTubs[i] = oLine;
   }
   // Each log line becomes its own Tub under key T, and they are gathered in an array under
   // LogLines.
   oRet.add("LogLines", oTubs);
  }
 } catch(Exception e) { }
 // Every caller of this overload gets the response format set to XML.
 oR.setRespFmt(Req.krXML);
 return getXMLResult(sMethod, oRet+"");
}

/** Get suitable debriefing XML text wrapping the String representation of
 * the returned object.
 @param sMethod - Method for which the result is being generated.
 @param sData - String representation of the result.
 */
public String getXMLResult(String sMethod, String sData) {
 String sXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" "
  +"standalone=\"yes\"?>"
  +"<response>"
  +"<method>"+sMethod+"</method>"
  +"<result><![CDATA["+sData+"]]></result>"
  +"</response>";
  return sXML;
}

/** Make a Java Script variable from a string, but be sure that there are no
 * quote characters and back slashes in the text that might break things.
 * @param sStr - String to be broken up into a Java Script variable.
 */
public static String makeJSVbl(String sStr) throws Exception {
 // A null value gives the unquoted JavaScript literal null.
 if (sStr == null)
   return "null";
 // Only single quotes and backslashes are matched, so the default branch cannot be reached. For
 // example it's becomes 'it'+lwsSQ()+'s' and a\b becomes 'a'+lwsBS()+'b'. The page must therefore
 // define lwsSQ and lwsBS.
 Matcher oM = Pattern.compile("([']|[\\\\])").matcher(sStr);
 StringBuffer oSB = new StringBuffer();
 while (oM.find()) {
  char c = oM.group().charAt(0);
  switch (c) {
   case '\'':
    oM.appendReplacement(oSB, "'+lwsSQ()+'");
    break;
   case '\\':
      oM.appendReplacement(oSB, "'+lwsBS()+'");
      break;
   default:
    throw CU.e("Had "+oM.group()+" char");
  }
 }
 oM.appendTail(oSB);
 return "'"+oSB+"'";
}

// Basic setup of tokens in a request using context information for the app
// and the page.
public void setStdTokens(Req oR, App oApp, Page oP) throws Exception {
}

/** This class method builds a default page display using generated links
 * and passed in snippets of information. This handles base page loading and
 * had better include the setStdTokens method as well.
 * @param oR - Request for which a result is being made.
 * @param oP - Page object for the current request.
 */
public String lockLoad = "";
public String showLoad = "%a Home";
public String methLoad(Req oR, Page oP)
  throws Exception {
 // A pending redirect ends the request here with a null result.
 if (oR.getRedirect() != null) {
  oR.redirect(oR.getRedirect());
  return null;
 }
 String sJspClass = null;
 if (oP.getHandler() != null) { // Handler facility
   // A new Handler is built for each request. The name returned by its prime takes precedence over
   // the page's own JSP.
   Handler oH = (Handler)oP.getHandlerClass().newInstance();
   oR.setHandler(oH);
   sJspClass = oH.prime(oR, oP);
 }

 if (sJspClass == null)
  sJspClass = oP.getJspPage();

 // When a JSP is found, the snippet assembly below is skipped; loadJSPPage sets the standard
 // tokens itself.
 if (sJspClass != null) { // Simple JSP
  return loadJSPPage(oR, oP, sJspClass);
 }

 App oApp = oP.getApp();
 setStdTokens(oR, oApp, oP);

 String sJspStr = loadJSPSnips(oR, oApp, oP);
 String sStr = baseLoadSnippets(oR, oApp, oP);
 // JSP snippet text is appended after the base snippet text. The fallback message is used only
 // when both are null.
 if (sStr == null) sStr = sJspStr;
 else if (sJspStr != null) sStr += sJspStr;
 if (sStr == null) sStr = "Error:Snippets failed to generate HTML code";
 oR.toks().put("Body.Text", new CU.Str(sStr));
 return getFinalHTML(oR, oApp, oP);
}

/**
 * Read through and accumulate snippets that constitute the body text.
 * Note: Snippets are ONLY available if there is no JSP page.
 * @param oR - Request for which the Body text is being defined.
 * @param oApp - Application for which the Body text is being defined.
 * @param oP - Page for which the Body text is being defined.
 */
public String baseLoadSnippets(Req oR, App oApp, Page oP) throws Exception {
 StringBuffer oSB = new StringBuffer();
 String sSnip = null;
 // The request's snippet is used unless the page insists on its own. The page snippet is the
 // fallback in either case.
 if (!oP.usePageSnippet())
  sSnip = oR.getSnippet();
 if (sSnip == null)
  sSnip = oP.getSnippet();
 if (sSnip != null) {
 String[] sParts = sSnip.split(";");
 for(int i=0, iMax=sParts.length;i<iMax;++i) {
  String sPart = sParts[i];
  String sPartName = null;
  int nIX = sPart.indexOf("=");
  if (nIX > 0) {
   sPartName = sPart.substring(nIX+1);
   sPart = sPart.substring(0, nIX);
  }
 }
 return oSB.toString();
}
// No snippet from either source gives null, which methLoad treats as no base text.
return null;
}

/** Load in all of the JSP information and assemble it into a string.
 * This uses the default EmitContext from the Page.
 * @param oR - Request for which the JSP load is being made.
 * @param oApp - Application for which the JSP load is being made.
 * @param oP - Page on which the JSP item(s) resides.
 * This method returns to the caller the cumulative results of all of
 * the JSPs that called out on the page separated by the snippet separator.
 */
public String loadJSPSnips(Req oR, App oApp, Page oP)
 throws Exception {
 return loadJSPSnips(oR, oApp, oP, (EmitContext)null);
}

/** Load in all of the JSP information and assemble it into a string.
 * @param oR - Request for which the JSP load is being made.
 * @param oApp - Application for which the JSP load is being made.
 * @param oP - Page on which the JSP item(s) resides.
 * @param oEC - Context from which the JSP emit is being controlled.
 * This method returns to the caller the cumulative results of all of
 * the JSPs that called out on the page separated by the snippet separator.
 */
public String loadJSPSnips(Req oR, App oApp, Page oP, EmitContext oEC)
  throws Exception {
 String sJspStr = oP.getJspSnip();
 return loadJSPSnips(oR, oApp, oP, sJspStr, oEC);
}

/** Load in all of the JSP information and assemble it into a string.
 * @param oR - Request for which the JSP load is being made.
 * @param oApp - Application for which the JSP load is being made.
 * @param oP - Page on which the JSP item(s) resides.
 * @param sJspStr - Java Server Page spec to load.
 * This method returns to the caller the cumulative results of all of
 * the JSPs that called out on the page separated by the snippet separator.
 */
public String loadJSPSnips(Req oR, App oApp, Page oP, String sJspStr)
  throws Exception {
 return loadJSPSnips(oR, oApp, oP, sJspStr, (EmitContext)null);
}

/** Load in all of the JSP information and assemble it into a string.
 * @param oR - Request for which the JSP load is being made.
 * @param oApp - Application for which the JSP load is being made.
 * @param oP - Page on which the JSP item(s) resides.
 * @param sJspStr - Java Server Page spec to load.
 * @param oEC - Context in which the JSP emit is being controlled.
 * This method returns to the caller the cumulative results of all of
 * the JSPs that called out on the page separated by the snippet separator.
 */
public String loadJSPSnips(Req oR, App oApp, Page oP, String sJspStr,
  EmitContext oEC)
 throws Exception {
 // A null spec gives null rather than an empty string, which lets callers tell "no snippets" from
 // "snippets that produced nothing".
 if (sJspStr == null)
  return null;
 String[] sParts = sJspStr.split(";");
 StringBuffer oSB = new StringBuffer();
 for(int i=0,iMax=sParts.length;i<iMax;++i) {
  // Each part is loaded as a snippet, so a failing part becomes inline error text instead of
  // aborting the page. Parts are joined with nothing between them.
  oSB.append(loadJSPText(oR, oP, sParts[i], oEC, true));
 }
 return oSB+"";
}

/** Load Java Server Page information for a specific class and return the result
 * as a string.
 * @param oR - Request for which the load is being made.
 * @param oP - Page to which the JSP is associated.
 * @param sJspClass - JSP reference for the page or a snippet.
 * @param bSnip - Defines if the JSP reference page is to be treated as snippet.
*/
public String loadJSPText(Req oR, Page oP, String sJspClass, boolean bSnip)
 throws Exception {
 return loadJSPText(oR, oP, sJspClass, null, bSnip);
}

/** Load Java Server Page information for a specific class and return the result
 * as a string.
 * @param oR - Request for which the load is being made.
 * @param oP - Page to which the JSP is associated.
 * @param sJspClass - JSP reference for the page or a snippet.
 * @param oEC - Emit context for the emitting of the text.
 * @param bSnip - Defines if the JSP reference page is to be treated as snippet.
*/
public String loadJSPText(Req oR, Page oP, String sJspClass, EmitContext oEC,
  boolean bSnip)
 throws Exception {
 // Dashes stand for dots in the reference, so "a-b" is looked up as "a.b".
 sJspClass = sJspClass.replace('-', '.');
 try {
  JSP oJSP = JSP.findJSP(oR, sJspClass, bSnip);
  // An unknown JSP yields an alert paragraph rather than an exception, for pages and snippets
  // alike.
  if (oJSP == null)
   return "<p class=alert>JSP "+CU.escHtml(sJspClass)+" not located for App "
    +oR.getApp().getName()+"</p>";
  return oJSP.emit(oR, oP, oEC);
 }
 catch(Exception e) {
  if (oR.isLogging())
   oR.log("====== TRAP ======\r\n"+oR.convertTrapToString(e));
  // Only snippets are turned into inline error HTML, with the stack trace added when the request
  // asks for it. A full-page failure propagates to the caller.
  if (bSnip) {
   StringBuffer oSB = new StringBuffer();
   oSB.append("<p>JSP ["+CU.escHtml(sJspClass)+"] exception ("+CU.escHtml(e)+") </p>");
   if (oR.isStackTraceJSP()) {
    oSB.append("<pre>");
    oSB.append(CU.escHtml(oR.convertTrapToString(e)));
    oSB.append("</pre>");
   }
   return oSB+"";
  }
  else
   throw e;
 }
}

/** Perform a JSP call and return the result as a string that is
 * embedded into a skeleton with appropriate tokens.
 * @param oR - Request for which the JSP load is being made.
 * @param oP - Page on which the JSP item(s) resides.
 * @param sJspClass - Java Server Page spec to load.
 */
public String loadJSPPage(Req oR, Page oP, String sJspClass)
 throws Exception {
 App oApp = oP.getApp();
 setStdTokens(oR, oApp, oP);

 String sSnip = null;
 if (!oP.usePageSnippet())
  sSnip = oR.getSnippet();

 if (sSnip == null)
  sSnip = oP.getSnippet();

 if (sSnip != null) {
 // A snippet ending in "=" is indirect. For example "snip=" takes the real snippet spec from the
 // request parameter snip, and a missing parameter is an error.
 if (sSnip.endsWith("=")) {
  int nLen = sSnip.length()-1;
  sSnip = oR.getReqParm(sSnip.substring(0, nLen));
  if (sSnip == null)
    throw CU.e("Expected snip= parameter");
 }
 String sStr = loadJSPSnips(oR, oApp, oP, sSnip);
 // Body.Text is left untouched when there is no snippet spec.
 if (sStr != null)
  oR.toks().put("Body.Text", new CU.Str(sStr));
}
// The page itself is loaded as a non-snippet, so its exceptions are thrown rather than rendered.
return loadJSPText(oR, oP, sJspClass, false);
}

/** This class method handles login and logout requests and then
 * builds the default page display.
 * @param oR - Request for which a result is being made.
 * @param oP - Page object for the current request.
 */
public String lockLogin = "";
public String showLogin = "%a Home";
public String methLogin(Req oR, Page oP)
 throws Exception {
 App oApp = oP.getApp();

 // With no butClick parameter, the request is treated as a logout.
 String sBut = oR.getReqParm("butClick", "LOGOUT");
 oR.log4j("Login/Logout processing "+sBut);
 if ("LOGOUT".equals(sBut)) {
  User oU = oR.getUser();
  if (oU != null)
   oU.logout(oR);
  oR.setUser(null);
 }
 else if ("b3-login".equals(sBut)) {
  oR.setUser(null);
  String sUserID = oR.getReqParm("txtUserID");
  // A login click without a user ID just reloads the page with no user.
  if (sUserID == null)
    return methLoad(oR, oP);
  // A missing password becomes a fixed placeholder before trimming, so trim never sees null.
  String sPassword = oR.getReqParm("txtPassword", "invalid.password").trim();
  User oUser = oR.loginUser(sUserID, sPassword);
  if (oUser != null) {
   oR.setUser(oUser);
   String sOkMeth = "home";
   // On success the request moves to the "home" page before the normal load runs.
   oP = oApp.findPage(sOkMeth);
   oR.setPage(oP);
  }
 }
 else {
  oR.setUser(null);
  String sUserID = oR.getReqParm("txtUserID");
  // This branch only checks and logs the credentials; the request user stays null.
  String sPassword = oR.getReqParm("txtPassword", "invalid.password").trim();
  Auth oAuth = oApp.getAuth();
  if (oAuth != null) {
   User oUser = oAuth.isUserValid(oR, sUserID, sPassword);
   oR.log("Login as "+sUserID+ (oUser==null?" NOT":" ")+" successful");
  }
  else oR.setMessage("No Auth facility configured - login ignored");
 }
 return methLoad(oR, oP);
}

/** This class method performs ad hoc SQL updates and inserts in the
 * data.  This should be used with great care because it can have no
 * constraint on the proper application states and its possible to
 * di at quite a number of inputs. Without going through the facilities
 * set up from the Table.
 * @param oR - Request that provides the SQL for the update.
 * @param oP - Page context in which the UPDATE Call is being done.
 */
public String lockUpdate = "";
public String showUpdate = "%a Home";
public String methUpdate(Req oR, Page oP)
 throws Exception {
 App oApp = oP.getApp();

 String sUpdReq = oR.getReqParm("txtSQL");
 oR.log("UpdReq:"+sUpdReq);

 // txtSQL names an application parameter. The statement is looked up with getParm rather than
 // taken from the request.
 String sUpdStmt = oApp.getParm(sUpdReq);
 oR.log("UpdStmt:"+sUpdStmt);

 if (sUpdStmt == null)
  throw CU.e("UpdStmt not found "+sUpdReq);
 // The statement has the form "fields/SQL" and is split at the first slash. For example
 // "a;b/UPDATE ..." gives fields a and b, with the SQL running from UPDATE onward. Field names
 // therefore cannot contain a slash, but the SQL may.
 int nIX = sUpdStmt.indexOf("/");
 if (nIX < 0)
  throw CU.e("UpdStmt improper format "+sUpdStmt);

 String sSQL = sUpdStmt.substring(nIX+1);
 oR.log("Upd SQL:"+sSQL);

 String sFlds[] = sUpdStmt.substring(0, nIX).split(";");
 String sDataFlds[] = new String[sFlds.length];
 for(int i=0,iMax=sFlds.length;i<iMax;++i) {
  // Values are passed in field-list order. A missing request parameter is passed as null.
  sDataFlds[i] = oR.getReqParm(sFlds[i]);
  oR.log("Upd Fld:"+sDataFlds[i]+" "+sFlds[i]);
 }

 int nRows = DBIO.updateTable(oR, sSQL, sDataFlds);
 oR.setMessage("There were "+nRows+" row(s) updated");

 return methLoad(oR, oP);
}

/** This class method turns on a "redirect" switch and causes the wrapped
 * version of the page to be generated. This is done by turning on a parameter
 * which then knows that it was called from the wrapped page and can then
 * display a proper version of that page.
 * @param oR - Request for which the wrapped page is generated.
 * @param oP - Page context in which the wrap is being done.
 */
public String lockWrap = "";

public String methWrap(Req oR, Page oP)
 throws Exception {
 App oApp = oP.getApp();
 oR.log("Base Path:"+oR.getSelfURL());
 String sReq = oR.getSelfReq();
 // FWRAP=1 is added with "?" when there is no query string and with "&" otherwise, so existing
 // parameters are kept.
 if (oR.getSelfQuery() == null)
  sReq = sReq+"?";
 else sReq = sReq+"&";
 sReq = sReq+"FWRAP=1";
 oR.log("WrapReq:"+sReq);

 oR.toks().put("FrameBody", new CU.Str(sReq));
 return oApp.getWrapHTML(oR, oP);
}

/**
 * Cache of call methods by name for this instance. Two requests may both miss and store the same
 * Method, which only repeats the lookup.
 */
ConcurrentHashMap<String,Method> oCallMap = new ConcurrentHashMap<String,Method>();
/** This method has the responsibility to invoke the "call" <op> methods.
 * The OP value of the Tub parameter names the method; the methods need
 * to have the signature (Req, String, String, Tub) and return a String.
*/
public String methCall(Req oR, Page oP)
 throws Exception {
 String sFailStr = null;
 try {
  // Parameters that define the function result.
  sFailStr = getReqdParm(oR, "fail");
  String sOKStr = getReqdParm(oR, "ok");
  String sTub = getReqdParm(oR, "Tub");

  // Parameters that define the function source.
  Tub oReq = new Tub(sTub);
  String sOP = oReq.getValue("OP");
  oR.log("ReqTub:"+oReq);
  if (sOP == null)
   throw CU.e("Requires OP parameter"+sOP);
  // OP "save" maps to callSave. An empty OP makes substring throw, and that is handled like any
  // other failure below.
  String sKey = sOP.substring(0,1).toUpperCase()+sOP.substring(1);
  String sMeth = "call"+sKey;
  Method oM = oCallMap.get(sMeth);

  if (oM == null) {
   Class oCls = getClass();
   Class[] oParms = new Class[]{Req.class, String.class,String.class,Tub.class};
   oM = oCls.getMethod(sMeth, oParms);
   if (oM == null)
    throw CU.e("OP "+sOP+" not implemented in "+oCls.getName());
   oCallMap.put(sMeth, oM);
  }

  try {
   // Arguments go in the order request, ok string, fail string, request Tub.
   return (String)oM.invoke(this, oR, sOKStr, sFailStr, oReq);
  } catch(InvocationTargetException e) {
   Object eTarget = e.getTargetException();
   if (eTarget instanceof Exception) {
    throw (Exception)eTarget;
   }
   throw e;
  }
 }
 catch(Exception e) {
  oR.log("Call.Failure:"+e);
  String[] sLines = oR.convertTrap(e);
  for(int i=0,iMax=sLines.length;i<iMax;++i)
    oR.log(sLines[i]);
  // Without a fail parameter the exception propagates. Otherwise the fail value becomes the method
  // name of the XML result and the exception text its Data.
  if (sFailStr != null)
   return getXMLResult(oR, sFailStr, "Data=EXCEPTION:"+e);
  throw e;
 }
}

}
