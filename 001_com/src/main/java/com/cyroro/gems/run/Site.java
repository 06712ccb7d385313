/*
 * Site holds the servlet objects and a name-ordered map of Cust objects, and builds them at
 * startup. After the constructor sets the servlet config, init derives the web-app root path and
 * site name, detects App Engine through a system property, and then calls buildCustTree. That step
 * merges the listed Ace files, parses the result into a Cust and initialises every Cust, with the
 * first one becoming the default. refresh re-attaches the transient servlet objects and refreshes
 * each Cust. getFileNameHTML finds page files by searching the app, customer and gems folders in
 * turn.
 */
package com.cyroro.gems.run;

import com.cyroro.ace.Eng;
import com.cyroro.ace.Gen;
import com.cyroro.ace.apar.AceParse;
import com.cyroro.gems.utl.CU;

import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class Site extends BaseRun implements Serializable
{
   private static final long   serialVersionUID = 1L                  ;
   /**
    * Transient fields are not serialized, so oCfg, oSrv, oFail and oPP are not restored with the
    * object; refresh sets oCfg and oSrv again.
    */
   transient ServletConfig     oCfg             ;
   transient Servlet           oSrv             ;
   String                      sName            = "?"               ;
   /**
    * The TreeMap keeps customers in name order, which fixes the order used by getCusts, emit and
    * the default-customer choice in init.
    */
   TreeMap<String, Cust >      oCusts           = new TreeMap <>()  ;
   transient Exception         oFail            ;
   String                      sFilePath        ;
   String                      sAceFile         ;
   String                      sCustList        ;
   String                      sDefCust         ;
   /**
    * Defaults to PathParse, and setPathParser can replace it by class name.
    */
   transient Path.IPathParse   oPP              = new PathParse()   ;   
   boolean                     bGAE             = false             ;
   boolean                     bDevpGAE         = false             ;
   String                      sWebAppLocn      = "webapps"         ;
   int                         nDelta           ;
   
   public Site()
   {   
   }
   
   /**
    * Pre-increments, so the first call returns 1 and later calls return one more each time.
    */
   public int newDelta()
   {
      return ++ nDelta ;
   }
   
   public int getDelta()
   {
      return nDelta ;
   }
   
   public Site(ServletConfig oCfg, Servlet oSrv)
   {
      this.oCfg = oCfg ;
      this.oSrv = oSrv ;
   }
   
   public void refresh(ServletConfig oCfg, Servlet oSrv) throws Exception
   {
      this.oCfg = oCfg ;
      this.oSrv = oSrv ;
   
      Iterator <Map.Entry <String,Cust> > oI = oCusts.entrySet().iterator() ;
      while (oI.hasNext())
      { Map.Entry <String,Cust> oE = oI.next() ;
        Cust oCust = oE.getValue() ;
        oCust.refresh() ;
      }
 }
   
   public void init() throws Exception
   {
      // This needs oCfg to be set, so init must follow the two-argument constructor or refresh.
      sFilePath = oCfg.getServletContext().getRealPath("/") ;
      // Drops one trailing separator, so "/srv/tomcat/webapps/shop/" becomes
      // "/srv/tomcat/webapps/shop".
      if (sFilePath.endsWith(File.separator))
         sFilePath = sFilePath.substring(0, sFilePath.length() - 1) ;
      // A non-null value means App Engine, and the value "Development" means its local development
      // server.
      String sHost = System.getProperty("com.google.appengine.runtime.environment") ;
      if (sHost != null)
      { bGAE = true ;
        if (sHost.equals("Development"))
        { bDevpGAE = true ;
        }
      }
      
      if (bGAE)
      { sWebAppLocn = System.getProperty("user.dir").substring(1) ;
        if (sWebAppLocn.charAt(0) == ':')
           sWebAppLocn = sWebAppLocn.substring(2) ;
      }
         

      // The name is the text after "<sep>webapps<sep>". With sSep "/" and path
      // "/srv/tomcat/webapps/shop", the index is 11 and the substring starts at 11+7+2=20, giving
      // "shop". If the text is not found, the name stays "?".
      int nIX = sFilePath.indexOf(sSep+sWebAppLocn+sSep) ;
      if (nIX >= 0)
         sName = sFilePath.substring(nIX+sWebAppLocn.length()+2) ;
      // Backslashes are normalised only after the search, so the search above used the raw form.
      sWebAppLocn = sWebAppLocn.replace('\\', '/') ;
   
      System.out.println("WebAppLocn:" + sWebAppLocn + " GAE="+bGAE+" nix="+nIX+" name="+sName + " Devp="+bDevpGAE) ;
      buildCustTree() ;
      Cust [] oCs = getCusts() ;
      int iMax = oCs.length ;
      // The first customer in key order becomes the default, stored in upper case; with no
      // customers sDefCust stays null.
      for (int i = 0 ; i < iMax ; i++)
      { if (i == 0)
           sDefCust = oCs[i].sName.toUpperCase() ;
         oCs[i].init() ;
     }
   }
      
   public Path.IPathParse getPathParser()
   {  return oPP ;
   }
   
   public void setPathParser(String sPP) throws Exception
   {
      // The named class must have an accessible no-argument constructor and implement
      // Path.IPathParse, otherwise the cast or creation throws to the caller.
      Class <?> oCls = Class.forName(sPP) ;
      oPP = (Path.IPathParse) oCls.newInstance() ;
   }   
      
   public String getFileBase()
   {  return sFilePath ;
   }
   
   public String getID()
   {
      return getRef() + "[" + sName + "]" ;
   }
   
   public String getRef()
   {  return "Site." + hashCode() ;
   }
   
   public void setFail(Exception oFail)
   {
      this.oFail = oFail ;
   }
   
   public boolean isFailed()
   {
      if (oFail != null)
         return true ;
      return false ;
   }
   
   public boolean isGAE()
   {  return bGAE ;
   }
   
   public boolean isDevpGAE()
   {  return bDevpGAE ;
   }
   
   public Exception getFail()
   {
      return oFail ;
   }
   
   /**
    * Copies the map values in key order into a new array, so changing the array leaves the map
    * untouched.
    */
   public com.cyroro.gems.run.Cust [] getCusts()
   {
      com.cyroro.gems.run.Cust [] oCs = new com.cyroro.gems.run.Cust[oCusts.size()] ;
      int i = 0 ;
      Iterator <com.cyroro.gems.run.Cust> oI = oCusts.values().iterator() ;
      while (oI.hasNext())
      { com.cyroro.gems.run.Cust oC = oI.next() ;
        oCs[i++] = oC ;
      }
      return oCs ;
   }
   
   /**
    * Exact, case-sensitive key lookup that returns null when the name is absent.
    */
   public com.cyroro.gems.run.Cust findCust(String sCust)
   {
      return oCusts.get(sCust) ;
   }
   
   /**
    * Builds name=value rows, where "*=" rows act as section headings, renders them with toTable,
    * then appends each customer's own emit output. oCfg and oSrv must be set.
    */
   public String emit()
   {
      StringBuffer   oSB  = new StringBuffer() ;
      ArrayList   <String>      oLst = new ArrayList<String>() ;

      oLst.add("Name=" + oCfg.getServletName()) ;
      oLst.add("FilePath=" + sFilePath) ;
      oLst.add("Servlet=" + oSrv.getServletInfo()) ;
      oLst.add("AceFile=" + sAceFile) ;
      oLst.add("CustList=" + sCustList) ;
      oLst.add("PathParse=" + oPP.getClass().getName()) ;

   
      if (oFail != null)
         oLst.add("Failure=" + oFail.getMessage()) ;
      boolean bAddHead = true ;
      Enumeration <String> oE = oCfg.getInitParameterNames() ;
      while (oE.hasMoreElements())
      { String sName = oE.nextElement() ;
         String sValue = oCfg.getInitParameter(sName) ;
         // The heading is added once, and only when at least one init parameter exists.
         if (bAddHead)
         { oLst.add("*=Config Init Parameters") ;
            bAddHead = false ;
         }
         oLst.add(sName + "=" + sValue) ;
      }
      oLst.add("*=ServletContext") ;
      ServletContext oCtx = oCfg.getServletContext() ;
      bAddHead = true ;
      Enumeration <String> oCtxE = oCtx.getInitParameterNames() ;
      while (oCtxE.hasMoreElements())
      { String sName = oCtxE.nextElement() ;
         String sValue = oCtx.getInitParameter(sName) ;
         if (bAddHead)
         { oLst.add("*=Context Init Parameters") ;
            bAddHead = false ;
         }
         oLst.add(sName + "=" + sValue) ;
      }
      oLst.add("*=Cust Objects") ;
      com.cyroro.gems.run.Cust [] oCs = getCusts() ;
      int iMax = oCs.length ;
      for (int i=0 ; i < iMax ; i++)
      {  com.cyroro.gems.run.Cust oC = oCs[i] ;
         oLst.add(oC.getName() + "=" + oC.getRefID()) ;
      }
      oSB.append(toTable(oLst)) ;
      int iMaxCust = oCs.length ;
      for (int i=0 ; i < iMaxCust ; i++)
      {  com.cyroro.gems.run.Cust oC = oCs[i] ;
         oSB.append(oC.emit()) ;
      }
      return "" + oSB ;
   }
   
   void buildCustTree() throws Exception
   {
      // On App Engine this returns the merged Ace text itself; otherwise it returns the path of
      // the merged file.
      sAceFile = buildAceFile() ;
      HashMap <String,Object> oToks = new HashMap <String,Object>() ;
      oToks.put("GAE", "" + bGAE) ;
      oToks.put("DevpGAE", "" + bDevpGAE) ;
      oToks.put("FileBase", sFilePath) ;
      // Passes the Site itself under "!SITE", together with flags and the file base, as tokens for
      // Gen.build.
      oToks.put("!SITE", this) ;
      Eng.Block oBlk ;
      if (bGAE)
      { String sAceStr = sAceFile ;
        // sAceFile is replaced by a label, so emit shows the label rather than the whole merged
        // text.
        sAceFile = "[internal.string]" ;
        try   { oBlk = AceParse.parseString(sAceStr) ;
        }
        catch (Exception e) {
          // Logs the text length and the full text before rethrowing, so the failing input can be
          // inspected.
          System.err.println("Parse Failure" + sAceStr.length()) ;
          System.err.println(sAceStr) ;
          throw e ;
        }
      }      
      else
        oBlk = AceParse.parseFile(sAceFile) ;
      // Builds a "Cust" from the block named by sCustList and stores it under its own name. A
      // result that is not a Cust fails the cast.
      Cust oCust = (Cust) Gen.build(oToks, oBlk, "Cust", sCustList) ;
      System.out.println("Customer parse of " + sCustList + " gave: " + oCust) ;
      oCusts.put(oCust.getName(), oCust) ;
   }
   
   public String getInitParameter(String sKey)
   {
      return oCfg.getInitParameter(sKey) ;
   }
   
   String buildAceFile() throws Exception
   {
      // Without a CustList parameter the upper-cased site name is used, so "shop" gives "SHOP".
      sCustList = oCfg.getInitParameter("CustList") ;
      String sWebApps = sFilePath + sSep + "webapps.ace" ;
      if (sCustList == null)
         sCustList = sName.toUpperCase() ;
      // AceFile is a semicolon-separated list of paths relative to the file base, defaulting to
      // web-gems/core.ace.
      String sFileStr = oCfg.getInitParameter("AceFile") ;
      if (sFileStr == null)
         sFileStr = "web-gems" + sSep + "core.ace" ;
         
      ArrayList oLst = new ArrayList() ;    
      
      String[] sFiles = sFileStr.split(";") ;
      int iMax = sFiles.length ;
      atFile: for (int i = 0 ; i < iMax ; i++)
      { String sFile = sFiles[i] ;
        // Every '/' in the listed path becomes the first character of sSep before the file base is
        // prefixed.
        sFile =  sFilePath + sSep + sFile.replace('/',sSep.charAt(0)) ;
        
        System.out.println("AceLoad snippet " + sFile) ;
        // A marker comment precedes each file. A file that cannot be loaded is logged and skipped,
        // leaving only its marker, and merging goes on.
        oLst.add("// ================== File " + sFile + " =======================") ;
        String [] sLines = CU.loadFileAsStrings(sFile) ;
        if (sLines != null)
        { oLst.add("// adding " + sLines.length + " lines") ;
          int jMax = sLines.length ;
          atLine: for (int j=0 ; j < jMax ; j++)
            oLst.add(sLines[j]) ;
        }
        else
           System.out.println("AceLoad snippet " +  sFile +  " failed") ;
      }
      
      // On App Engine the lines are joined in memory with CRLF and no file is written.
      if (bGAE)
      { StringBuffer oSB = new StringBuffer() ;
        int iMaxText = oLst.size() ;
        atText: for (int i = 0 ; i < iMaxText ; i++)
        { String sText = (String) oLst.get(i) ;
          oSB.append(sText + "\r\n") ;
        }

        System.out.println("Merger AceStr is " + oSB.length() + " bytes") ;
        return "" + oSB ;
      }
      
      // Otherwise the merged lines go to webapps.ace under the file base, and that path is
      // returned.
      saveFile(sWebApps, oLst) ;
      return sWebApps ;
   }
   
   void saveFile(String sFile, ArrayList oLst) throws Exception
   {
      System.out.println("Creating ace merged file " + sFile) ;
      FileWriter oW = new FileWriter(sFile) ;
      int nBytes = 0 ;
      int iMax = oLst.size() ;
      try
      { atText: for (int i = 0 ; i < iMax ; i++)
        { String sText = (String) oLst.get(i) ;
          // Counts characters of each line without the CRLF, so the logged total is smaller than
          // the file size.
          nBytes += sText.length() ;
          oW.write(sText + "\r\n") ;
        }
      }
      finally
      { oW.close() ;
      }
      System.out.println("Wrote " + nBytes + " bytes to " + sFile) ; 
   }
   
   public String getFileNameHTML(Req oR, String sName, boolean bSnip) throws Exception
   {   return getFileNameHTML(oR, sName, bSnip, ".htm") ;
   }
   
   public String getFileNameHTML(Req oR, String sName, boolean bSnip, String sExt) throws Exception
   {   App oApp = oR.getApp() ;
       // bSnip chooses between the app's snippet folder and its page folder.
       String sPageFolder = bSnip ? oApp.getSnipFolder() : oApp.getPageFolder() ;
       return getFileNameHTML(oR, sName, bSnip, sExt, sPageFolder) ;
   }
   
   /**
    * For each folder in order, this tries the app base, then the customer base, then the gems
    * base, and returns the first file that exists. With folders "pages;common" and name "home" it
    * tries the three pages/home.htm paths before any common/home.htm. A null base is skipped.
    */
   public String getFileNameHTML(Req oR, String sName, boolean bSnip, String sExt, String sPageFolder) throws Exception
   {
       Cust oCust = oR.getCust() ;
       App oApp = oR.getApp() ;
       
       oR.log("PageFolder " + sPageFolder) ;
       String[] sChoices = sPageFolder.split(";") ; // if multiple folders specified 
                                
       int iMax = sChoices.length ;
       atChoice: for (int i=0 ; i < iMax ; i++)
       { String sSuff = sSep + sChoices[i] + sSep + sName + sExt ;       
    
       // Try App
         String sFile = oApp.getAppFileBase() ;
         if (sFile != null)
         { sFile = sFile + sSuff ;
           oR.log("Try App " + sFile) ;
           if (new File(sFile).exists())
           {  return sFile ;
           }
         }
         // Try Customer
         sFile = oCust.getCustFileBase() ;
         oR.log("Try Cust " + sFile) ;
         if (sFile != null) 
         { sFile = sFile + sSuff ; 
           oR.log("Try Cust " + sFile) ;
           if (new File(sFile).exists())
           {  return sFile ;
           }
         }
         // Try Gems
         sFile = getGemsFileBase() ;
         oR.log("Try Gems " + sFile) ;
         if (sFile != null) 
         { sFile = sFile + sSuff ; 
           oR.log("Try Gems " + sFile) ;
           if (new File(sFile).exists())
           {  return sFile ;
           }
         }
       }
      
      // Reached only when no candidate exists in any folder.
      throw CU.e("Cannot locate htm file " + sName + " snip=" + bSnip ) ;
   }
   
   public String getGemsFileBase()
   {
      // The gems base is the site file base plus "web-gems".
      return getFileBase() + sSep + "web-gems" ;
   }   
}
