/*
 * Describes a navigable link: display text, a reference, an optional generator function name, a
 * page method and a description. isAuth decides access by link type. Type 1 asks the page method,
 * type 3 checks an "app." key built from the reference, type 5 checks the link's ID, and every
 * other type is allowed. Any exception during the check is logged and the link is denied.
 */
package com.cyroro.gems.run;

/** Represents a link */
public class Link extends BaseRun
{
  //------------------------------------------------------------------------------------------
  int nType;
  String sDisp;
  String sRef;
  /**
   * Set only by the five-argument constructor.
   */
  String sGenFunc;
  String sDesc;
  /**
   * Stored and returned through setAuth and getAuth; isAuth does not consult it.
   */
  BaseMethods.IAuthT oAuth;
  /**
   * Consulted by isAuth for type 1 links.
   */
  BaseMethods.PageMeth oPM;

  //------------------------------------------------------------------------------------------
  /** @param nType link type: 1=page method, 3=app, 5=gfx; other types need no auth
      @param sRef is app  or gfx link */
  public Link(int nType, String sDisp, String sRef)
  {
    this.nType = nType;
    this.sDisp = sDisp;
    this.sRef = sRef;
  }

  public Link(int nType, String sDisp, String sRef, String sGenFunc, BaseMethods.PageMeth oPM)
  {
    this.nType = nType;
    this.sDisp = sDisp;
    this.sRef = sRef;
    this.sGenFunc = sGenFunc;
    this.oPM = oPM;
  }

  /** nType is 0 */
  public Link(int nType, String sDisp)
  {
    this.nType = 0;
    this.sDisp = sDisp;
  }

  //------------------------------------------------------------------------------------------
  public String getID()
  {
    // For example, type 5 with ref "logo" gives "5.logo". A link without a ref gives "5.null".
    return nType+"."+sRef;
  }

  //------------------------------------------------------------------------------------------
  public int getType()
  {
    return nType;
  }

  //------------------------------------------------------------------------------------------
  public String getDisp()
  {
    return sDisp;
  }

  //------------------------------------------------------------------------------------------
  public String getRef()
  {
    return sRef;
  }

  //------------------------------------------------------------------------------------------
  public String getGenFunc()
  {
    return sGenFunc;
  }

  //------------------------------------------------------------------------------------------
  public String getDesc()
  {
    return sDesc;
  }

  //------------------------------------------------------------------------------------------
  public void setDesc(String sDesc)
  {
    this.sDesc = sDesc;
  }

  //------------------------------------------------------------------------------------------
  public void setAuth(BaseMethods.IAuthT oAuth)
  {
    this.oAuth = oAuth;
  }

  //------------------------------------------------------------------------------------------
  public BaseMethods.IAuthT getAuth()
  {
    return oAuth;
  }

  //------------------------------------------------------------------------------------------
  /** Checks whether the request may use this link, depending on its type */
  public boolean isAuth(Req oR)
  {
    boolean bAuth = false;
    try
    {
      switch( nType )
      {
        // page method
      case 1: 
        // A type 1 link without a page method stays denied.
        if ( oPM != null )
          bAuth = oPM.isAuth(oR);
        break;
        
      case 3:   // app
        // For example, ref "Shop" checks "app.shop". A null ref throws here, and the catch denies
        // the link.
        bAuth = oR.isAuth("app."+getRef().toLowerCase());
        break;
        
      case 5:   // GFX
        // Type 5 checks the ID, for example "5.logo".
        bAuth = oR.isAuth(getID());
        break;

      default:
        bAuth = true;
        break;
      }

      return bAuth; 
    }
    catch( Exception e )
    {
      // Exceptions deny access rather than propagate.
      oR.log("Link.isAuth "+e);
      return false;
    }
  }

  //------------------------------------------------------------------------------------------
  public String toString()
  {
    return "Link[t="+nType+";d="+sDisp+";r="+sRef+";f="+sGenFunc+"]";
  }
}
