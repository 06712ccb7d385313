/*
 * Holds a user's ID, parameters and security key. setSecurityKey can turn on super-user status,
 * and logout does nothing.
 */
package com.cyroro.gems.run;

import java.io.Serializable;

public class User extends BaseRun implements Serializable   // kept in the session, which App Engine serializes
{
   transient App  oApp;                             
   String         sUserID;
   String[]       sParms;
   
   /**
    * Every user starts with the key "/any.user/" and no super-user rights.
    */
   String         sSecurityKey = "/any.user/";
   boolean        bSuperUser   = false;
  
   /**
    * sParms must be non-null and non-empty because its first element is read.
    */
   public void init(String[] sParms, App oApp, String sUserID)
   {   this.sParms = sParms ; this.sUserID = sParms[0] ; this.oApp = oApp ; this.sUserID = sUserID ;
   }

   
   public String getID()
   {
      return sUserID ;
   }
   
   public String getUserID()
   {
      return sUserID ;
   }
   
   public String getRef()
   {
      return "User." + hashCode() ;
   }
    
   public String getUserSecurity()
   {
      return sSecurityKey;
   }
   
   public boolean isSuperUser()
   {
      return bSuperUser;
   }
   
   
   public void setSuperUser(boolean bFlag)
   {
      bSuperUser = bFlag;
   }
   
   public void setSecurityKey(String sSecurityKey)
   {
      this.sSecurityKey = sSecurityKey;
      // A key containing "/BLANKET.ACCESS/" turns super-user status on, but a key without it does
      // not turn it off.
      if (this.sSecurityKey.indexOf("/BLANKET.ACCESS/") >= 0) {
         bSuperUser = true;
      }
   }
   
   public void logout(Req oR) throws Exception
   {
      return ; 
   }

}
