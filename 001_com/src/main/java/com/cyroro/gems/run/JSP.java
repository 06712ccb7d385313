/*
 * Finds, caches and renders runtime JSP classes. findJSP keeps one JSP per requested class name in
 * the app's oJSPMap, so later requests skip class loading. Entries whose class could not be found
 * are cached too, and a later lookup logs them and tries to resolve them again. Each hit or new
 * entry gets its lock ID and entity index refreshed from the request. emit checks access, lets the
 * request supply a cached copy, and otherwise runs the generator into a fresh GemsWriter through
 * mintEmit.
 */
package com.cyroro.gems.run;

import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;

import java.io.Serializable;
import java.util.HashMap;

/** Runtime JSPs are cataloged in the app's JSP map. */
public class JSP implements Serializable
{
  private static final long serialVersionUID = 1L;

  //--------------------------------------------------------------------------------------------
  String sRefName;
  String sClass;
  /**
   * Resolved class, or null when no class could be loaded.
   */
  Class oCls;

  //--------------------------------------------------------------------------------------------
  int nLockID = 0;
  int nLockIX = -1;

  //--------------------------------------------------------------------------------------------
  private JSP(String sRefName, Class oCls)
  {
    this.sRefName = sRefName;
    this.oCls = oCls;
  }

  //--------------------------------------------------------------------------------------------
  /** Does this user have "read" auth for this */
  public boolean canAccess(Req oR) throws Exception
  {
    return oR.canAccess(nLockID, nLockIX);
  }

  //--------------------------------------------------------------------------------------------
  /** Find the JSP class and create a runtime JSP as necessary, caches it */
  public static JSP findJSP(Req oR, String sJspClass, boolean bSnip) throws Exception
  {
    App oApp = oR.getApp();

    // The map is created on first use, so the first lookup on an app always misses.
    if ( oApp.oJSPMap == null )
      oApp.oJSPMap = new HashMap();

    JSP oJSP = (JSP) oApp.oJSPMap.get(sJspClass);
    if ( oJSP != null )
    {
      if ( oJSP.oCls != null )
      {
        oJSP.nLockID = oR.getJSPLockID(sJspClass);   // a lock may have been created or removed since
        oJSP.nLockIX = oR.getEntityIX(oJSP.nLockID);
        return oJSP;
      }
      // A cached entry with no class falls through here and is resolved again, replacing the old
      // entry.
      oR.log("Lost JSP "+sJspClass);
    }

    Class oCls = null;

    // up to 3 dotted parts: resolve against the app's JSP package prefix, else load the full class name as is
    if ( (sJspClass.split("\\.")).length <= 3 )
    {
      // For example, "Home" (one part) goes through the app's prefix, while "com.x.y.Home" (four
      // parts) is loaded by its full name.
      oCls = findJSPClass(oR.getApp(), sJspClass, bSnip);
      if ( oCls == null )
      {
        // The app named "Bbb" is tried only when the current app's prefix gives no class.
        App oBBB = oR.getCust().findApp("Bbb");
        if ( oBBB != null )
          oCls = findJSPClass(oBBB, sJspClass, bSnip);
      }
    }
    else
    {
      try
      {
      // Any load failure leaves oCls null and is reported below.
      oCls = Class.forName(sJspClass);
      }
      catch( Exception e ) {}
    }

    // The entry is cached even when oCls is null, so the next lookup logs it as lost and retries.
    oJSP = new JSP(sJspClass, oCls);
    oApp.oJSPMap.put(sJspClass, oJSP);

    if ( oCls == null )
    {
      System.out.println("Lost JSP class="+sJspClass+" snip="+bSnip);
      return null;
    }

    oJSP.nLockID = oR.getJSPLockID(sJspClass);
    oJSP.nLockIX = oR.getEntityIX(oJSP.nLockID);

    return oJSP;
  }

  //--------------------------------------------------------------------------------------------
  private static Class findJSPClass(App oApp, String sJspClass, boolean bSnip)
  {
    // Snippets read JspSnip and pages read JspPage, and either falls back to JspBase. For example,
    // prefix "a.b" with "Home" loads "a.b.Home". With no prefix the result is null.
    String sClassPref = oApp.getParm(bSnip ? "JspSnip" : "JspPage");
    if ( sClassPref == null )
      sClassPref = oApp.getParm("JspBase");

    Class oCls = null;
    if ( sClassPref != null )
    {
      String sClass = sClassPref+"."+sJspClass;
      try
      {
      oCls = Class.forName(sClass);
      }
      catch( Exception e ) 
      { 
        return null;
      }
    }

    return oCls;
  }

  //--------------------------------------------------------------------------------------------
  public GemsJSP newInstance() throws Exception
  {
    return (GemsJSP) oCls.newInstance();
  }

  //--------------------------------------------------------------------------------------------
  public String toString()
  {
    return "JSP["+sClass+"]";
  }

  //--------------------------------------------------------------------------------------------
  /** Emit the runtime JSP. */
  public String emit(Req oR, Page oP, EmitContext oEC) throws Exception
  {
    // A missing class yields alert HTML instead of an exception, so the page still renders.
    if ( oCls == null )
      return "<p class=alert>JSP:Cannot find "+sRefName+".jsp<p>";

    if ( !oR.canAccess(nLockID, nLockIX) )
    {
      // in emit mode 8 a denied JSP emits nothing
      if ( oEC != null && oEC.nMode == 8 )
        return "";
      return "<p class=alert>JSP:security settings prevent access to "+sRefName+".jsp. Access attempt noted.<p>";
    }

    GemsJSP oJSP = newInstance();

    // A non-null cached copy replaces generation, but the new instance is still created first and
    // handed to the request.
    String sCacheCopy = oR.useCacheCopy(this, oJSP, oP, oEC);
    if ( sCacheCopy != null )
      return sCacheCopy;

    return mintEmit(oJSP, oR, oP, oEC);
  }

  //--------------------------------------------------------------------------------------------
  public String mintEmit(GemsJSP oJSP, Req oR, Page oP, EmitContext oEC) throws Exception
  {
    // The request's current writer is saved so the finally block can put it back, even if gen
    // throws.
    GemsWriter oPrev = oR.getGemsWriter();
    GemsWriter oOut = GemsWriter.make(oR);

    try
    {
      oJSP.gen(oR, oP, oOut, oEC);
    }
    finally
    {
      oR.setGemsWriter(oPrev);
    }

    return oOut.toString();
  } 
}
