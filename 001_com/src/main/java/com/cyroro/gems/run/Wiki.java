/*
 * Holds a named wiki's file base, IO class name and parameters, tied to an App. Parameter lookups
 * fall back from the wiki's own parameters to the App's and then to the caller's default, and emit
 * renders the settings through toTable.
 */
package com.cyroro.gems.run;

import java.util.ArrayList;

public class Wiki extends BaseCfg
{  App      oApp ;
   private static final long serialVersionUID = 1L ; 
   String   sName ;
   String   sFileBase ;
   String   sIOClass ;
   
   public void setApp(App oApp)
   {  this.oApp = oApp ;
   }
   
   /**
    * For example, if the wiki lacks a key the App has, the App's value is returned; if neither has
    * it, sDef is returned.
    */
   public String getParm(String sKey, String sDef)
   {
      String sVal = getParmBase(sKey, null) ;
      if (sVal == null && oApp != null)
         sVal = oApp.getParm(sKey, null) ;
      if (sVal == null)
         return sDef ;
      return sVal ;
   }
   
   /**
    * setApp must have been called first, because oApp is read without a null check.
    */
   public String getID()
   {
      return 
         getRef() + "[" + oApp.getID() + "." + sName + "]" ;
   }
   
   public String getRef()
   {  return "Wiki." + hashCode() ;
   }
   
   public String emit()
   {
      StringBuffer   oSB  = new StringBuffer() ;
      ArrayList      oLst = new ArrayList() ;

      oLst.add("Name=" + sName) ;
      oLst.add("FileBase=" + sFileBase) ;
      oLst.add("IOClass=" + sIOClass) ;
      emitParms(oLst) ;
      oSB.append(toTable(oLst)) ;
      return "" + oSB ;
   }

   public String getName()
   {
      return sName ;
   }

   public void setName(String sName)
   {
      this.sName = sName ;
   }

   public String getFileBase()
   {
      return sFileBase ;
   }

   public void setFileBase(String sFileBase)
   {
      this.sFileBase = sFileBase ;
   }
   
   public String getWikiBase()
   {
      // The name is appended with no separator, so "/data/wikis/" with name "main" gives
      // "/data/wikis/main"; this returns null when no file base is set.
      return sFileBase == null ? null : sFileBase + sName ;
   }

   public String getIOClass()
   {
      return sIOClass ;
   }

   public void setIOClass(String sIOClass)
   {
      this.sIOClass = sIOClass ;
   }
}
