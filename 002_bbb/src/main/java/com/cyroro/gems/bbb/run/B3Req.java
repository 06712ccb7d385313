/*
 * Acts as the B3 request object: it holds one page build's state and answers permission, link,
 * cache and emission questions for the pages and snippets that use it. The constructor readies a
 * static Permit shared by every instance, taken from Cache when it is still there (warm), rebuilt
 * from the entity kinds when it is not (cold), or made with full rights (virgin). Instance fields
 * carry page-building state: the one open Form, noted widgets, a deduplicated head-insert queue,
 * the wiki page and model, and a cached edit-rights answer. Link lookups fetch a LinkControlRecord
 * through Cache and then ask ACT. useCacheCopy records what a snippet reads while it is minted and
 * stores the output with those reads as dependencies.
 */
package com.cyroro.gems.bbb.run;

import com.cyroro.act.ACT;
import com.cyroro.act.Item;
import com.cyroro.gems.bbb.B3;
import com.cyroro.gems.bbb.gdo.GdoSysConfig;
import com.cyroro.gems.bbb.gdo.GdoSysFlags;
import com.cyroro.gems.bbb.gdo.GdoSysGroups;
import com.cyroro.gems.bbb.gdo.GdoSysRoles;
import com.cyroro.gems.bbb.gdo.GdoSysUsers;
import com.cyroro.gems.bbb.htm.Form;
import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Emitter;
import com.cyroro.gems.run.JSP;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.run.User;
import com.cyroro.gems.server.Router;
import com.cyroro.gems.utl.CU;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class B3Req extends Req 
  { static boolean bLoadedTancs = false;
    boolean bIsPopup;
    EmitContext oEC; // Emission context so apps can cache it and return values
    /**
     * The form currently open. startForm sets it and endForm clears it, so only one form is open
     * at a time, and the form-token and widget calls attach to it.
     */
    Form oForm;
    /**
     * Widgets registered by ID through noteWidget and found again by findNotedWidget; the map is
     * created on the first note.
     */
    HashMap oWigNotes;    
    /**
     * When set, getPageTitle appends it to the normal title after " - ".
     */
    String sPageSubTitle;
    Item oWikiModel;
    Item oWikiPage;
    /**
     * Cached answer for getCanEdit: 0 means not yet worked out, 1 allowed, -1 denied.
     */
    int nCanEdit;

    /**
     * Static and shared by every instance; maps "getTitle.<simple class name>" to the Method found
     * for titles, or to null when none was found.
     */
    static HashMap oRunCache = new HashMap();
    /**
     * Static permission object used by every canAccess, getEntityIX and getLockID call; set up in
     * the constructor.
     */
    static Permit oPermit;
    /**
     * Once set, later constructors return early and never consult Cache for the permit.
     */
    static boolean bVirgin = false;

    /**
     * Stays "HOT" unless the constructor goes down the warm or cold branch and sets "Warm" or
     * "cold"; getServStats reports it.
     */
    String sWarm = "HOT";
    
  /**
   * Output is dropped for lightweight requests.
   */
  @Override  
    public void log(String s)
      { if (isLightWeight()) return;
        System.out.println(s);
      }   

    public B3Req()
      { bIsPopup = false;
        // The emit context is bound to this request, and getEmitContext hands it out to snippets
        // and emitters.
        oEC = new EmitContext().set(this);
        
        // Runs on every construction, before the virgin check.
        Cache.addListener();
        // After a virgin start, the static permit is left as it is for every later request.
        if (bVirgin) return;
        // Setting the system property sys.prime to "true" forces a full-rights permit; bVirgin
        // makes this branch run only once, though the same construction still goes on into the
        // cache check below.
        if ("true".equals(System.getProperty("sys.prime")))
          { System.out.println("Priming as virgin system - full access rights");
            bVirgin = true;
            oPermit = Permit.createVirginPermit(this);            
          }
        try
          { 
            // When a static permit exists and Cache still holds one, nothing is rebuilt and sWarm
            // stays "HOT".
            if (oPermit == null || Cache.fetch(this,Permit.class.getName()) == null)   // dropped when what it is built from changes
              { oPermit = (Permit) Cache.fetch(this,Permit.class.getName());
               
                // A permit still found in Cache is reused as it is (warm start); only when it is
                // gone are the entity kinds primed and a new permit built.
                if (oPermit != null)
                  { sWarm = "Warm";
                    System.out.println("Warm starting B3 System");
                  }
                else
                  { sWarm = "cold";
                    System.out.println("Cold start B3 System");
                    
                    // A false result means there is no control record to build rights from, so a
                    // full-rights virgin permit is used instead.
                    boolean bPrimed = ACT.primeGEKs();                 
                    if (bPrimed)
                      { oPermit = Permit.createPermit(this);
                       System.out.println("PERMIT="+oPermit);
                       // The dependency set (the Form-Permissions-Matrix link control record plus
                       // the GdoSysRoles and GdoSysUsers classes) is what lets Cache drop this
                       // entry when roles, users or the matrix change.
                       Cache.store(this,Permit.class.getName(),oPermit,new HashSet(Arrays.asList(
                         fetch(getLinkReq("Form-Permissions-Matrix")),GdoSysRoles.class,GdoSysUsers.class)));
                       // Entity kinds are cached under the GdoEntityKind class name, with no
                       // dependency set.
                       Cache.store(ACT.GdoEntityKind.class.getName(),ACT.getGEKs());
                      }
                    else
                      { System.out.println("Initializing virgin system - no control record");
                        oPermit = Permit.createVirginPermit(this);
                        
                      }
                  }
                // Runs after the warm, cold and virgin outcomes alike, storing the chosen permit
                // with the two-argument store and no dependencies.
                Cache.store(Permit.class.getName(),oPermit);
              }
          }
        catch(Exception e)
          { System.out.println("B3Req Prime failed:"+e);
            // Priming errors are only printed, so construction itself never fails on them and
            // oPermit keeps whatever it held.
            System.out.println(CU.getStackAsString(e));
          }
      }
    
    public String getWarm()
      { return sWarm;
      }
    
    /**
     * Builds one line such as "server-instance=Warm <star>server=<elapsed> host=name:8080", where
     * the elapsed time is now minus getClockIn, formatted by Router.execTime.
     */
    public String getServStats()
     { StringBuffer oSB = new StringBuffer(100);
       oSB.append("server-instance=");  oSB.append(getWarm());  oSB.append(" ");
       oSB.append(getStar());
       oSB.append("server=");   oSB.append(Router.execTime(new Date().getTime()-getClockIn()));
       oSB.append(" host=");    oSB.append(getReq().getServerName());
       oSB.append(":");         oSB.append(getReq().getServerPort());
       return oSB.toString();
     }
    
    public EmitContext getEmitContext()
      { return oEC;
      }

    /**
     * Get ACT
     */
    public ACT getACT()
    throws Exception
     { return ACT.getACT();
     }
    
    public boolean isPopup()
     { return bIsPopup;
     }

    public void setPopup(boolean bIsPopup)
     { this.bIsPopup = bIsPopup;
     }
    
    /**
     * Loads snippet JSPs through the page's app method and wraps their text in HTML comments that
     * name the list.
     */
    public String insertSnippet(String sSnip)
    throws Exception
      { String sSnipList = sSnip;
        // A trailing "=" makes the name before it a request parameter holding the real list;
        // "snips=" reads parameter "snips". Without the "=", sSnip is used as the list itself.
        if (sSnip.endsWith("="))
          sSnipList = getReqParm(sSnip.substring(0,sSnip.length()-1));
        // A missing parameter yields a message in the page rather than an exception.
        if (sSnipList == null)
          return "No "+sSnip+" parameter  on request ";
        
        String sText = getPage().getApp().getMeth().loadJSPSnips(this,getPage().getApp(),getPage(),sSnipList,oEC);
        return "\r\n<!--  Insert Snippets "+sSnipList+" -->\r\n"+
                sText+"\r\n<!--  End Insert Snippets -->\r\n";
      }
    
    public void setPageSubTitle(String sPageSubTitle)
     { this.sPageSubTitle = sPageSubTitle;   
     }
    
    /**
     * Overrides Req method to allow extended Page title
     */
  @Override  
    public String getPageTitle()
    throws Exception
      { if (sPageSubTitle == null) return super.getPageTitle();
        return super.getPageTitle()+" - "+this.sPageSubTitle;
      }
    
    /**
     * Every request reports the same fixed owner number.
     */
    public int getOwner()
    throws Exception
      { return 1000000001;
      }
    
    /**
     * The app parameter IconName overrides the built-in default icon name.
     */
    public String getIconName()
      { String sIcon = getApp().getParm("IconName");
        if (sIcon != null) return sIcon;
        
        return "BBBv2g.ico";
      }
    
    /**
     * Find classes in a directory or nodes of the classpath that are of class oCls
     * and match the pattern, and emit an instance of each.
     */    
    public String matchClasses(String sClassDirs,Emitter oEmit,EmitContext oEC,Class oCls,String sPat)
    throws Exception
      { StringBuffer oSB = new StringBuffer(1024);
        // On GAE only the working directory is searched; elsewhere each java.class.path entry is a
        // candidate root.
        String []sPathNodes = null;
        if (isGAE())
          { sPathNodes = new String [] {System.getProperty("user.dir")};
          }
        else
          { String sClassPath = System.getProperty("java.class.path");
             sPathNodes = sClassPath.split(File.pathSeparator);
           }
        String sPath = null;
         
        // sClassDirs holds several roots separated by ";", and "/" in each is turned into the
        // platform separator before matching.
        String []sDirs = sClassDirs.split(";");
         
        int jMax = sDirs.length;
        for (int j=0;j<jMax;j++)
          { String sClassDir = sDirs[j].replace('/',File.separatorChar);
            sPath = null;
              
             // Locate class dir - this is the directory or JAR file that the package is rooted in
            int iMax = sPathNodes.length;
            // On GAE the first node joined with the dir is taken without checking that it exists;
            // elsewhere the first classpath entry whose path ends with the dir wins, so
            // "lib/app.jar" matches "/opt/x/lib/app.jar".
            for (int i=0;i<iMax;i++)
              { if (isGAE())
                  { sPath = sPathNodes[i] + File.separator + sClassDir;
                    break;
                  }
                else 
                  { if (sPathNodes[i].endsWith(sClassDir))
                      { sPath = sPathNodes[i];
                        break;
                      }
                   }   
              }
             // A root that matches no classpath entry stops the whole scan with an exception.
             if (sPath == null)
               throw CU.e("ClassDir "+sClassDir+" not located");
             
             // The path's suffix picks the scanner: a .jar is read as a ZIP, anything else is
             // walked as a class directory.
             if (sPath.endsWith(".jar"))
               oSB.append(matchZip(sPath, oEmit, oEC,oCls,sPat));
             else
               oSB.append(matchClassFiles(sPath,oEmit,oEC,oCls,sPat));
          }
        return oSB.toString();  
      }
    
    /**
     * Walks oDir recursively and adds each .class file as a '/'-separated name cut from its
     * absolute path after sBaseDir's length; with base "/c/", "/c/com/x/A.class" gives
     * "com/x/A.class". A directory that cannot be listed counts as empty.
     */
    void makeClassSet(Set oSet,File oDir,String sBaseDir)
    throws Exception
      { String []sFiles = oDir.list();
        if (sFiles == null) sFiles = new String[0];
        int iMax = sFiles.length;
        for (int i=0;i<iMax;i++)
          { String sFile = sFiles[i];
            if (sFile.equals(".") || sFile.equals(".."))
            	 continue;
            File oF = new File(oDir,sFile);
            if (oF.isDirectory())
              { makeClassSet(oSet,oF,sBaseDir);
              }
            else if (sFile.endsWith(".class"))
              { String sZipName = oF.getAbsolutePath().substring(sBaseDir.length(),oF.getAbsolutePath().length() - 6).replace(File.separatorChar,'/') + ".class";
                oSet.add(sZipName);
               }
          }
      }

/**
 * Scans a class directory for all classes that are of class oCls and match the pattern,
 * and emits an instance of each
 */
    public String matchClassFiles(String sDir,Emitter oEmit,EmitContext oEC,Class oCls,String sPat)
    throws Exception
      { StringBuffer oSB = new StringBuffer();
        // A TreeSet sorts the names, so instances are emitted in path order.
        TreeSet oSet = new TreeSet();
        File oDir = new File(sDir);
        Matcher oM = null;        
        // A null pattern means no filtering; otherwise one matcher is reused for every name
        // through reset.
        if (sPat != null)
          { Pattern oP = Pattern.compile(sPat);
            oM = oP.matcher("");
          }
        
        // The set is filled from the root itself, so names are relative to sDir.
        makeClassSet(oSet,oDir,sDir);
         
        Iterator oI = oSet.iterator();
        while (oI.hasNext())
          { String sClass =  (String) oI.next();
            if (oM != null)
              {  if (!oM.reset(sClass).matches()) continue;
              }
            // Drops ".class" and turns slashes into dots to get the class name.
            Class oSubCls = Class.forName(sClass.substring(0,sClass.length()-6).replace('/','.'));
            // Only concrete classes assignable to oCls are made, and newInstance needs an
            // accessible no-argument constructor.
            if (oCls.isAssignableFrom(oSubCls)
                  && !Modifier.isAbstract(oSubCls.getModifiers()))
              { // now instantiate and run it
                Object oObj = oSubCls.newInstance();
                // The matcher goes into the context so the emitter can read the pattern's groups.
                oSB.append(oEmit.emit(oObj,oEC.set(oM)));
              }
          }
        return oSB.toString();  
    }
 /**
  * The system scans for class names in the prescribed ZIP file
  */     
    public String matchZip(String sZIP,String sPat,String sTemplate)
    throws Exception
      { return matchZip(sZIP, null, null,null, sPat, sTemplate, sTemplate.replaceAll("<a|<(/)?a","<$1span"));
      }
    
    /**
     * Reorders the arguments for the full matchZip with no templates, so each match is
     * instantiated and emitted.
     */
    public String matchZip(String sZIP, Emitter oEmit,EmitContext oEC,Class oCls,String sPat)
    throws Exception
      { return matchZip(sZIP,oCls,oEmit, oEC,sPat,null,null);
      }
    
    
   /**
 * The system scans for class names in the prescribed ZIP file
 */     
    public String matchZip(String sZIPs,Class oCls, Emitter oEmit,EmitContext oEC,String sPat,String sGoodTemplate,String sBadTemplate)
    throws Exception
      { StringBuffer oSB = new StringBuffer();
    
        // sZIPs may name several archives separated by ";"; each is opened in turn and closed in
        // the finally block, even when a match throws.
        String []sFiles = sZIPs.split(";");
        int iMax = sFiles.length;
        for (int i=0;i<iMax;i++)  
          { String sZIP = sFiles[i];
              
            ZipFile oZip = new ZipFile(sZIP);
            try
            { Pattern oP = Pattern.compile(sPat);
            Matcher oM = oP.matcher("");
            Enumeration oE = oZip.entries();
            while (oE.hasMoreElements()) 
              { ZipEntry oZE = (ZipEntry) oE.nextElement();
                // Without an emitter, appendReplacement writes sGoodTemplate with group references
                // filled in; as the match covers the whole name, no text precedes it, so the
                // result is only the expanded templates.
                if (oM.reset(oZE.getName()).matches())
                  { if (oEmit != null)
                      { String sClass = oM.group(1).replace('/','.');
                        Class oSubCls = Class.forName(sClass);
                        if (oCls.isAssignableFrom(oSubCls)
                              && !Modifier.isAbstract(oSubCls.getModifiers()))
                         { // now instantiate and run it
                           Object oObj = oSubCls.newInstance();
                           oSB.append(oEmit.emit(oObj,oEC.set(oM)));
                         }
                      }
                   else
                     { oM.appendReplacement(oSB,sGoodTemplate);
                     }
                  }        
              }
            }
            finally
              { oZip.close ();
              }
          }
        // No appendTail is needed, since each match already spans its whole entry name.
        return oSB.toString();          
     }    
    
    
   /**
    * Head inserts kept as "TYPE.data" strings in first-queued order; the list is created lazily.
    */
   ArrayList oInserts;
   
   private void queueHeadInsert(String sType, String sData)
    { if (oInserts == null)
        { oInserts = new ArrayList();
        }
      // With queueInsertJS("a.js") the key is "JS.a.js"; a linear scan drops any key already
      // queued, so each script or style is inserted once.
      String sItem = sType+"."+sData;
      
      int iMax = oInserts.size();
      for ( int i=0;i <iMax;i++)
        { if (sItem.equals((String)oInserts.get(i)))
            return;
        }
      oInserts.add(sItem);      
    }
   
   public void queueInsertJS(String sJS)
    { queueHeadInsert("JS",sJS);      
    }
   
   public void queueInsertCSS(String sCSS)
    { queueHeadInsert("CSS",sCSS);      
    }
   
   public void queueInsertOther(String sData)
   { queueHeadInsert("Other",sData);      
   }

   /**
    * Returns null until something has been queued.
    */
   public ArrayList getInsertQueue()
    { return oInserts;
    }
   
   public Item getWikiPage()
   throws Exception
    { return oWikiPage;
    }
   
   public Item getWikiModel()
   throws Exception
    { return oWikiModel;
    }
   
   public void setWikiPage(Item oWikiPage)
    { this.oWikiPage = oWikiPage;
    }
   
   public void setWikiModel(Item oWikiModel)
    { this.oWikiModel = oWikiModel;
    }
   
   /**
    * Collects the classes and link control records read while minting a page
    */
  public static class ReadListener implements ACT.ReadListener
      { HashSet oRefs = new HashSet();

        /**
         * References collect in a set, so repeated reads of one class or record count once;
         * useCacheCopy turns them into cache dependencies.
         */
        public void reference(Class oCls)
          { oRefs.add(oCls);
          }                      
        
        public void reference(ACT.LinkControlRecord oLCR)
          { oRefs.add(oLCR);
          }        
      }
  
    /**
     * Returns null when the snippet can't cache its result, so the caller renders it normally.
     * Otherwise it serves the cached text or mints new text and caches it, keyed by the snippet's
     * class name.
     */
    public String useCacheCopy(JSP oJSP,GemsJSP oGJ,Page oP,EmitContext oEC )
    throws Exception
      { if (!oGJ.canCacheResult()) return null;        
        String sCacheCopy = null;
        // Emit mode 9 skips reading the cache but still re-mints and stores below, which refreshes
        // the stored copy.
        if (getEmitContext().nMode != 9)
          sCacheCopy = (String) Cache.fetch(this, oGJ.getClass().getName());
        
        if (sCacheCopy != null) return "\r\n<!-- Start Cached Copy -->\r\n"
                                        +sCacheCopy
                                        +"\r\n<!-- End Cached Copy -->\r\n";
         
        ReadListener oRL = new ReadListener();        
        // register returns the listener it replaces, and the finally block puts it back, so an
        // outer listener is restored even if minting throws.
        ACT.ReadListener oARL = ACT.getACT().register(oRL);
        String sMintCopy;
        try
          { sMintCopy = oJSP.mintEmit(oGJ,this,oP,oEC);
          }
        finally
          { ACT.getACT().register(oARL);
          }
        // Builds the dependency list shown in the trailing HTML comment: classes by name, link
        // control records through picLCR, in the set's iteration order.
        StringBuffer oSB = new StringBuffer();
        Iterator oI = oRL.oRefs.iterator();
        while (oI.hasNext())
          { Object oObj = oI.next();
            String sText;
            if (oObj instanceof ACT.LinkControlRecord)
              { sText = ACT.picLCR((ACT.LinkControlRecord)oObj);
              }
            else
              sText = ((Class)oObj).getName();
            if (oSB.length() > 0) oSB.append(",");              
            oSB.append(sText);
         }
       // Stores the minted text with every class and record read during minting as dependencies.
       Cache.store(this,oGJ.getClass().getName(), sMintCopy,oRL.oRefs);
       return "\r\n<!-- Start Minted Copy -->\r\n"
               +sMintCopy
               +"\r\n<!-- End Minted Copy Dependencies="+oSB+" -->\r\n";
     } 
   
    /**
     * The fetch overloads all read through Cache, passing this request.
     */
    public Item fetch(Class oCls,int nGekID)
    throws Exception
      { return Cache.fetch(this, oCls, nGekID);
      }
    
    public Item fetch(Class oCls,String sKey)
    throws Exception
     { return Cache.fetch(this, oCls, sKey);
     }
    
    public ACT.Status persistItem(Item oItem)
    throws Exception
      { return getACT().createRecord(oItem);
      }
    
    public ACT.LinkControlRecord fetch(ACT.LinkReq oLR)
    throws Exception
      { return Cache.fetch(this,oLR);
      }
 
    /**
    * @param oLR
    * @return
    * @throws Exception
    */
   public ACT.Link [] getLinks(ACT.LinkReq oLR)
   throws Exception
     { ACT.LinkControlRecord oLCR = fetch(oLR);  
       // A missing control record throws LostLinkControlRecord, with the link ID from makeLinkID
       // shown in the message, rather than returning an empty array.
       if (oLCR == null)
         throw new ACT.LostLinkControlRecord("Cannot load LinkControlRecord "+ACT.picLCR(getACT().makeLinkID(oLR)));
       return getACT().getLinks(oLCR);
     }
   
   /**
    * @param oLR
    * @param nParIDs A sorted list of Parent IDs, if null, this search is off
    * @param nLinkIDs A sorted list of Link IDs, if null, this search is off.
    * @return
    * @throws Exception
    */
   public ACT.Link [] getLinks(ACT.LinkReq oLR,int []nParIDs,int []nLinkIDs)
   throws Exception
     { ACT.LinkControlRecord oLCR = fetch(oLR);  
       // Same lookup as getLinks, with the extra parent and link ID filters passed on to ACT.
       if (oLCR == null)
         throw new ACT.LostLinkControlRecord("Cannot load LinkControlRecord "+ACT.picLCR(getACT().makeLinkID(oLR)));
       return getACT().getLinks(oLCR,nParIDs,nLinkIDs);
     }
   
  
   /**
    * @param oLR
    * @param nKidIDs A list of child IDs
    * @return
    * @throws Exception
    */
   public ACT.Link [] getParentLinks(ACT.LinkReq oLR,int []nKidIDs)
   throws Exception
    { return getParentLinks(oLR, nKidIDs, null);
    }
   
     
   /**
    * @param oLR
    * @param nKidIDs A list of child IDs
    * @param nLinkIDs A sorted list of Link IDs, if null, this search is off.
    * @return
    * @throws Exception
    */
   public ACT.Link [] getParentLinks(ACT.LinkReq oLR,int []nKidIDs,int []nLinkIDs)
   throws Exception
     { ACT.LinkControlRecord oLCR = fetch(oLR);  
       if (oLCR == null)
         throw new ACT.LostLinkControlRecord("Cannot load LinkControlRecord "+ACT.picLCR(getACT().makeLinkID(oLR)));
       return getACT().getParentLinks(oLCR,nKidIDs,nLinkIDs);
     }
   
   public ACT.Status modifyLinks(ACT.LinkReq oLR)
   throws Exception
    { long mLinkID = getACT().makeLinkID(oLR);
      ACT.Status oS = getACT().modifyLinks(mLinkID ,oLR.oLinks);
      if (!oS.isGOOD())
        throw CU.e("modifyLinks failure"+oS.emitStatus());
      return oS;
    }
 
   /**
    * Returns the link request for a named relation
    */
   public ACT.LinkReq getLinkReq(String sFor)
   throws Exception
    { if (sFor.equals("FlagsMaintenance"))
        return new ACT.LinkReq(ACT.Variable.class,GdoSysFlags.class, (short) B3.klFlagged);
      else if (sFor.equals("Form-Permissions-Matrix"))
        return new ACT.LinkReq(ACT.Variable.class,GdoSysRoles.class, (short) 0);
      else if (sFor.equals("GroupRoles"))
          return new ACT.LinkReq(GdoSysGroups.class,GdoSysRoles.class, (short) B3.klGroupRole);
      else if (sFor.equals("UserGroups"))
          return new ACT.LinkReq(GdoSysUsers.class,GdoSysGroups.class, (short) B3.klUserGroup);     
     
      // Only FlagsMaintenance, Form-Permissions-Matrix, GroupRoles and UserGroups are known; any
      // other name throws. The matrix request uses link kind 0, and the constructor uses it as a
      // permit dependency.
      throw CU.e("getLinkReq invalid request "+sFor);
    }
   
   /**
    * Group 1 is everything between "<img" and the closing ">".
    */
   static Pattern imgTagPattern = Pattern.compile("<img([^>]+)>");
   /**
    * Group 2 is the src value up to its first '/', quoted or not: ` src="img/a.png"` gives "img".
    */
   static Pattern srcAttrPattern = Pattern.compile(" src=(['\"])?([^/]*)");
   
   public String relocateImages(String sBody)
   throws Exception
    { Matcher imgMatcher = imgTagPattern.matcher(sBody);
      StringBuffer oSB = new StringBuffer();
      // appendReplacement with "" copies only the text before the tag; the tag is rebuilt by hand,
      // so "$" or "\" in attributes is never read as replacement syntax.
      while (imgMatcher.find())
        { imgMatcher.appendReplacement(oSB,"");
          String sImg = imgMatcher.group(1);
          Matcher srcMatcher = srcAttrPattern.matcher(sImg);
          if (srcMatcher.find())
            { String sStr = srcMatcher.group(2);
              // Only a src whose first segment is exactly "img" is rewritten: src="img/a.png"
              // becomes src="<appRef>/img/a.png", while "/img/a.png" gives an empty group and is
              // left alone.
              if ("img".equals(sStr))
               { sImg = sImg.substring(0,srcMatcher.start(2))
                        +getAppRef()
                        +"/"
                        +sImg.substring(srcMatcher.start(2));
               }
              
            }
          oSB.append("<img");
          oSB.append(sImg);
          oSB.append(">");            
        }
      // Copies the text after the last tag, or the whole body when no tag was found.
      imgMatcher.appendTail(oSB);
      return oSB.toString();
    }
  
   /**
    * Finds a title method once per simple class name, trying getTitle, then getDesc, then
    * getGekKeyValue, and invokes it on the item.
    */
   public String getItemTitle(Item oItem)
   throws Exception
     { Class oCls = oItem.getClass();
       String sKey = "getTitle."+oCls.getSimpleName();
       Method oMeth = (Method) oRunCache.get(sKey);
       // containsKey tells "never looked up" apart from "looked up, none found", so a class
       // without any of the three methods is not probed again.
       if (oMeth == null && !oRunCache.containsKey(sKey))
         { try
            { oMeth = oCls.getMethod("getTitle");                          
            }
          catch(Exception e)
            { 
            }
          if (oMeth == null)
            { try // fall back to getDesc for the title
                { oMeth = oCls.getMethod("getDesc");                                     
                }
              catch(Exception e)
                { 
                }
            }
          if (oMeth == null)
            { try
                { oMeth = oCls.getMethod("getGekKeyValue");                                     
                }
              catch(Exception e)
                { 
                }
            }
          oRunCache.put("getTitle."+oCls.getSimpleName(),oMeth);
        }
       // A class with none of the three methods gets the literal "no title".
       if (oMeth == null) return "no title";
       return (String) oMeth.invoke(oItem);
     }
   

  /**
   * A null array yields an HTML comment; a null context falls back to this request's own.
   */
  public String emitArray(Object [] oObjs,Emitter oEmit,EmitContext oEC)
  throws Exception
     { StringBuffer oSB = new StringBuffer();
       if (oObjs == null)
         return "<!-- No Object in emitArray -->";
       
       if (oEC == null)
         oEC = getEmitContext();
       oEC.set(this);

       int iMax = oObjs.length;
       for (int i=0;i<iMax;i++)
         { oSB.append(oEmit.emit(oObjs[i], oEC.setRow(i)));
           // Clears the DB value after each row so one row's value doesn't carry into the next
           // emit.
           oEC.setDBValue(null);
         }  
       return oSB.toString();
     }

  /**
   * Same as emitArray, for a list.
   */
  public String emitArrayList(ArrayList oLst,Emitter oEmit,EmitContext oEC)
  throws Exception
     { StringBuffer oSB = new StringBuffer();

       if (oLst == null)
         return "<!-- No Object in emitArrayList -->";

       if (oEC == null)
         oEC = getEmitContext();
       oEC.set(this);

       int iMax = oLst.size();
       for (int i=0;i<iMax;i++)
         { oSB.append(oEmit.emit(oLst.get(i),oEC.setRow(i)));
           oEC.setDBValue(null);
         }  
       return oSB.toString();
     }
  
  
    public Form startForm(String sName)
    throws Exception
      { return startForm(sName, null, null);
      }
  
    public Form startForm(String sName,String sDomClass)
      throws Exception
        { return startForm(sName,sDomClass,null);
        }
         
    /**
     * Only one form may be open; a second start throws and shows the open form's text. Each form
     * gets the token pair Who=Form-<name>, e.g. "Form-Login".
     */
    public Form startForm(String sName,String sDomClass,String sTokProps)
    throws Exception
      { if (oForm != null)
          throw CU.e("Nested Form error {"+oForm.asText()+"} inserting new form {"+sName+"}");
        oForm = Form.makeForm(this, sName, sDomClass, sTokProps);
        oForm.addFormTokenPair("Who","Form-"+sName);
        return oForm;
      }
    

    public String endForm()
    throws Exception
      { return endForm(true);
      }
    
    /**
     * Emits the token section when bToken is true, then the footer; endForm() always includes the
     * token.
     */
    public String endForm(boolean bToken)
    throws Exception
      { if (oForm == null)
          throw CU.e("Absent Form error");
        Form oForm = this.oForm;
        // Clearing the field before emitting leaves no form open even if emitting throws.
        this.oForm = null;
        StringBuffer oSB = new StringBuffer();
        if (bToken)
          oSB.append(oForm.emit(B3.keToken));
        oSB.append(oForm.emit(B3.keFooter));
        return oSB.toString();
      }
    
   /**
    * Unlike addFormFldToken, this needs an open form and throws without one.
    */
   public void addFormTokenPair(String sKey,String sValue)
    throws Exception
      { if (oForm == null)
          throw CU.e("Absent Form error");
        oForm.addFormTokenPair(sKey,sValue);        
      }
  
   /**
    * Tries to add a field token to the current form - if the current form does NOT exist
    * this simply returns.
    * @param sFld field Name
    * @param sKey token key
    * @param sValue token value
    * @throws Exception
    */
   public void addFormFldToken(String sFld,String sKey,String sValue)
   throws Exception
    { if (oForm == null)
        return;
      oForm.addFormFldToken(sFld,sKey,sValue);        
      return;
    }
      
   /**
    * Tries to add a field token to the current form - if the current form does NOT exist
    * this simply returns.
    * @param sFld field Name
    * @param sKey token key
    * @param oJO token value
    * @throws Exception
    */
   public void addFormFldToken(String sFld,String sKey,JSONObject oJO)
   throws Exception
    { if (oForm == null)
        return;
      oForm.addFormFldToken(sFld,sKey,oJO);        
    }
    
    public Form getForm()
     { return oForm;
     }
  
    public Widget addWidget(Class oCls,String sParms)
      throws Exception
        { return addWidget(oCls,sParms,null,null,null);
        }

   public Widget addWidget(Class oCls,String sParms,String sValue)
      throws Exception
        { return addWidget(oCls,sParms,sValue,null,null);
        }
   
   public Widget addWidget(Class oCls,String sParms,String sValue,String sAttrs)
    throws Exception
      { return addWidget(oCls,sParms,sValue,sAttrs,null);
      }

    /**
     * The widget class needs an accessible no-argument constructor; the new widget is populated
     * and then attached when a form is open.
     */
    public Widget addWidget(Class oCls,String sParms,String sValue,String sAttrs,String sActions)
      throws Exception
        { Widget oWig = (Widget) oCls.newInstance();
          return addWidget(oWig,sParms,sValue,sAttrs,sActions);
        }
       
   /**         
    * Populates a widget and adds it to the current form, if there is one
    */
   public Widget addWidget(Widget oWig,String sParms,String sValue,String sAttrs,String sActions)
   throws Exception
     { oWig.populate(this, sParms, sValue,sAttrs, sActions);
       return addWidget(oWig); 
     }
    
    /**
     * With no open form the widget is returned unattached.
     */
    public Widget addWidget(Widget oWig)
    throws Exception
      { if (oForm != null)
          oForm.addWidget(oWig);
 
         return oWig;
      }
    
    public void noteWidget(String sID,Widget oWig)
    throws Exception
      { if (oWigNotes == null)
          oWigNotes = new HashMap();
        Object oOld =  oWigNotes.put(sID,oWig);
        
        // Noting the same ID again with a widget whose hashCode matches is accepted; a different
        // one throws.
        if (oOld != null && oOld.hashCode() != oWig.hashCode())
          throw CU.e("Duplicate note ID of "+sID+" class="+oOld.getClass().getName()+" value="+oOld);
      }
    
   /**
    * An unknown ID throws, so callers never get null back.
    */
   public Widget findNotedWidget(String sID)
   throws Exception
    { Widget oWig = null;
      if (oWigNotes != null)
        oWig = (Widget) oWigNotes.get(sID);
      if (oWig == null)
        throw CU.e("Lost noted widget ID="+sID);
      return oWig;
    }
    
    /**
     * Inserts snippets with the emit mode switched to 8 and then restores the previous mode.
     */
    public String condInsertSnippet(String sSnip)
    throws Exception
      { int nMode = getEmitContext().nMode;
        getEmitContext().set(8);
        String sStr = insertSnippet(sSnip);
        getEmitContext().set(nMode);
        return sStr;
             
      }
    
    /**
     * The lock ID comes from "snip."+sSnip; without access the result is empty. With sPart1 null
     * only sPart2 is returned, else ("<a href='", "Home", "'>Go</a>") gives "<a
     * href='Home'>Go</a>", each followed by CRLF.
     */
    public String condInsertLink(String sSnip,String sPart1,String sPart2)
    throws Exception
      { int nJspID = getJSPLockID(sSnip);
        if (!canAccess(nJspID))
          return "";       
        if (sPart1 == null)
          return sPart2+"\r\n";
        return sPart1+sSnip+sPart2+"\r\n"; 
      }
  
  public User loginUser(String sUserID,String sPassword)
  throws Exception
     { return UserB3.login(this,sUserID,sPassword);        
     }
 
  /**
   * When the base check fails, a "bbb-auto-relog" cookie with an "id" can log the user back in; an
   * id of "*" or a LOGOUT button click blocks that.
   */
  @Override
  public boolean isLogged()
    throws Exception
      { if (super.isLogged()) return true;
        CookieB3 oC = CookieB3.findCookie(this,"bbb-auto-relog");
        if (oC == null) return false;
        String sID = oC.getProperty("id");
        if (sID == null) return false;
        if (sID.equals("*")) return false;
        if ("LOGOUT".equals(getReqParm("butClick")))
          return false;
        log4j("Auto-reconnect "+sID);
        return UserB3.relogin(this,sID);
      }
  
  /**
   * Falls back to UserB3.getDummy() when no user is on the request.
   */
  public UserB3 getUserB3()
    throws Exception
      { UserB3 oU = (UserB3) super.getUser();
        if (oU != null) return oU;
        return UserB3.getDummy();
      }
   
 /**
  * Returns the entity index of the entity, or -1 for entity 0
  * @param nEntity
  * @return
  * @throws Exception
  */
  public int getEntityIX(int nEntity)
  throws Exception
   { if (nEntity == 0)
       return -1;
     return oPermit.getEntityIX(this, nEntity);
   }
  
  /**
   * Test to see that this user can access this entity
   */
   public boolean canAccess(int nEntity)
   throws Exception
    { if (nEntity == 0)
        return true;
      // Entity 0 is always open; other entities are checked with access type B3.klLocked.
      return oPermit.canAccess(this, B3.klLocked, nEntity);
    }
   
   public boolean canAccessNoAct(int nEntity)
   throws Exception
    { if (nEntity == 0)
          return true;
        // Same rule as canAccess, through the permit's NoAct check.
        return oPermit.canAccessNoAct(this, B3.klLocked, nEntity);
      }
  
   /**
    * Test to see that this user has Act authority
    */
    public boolean canAct()
    throws Exception
     { if (!isLogged()) return false;
       // Users who aren't logged in are refused before the user's own rights are consulted.
       return getUserB3().canAct();

     }

    
   /**
    * Test to see that this user has content edit authority in general
    */
    public boolean canEditContent()
    throws Exception
     { if (!isLogged()) return false;
       return getUserB3().canEditContent();

     }

    
   public boolean canAccessItem(int nAccType,int nEntity)
   throws Exception
     { if (nEntity == 0)
         return true;
       // The caller picks the access type, where canAccess always uses klLocked.
       return oPermit.canAccess(this,nAccType,nEntity);
      
     }

  
   public boolean canAccess(int nEntity,int nEntityIX)
    throws Exception
        { if (nEntity == 0)
            return true;
          // Takes an entity index the caller already looked up, as getCanEdit does.
          return oPermit.canAccess(this,B3.klLocked, nEntity,nEntityIX);
         
        }
  
   public boolean canAccessSnip(String sSnip)
    throws Exception
        { return canAccessSnip(sSnip,true);
        }
  
   public boolean canAccessSnip(String sSnip,boolean bSnip)
   throws Exception
   { JSP oJSP = JSP.findJSP(this,sSnip,bSnip);
    
     // Access is decided by the JSP found for the name; bSnip is handed to findJSP.
     return oJSP.canAccess(this);
   }
  
    public int getJSPLockID(String sJspClass)
    throws Exception
      { return getLockID(sJspClass,"snip");        
      }
    
    public int getOtherLockID(String sName)
    throws Exception
      { return getLockID(sName,"other");        
      }
    
    /**
     * The name is prefixed before the permit lookup: getJSPLockID("Menu") asks for "snip.Menu",
     * getOtherLockID("x") for "other.x".
     */
    public int getLockID(String sName,String sPref)
    throws Exception
      { return oPermit.getLockID(this, sPref+"."+sName);
      }
   
   public String getUserName()
   throws Exception
    { return getUserB3().getName();
    }
   
   /**
    * Worked out once per instance and kept in nCanEdit.
    */
   public boolean getCanEdit()
   throws Exception
    { if (nCanEdit == 1) return true;
      if (nCanEdit == -1) return false;
      // The lock "other.can.update" guards editing; a lock ID of 0 gives index -1, and canAccess
      // then allows it.
      int nLockID = getLockID("can.update","other");
      int nLockIX = getEntityIX(nLockID);
      
      boolean bCanEdit = canAccess(nLockID,nLockIX);
      nCanEdit = bCanEdit?1:-1;
      return bCanEdit;
    }
   
   /**
    * Returns the IDs of the users in groups that have the given role.
    * 
    * @param sRole
    * @return
    * @throws Exception
    */
   public int [] getUsersWithRole(String sRole)
   throws Exception
    { GdoSysRoles oGSR = (GdoSysRoles) fetch(GdoSysRoles.class,sRole);
      // An unknown role key yields an empty array rather than an exception.
      if (oGSR == null)
        return new int[0];
      ACT.Link []oLinks = getParentLinks(getLinkReq("GroupRoles"), new int [] {oGSR.getGekID()});
      int [] nGrps = new int [oLinks.length];
      int iMax = nGrps.length;
      for (int i=0;i<iMax;i++)
        nGrps[i] = oLinks[i].nParent;
      oLinks = getParentLinks(getLinkReq("UserGroups"), nGrps);
      int [] nUsers = new int [oLinks.length];
      int iMax1 = nUsers.length;
      for (int i=0;i<iMax1;i++)
        nUsers[i] = oLinks[i].nParent;
      return nUsers;      
    }
   
   /**
    * 
    * @param oLR LinkReq
    * @param oCls class for the returned goods
    * @param nKidIDs child side IDs of interest
    * @param nRelIDs not used
    * @return Goods of type Cls on parent side of LinkReq
    */
   public Item [] getItemsOfLinkKids(ACT.LinkReq oLR, Class oCls, int[] nKidIDs,int []nRelIDs)
   throws Exception
    { ACT.Link[] oLinks = getLinks(oLR);
      // Collects the parent ID of each link whose child is in nKidIDs; a parent linked to two such
      // children is added twice. nRelIDs is never read.
      ArrayList oLst = new ArrayList();
      
      int iMax = oLinks.length;
      for (int i=0;i<iMax;i++)
        { ACT.Link oLink = oLinks[i];
          int jMax = nKidIDs.length;
          for (int  j=0;j<jMax;j++)
            { if (oLink.nChild == nKidIDs[j])
                  oLst.add(new Long(oLink.nParent));
            }
        }
      // With no matches, ACT is not called and an empty array is returned.
      if (oLst.size() == 0) return new Item [0];
      ACT.Status oS = getACT().viewItemsByIDList(oCls,oLst);
      // A status that is not GOOD becomes an exception that includes the emitted status.
      if (!oS.isGOOD()) throw CU.e("Bad getItemsOfLinkKids status:"+oS.emitStatus());        
      return oS.oItems;
    }
   
   public String getAppConfig(String sKey)
     throws Exception
       { return getAppConfig(sKey,null);
       }
   
   public String getAppConfig(String sKey,String sDef)
   throws Exception
    { String sConfigKey = getApp().getName().toLowerCase()+"."+sKey;
      GdoSysConfig oGSC = (GdoSysConfig) fetch(GdoSysConfig.class,sConfigKey);
      if (oGSC == null) return sDef;
      // A missing record or a null value both fall back to sDef.
      if (oGSC.getConfigValue() == null) return sDef;
      // Returns a new String built from the value's bytes in the platform default charset.
      return new String(oGSC.getConfigValue().getBytes());
    }
  }
