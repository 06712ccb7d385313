package com.cyroro.gems.bbb.run;

import com.cyroro.gems.utl.CU;

import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is used to fetch, refresh or newly create a client-side cookie
 * for our B3 requests.
 * <p>
 * Typical Usage:
 * <p>
 * CookieB3 oC = CookieB3.findCookie( oRP, "Name" );
 * <p>
 * or
 * <p>
 * CookieB3 oC = CookieB3.createCookie( "Name" );
 * <p>
 * All cookies must be "named" by calling code. The value of a 
 * cookie is through its name/value properties collection.
 * <p>
 * e.g.
 * <p>
 * String sSize = oC.getProperty( "pagesize" );
 * <p>
 * Once the cookie is "altered", it needs to be written to the response:
 * <p>
 * oC.writeCookie( oRP );
 * <p>
 * The cookie instance is cached by the request when written, so findCookie
 * will first look there.
 */
public class CookieB3 {
   /**
    * Empty until a cookie value is parsed or pairs are added.
    */
   Properties oProps = new Properties();
   String sName;

   /**
    * Constructor for the Cookie - used internally, use CookieB3.createCookie
    * or CookieB3.findCookie instead.
    * @param sName Name of Cookie to recall or create
    * @param sValue null or value to convert to Name/Value properties
    */
   private CookieB3( String sName, String sValue ) {
      this.sName = sName;
      if ( sValue != null ) {
         // The cookie value is split into pairs on "&", the same separator writeCookie joins with.
         oProps = CU.makePropertyMap( sValue, "&", false );
      }
   }
   
   /**
    * The way one accesses an existing cookie
    * @param oR B3Req the request
    * @param sName Name of desired Cookie
    * @return instance of desired Cookie or null
    */
   public static CookieB3 findCookie( B3Req oR, String sName ) {
      // cookie already available, simply recall it
      CookieB3 oC = (CookieB3)oR.toks().get( "COOKIEB3." + sName );
      // A cookie written earlier in this request wins over the incoming one, so its unsent changes
      // are seen.
      if ( oC != null )
         return( oC );
      // look in request for it
      HttpServletRequest oReq = (HttpServletRequest)oR.getReq();
      Cookie[] oCs = oReq.getCookies();
      // The servlet API returns null, not an empty array, when the request has no cookies.
      if ( oCs == null )   // no cookies present
         return( null );
      int iMax = oCs.length;
      for ( int i=0; i<iMax; i++ ) {
         if ( oCs[i].getName().equals( sName )) {
            // The first cookie with a matching name is used. It is parsed afresh on every call and
            // not kept until writeCookie, so two finds before a write return separate instances.
            return( new CookieB3( sName, oCs[i].getValue() ) );
         }
      }
      return( null );
   }

   /**
    * Create a new cookie with the given name, then use addPair
    * to further load up the name/value pairs. This cookie must be written to
    * the response when it is altered.
    * @param sName Cookie name
    * @return new Cookie instance
    */
   public static CookieB3 createCookie( String sName ) {
      return( new CookieB3( sName, null ) );
   }
   
   /**
    * Add a key/value to the name/value collection for this cookie. The cookie
    * object must be written to the response (writeCookie) for the changes to
    * take effect
    * @param sKey String property key
    * @param sValue the value to stroke
    */
   public void addPair( String sKey, String sValue ) throws Exception {
      // Properties rejects null keys and values with a NullPointerException.
      oProps.put( sKey, sValue );
   }
   
   /**
    * Retrieve the value of the given key in the name/value collection.
    * @param sKey Property key
    * @return value or null if not found
    */
   public String getProperty( String sKey ) throws Exception {
      return( oProps.getProperty( sKey ) );
   }
   
   /**
    * This must be called to activate the changes to the cookie. The alterred 
    * cookie object is injected into the request for future reference.
    * @param oR B3Req the request
    */
   public void writeCookie( B3Req oR ) throws Exception {
      // write this cookie to user via request response interface
      oR.toks().put( "COOKIEB3." + sName, this );
      HttpServletResponse oRes = (HttpServletResponse)oR.getRes();
      
      String sValue;
      // An empty collection is written as "empty=true" so the cookie value is never empty.
      if ( oProps.size() == 0 )
         sValue = "empty=true";
      else
         sValue = CU.strKeyMap( oProps, "&" );
      // No path, domain or max age is set, so container defaults apply and the cookie lasts only
      // for the browser session.
      Cookie oC = new Cookie( sName, sValue );
      oRes.addCookie( oC );
   }
   

}
