package com.cyroro.gems.run;

import com.oreilly.servlet.MultipartRequest;
import com.cyroro.gems.db.DB;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.server.Router;
import com.cyroro.gems.utl.CU;
import com.cyroro.gems.utl.HTTPClient;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingListener;

/** Req is the request context.
 * It provides a place to keep the state that is associated
 * with a single request.
 * If a derived class implements HttpSessionBindingListener it is passed
 * to the Session as the listener.
 * The Ref is used as the ID.
 */
public class Req
  {
  /** Defines the most likely (Default) response format. */
  public static final int krHTML   = 0;

  /** Indicates an XML response. */
  public static final int krXML    = 1;

  /** Indicates a simple Plain text response. */
  public static final int krPlain  = 2;

  /** Indicates that logging is still to be checked. */
  public static final int klCheck = 0;

  /** Indicates always to log. */
  public static final int klLog   = 1;

  /** Indicates never to log. */
  public static final int klNoLog = 2;

  /* ===[ Request =================================================================================================== */

  /** The Router with which this Request is associated. */
  Router              oRtr;

  /** The (most important) Session for this user. */
  Sess                oSess;

  /** The selected customer. */
  Cust                oCust;

  /** The current User, if any will be null if no authentication done. */
  User                oUser;

  /** The current App, if specified or determined. */
  App                 oApp;

  /** This is the current Page. */
  Page                oPage;

  /** This is the current Path. */
  Path                oPath;                                                               

  /** This is the one/only logging array. */
  ArrayList<String>   oLog;

  ServletRequest      oSrvReq;
  ServletResponse     oSrvRes;
  String              sTitle;

  HashMap<String,Object>      oToks = new HashMap<String,Object>();  //the primary conversion hash table

  String              sMessage;

  String              sBasePath;

  /** this indicates the response Format (HTML, XML, etc) */
  int                 nRespFmt = krHTML;

  /** this indicates whether or not to generate the log. */
  int                 nDoLog = klCheck;

  DB.Rec              oCurRec;

  boolean             bTokLog;

  /**
   * this indicates that we should not do any extra (log, status) processing.
   */
  boolean bLightWeight = false;

  boolean             bPrevTokLog = false;

  /**
   * This is the key string that is used to identify the User in the Session.
   * This is set to SingleSignOn but may be changed.
   * It is accessed via getUser/setUser.
   */
  String    sClassUserKey = "SingleSignOn";

  /**
   * This is the saved URL for a redirect (if set).
   */
  String              sSaveRedirect;

  /* ===[ JSP_Stuff ================================================================================================= */
  GemsWriter          oGemsWtr;

  /* ===[ POST/PUT_Stuff ============================================================================================ */

  /**
   * This is present if a multi-part message is received.
   */
  MultipartRequest oMPR;

  byte[]           oPutBuffer;
  long             mClockIn;
  String           sStar;

  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */
  Handler     oHandler;

  public Req() {}

  /**
   * Stores the request state first and then calls the no-argument init hook, so subclasses can
   * rely on these fields in their override.
   */
  public void init(Router oRtr, ServletRequest oSrvReq, ServletResponse oSrvRes,
                   Path oPath, long mClockIn, String sStar) throws Exception
    {
    this.oRtr    = oRtr;
    this.oSrvReq = oSrvReq;
    this.oSrvRes = oSrvRes;
    this.oPath   = oPath;

    this.mClockIn = mClockIn;
    this.sStar    = sStar;

    init();
    }

  public void init() throws Exception { }

  
  /**
   * Returns the resource reference.
   * This is a default version, indicating nothing more than my reference.
   * Many other objects need to override this method.
   */
  public String getID() { return getRef(); }
  
  /**
   * Based on hashCode, so the ID is the same for the life of this object unless a subclass
   * overrides it.
   */
  public String getRef() { return "Req."+hashCode(); }

  public String getClassName() { return getClass().getName(); }
  
  /**
   * Answers the request clock-in time in milliseconds.
   */
  public long getClockIn() { return mClockIn; }

  /**
   * This will be the URL star segment (if defined).
   * It may be null.
   */
  public String getStar() { return sStar; }


  /* ================================================================================================================ */

  public boolean isGAE()
    {
    return Router.getSite().isGAE();
    }

  public boolean isDevpGAE()
    {
    return Router.getSite().isDevpGAE();
    }

  /* ================================================================================================================ */

  public ServletRequest  getReq() { return oSrvReq; }
  public ServletResponse getRes() { return oSrvRes; }

  /* ================================================================================================================ */

  public String getTitle() { return sTitle; }

  /**
   * Answers "" so it can be called from a template expression without emitting text.
   */
  public String setTitle(String sTitle)
    {
    this.sTitle = sTitle;
    return "";
    }

  /* ================================================================================================================ */

  public String getSnippet()            { return oPath.sSnip; }
  public void   setSnippet(String sSnip) { oPath.sSnip = sSnip; } 

  /* ================================================================================================================ */

  public Handler setHandler(Handler oHandler)
    {
    Handler oH = this.oHandler;
    this.oHandler = oHandler;
    return oH;
    }

  public Handler getHandler() { return oHandler; }

  /* ================================================================================================================ */

  public String[] getHeaders()
    {
    ArrayList<String> oLst = new ArrayList<String>();

    HttpServletRequest oReq = (HttpServletRequest)getReq();
    java.util.Enumeration oE = oReq.getHeaderNames();
    while(oE.hasMoreElements())
      {
      String sName  = (String)oE.nextElement();
      String sValue = oReq.getHeader(sName);
      oLst.add(sName+"="+sValue);
      }

    return oLst.toArray(new String[oLst.size()]);
    }

  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */

  public GemsWriter getGemsWriter() { return oGemsWtr; } 
  
  public void setGemsWriter(GemsWriter oGemsWtr) { this.oGemsWtr = oGemsWtr; } 

  public void gemsWrite(String sText)  { oGemsWtr.write(sText); }

  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */

  public byte[] getPutBuffer() { return oPutBuffer; }

  /**
   * Passes the PUT/POST request data buffer to the application layer.
   * @param oBuf The PUT/POST request data buffer.
   */
  public void   setPutBuffer(byte[] oBuf) { oPutBuffer = oBuf; }

  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */

  public int getJSPLockID(String sJspClass) throws Exception { return 0; }

  public boolean canAccess(int nEntID)         throws Exception { return true; }

  public boolean canAccess(int nEntID, int nEntIX) throws Exception { return true; }

  public int     getEntityIX(int nEntID)     throws Exception { return -1; }

  public String  useCacheCopy(JSP oJSP, GemsJSP oGJ, Page oP, EmitContext oEC) throws Exception { return null; }

  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */

  /**
   * Answers the LeftSnip Segment.
   */
  public String getLeftSnippet() throws Exception
    {
    String sSnipJSP = oPage.getParm("LeftSnipJSP");

    if (sSnipJSP == null)
      sSnipJSP = (String)toks().get("Left.Snip");

    if (sSnipJSP != null)
      return oApp.oMeth.loadJSPSnips(this, oApp, oPage, sSnipJSP);

    String sSnip = oApp.getParm("LeftSnip");

    if (sSnip == null)
      return "&nbsp;";

    return "no snippet";
    }
  
  /* ================================================================================================================ */

  public String loadSnippet(String sSnip1, String sSnip2) throws Exception
    {
    return loadSnippet(sSnip1, sSnip2, "");
    }

  /**
   * Picks sSnip1 for a logged-in User and sSnip2 otherwise. A blank choice answers sDef. The check
   * goes through isLogged, so it may create a Session.
   */
  public String loadSnippet(String sSnip1, String sSnip2, String sDef) throws Exception
    {
    if (isLogged() )
      {
      if (sSnip1 == null || sSnip1.trim().length() == 0)
        return sDef;

      return loadSnippet(sSnip1);
      }

    if (sSnip2 == null || sSnip2.trim().length() == 0)
      return sDef;

    return loadSnippet(sSnip2);
    }  
  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */

  public String loadSnippet(String sSnip) throws Exception
    {
    if (sSnip == null)
      return "&nbsp;";

    return "no snippet";
    }

  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */

  public Path getPath() { return oPath; }

  public String getPathUserFld() { return oPath.sUserFld; }

  /**
   * Answers the data token hash table.
   */
  public HashMap<String,Object> toks() { return oToks; }

  /**
   * Answers "" for the same template use as setTitle.
   */
  public String saveTok(String sTok, String sValue)
    {
    toks().put(sTok, sValue);
    return "";
    }

  public String getStrTok(String sTok) { return getStrTok(sTok, ""); }

  /**
   * Only String values are returned. Anything else, for example the CU.Str tokens, answers sDef.
   */
  public String getStrTok(String sTok, String sDef)
    {
    Object oObj = toks().get(sTok);
    if (oObj instanceof String)  return (String)oObj;

    return sDef;
    }
  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */

  /**
   * Loads a page content token by key.
   * @param sKey
   * @return The value in the token or an error message.
   */
  public String loadPageContent(String sKey)
    {
    // The token must be a CU.Str. A value of another type throws ClassCastException.
    CU.Str oStr = (CU.Str)toks().get(sKey);
    if (oStr == null)
      return "loadPageContent error:(No content found for key ["+sKey+"])";

    return ""+oStr.getStr();
    }

  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */

  /**
   * Answers the self URL, that is the request URI.
   * Note the presence of the root '/'.
   * @return The self URL as "/site/route/cust/app/load.page"
   */
  public String getSelfURL() throws Exception
    {
    return ((HttpServletRequest)oSrvReq).getRequestURI();
    }

  public int getPort() throws Exception
    {
    return oSrvReq.getServerPort();
    }

  /**
   * Matches the characters & = ? space % + that would break a URL query. Each is replaced by '%'
   * followed by the hex text taken from CU.asHex from index 6 on.
   */
  static Pattern   oP20 = Pattern.compile("([&=? %+])");
  public static String maskURL(String sStr)
    {
    // A null input stays null and an empty input stays empty.
    if (sStr == null) return null;
    if (sStr.length() == 0) return "";

    Matcher oM20 = oP20.matcher(sStr);
    StringBuffer oSB = new StringBuffer();
    while(oM20.find())
      {
      char c= oM20.group(1).charAt(0);
      oM20.appendReplacement(oSB, "%"+CU.asHex(c).substring(6));
      }

    oM20.appendTail(oSB);
    return ""+oSB;
    }

  public String encode(String sStr) throws Exception
    {
    return java.net.URLEncoder.encode(sStr, "UTF8");
    }

  public String decode(String sStr) throws Exception
    {
    return java.net.URLDecoder.decode(sStr, "UTF8");
    }

  /* ================================================================================================================ */

  /**
   * Passes the multi-part request data to the application layer.
   * @param oMPR The multi-part request data structure.
   */
  public void setMultipartRequest(MultipartRequest oMPR)
    {
    this.oMPR = oMPR;
    }

  /**
   * Answers the multi-part request data structure.
   */
  public MultipartRequest getMultipartRequest()
    {
    return oMPR;
    }
    
  /* ================================================================================================================ */

  /**
   * Answers the decoded self Query.
   * @return The self Query as "mode=GetPeople&srcSort=P.LName"
   */
  public String getSelfQuery() throws Exception
    {
    String sQuery = ((HttpServletRequest)oSrvReq).getQueryString();
    if (sQuery == null)
      return null;

    return java.net.URLDecoder.decode(sQuery, "UTF8");
    }

  /**
   * Unlike getSelfQuery, the query string here is left encoded.
   */
  public String getSelfReq() throws Exception
    {
    String sPathInfo = ((HttpServletRequest)oSrvReq).getRequestURI();
    String sQuery    = ((HttpServletRequest)oSrvReq).getQueryString();

    if (sQuery == null)
      return sPathInfo;

    return sPathInfo+"?"+sQuery;
    }

  /* ================================================================================================================ */

  /**
   * Answers whether this is authenticated for the access code level.
   */
  public boolean isAuth(String sAuth) throws Exception
    {
    return Auth.isAuth(this, sAuth);
    }
  
  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */

  /**
   * Answers whether this the assumed browser is IE.
   */
  public boolean isIE() throws Exception
    {
    String sUserAgent = ((HttpServletRequest)oSrvReq).getHeader("user-agent");

    if (sUserAgent == null) return false;
    if (sUserAgent.indexOf("MSIE") >= 0) return true;

    return false;
    }

  public String isIE(String sTrue, String sFalse) throws Exception
    {
    return (isIE() ? sTrue : sFalse);
    }

  /* ================================================================================================================ */
  /* ================================================================================================================ */

  /**
   * Answers whether this item is designated as on.
   * If the item is missing or anything else it will be answered as off.
   */
  public boolean isOn(String sKey)
    {
    String sVal = oApp.getParm(sKey, "").toUpperCase();
    if (sVal.startsWith("Y")) return true;
    if (sVal.startsWith("T")) return true;
    if (sVal.equals("1")) return true;

    return false;
    }

  /* ================================================================================================================ */
  /* ================================================================================================================ */

  public Page getDefaultPage() throws Exception
    {
    return oApp.getDefaultPage();
    }
  
  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */  

  /**
   * Logs and sends a redirect to the given URL.
   */
  public void redirect(String sURL) throws Exception
    {
    log("**** Redirected to "+sURL);
  
    ((HttpServletResponse)oSrvRes).sendRedirect(sURL);
    }

  public void setRedirect(String sURL)
    {
    sSaveRedirect = sURL;
    }

  public String getRedirect() { return sSaveRedirect; }
  
  /* ================================================================================================================ */  
  /* ================================================================================================================ */
  /* ================================================================================================================ */  

  public HttpServletRequest getServletRequest()
    {
    return (HttpServletRequest)oSrvReq;
    }

  /* ================================================================================================================ */
  /* ================================================================================================================ */  
  /* ================================================================================================================ */  

  public void setLog(ArrayList oLog) {  this.oLog = oLog; }
  public ArrayList getLog() {  return oLog; }

  /**
   * Answers the previous Page so a caller can restore it afterwards.
   */
  public Page setPage(Page oPage)
    {
    Page oOldPage = this.oPage;
    this.oPage = oPage;
    return oOldPage;
    }
  
  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */  

  public void setContext(ArrayList oLog, Cust oCust, App oApp, Page oPage) throws Exception
    {
    this.oLog    = oLog;
    this.oCust   = oCust;
    this.oApp    = oApp;
    // Besides storing the context, this publishes the App and Cust refs as CU.Str tokens. Those
    // tokens are read with loadPageContent, since getStrTok answers its default for non-String
    // values.
    this.oPage   = oPage;

    String sAppBase = oApp.getAppRef();
    oToks.put("App.Base", new CU.Str(sAppBase));
    String sCustBase = oCust.getCustRef();
    oToks.put("Cust.Base", new CU.Str(sCustBase));
     }

  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */  

  public void setRespFmt(int nRespFmt)  {  this.nRespFmt = nRespFmt; }

  public int  getRespFmt()  { return nRespFmt; }
    
  /* ================================================================================================================ */

  public String getAppRef() throws Exception
    {
    return oApp.getAppRef();
    }

  /** This is used to manufacture a /app/ reference.
   * @param sAppName The name of the desired App
   */
  public String getAppRef(String sAppName) throws Exception
    {
    return oApp.getAppRef(sAppName);
    }
  
  /* ================================================================================================================ */

  public String convertTrapToString(Exception oE)
    {
    StringBuffer oSB = new StringBuffer();
    oSB.append(CU.getStackAsString(oE));

    // Reflection wraps the real failure, so its cause is unwrapped one level and appended after
    // the outer stack.
    if (oE instanceof InvocationTargetException)
      {
      Throwable oE1 = ((InvocationTargetException)oE).getTargetException();
      oSB.append("\nROOT Cause\n");

      // A cause that is not an Exception, such as an Error, is shown only by class name and text.
      if (oE1 instanceof Exception)
        oSB.append(CU.getStackAsString((Exception)oE1));
      else
        oSB.append("Throwable:"+oE1.getClass().getName()+" "+oE1);
      }

    return ""+oSB;
    }

  public String[] convertTrap(Exception e)
    {
    return oRtr.convertTrapAsStrings(e);
    }

  /** Reports a serious exception through the Router.
   * @param e The exception to report.
   */
  public void reportTrap(Exception e)
    {
    oRtr.reportTrap(e, (HttpServletRequest)oSrvReq);
    }
    
  /* ================================================================================================================ */

  /**
   * Answers whether this is marked as a 'devp' level cust.
   */
  public boolean isDevp() { return getCust().isDevp(); }

  public Cust getCust() { return oCust; }

  /** Answers the current App.
   * @return The App that was previously defined.
   */
  public App  getApp()  { return oApp; }

  public Site getSite()  { return oCust.oSite; }

  public Page getPage() { return oPage; }

  public String getPageTitle() throws Exception
    {
    String sTitle = oPage.getTitle();
    if (sTitle == null)
      sTitle = (String)toks().get("Page.Title");
    
    return (sTitle == null ? "?Page.Title?" : sTitle);
    }

  public String getAppTitle() throws Exception
    {
    String sTitle = oApp.getTitle();

    return (sTitle == null ? "?App.Title?" : sTitle);
    }

  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */

  /**
   * Returns the String array of request parameter names.
   */
  public String[] getReqParms() throws Exception
    {
    ArrayList oLst = new ArrayList();

    Enumeration oE = oSrvReq.getParameterNames();
    while(oE.hasMoreElements()) oLst.add(oE.nextElement());

    return (String[])oLst.toArray(new String[oLst.size()]);
    }

  public String getReqParm(String sKey) throws Exception
    {
    return oPath.getReqParm(sKey, null);
    }

  /**
   * Answers an empty array rather than null when the parm is absent.
   */
  public String[] getReqParmValues(String sKey) throws Exception
    {
    String[] sRets = oSrvReq.getParameterValues(sKey);
    if (sRets == null) return new String[0];

    return sRets;
    }

  public String getReqParm(String sKey, String sDef) throws Exception
    {
    return oPath.getReqParm(sKey, sDef);
    }

  public String getReqParmEnc(String sKey) throws Exception { return getReqParmEnc(sKey, null); }

  /**
   * A missing parm with a null default answers null. Otherwise the value is form-encoded as UTF-8.
   */
  public String getReqParmEnc(String sKey, String sDef) throws Exception
    {
    String sStr = oPath.getReqParm(sKey, sDef);
    if (sStr == null) return null;

    return java.net.URLEncoder.encode(sStr, "UTF-8");
    }

  public String getReqParmDec(String sKey) throws Exception { return getReqParmDec(sKey, null); }

  public String getReqParmDec(String sKey, String sDef) throws Exception
    {
    String sStr = oPath.getReqParm(sKey, sDef);
    if (sStr == null) return null;

    return java.net.URLDecoder.decode(sStr, "UTF-8");
    }

  public String getReqParmEncQ(String sKey) throws Exception { return getReqParmEncQ(sKey, null); }

  /**
   * Escapes only the single quote and the percent sign, so the value can sit inside a quoted
   * attribute. Example: "50% o'clock" becomes "50%25 o%27clock". All other characters are left as
   * they are.
   */
  public String getReqParmEncQ(String sKey, String sDef) throws Exception
    {
    String sStr = oPath.getReqParm(sKey, sDef);
    // A missing parm with a null default answers null, not an empty string.
    if (sStr == null) return null;

//  Only the quote and percent characters are encoded.

    Matcher oM = Pattern.compile("(['%])").matcher(sStr);
    StringBuffer oSB = new StringBuffer();
    while (true)
      {
      if (!oM.find()) break;
      char c = oM.group(1).charAt(0);

      switch (c)
        {
        case '%'  :
          oM.appendReplacement(oSB, "%25");
          break;

        case '\'' :
          oM.appendReplacement(oSB, "%27");
          break;
        }
      }

    oM.appendTail(oSB);

    return ""+oSB;
    }

  /**
   * Answers a mandatory request parameter, failing if it is absent.
   */
  public String getMandParm(String sKey) throws Exception
    {
    String sParm = getReqParm(sKey);

    if (sParm == null)
      throw CU.e("Expected parm of "+sKey+" is absent");

    return sParm;
    }

  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */

  public String getServStats() { return "no-stats"; }

  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */

  public String getCfgParm(String sKey) throws Exception
    {
    return getCfgParm(sKey, null);
    }

  public String getCfgParm(String sKey, String sDef) throws Exception
    {
    return getApp().getParm(sKey, sDef);
    }

  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */

  BaseMethods.PageMeth oPM;

  public void setMeth(BaseMethods.PageMeth oPM) { this.oPM = oPM; }  
  
  public BaseMethods.PageMeth getMeth() { return oPM; }
  
  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */

  /**
   * This gets the injection list from the App.
   */
  public App.Inject[] getInjects() { return oApp.oInjects; }
  
  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */

  /**
   * This gets the reference for a Req application data item.
   * Only "hostname" is supported here.
   */
  public String getVblRef(String sVerb, String[] sParts, String sTok, Page oP) throws Exception
    {
    if     (sVerb.equals("hostname"))
      {
      return oCust.getParm("HostComputer", "Not.Defined");
      }
    else
      throw CU.e("Unexpected !class ref "+sVerb);
    }

  public String isApp(String sApp, String sTrue, String sFalse)
    {
    // With no Cust selected, every App counts as absent.
    if (oCust == null) return sFalse;

    App oApp = oCust.findApp(sApp);
    if (oApp == null)
      return sFalse;

    return sTrue;
    }

  public String getAppPath() throws Exception
    {
    return (getCustPath()+"/"+getApp().getName()).toLowerCase();
    }

  /**
   * Lower-cased, as "/site/route/cust".
   */
  public String getCustPath() throws Exception
    {
    return ("/"+oPath.sSite+"/"+oPath.sRoute+"/"+oPath.sCust).toLowerCase();
    }

  public String getImgPath() throws Exception
    {
    return (oApp.getAppRef()+"/img").toLowerCase();
    }

  /**
   * Lower-cased, as "/route/app/load.home", built from the Path segments.
   */
  public String getHomePage() throws Exception
    {
    return ("/"+oPath.sRoute+"/"+oPath.sApp+"/load.home").toLowerCase();
    }

  public String getHomeTitle() throws Exception
    {
    return oApp.getTitle();
    }

  public String getSignPage() throws Exception
    {
    return "load.login";
    }

  public String getHelpPage() throws Exception
    {
    return "load.help";
    }
  
  public String getAppID() throws Exception
    {
    return oApp.getID();
    }

  public String getPageID() { return oPage.getID(); }
  
  /* ================================================================================================================ */

  public String getBasePath() throws Exception
    {
    // Computed once and cached, so changes to Cust or App after the first call do not change the
    // answer.
    if (sBasePath != null) return sBasePath;

    String sPath = getSelfURL().toLowerCase();

    // Both the URI and the scanned "/cust/app" are lower-cased. Example:
    // "/Site/Route/Cust/App/load.page" with Cust "Cust" and App "App" gives "/site/route". When
    // the segment is not found, the whole lower-cased URI is used.
    String sScan  = "/"+oCust.getName() + "/" + oApp.getName();
    int    nIX    = sPath.indexOf(sScan.toLowerCase());
    if (nIX < 0)
      sBasePath = sPath;
    else
      sBasePath = sPath.substring(0, nIX);

    return sBasePath;
    }

  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */

  public String getMessage() { return sMessage; }
  public void setMessage(String sMessage) { this.sMessage = sMessage; }

  public String isMessage(String sTrue)
    {
    return isMessage(sTrue, "");
    }

  public String isMessage(String sTrue, String sFalse)
    {
    if (sMessage != null && sMessage.length() > 0)
      return sTrue;

    return sFalse;
    }
  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */

  /**
   * This causes the Session to be obtained from the Router and attached to oSess.
   * Answers false if a Session was already attached.
   */
  public boolean setOptSession(boolean bCreate) throws Exception
    {
    if (oSess != null) return false;
    
    HttpSessionBindingListener oListen = null;
    // The request itself is passed as the listener only when a subclass implements
    // HttpSessionBindingListener. Otherwise null is passed.
    if (HttpSessionBindingListener.class.isAssignableFrom(this.getClass()))
        oListen = (HttpSessionBindingListener)this;

    // oSess may still be null here when bCreate is false. Callers such as getSessKeyValue treat
    // null as no Session.
    oSess = oRtr.getSession((HttpServletRequest)oSrvReq, oListen, this, bCreate);
    
    return true;
    }

  public Sess getSess(boolean bCreate) throws Exception
    {
    // An attached Session is returned at once, so bCreate only matters on the first lookup.
    if (oSess != null) return oSess;

    setOptSession(bCreate);

    return oSess;
    }

  public String getSessKeyValue(String sKey, String sDefault) throws Exception
    {
    Sess oSess = getSess(false);
    if (oSess == null)  return sDefault;

    // Values are cast to String, so a non-String value under this key throws ClassCastException.
    String sValue = (String)oSess.get(sKey);
    if (sValue == null)
      return sDefault;

    return sValue;
    }

  /**
   * Sets a String value in the current session.
   * If the current session is not present then it is only created when bCreate is set.
   */
  public void setSessKeyValue(String sKey, String sValue, boolean bCreate) throws Exception
    {
    // When no Session exists and bCreate is false, the value is dropped without notice.
    Sess oSess = getSess(bCreate);
    if (oSess == null)  return;

    oSess.put(sKey, sValue);
    }

  public boolean isLogged() throws Exception
    {
    getUser();
    if (oUser == null) return false;

    return true;
    }

  /**
   * Reports only a User already cached in oUser. It does not go to the Session as isLogged does.
   */
  public String getLogged() 
    {
    if (oUser == null) return "false";

    return "true"; 
    }

  /**
   * Answers "" when no Session has been attached yet. It never looks one up.
   */
  public String getSessID() 
    {
    if (oSess == null) return "";
    return oSess.getID(); 
    }

  public String getStyle(String sStyle, String sDef) { return oPage.getParm(sStyle, sDef); }
  /**
   * When the Page has no such parm, the style name itself is the answer.
   */
  public String getStyle(String sStyle)              { return getStyle(sStyle, sStyle); }
  
  /**
   * Saves the User in the Session, or removes it when oUser is null.
   */
  public void setUser(User oUser) throws Exception
    {
    // Clearing the User when no Session exists returns early, so logging out never creates a
    // Session.
    if (oUser == null && getSess(false) == null) return;

    // Saving a User always makes sure a Session exists.
    oSess = getSess(true);

    String sUserKey = "User."+sClassUserKey;

    if (oUser == null)
      {
      oSess.remove(sUserKey);
      this.oUser   = oUser;
      }
    else
      {
      oSess.put(sUserKey, oUser);
      this.oUser   = oUser;
      }
    }

  /**
   * The User is read from the Session only once and then cached in oUser. This call creates a
   * Session if none exists yet, so any check for a User also starts a Session.
   */
  public User getUser() throws Exception
    {
    if (oUser != null) return oUser;

    getSess(true);

    // The key is "User." plus sClassUserKey, so with the default the User is stored as
    // "User.SingleSignOn". setUser must build the key the same way.
    String sUserKey = "User."+sClassUserKey;

    oUser = (User)oSess.get(sUserKey);

    return oUser;
    }

  public String getUserID() throws Exception
    {
    // Without a User, the App parm "UserID" is used and may be null.
    getUser();
    if (oUser == null)
      return getApp().getParm("UserID", null);

    return oUser.getUserID();
    }

  public String getUserSecurity() throws Exception
    {
    getUser();
    if (oUser == null)
      return "/any.user/";

    return oUser.getUserSecurity(); 
    }

  public User loginUser(String sUserID, String sPassword) throws Exception
    {
    return null;
    }

  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */

  public boolean bVerbose = false;
  HashMap<String, Object> oObjCache;

  public void setVerbose(boolean bV)  {  this.bVerbose = bV; }

  /**
   * Indicates that you want this supressed to be lightweight.
   * Set this before your first log.
   */
  public void setLightWeight() {  bLightWeight = true; }

  public boolean isLightWeight() {  return bLightWeight; }

  /**
   * Adds the message to the request log and passes it to the Router,
   * unless this is lightweight.
   */
  public void log(String sMsg)
    {
    if (bLightWeight) return;

    if (oLog != null)
      oLog.add(sMsg);

    if (oRtr != null)
      oRtr.logmsg(sMsg);
    }

  public String getWarm()
    {
    return "not-impl";
    }
  /**
   * Each stack line becomes its own log entry, so line-based views of oLog show the trace one
   * frame per line.
   */
  public void log(String sMsg, Exception e)
    {
    if (bLightWeight) return;

    log(sMsg);

    String[] sLines = CU.getStackAsStrings(e);
    int iMax = sLines.length;
    for (int i=0; i<iMax; i++)
      log(sLines[i]);
    }

  /**
   * Falls back to standard output when no Router is attached.
   */
  public void log4j(String sMsg)
    {
    if (oRtr != null)
      oRtr.log4j(sMsg);
    else
      System.out.println("LOG4J:"+sMsg);
    }

  /**
   * Answers whether token logging is on.
   */
  
  public boolean doTokLog()
    {
    return bTokLog;
    }

  /**
   * This is the normal logging control.
   * The App parm "logwhen" may be "ALL" or "IP=" followed by a list of allowed addresses.
   */
  public boolean isLogging()
    {
    // Lightweight is tested before the cached decision and is never cached. Setting it later still
    // turns logging off.
    if (bLightWeight) return false;

    if (nDoLog == klLog) return true;

    if (nDoLog == klNoLog) return false;

    String sLog = null;

    if (oApp != null)
      sLog = oApp.getParm("logwhen");

    // The decision is fixed to no-log before the parm is read. A missing or unrecognised "logwhen"
    // then stays no-log for the rest of the request without being read again.
    nDoLog = klNoLog;

    if (sLog == null) return false;

    sLog = sLog.toUpperCase();

    // The parm was upper-cased, so "all" and "All" are accepted too.
    if (sLog.equals("ALL"))
      {
      nDoLog = klLog;
      return true;
      }

    if (sLog.startsWith("IP="))
      {
      // The IP list is checked once per request and the result is kept in nDoLog.
      nDoLog = (checkIP(sLog.substring(3)) ? klLog : klNoLog);
      if (nDoLog == klLog) return true;

      return false;
      }

    return false;
    }

  /**
   * This allows logging of a stack trace when attempting to format a JSP.
   */
  public boolean isStackTraceJSP()
    {
    // Only the exact lower-case text "true" enables this.
    return "true".equals(oApp.getParm("StackTraceJSP"));
    }

  boolean checkIP(String sIPList)
    {
    String sRemoteIP = oSrvReq.getRemoteAddr();
    int nCheckIP = makeIntFromIP(sRemoteIP);

    String[] sIPs = sIPList.split(";");

    int iMax = sIPs.length;
    for (int i=0; i<iMax; i++)
      {
      String sIP = sIPs[i];
      String[] sParts = sIP.split("/");

      // With no mask given, -1 keeps all 32 bits, so the address has to match exactly.
      int nMask = -1;
      if (sParts.length > 1)
        nMask = makeIntFromIP(sParts[1]);

      int nAllowIP = makeIntFromIP(sParts[0]);

      // Both sides are masked the same way, so host bits outside the mask are ignored.
      boolean bAllow = ((nCheckIP & nMask) == (nAllowIP & nMask));
      if (bAllow) return true;
      }

    return false;
    }

  int makeIntFromIP(String sIP)
    {
    String[] sParts = sIP.split("\\.");
    if (sParts.length != 4)  return -1;

    int nSum = (Integer.parseInt(sParts[0]) << 24) +
               (Integer.parseInt(sParts[1]) << 16) +
               (Integer.parseInt(sParts[2]) << 8) +
               (Integer.parseInt(sParts[3]));

    return nSum;
    }

  /**
   * Plain-text form, with one line per entry ending in CRLF. Answers "" when there is no log list
   * or logging is off. Calling it may settle the logging decision through isLogging.
   */
  public String getLogLinesV2()
    {
    if (oLog == null) return "";       // If logging disabled.
    if (!isLogging()) return "";

    StringBuffer oSB = new StringBuffer();

    String[] sLines = getLogLinesRaw();
    if (sLines == null)  return "";

    int iMax = sLines.length;
    for (int i=0; i<iMax; i++)
      {
      oSB.append(""+sLines[i]+"\r\n");
      }

    return ""+oSB;
    }

  public int getLogLinesCount()
    {
    if (oLog == null) return 0;

    return oLog.size();
    }

  /**
   * Answers the log lines formatted as HTML.
   */
  public String getLogLines()
    {
    if (oLog == null) return "";       // If logging disabled.
    if (!isLogging()) return "";

    StringBuffer oSB = new StringBuffer();

    oSB.append("<hr>LogLineCount="+oLog.size()+"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\r\n");

    oSB.append("<input type=button name=gemsButton onClick='showGemsLogLines(); return false;' value='GemsLogLines'><br>\r\n");

    oSB.append("<pre style='font-size:85%'>\r\n");

    String[] sLines = getLogLinesRaw();
    if (sLines == null)  return "";

    int iMax = sLines.length;
    for (int i=0; i<iMax; i++)
      {
      oSB.append(""+sLines[i]+"\r\n");
      }

    oSB.append("</pre>\r\n");

    return ""+oSB;
    }

  /**
   * Answers the log lines as an array, or null if there is no log.
   */
  public String[] getLogLinesRaw()
    {
    if (oLog == null) return null;

    String[] sLines = new String[oLog.size()];

    int iMax = oLog.size();
    for (int i=0; i<iMax; i++)
      {
      sLines[i] = oLog.get(i);
      }

    return sLines;
    }

  /**
   * This function creates a log lines place-holder for V2,
   * followed by the current log lines.
   * @return A span with a lines overflow block and a simple logs-lines block.
   */
  public String getDynLogLines()
    {
    if (!isLogging()) return "<!-- V2 no logging -->";

    StringBuffer oSB = new StringBuffer();

    oSB.append("<span class=sslLogLines id=gemsDynlogLinesHdr style='display:none'>");
    oSB.append("<hr>\r\n");
    oSB.append("<b>Dynamic Log Lines</b><br>\r\n");
    oSB.append("<pre style='font-size:85%' id=gemsDynlogLines>");
    oSB.append("</pre>\r\n");
    oSB.append("<hr>\r\n");
    oSB.append("<pre style='font-size:85%' id=gemsGemslogLines>");
    oSB.append("</pre>\r\n");
    oSB.append("</span>\r\n");

    return oSB+getLogLines();
    }

  /**
   * Obtains the request object for the class, keyed by the class name.
   * If none exists then it is created.
   */
  public Object getReqObj(Class oCls) throws Exception
    {
    return getReqObj(oCls.getName(), oCls);
    }

  /**
   * Obtains a server-side request object by name.
   * If none exists then it is created.
   */
  public Object getReqObj(String sCacheKey, Class oCls) throws Exception
    {
    if (oObjCache == null)
        oObjCache = new HashMap<String, Object>();

    Object oObj = oObjCache.get(sCacheKey);
    if (oObj == null)
      {
      // Needs an accessible no-argument constructor. Instantiation errors propagate to the caller.
      oObj = oCls.newInstance();

      oObjCache.put(sCacheKey, oObj);
      }
      
    return oObj;
    }

  /**
   * Removes a RequestObject from the data that is managed and returns it.
   * @param sCacheKey The key under which it is saved.
   * @return The removed object or null.
   */
  public Object remReqObj(String sCacheKey) throws Exception
    {
    // Answers null when nothing was ever cached under any key.
    if (oObjCache == null)  return null;

    return oObjCache.remove(sCacheKey);
    }
    
  public Object findReqObj(String sCacheKey) throws Exception
    {
    if (oObjCache == null)  return null;

    return oObjCache.get(sCacheKey);
    }

  public Object findReqObj(Class oCls) throws Exception
    {
    return findReqObj(oCls.getName());
    }

  public String isLogged(String sTrue, String sFalse) throws Exception
    {
    if (isLogged()) return sTrue;

    return sFalse;
    }

  public String isDevp(String sTrue, String sFalse) throws Exception
    {
    if (isDevp()) return sTrue;

    return sFalse;
    }

  /**
   * Only null counts as no message here, while isMessage also treats "" as none.
   */
  public String isPendingMessage(String sTrue, String sFalse) throws Exception
    {
    if (getMessage() != null)  return sTrue;

    return sFalse;
    }

  public String getPendingMessage() throws Exception
    {
    if (getMessage() == null)  return "";

    return getMessage();
    }

  public String isEQ(String sStr1, String sStr2, String sTrue) throws Exception
    {
    return isEQ(sStr1, sStr2, sTrue, "");
    }

  /**
   * sStr1 must not be null. The comparison is case-sensitive; isEq and isNe are the
   * case-insensitive forms, done by upper-casing.
   */
  public String isEQ(String sStr1, String sStr2, String sTrue, String sFalse) throws Exception
    {
    if (sStr1.equals(sStr2))  return sTrue;

    return sFalse;
    }

  /**
   * Sets the DB.Rec that the current page operates on.
   */
  public void setCurrentRec(DB.Rec oRec)
    {
    oCurRec = oRec;
    }

  public DB.Rec  getCurrentRec()
    {
    return oCurRec;
    }

  public String isEq(String sStr1, String sStr2, String sTrue) throws Exception
    {
    return isEq(sStr1, sStr2, sTrue, "");
    }

  public String isEq(String sStr1, String sStr2, String sTrue, String sFalse) throws Exception
    {
    return isEQ(sStr1.toUpperCase(), sStr2.toUpperCase(), sTrue, sFalse);
    }

  public String isNE(String sStr1, String sStr2, String sTrue) throws Exception
    {
    return isNE(sStr1, sStr2, sTrue, "");
    }

  public String isNE(String sStr1, String sStr2, String sTrue, String sFalse) throws Exception
    {
    if (!sStr1.equals(sStr2))  return sTrue;

    return sFalse;
    }

  public String isNe(String sStr1, String sStr2, String sTrue) throws Exception
    {
    return isNe(sStr1, sStr2, sTrue, "");
    }

  public String isNe(String sStr1, String sStr2, String sTrue, String sFalse) throws Exception
    {
    return isNE(sStr1.toUpperCase(), sStr2.toUpperCase(), sTrue, sFalse);
    }

  /**
   * If s is not a number then you will get an exception.
   */
  public int asInt(String s)
    {
    if (s == null)  return 0;
    return Integer.parseInt(s);
    }

  /**
   * Answers the current timestamp in standard format.
   */
  public String getTimeStamp() throws Exception
    {
    // A new formatter is made on every call, so no SimpleDateFormat instance is shared between
    // threads. The month is an abbreviated name in the default locale, and the default time zone
    // applies.
    java.util.Date oDate = new java.util.Date();
    java.text.SimpleDateFormat oSDF = new java.text.SimpleDateFormat("yyyy/MMM/dd HH:mm:ss");
    return oSDF.format(oDate);
    }

  /**
   * Loads a file or page via HTTP GET.
   * A relative URL is resolved against the local server.
   * If the request fails then a message is returned in its place.
   */
  public String getFromHTTP(String sURL) throws Exception
    {
    if (!sURL.startsWith("http://"))
      {
      String sPref = "http://"+oSrvReq.getServerName();
      if (oSrvReq.getServerPort() != 80)
        sPref = sPref+":"+oSrvReq.getServerPort();
      sURL = sPref+sURL;
      }

    HTTPClient oHC = new HTTPClient(new URL(sURL));
    oHC.setRequestMethod("GET");

    try
      {
      int nRC = oHC.getResponseCode();
      // Any status other than 200 answers a message in place of the content instead of throwing.
      if ( nRC != 200 )
        {
        return "HTTP "+sURL+" failed";
        }

      return oHC.getTextContent();
      }
    finally
      {
      // The connection is closed on every path, including the early failure return.
      oHC.disconnect();
      }
    }

  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */

  public String getServerName()
    {
    return oSrvReq.getServerName();
    }

  public int getServerPort()
    {
    return oSrvReq.getServerPort();
    }
    
  /* ================================================================================================================ */
  /* ================================================================================================================ */
  /* ================================================================================================================ */

  /**
   * An operation executed in the request context.
   */
  static public interface RunExec
    {
    /**
     * Executes an operation in the normal operating context.
     * @param  oReq The request (for Session and response-holding)
     * @param  sArg An argument given to the registered function.
     * @return If true, functions is completely handled.
     */
    boolean process(Req oReq, String sArg) throws Exception;
    }
  }
