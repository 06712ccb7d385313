/*
 * Per-user session object stored in the HttpSession under sSessKey, carrying a map of session
 * globals and a visit counter. Every change to the globals stores this object in the HttpSession
 * again. The HttpSession and listener are transient, so after deserialization prime must be called
 * before put, remove or empty, which dereference oHS. Binding events from the servlet container
 * are passed on to the listener when one is set.
 */
package com.cyroro.gems.run;

import java.io.Serializable;
import java.util.HashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/** current session ID, locus of session reference and session object - maintained for the session by the http */
public class Sess extends BaseRun implements HttpSessionBindingListener, Serializable
{
  private static final long serialVersionUID = 1L;

  String sID;
  String sSessKey;
  /**
   * Null after deserialization until prime sets it.
   */
  transient HttpSession oHS;

  transient HttpSessionBindingListener oListen;
  
  /**
   * Appended to the raw ID by getID, for example "abc" on visit 3 gives "abc.3".
   */
  int nVisit;
  
  //------------------------------------------------------------------------------------------
  HashMap<String, Object> oGbls;
  
  /** for Impl use only - debugging and chasing lost input */
  Req oCurReq;
  
  //------------------------------------------------------------------------------------------
  public Sess( String sID, HttpSessionBindingListener oListen, HttpSession oHS, String sSessKey )
  {
    this.sID = sID;
    // The listener is assigned before the attribute is set, so the valueBound event that
    // setAttribute triggers is forwarded.
    this.oListen = oListen;
    this.oHS = oHS;
    this.sSessKey = sSessKey;
    oHS.setAttribute(sSessKey, this);
  }
  
  //------------------------------------------------------------------------------------------
  public void prime( HttpSession oHS, String sSessKey )
  {
    // Restores the transient HttpSession and key. oListen is not restored, so binding events after
    // this are not forwarded.
    this.oHS = oHS;
    this.sSessKey = sSessKey;
    oHS.setAttribute(sSessKey, this);
  }

  //------------------------------------------------------------------------------------------
  public String getRawID()
  {
    return sID;
  }

  //------------------------------------------------------------------------------------------
  public String getID()
  {
    return sID+"."+nVisit;
  }

  //------------------------------------------------------------------------------------------
  public String getRef()
  {
    return "Sess."+hashCode();
  }

  //------------------------------------------------------------------------------------------
  public void incVisit()
  {
    nVisit++;
  }

  //------------------------------------------------------------------------------------------
  public void setReq( Req oR )
  {
    oCurReq = oR;
  }

  //------------------------------------------------------------------------------------------
  public void put(String sKey, Object oObj )
  {
    // A null value is ignored: the key is neither stored nor removed.
    if ( oObj == null )
      return;

    if ( oGbls == null )
      oGbls = new HashMap();

    oGbls.put(sKey, oObj);
      
    // Storing this object again after each change, as remove and empty also do, keeps the
    // HttpSession attribute current.
    oHS.setAttribute(sSessKey, this);
  }

  //------------------------------------------------------------------------------------------
  public void remove(String sKey)
  {
    if ( oGbls == null )
      return;

    oGbls.remove(sKey);

    oHS.setAttribute(sSessKey, this);
  }

  //------------------------------------------------------------------------------------------
  public Object get(String sKey)
  {
    if ( oGbls == null )
      return null;

    // Returns null for unknown keys or before anything is stored.
    return oGbls.get(sKey);
  }

  //------------------------------------------------------------------------------------------
  public void empty()
  {
    // Drops all globals at once, and the next put creates a new map.
    oGbls = null;
    oHS.setAttribute(sSessKey, this);
  }
  
  //------------------------------------------------------------------------------------------
  /** binding events are forwarded to the listener, if any */
  public void valueBound(HttpSessionBindingEvent oEvt)
  {
    if ( oListen != null )
      oListen.valueBound(oEvt);
  }
  
  //------------------------------------------------------------------------------------------
  public void valueUnbound(HttpSessionBindingEvent oEvt)
  {
    if ( oListen != null )
      oListen.valueUnbound(oEvt);
  }
}
