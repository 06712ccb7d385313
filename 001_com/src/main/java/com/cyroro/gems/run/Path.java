/*
 * Holds the pieces of a request path: site, route, customer, app, method, page, snippet and a user
 * field, plus the request's parameter map. The constructor stores the raw path and parameters,
 * then hands itself to an IPathParse, which overwrites the defaults declared on the fields.
 * getReqParms builds the parameter key array once and reuses it. parseHRef makes a relative href
 * absolute against the current request's path and parses it with the same parser. emit renders an
 * HTML-escaped table and toString a semicolon-separated line.
 */
package com.cyroro.gems.run;

import com.cyroro.gems.utl.CU;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** broken down path to execute a gems method
 * The default customer/app is stored in site.  
 * The existence of customer/app id and any other path object is determined at the time of the run */
public class Path extends BaseRun
{
  /**
   * Filled by the parser from the first two path segments.
   */
  public String sSite;
  public String sRoute;

  /** the customer name */
  public String sCust = "GEMS";

  /** the application name */
  public String sApp = "Gems";

  /**
   * These defaults hold whenever the parser leaves a field unset, for example a path with no page
   * part keeps "home".
   */
  public String sMeth = "load";
  public String sPage = "home";
  public String sSnip = null;

  /**
   * Keyed by parameter name. parseHRef passes null here.
   */
  public HashMap oParms;
  /**
   * Lazily built key array, shared by getReqParms and emit.
   */
  private String[] sParms;

  /** full path, parsed by the IPathParse */
  public String sPath;

  /** user field. Can be null */
  public String sUserFld = null;

  // the parser
  IPathParse oParse;

  //------------------------------------------------------------------------------------------
  public Path(IPathParse oParse, Site oSite, String sPath, HashMap oParms) throws Exception
  {
    this.oParse = oParse;
    this.sPath = sPath;
    this.oParms = oParms;

    // Parsing runs last, so the parser sees sPath and oParms already set and its values replace
    // the field defaults.
    oParse.parse(oSite, this, sPath);
  }

  //------------------------------------------------------------------------------------------
  public String getPath()
  {
    return sPath;
  }

  //------------------------------------------------------------------------------------------
  public String getCust()
  {
    return sCust;
  }

  //------------------------------------------------------------------------------------------
  public String getApp()
  {
    return sApp;
  }

  //------------------------------------------------------------------------------------------
  public String getPage()
  {
    return sPage;
  }

  //------------------------------------------------------------------------------------------
  public String getMethod()
  {
    return sMeth;
  }

  //------------------------------------------------------------------------------------------
  public String getSnippet()
  {
    return sSnip;
  }

  //------------------------------------------------------------------------------------------
  public String getReqParm(String sKey)
  {
    return getReqParm(sKey, null);
  }

  //------------------------------------------------------------------------------------------
  public String getReqParm(String sKey, String sDef)
  {
    // A missing key or a null value returns sDef.
    String sVal = (String) oParms.get(sKey);
    if ( sVal == null )
      return sDef;
    return sVal;
  }

  //------------------------------------------------------------------------------------------
  public String[] getReqParms()
  {
    // The array is built once, so keys added to oParms later do not appear.
    if ( sParms != null )
      return sParms;

    ArrayList<String> oLst = new ArrayList();
    Iterator oI = oParms.keySet().iterator();
    while( oI.hasNext() )
    {
      String sKey = (String) oI.next();
      oLst.add(sKey);
    }

    sParms = oLst.toArray(new String[oLst.size()]);

    return sParms;
  }

  //------------------------------------------------------------------------------------------
  public String getID()
  {
    return getRef();
  }

  //------------------------------------------------------------------------------------------
  public String getRef()
  {
    return "Path."+hashCode();
  }

  //------------------------------------------------------------------------------------------
  public String emit()
  {
    ArrayList<String> oLst = new ArrayList();
    // Each value is HTML-escaped because the output is emitted as HTML.
    oLst.add("Path ="+CU.escHtml(sPath));
    oLst.add("Site ="+CU.escHtml(sSite));
    oLst.add("Route="+CU.escHtml(sRoute));
    oLst.add("Cust ="+CU.escHtml(sCust));
    oLst.add("App  ="+CU.escHtml(sApp));
    oLst.add("Meth ="+CU.escHtml(sMeth));
    oLst.add("Page ="+CU.escHtml(sPage));
    oLst.add("Snip ="+CU.escHtml(sSnip));
    oLst.add("UserFld ="+CU.escHtml(sUserFld));
    oLst.add("*=ReqParms");

    String[] sParms = getReqParms();
    int iMax = sParms.length;
    for( int i = 0; i < iMax; i++ )
    {
      // Keys and values are both escaped, in the order of the cached key array.
      oLst.add(CU.escHtml(sParms[i])+"="+CU.escHtml(oParms.get(sParms[i])));
    }

    return toTable(oLst);
  }

  //------------------------------------------------------------------------------------------
  void append(StringBuffer oSB, String sStr)
  {
    // Every entry ends with ";", including the last.
    oSB.append(sStr+";");
  }

  //------------------------------------------------------------------------------------------
  public String toString()
  {
    StringBuffer oSB = new StringBuffer();

    append(oSB, "Path="+sPath);
    append(oSB, "Site="+sSite);
    append(oSB, "Route="+sRoute);
    append(oSB, "Cust="+sCust);
    append(oSB, "App="+sApp);
    append(oSB, "Meth="+sMeth);
    append(oSB, "Page="+sPage);
    append(oSB, "Snip="+sSnip);
    append(oSB, "UserFld="+sUserFld);

    return oSB.toString();
  }

  //------------------------------------------------------------------------------------------
  public interface IPathParse
  {
    public void parse(Site oSite, Path oPath, String sPath) throws Exception;
  }

  //------------------------------------------------------------------------------------------
  /** parse the passed in href. If it is not a path, use the active path to create an absolute path relative to the active page */
  public static Path parseHRef(Req oR, String sHRef) throws Exception
  {
    // For example, current path "/route/load.home" has its last "/" at index 6, so href
    // "edit.cart" becomes "/route/edit.cart".
    if ( !sHRef.startsWith("/") )
    {
      String sPath = oR.getPath().sPath;
      int nIX = sPath.lastIndexOf("/");
      sHRef = sPath.substring(0, nIX+1)+sHRef;
    }

    oR.log("ParseHref "+sHRef);

    // Reuses the active path's parser and the request's site. No parameter map is passed.
    return new Path(oR.getPath().oParse, oR.getSite(), sHRef, null);
  }

  //------------------------------------------------------------------------------------------
}
