/*
 * Holds the configuration and runtime wiring for one application under a Cust: its pages, menu
 * links, injects, wikis, Auth, DBIO, calculators and an inherited parm map. The two-argument
 * constructor seeds a "home" page as the default. setCust must run before dispatch or link
 * building, because it sets oSite and builds oMeth from sMethClass; getAppFileBase, getAppRef,
 * makePageLinks and dispatch all depend on these. Link arrays, the file base and the app ref are
 * computed on first use and then cached on the instance. Parm lookups fall back from the app's own
 * map to the Cust's.
 */
package com.cyroro.gems.run;

import com.cyroro.gems.db.DB;
import com.cyroro.gems.utl.CU;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class App extends BaseCfg implements Serializable {  // A App belongs to a Cust and has Menu and Permission defs
  
  private static final long serialVersionUID = 1L;

  String sName; // Name in Config
  String sReqClass;
    
  String sTitle;  // Display name
  String sDesc;   // return in metadata request
  String sAppFileBase; // Cache of the app file folder (falls back to cust file base)
  String sPageFolder = "ENPage";
  String sSnipFolder = "ENSnip";
  String sAppFrame;
  
  Cust oCust; // Parent cust for this application
  Auth oAuth;
  
  /**
   * Because this field is transient, it is not carried through serialization, and refresh does not
   * restore it; only setDBIO assigns it.
   */
  transient DBIO oDBIO; 
  String sDBDef; 

  Site oSite; // Set from Cust in setCust
  HashMap oJSPMap;  
  HashMap oHookMap; 
  
  TreeMap<String, Page> oPages = new TreeMap<String, Page>(); // Page Name -> Page obj   
  Page oDefPage; // First page set

  String sMethClass = "com.cyroro.gems.run.StdMethods";  // Dispatch methods class
  /**
   * The field is transient, so after deserialization it stays null until refresh or setCust
   * rebuilds it.
   */
  transient BaseMethods oMeth;  // Built from class in setCust
  
  String sAppRef; // app/<app> for relative file lookup
  HashMap<String, Object> oCache; // General cache of objects for use in app
    
  Link[] oAppLinks = null;
  Link[] oPageLinks = null;
  Link[] oGblLinks = null;
  Wiki[] oWikis = null;
  Inject[] oInjects;
  
  boolean bLocked; // Controls entry permission ("useapp.NAME").
        
  //=================================
  public static class Inject {
    public String sMatch;
    public String sRepStr;
    public Matcher oM;

    public void setMatch(String s) {
      sMatch = s;
    }
    /**
     * Compiles sMatch into a reusable matcher on empty input, so setMatch must be called first. A
     * null sMatch makes Pattern.compile throw. Changing sMatch later does not recompile oM.
     */
    public void setRepStr(String s) {
      sRepStr = s;
      oM = Pattern.compile(sMatch).matcher("");
    }
    
  }
  
  //=================================
  public App() {
    ;
  }

  //=================================
  void refresh(Cust oC) throws Exception {
    // Re-running setCust reassigns oSite and rebuilds the transient oMeth from sMethClass.
    setCust(oC);
  }

  //=================================
  public App(Cust oCust, String sName) {
    this.oCust = oCust;
    this.sName = sName;
    
    // The seeded page becomes oDefPage. Because setPages only fills oDefPage when it is null, this
    // "home" page stays the default even if setPages later stores another page under the same
    // name.
    Page oPage = new Page(this, "home");
    oPages.put(oPage.getName(), oPage);
    oDefPage = oPage;
  }
  
  //=================================
  public void setCust(Cust oCust) throws Exception {
    this.oCust = oCust;
    oSite = oCust.oSite;
    // Both oCust and oSite are assigned before makeMethods receives this App, so the methods
    // object is built against the current cust and site.
    oMeth = makeDispatchMethod(sMethClass);
  }
  
  //=================================
  public void init() throws Exception {
    ;
  }

  //=================================
  public Page findPage(String sPage) { // Get Page of this App by name
    return oPages.get(sPage);
  }
  
  //=================================
  public String getName() {
    return sName;
  }
  
  //=================================
  public void setName(String sName) {
    this.sName = sName;
  }
    
  //=================================
  public String getAppFrame() {
    return sAppFrame;
  }
  
  //=================================
  public void setAppFrame(String s) {
    sAppFrame = s;
  }

  //=================================
  public String getReqClass() {
    return sReqClass;
  }
  
  //=================================
  public void setReqClass(String s) {
    sReqClass = s;
  }

  //=================================
  @Override
  public String getID() {
    // For example, an app named "Sales" gives "App.<hash>[<custID>.Sales]". The call needs oCust
    // to be non-null.
    return getRef() + "[" + oCust.getID() + "." + sName + "]";
  }

  //=================================
  @Override
  public String getRef() {
    return "App." + hashCode();
  }
  
  //=================================
  public void setTitle(String s) {
    sTitle = s;
  }
  
  //=================================
  public String getTitle() {
    return sTitle;
  }

  //=================================
  public void setDesc(String s) {
    sDesc = s;
  }
  
  //=================================
  public String getDesc() {
    return sDesc;
  }

  //=================================
  public boolean isLocked() {
    return bLocked;
  }
  
  //=================================
  public void setLocked(boolean b) {
    bLocked = b;
  }
  
  //=================================
  public void setMethClass(String s) {
    sMethClass = s;
  }
  
  //=================================  
  public String getAppFileBase() { // .../app-name
    // Three cases apply. A configured value without a leading "*" is returned as is. A value of
    // "*name" is taken as a folder name under the site base. A null value defaults the folder to
    // "app-" plus the lowercased name.
    String sAppNode = "app-" + sName.toLowerCase();
    if (sAppFileBase != null) {
      if (sAppFileBase.startsWith("*") == false) {
        return sAppFileBase; // If app configured
      }
      
      sAppNode = sAppFileBase.substring(1);
    }
    
    // The computed path overwrites sAppFileBase, so later calls return it directly without
    // checking the directory again. For example, with site base "/web" and name "Sales", the path
    // is "/web/app-sales" if that directory exists, otherwise the cust file base is cached
    // instead.
    sAppFileBase = oSite.getFileBase() + sSep + sAppNode;
    File oF = new File(sAppFileBase); 
    if (oF.isDirectory()) {
      return sAppFileBase; // Application folder found
    }
    
    sAppFileBase = oCust.getCustFileBase(); // Use cust file base
    return sAppFileBase;
  }

  //=================================
  public void setAppFileBase(String s) {
    sAppFileBase = s;
  }

  //=================================  
  public String getAppRef() throws Exception { // app/name
    if (sAppRef != null) { 
      return sAppRef;
    }
    String sBase = getAppFileBase();
    // Backslashes are normalised so that Windows paths can be searched for "/" plus the web-app
    // location. The base must have at least two characters, or charAt(1) throws.
    sBase = sBase.replace('\\','/');
    
    if (sBase.charAt(1) == ':') {
      sBase = sBase.substring(2); // Windows Drive Letter 
    }
    
    // Worked example with location "webapps": "C:\srv\webapps\gems\app-sales" becomes
    // "/srv/webapps/gems/app-sales", and the location is found at index 4. The substring starts at
    // 4+1+7=12, giving "/gems/app-sales". When nIX is 0, both branches compute the same offset.
    int nIX = sBase.indexOf("/" + oSite.sWebAppLocn);
    if (nIX < 0) {
      throw CU.e("Bad AppRef:" + sBase + " site=" + oSite.sWebAppLocn);
    }
    
    if (nIX == 0) {
      sAppRef = sBase.substring(oSite.sWebAppLocn.length() + 1); // When mapping
    } else {
      sAppRef = sBase.substring(nIX + 1 + oSite.sWebAppLocn.length()); // just after the location, whatever its length
    }
    
    return sAppRef;
  }
  
  //=================================  
  public String getAppRef(String sAppName) throws Exception {
    App oApp = oCust.findApp(sAppName);
    return oApp.getAppRef();
  }

  //=================================
  public String getPageFolder() {
    return sPageFolder;
  }
  
  //=================================
  public void setPageFolder(String s) { // Relative to app
    sPageFolder = s;
  }
  
  //=================================
  public String getSnipFolder() {
    return sSnipFolder;
  }
  
  //=================================
  public void setSnipFolder(String s) { // Relative to app
    sSnipFolder = s;
  }

  //=================================
  public Page[] getPages() {
    // Pages come back in TreeMap key order, which is sorted by page name, and a new array is built
    // on each call.
    Page[] oPs = new Page[oPages.size()];
    int nIX = 0;
    
    Iterator oI = oPages.values().iterator();
    while (oI.hasNext()) {
      Page oP = (Page)oI.next();
      oPs[nIX++] = oP;
    }
    
    return oPs;
  }
  
  //=================================
  public void setPages(Page[] oPs) {
    // Null entries are skipped. Each page is back-linked to this app, and a duplicate name
    // replaces the earlier entry. The first non-null page becomes the default only if no default
    // exists yet. A page added after getPageLinks has filled oPageLinks does not appear in that
    // cached array.
    int iMax = oPs.length;
    for (int i=0; i < iMax; i++) {
      Page oP = oPs[i];
      if (oP != null) {
        if (oDefPage == null) { // Set default page
          oDefPage = oP;
        }
        
        oP.setApp(this);
        oPages.put(oP.getName(), oP);
      }
    }
    
  }
  
  //=================================
  public Page getDefaultPage() {
    return oDefPage;
  }
  
  //=================================
  public void setInjects(Inject[] oIs) {
    oInjects = oIs;
  }
  
  //=================================
  public Inject[] getInjects() {
    return oInjects;
  }

  //=================================
  public void setWikis(Wiki[] oWs) {
    oWikis = oWs;
    // The array must be non-null with non-null elements, because each wiki is back-linked to this
    // app.
    int iMax = oWikis.length;
    for (int i=0; i < iMax; i++) {
      oWikis[i].setApp(this);
    }
  }
  
  //=================================
  public Wiki[] getWikis() {
    return oWikis;
  }

  //=================================
  public void setAuth(Auth oAuth) throws Exception {
    this.oAuth = oAuth;
    oAuth.setApp(this);
  }
  
  //=================================
  public Auth getAuth() {
    return oAuth;
  }
  
  //=================================
  public boolean checkLock(Req oR) { 
    // An unlocked app admits everyone. A locked one requires the "useapp.<name>" mask through
    // Req.isAuth. Any exception is logged and treated as a denial.
    try {
      if (bLocked == false) {
        return true;
      }
      
      String sMask = "useapp." + sName;
      oR.log("Checking app mask=" + sMask);
      return oR.isAuth(sMask);
      
    } catch (Exception e) {
      oR.log("App CheckLock exception" + e);
      return false; // Error is fatal and lockout
    }
  }

  //=================================
  public void setEmit(Emit[] oEmits) {
    int iMax = oEmits.length;
    for (int i=0; i < iMax; i++) {
      System.out.println("Storing Emit" + oEmits[i]);
    }
  }

  //=================================
  public String getUploadDir() throws Exception {
    // Resolves through the cascading getParm, so the result is null when neither the app nor its
    // cust defines UploadDir.
    return getParm("UploadDir", null);
  }
  
  //=================================
  public int getUploadMaxSize() throws Exception {
    // The limit is a fixed value and is not read from parms.
    return 1000000;
  }
    
  //=================================
  @Override
  public String getParm(String sKey, String sDef) { // Cascade down for good faith parm get
    // The app's own map is checked first, then the Cust's, then sDef. For example, if the app
    // lacks "UploadDir" and the cust has "/tmp/up", the result is "/tmp/up". An app-level empty
    // string counts as set and stops the cascade.
    String sVal = getParmBase(sKey, null);
    
    if (sVal == null && oCust != null) { // Default to Cust
      sVal = oCust.getParm(sKey, null);
    }
    
    if (sVal == null) { // Finally return optional default
      return sDef;
    }

    return sVal;
  }

  //=================================
  public HashMap<String,String> getParmBase() {
    return oParms;
  }

  //===============================================
  public String emit() {
    // Builds name=value rows for toTable, then appends the Auth, DBIO and per-page emit output in
    // that order.
    StringBuffer oSB = new StringBuffer();
    ArrayList<String> oLst = new ArrayList<String>();
    
    oLst.add("Site=" + (oSite == null ? "NULL" : anchors(oSite.getID())));
    oLst.add("Title=" + sTitle);
    oLst.add("Auth=" + (oAuth == null ? "NULL" : anchors(oAuth.getID())));
    oLst.add("Locked=" + bLocked);
    oLst.add("DBIO=" + (oDBIO == null ? "NULL" : anchors(oDBIO.getID())));
    oLst.add("DBDef=" + sDBDef);
    
    if (sAppFileBase != null) {
      oLst.add("AppFileBase=" + sAppFileBase);
    }
    emitParms(oLst);

    if (oInjects != null) {
      oLst.add("*=Inject Objects");
      int iMax = oInjects.length;
      for (int i=0; i < iMax; i++) {
        Inject oI = oInjects[i];
        // Inject patterns and replacement strings have "<" escaped to "&lt;" so they can be shown
        // inside the generated markup.
        oLst.add(i + ".Match=" + oI.sMatch.replaceAll("<", "&lt;"));
        oLst.add(i + ".RepStr=" + oI.sRepStr.replaceAll("<", "&lt;"));
      }
    }
    
    oLst.add("*=Page Objects");
    Page[] oPs = getPages();
    int iMax = oPs.length;
    for (int i=0; i < iMax; i++) {
      Page oP = oPs[i];
      oLst.add(oP.getName() + "=" + anchors(oP.getID()));
    }
    
    if (oWikis != null) {
      oLst.add("*=Wiki Objects");
      iMax = oWikis.length;
      for (int i=0; i < iMax; i++) {
        Wiki oW = oWikis[i];
        oLst.add(i + ".Name=" + oW.sName);
        oLst.add(i + ".IOClass=" + oW.sIOClass);
        oLst.add(i + ".FileBase=" + oW.sFileBase);
      }
    }
    
    oSB.append(toTable(oLst));
    
    if (oAuth != null) {
      oSB.append(oAuth.emit());
    }
        
    if (oDBIO != null) {
      oSB.append(oDBIO.emit());
    }
    
    iMax = oPs.length;
    for (int i=0; i < iMax; i++) {
      Page oP = oPs[i];
      oSB.append(oP.emit());
    }

    return oSB.toString();
  }
  
  //===============================================
  public String getFinalHTML(Req oR, String sName, Page oP) throws Exception {
    return "get final text";
  }
  
  //===============================================
  public String getWrapHTML(Req oR, Page oP) throws Exception {
    throw CU.e("not implemented " + oP);
  }
  
  //===============================================
  public String dispatch(Req oR, Page oP, Path oPath) throws Exception {
    // The method name comes from the Path and the app's own oMeth handles it; the four-argument
    // overload lets a caller supply a different BaseMethods.
    return dispatch(oR, oP, oMeth, oPath.getMethod());
  }
  
  //===============================================
  public String dispatch(Req oR, Page oP, BaseMethods oMeth, String sMeth) throws Exception {
    return oMeth.dispatch(oR, oP, sMeth);
  }
  
  //===============================================
  BaseMethods makeDispatchMethod(String sClass) throws Exception {
    // The named class needs a no-argument constructor and must be a BaseMethods, or the cast
    // throws ClassCastException. makeMethods receives this App before the object is returned.
    Class oCls = Class.forName(sClass);
    BaseMethods oMeth = (BaseMethods)oCls.newInstance();
    oMeth.makeMethods(this);
    
    return oMeth;
  }
  
  //===============================================
  public BaseMethods getMeth() {
    return oMeth;
  }

  //===============================================
  public Link[] getAppLinks() throws Exception {  // Get Application links
    // The three getters fill their arrays once per instance and never clear them, so later config
    // changes do not reach the cached links.
    if (oAppLinks == null) {
      oAppLinks = makeAppLinks();
    }
    return oAppLinks; 
  }
  
  //===============================================
  public Link[] getGblLinks() {  // Get global links for an app
    if (oGblLinks == null) {
      oGblLinks = makeGblLinks();
    }
    return oGblLinks; 
  }

  //===============================================
  public Link[] getPageLinks() {  // Get List of page links used to draw Main Nav/Menu
    if (oPageLinks == null) {
      oPageLinks = makePageLinks();
    }
    return oPageLinks; 
  }
  
  //===============================================
  Link[] makeAppLinks() throws Exception {
    ArrayList oLst = new ArrayList();
    Link oL;

    // Makes one kind-3 link for every app of the cust, including this one. Each link uses that
    // app's own AppLinkGenFunc parm, which itself falls back to the cust.
    App[] oApps = oCust.getApps();
    int iMax = oApps.length;
    for (int i=0; i < iMax; i++) {
      App oA = oApps[i];
      String sGenFunc = oA.getParm("AppLinkGenFunc", null);
      oL = new Link(3, oA.getTitle(), oA.getName(), sGenFunc, null);
      oL.setDesc(oA.getDesc());
      oLst.add(oL);
    }
    
    return (Link[])oLst.toArray(new Link[oLst.size()]);
  }

  //===============================================
  Link[] makeGblLinks() {
    ArrayList oLst = new ArrayList();

    String[] sLinks = oCust.getGblLinks();
    int iMax = sLinks.length;
    for (int i=0; i < iMax; i++) {
      String sLink = sLinks[i];
      // Each entry must contain at least one ";", or sParts[1] throws
      // ArrayIndexOutOfBoundsException. Parts after the second are ignored.
      String[] sParts = sLink.split(";");
      oLst.add(new Link(4, sParts[0], sParts[1])); // Title;href
    }
    
    return (Link[])oLst.toArray(new Link[oLst.size()]);
  }

  //===============================================
  public Link[] getPageLinks(Req oR) {
    // Filters the cached page links with Link.isAuth for this request and returns a fresh array,
    // so the shared cache is never modified.
    ArrayList oLst = new ArrayList();
    
    // Internal Page requests of the form <MethClassId>.<PageId>
    Link[] oLnks = getPageLinks();
    int iMax = oLnks.length;
    for (int i=0; i < iMax; i++) {
      Link oL = oLnks[i];
      if (oL.isAuth(oR)) {
        oLst.add(oL);
      }
    }
    
    return (Link[])oLst.toArray(new Link[oLst.size()]);
  }


  /**
   * Matches a "%s<digits>%" sequence token inside a page-method title; group 2 holds the digits.
   */
  static Pattern oPSeqVbl = Pattern.compile("([%][s]([0-9]+)[%])");

  //===============================================
  public Link[] makePageLinks() { // Menu links for page meths (in sequence order) and flagged Pages
    Link oL;
  
    HashMap oMeths = oMeth.getPageMeths();
    ArrayList oLst = new ArrayList();
    TreeMap oSeq;
    
    String sTitle, sID;
    String sGenFunc = getParm("PageLinkGenFunc", null);
    int nNoSeq = 0;
    int nSeq;
    
    oSeq = new TreeMap();
    // Page methods without a title are left out of the menu.
    Iterator oI = oMeths.values().iterator();
    while (oI.hasNext()) { // For the PageMeths 
      BaseMethods.PageMeth oPM = (BaseMethods.PageMeth)oI.next();

      sTitle = oPM.getTitle();
      if (sTitle != null) {
        // Untitled-sequence entries get keys from 2000 upward, in the order the HashMap's values
        // iterate.
        nSeq = 2000 + nNoSeq++; // Unsequenced titles follow in arrival order
        
        
        Matcher oMSeqVbl = oPSeqVbl.matcher(sTitle);  // Sequence first
        if (oMSeqVbl.find()) {
          // A token such as "Orders%s2%" gives sequence 1002 and the title "Orders". The
          // replaceAll removes every token, but only the first token's number is used. Numbers 0
          // to 999 therefore sort ahead of the 2000-plus unsequenced entries.
          nSeq = Integer.parseInt(oMSeqVbl.group(2)) + 1000; 
          sTitle = sTitle.replaceAll("[%][s]([0-9]+)[%]", "");
        }
        sTitle = sTitle.replaceAll("%a", getID());
        
        
        sID = oPM.getID();
        String sPage = oPM.getPage();
        
        if (sPage == null) {
          oL = new Link(1, sTitle, sID, sGenFunc, oPM);
        } else {     
          // When the method names a page, the link target becomes "<methodID>.<page>"; otherwise
          // it is the method ID alone.
          oL = new Link(5, sTitle, sID + "." + sPage, sGenFunc, oPM); 
        }
        oL.setDesc(oPM.getDesc());
        oL.setAuth(oPM.oAuthTest); // Auth block test
        
        // TreeMap keys are compared as strings, for example "1002.x" before "2000.y". An entry
        // with the same sequence and ID as an earlier one replaces it.
        oSeq.put(nSeq + "." + sID, oL);
      }
     
    }
    
    Iterator oI2 = oSeq.values().iterator();
    while (oI2.hasNext()) { // For the PageMeths 
      oL = (Link)oI2.next();
      oLst.add(oL);
    }
    
    String sLinkText;
    String sPage;
    Iterator oI1 = oPages.values().iterator();
    // Pages with a menu method are appended after all method links, in page-name order. Each entry
    // is a kind-5 link to "<menuMeth>.<pageID>".
    while (oI1.hasNext()) {  // For the Pages in the App
      Page oPage = (Page)oI1.next();

      if (oPage.getMenuMeth() == null) {
        continue; // Must be flagged for dropdown
      }

      sLinkText = oPage.getLinkText();
      sTitle = oPage.getTitle();
      
      // The link text falls back from the page's link text to its title, then to "<pageID> link".
      // The description is always the title, which may be null.
      if (sLinkText == null) {
        sLinkText = sTitle;
      }
      if (sLinkText == null) {
        sLinkText = oPage.getID() + " link";
      }
       
      sID = oPage.getMenuMeth();
      sPage = oPage.getID();
      oL = new Link(5, sLinkText, sID + "." + sPage, sGenFunc, null);
      oL.setDesc(sTitle);
      oLst.add(oL);
    }
    
    return (Link[])oLst.toArray(new Link[oLst.size()]);
  }

  //===============================================
  public void setDBIO(DBIO oD) throws Exception {
    // Back-links the DBIO to this app, so a null argument throws after the field has already been
    // set.
    oDBIO = oD;
    oD.setApp(this);
  }
  
  //=================================================
  public DBIO getDBIO() {
    return oDBIO;
  }
  
  //===============================================
  public void setDBDef(String s) {
    sDBDef = s;
  }

  //===============================================
  public void setCacheObj(String sKey, Object oObj) { // Insert object into general cache
    // The map is created on the first insert, and an existing key is overwritten.
    if (oCache == null) {
      oCache = new HashMap<String,Object>();
    }
    oCache.put(sKey, oObj);
  }

  //===============================================
  public Object getCacheObj(String sKey, Object oDef) { // Get object from general cache (or default)
    if (oCache == null) {
      return oDef;
    }

    // containsKey distinguishes a stored null value, which is returned as null, from a missing
    // key, which returns oDef.
    if (oCache.containsKey(sKey)) {
      return oCache.get(sKey);
    }
    return oDef;
  }

  //===============================================
  public Object getCacheObj(String sKey) { // Get object from general cache
    return getCacheObj(sKey, null);
  }

  //******************************************************************
  // Calculated Value Things
  
  HashMap oCalcs;

  //===============================================
  public void setCalcers(Calc[] oCalcs) {
    // Replaces any earlier calculator map. Entries are keyed by Calc.getName, and when two share a
    // name the later one wins.
    this.oCalcs = new HashMap();
    int iMax = oCalcs.length;
    
    for (int i=0; i < iMax; i++) {
      this.oCalcs.put(oCalcs[i].getName(), oCalcs[i]);
    }
  }

  //===============================================
  public Calc getCalcValue(String sName) { // Get calculator by name
    // Returns null both before setCalcers has run and for an unknown name.
    if (oCalcs == null) {
      return null;
    }
    
    return (Calc)oCalcs.get(sName);
  }
  
  //*************************************************************************
  public interface CalcValue { // General interface
    public String getValue(
      String sParm,  // Mid field of token
      HashMap oToks, // <String,String> of token map 
      Req oR,        // Current request
      DB.Rec oRec,   // Current record type
      String sCol,   // Record column being examined for field calc
      String[] sTokParms // Expanded props for the name
    ) throws Exception;
  }
  
  //*************************************************************************
  public static class Calc {
    String sName;
    String sCalcClass;
    String sParmStr;
    CalcValue oCV;
    
    //===============================================
    public String getName() {
      // The name is derived from the class name and cached. For "com.x.Calcs$Total", splitting on
      // dots leaves "Calcs$Total", and the text after "$" gives "Total". A leading "$" is kept,
      // since nIX must be positive.
      if (sName == null) { // Guess name from Class
        String[] sParts = sCalcClass.split("\\.");
        sName = sParts[sParts.length-1];
        
        int nIX = sName.indexOf("$");
        if (nIX > 0) {
          sName = sName.substring(nIX + 1); // Extract after the $
        }
      }
      return sName;
    }
    
    //===============================================
    public void setName(String s) {
      sName = s;
    }
    
    //===============================================
    public String getCalcClass() {
      return sCalcClass;
    }
    
    //===============================================
    public void setCalcClass(String s) {
      sCalcClass = s;
    }

    //===============================================
    public String getParmStr() {
      return sParmStr;
    }
    
    //===============================================
    public void setParmStr(String s) {
      sParmStr = s;
    }
    
    //===============================================
    public String getValue(HashMap oToks, Req oR, DB.Rec oRec, String sCol, String[] sTokParms) throws Exception {
      // The implementation is created once and reused, and it is not reset by setCalcClass. The
      // class needs a no-argument constructor and must implement CalcValue. The configured
      // sParmStr is passed as the sParm argument.
      if (oCV == null) { // Lazy Class load
        Class oCls = Class.forName(sCalcClass);
        oCV = (CalcValue)oCls.newInstance();
      }
      
      return oCV.getValue(sParmStr, oToks, oR, oRec, sCol, sTokParms);
    }

  }

}
