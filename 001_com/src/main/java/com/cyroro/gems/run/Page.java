/*
 * Holds one page's configuration within an app: its HTML file, standalone JSP page and embedded
 * snippet class names, title, menu method, link text and handler class name. It also keeps runtime
 * state: the last resolved name, kept separately for logged-in and anonymous requests, resolved
 * names per snippet, a lazily loaded handler class and page-level tokens. checkLock lets everyone
 * use an unlocked page and checks a "usepage" auth key for a locked one. getParm looks in the
 * page's own parameters first, then the app's.
 */
package com.cyroro.gems.run;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Page extends BaseCfg implements Serializable
{
  private static final long serialVersionUID = 1L;

  String sName;
  /**
   * Must be set, through the constructor or setApp, before getSite, getID or emit are used, since
   * they dereference it.
   */
  App    oApp;

  String sHTML;
  String sJspPage;   // standalone jsp page

  String sSnippet;   // jsp rendering of html
  String sJspSnip;   // embedded jsp class

  String sTitle;
  String sMenuMeth;

  String sLinkText;  // used if Emitting a Link

  // save these name for the last run 
  //  this way we can track the last name when snips switch off
  String sResolvedNameYes = null;
  String sResolvedNameNot = null;

  /** outside handle */
  Object oCustObj;

  /** one resolvedname per snippet name */
  HashMap<String, String> oSnipMap = null;

  /** a snippet 'fragment' reference to itself was encountered */
  boolean bUsePageSnippet = false;

  /** full class name for the page handler */
  String sHandler;

  /** cached class */
  Class oHandlerClass;

  /**
   * When false, checkLock passes every request.
   */
  boolean bLocked;

  /**
   * Created on the first setPageToks call.
   */
  HashMap<String, String> oPageToks;

  //------------------------------------------------------------------------------------------
  public Page()
  {
  }

  public Page(App oApp, String sName)
  {
    this.oApp = oApp;
    this.sName = sName;

    // The HTML name defaults from the page name, for example "home" gives "home.htm".
    sHTML = sName+".htm";
  }

  public void setApp(App oApp)
  {
    this.oApp = oApp;
  }

  //------------------------------------------------------------------------------------------
  public Site getSite()
  {
    return oApp.oSite;
  }

  //------------------------------------------------------------------------------------------
  public String getName()
  {
    return sName;
  }

  //------------------------------------------------------------------------------------------
  public void setName(String sName)
  {
    this.sName = sName;
  }

  //------------------------------------------------------------------------------------------
  public String getHTML()
  {
    return sHTML;
  }

  //------------------------------------------------------------------------------------------
  public void setHTML(String sHTML)
  {
    this.sHTML = sHTML;
  }

  //------------------------------------------------------------------------------------------
  public String getJspPage()
  {
    return sJspPage;
  }

  //------------------------------------------------------------------------------------------
  public void setJspPage(String sJspPage)
  {
    this.sJspPage = sJspPage;
  }

  //------------------------------------------------------------------------------------------
  public String getJspSnip()
  {
    return sJspSnip;
  }

  //------------------------------------------------------------------------------------------
  public void setJspSnip(String sJspSnip)
  {
    this.sJspSnip = sJspSnip;
  }

  //------------------------------------------------------------------------------------------
  public String getID()
  {
    // For example, "Page.<hash>[<appID>.home]". The ref part is based on this object's hashCode.
    return getRef()+"["+oApp.getID()+"."+sName+"]";
  }

  //------------------------------------------------------------------------------------------
  public String getRef()
  {
    return "Page."+hashCode();
  }

  //------------------------------------------------------------------------------------------
  public App getApp()
  {
    return oApp;
  }

  //------------------------------------------------------------------------------------------
  public String getSnippet()
  {
    return sSnippet;
  }

  //------------------------------------------------------------------------------------------
  public void setSnippet(String sSnippet)
  {
    this.sSnippet = sSnippet;
  }

  //------------------------------------------------------------------------------------------
  public boolean usePageSnippet()
  {
    return bUsePageSnippet;
  }

  //------------------------------------------------------------------------------------------
  public void setUsePageSnippet(boolean bUsePageSnippet)
  {
    this.bUsePageSnippet = bUsePageSnippet;
  }

  //------------------------------------------------------------------------------------------
  public Object getCustObj()
  {
    return oCustObj;
  }

  //------------------------------------------------------------------------------------------
  public void setCustObj(Object oCustObj)
  {
    this.oCustObj = oCustObj;
  }

  //------------------------------------------------------------------------------------------
  public String getHandler()
  {
    return sHandler;
  }

  //------------------------------------------------------------------------------------------
  public void setHandler(String sHandler)
  {
    this.sHandler = sHandler;
  }

  //------------------------------------------------------------------------------------------
  public Class getHandlerClass() throws Exception
  {
    // The class is cached after the first successful load. If Class.forName throws, nothing is
    // cached and the next call tries again.
    if ( oHandlerClass != null )
      return oHandlerClass;

    if ( sHandler == null )
      return null;

    oHandlerClass = Class.forName(sHandler);
    return oHandlerClass;
  }

  //------------------------------------------------------------------------------------------
  public boolean isLocked()
  {
    return bLocked;
  }

  //------------------------------------------------------------------------------------------
  public void setLocked(boolean bLocked)
  {
    this.bLocked = bLocked;
  }

  //------------------------------------------------------------------------------------------
  public String getTitle()
  {
    return sTitle;
  }

  //------------------------------------------------------------------------------------------
  public void setTitle(String sTitle)
  {
    this.sTitle = sTitle;
  }

  //------------------------------------------------------------------------------------------
  public String getMenuMeth()
  {
    return sMenuMeth;
  }

  //------------------------------------------------------------------------------------------
  public void setMenuMeth(String sMenuMeth)
  {
    this.sMenuMeth = sMenuMeth;
  }

  //------------------------------------------------------------------------------------------
  public String getLinkText()
  {
    return sLinkText;
  }

  //------------------------------------------------------------------------------------------
  public void setLinkText(String sLinkText)
  {
    this.sLinkText = sLinkText;
  }

  //------------------------------------------------------------------------------------------
  /** one name for logged, another for unlogged */
  public String getResolvedName(Req oR) throws Exception
  {
    // Returns the name last stored for the same login state, or null before one is stored.
    return oR.isLogged() ? sResolvedNameYes : sResolvedNameNot;
  }

  //------------------------------------------------------------------------------------------
  public void setResolvedName(Req oR, String sResolvedName) throws Exception
  {
    if ( oR.isLogged() )
      sResolvedNameYes = sResolvedName;
    else
      sResolvedNameNot = sResolvedName;
  } 

  //------------------------------------------------------------------------------------------
  public boolean checkLock(Req oR, App oApp)
  {
    try
    {
      if ( !isLocked() )
        return true;

      // Uses the name of the app passed in, not the page's own oApp. For example, app "Shop" and
      // page "cart" give "usepage.Shop-cart".
      String sMask = "usepage."+oApp.getName()+"-"+sName;
      oR.log("Checking page mask="+sMask);

      return oR.isAuth(sMask);
    }
    catch( Exception e )
    {
      oR.log("Page CheckLock exception"+e);
      // A failed check denies access.
      return false;
    }
  }

  //------------------------------------------------------------------------------------------
  /** need to store independently multiple resolved names - one for every snip */
  public String getResolvedSnipName(Req oR, String sSnipName) throws Exception
  {
    // No snippet has been resolved yet, so every name is unknown.
    if ( oSnipMap == null )
      return null;

    // Keys are snippet names, and setting a name again overwrites the earlier value.
    return oSnipMap.get(sSnipName);
  }

  //------------------------------------------------------------------------------------------
  public void setResolvedSnipName(Req oR, String sSnipName, String sResolvedName) throws Exception
  {
    if ( oSnipMap == null )
    {
      oSnipMap = new HashMap<String, String>();
    }

    oSnipMap.put(sSnipName, sResolvedName);
  }

  //------------------------------------------------------------------------------------------
  public String getParm(String sKey, String sDef)
  {
    // Lookup order is the page's own parameters, then the app's, then sDef. For example, a key
    // missing from both returns sDef.
    String sVal = getParmBase(sKey, null);
    if ( sVal == null && oApp != null )
      sVal = oApp.getParm(sKey, null);
    if ( sVal == null )
      return sDef;
    return sVal;
  }

  //------------------------------------------------------------------------------------------
  public String emit()
  {
    StringBuffer oSB = new StringBuffer();

    ArrayList<String> oLst = new ArrayList();
    // Shows "NULL" when the app has no site.
    oLst.add("Site="+(getSite() == null ? "NULL" : anchors(getSite().getID())));
    oLst.add("HTML="+sHTML);
    oLst.add("Locked="+bLocked);

    // Adds the configured parameters to the list before it is rendered as a table.
    emitParms(oLst);
    oSB.append(toTable(oLst));

    return oSB.toString();
  }

  //------------------------------------------------------------------------------------------
  /** page-level tokens, usable without a session */
  public void setPageToks(String sKey, String sVal)
  {
    if ( oPageToks == null )
      oPageToks = new HashMap<String, String>();

    // A repeated key overwrites the earlier value.
    oPageToks.put(sKey, sVal);
  }

  //------------------------------------------------------------------------------------------
  /** retrieve this page token with no fallback to the site or session */
  public String getPageTok(String sKey, String sDef)
  {
    if ( oPageToks == null )
      return sDef;

    String sValue = oPageToks.get(sKey);
    // A key that is missing, or stored with a null value, returns sDef.
    if ( sValue == null )
      return sDef;

    return sValue;
  }

  //------------------------------------------------------------------------------------------
}
