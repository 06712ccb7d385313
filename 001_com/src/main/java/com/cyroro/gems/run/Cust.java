/*
 * Holds one customer's configuration within a Site. Apps are kept both in a name-keyed map for
 * lookup and in an insertion-ordered list for init, refresh and emit. File paths and the web
 * reference are derived from the site's settings and cached on first use. emit writes this
 * customer's HTML table and then each app's own output. Both the path parser setter and refresh
 * change the site's parser, so they affect the shared Site.
 */
package com.cyroro.gems.run;

import com.cyroro.gems.utl.CU;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class Cust extends BaseCfg implements Serializable { 
	
	private static final long serialVersionUID = 1L; 

	String			  sName; 
	String			  sTitle; 
	String			  sCustFileBase; 
	String			  sCustFrame; 
	String			  sPathParse; 
	Site			  oSite; 
	String[]		  sLinks; 

	TreeMap  <String, App> oApps     = new TreeMap<String, App>(); 
	ArrayList<App>	    oAppLst  = new ArrayList<App>(); 
	HashMap			  oParms;
	String			  sCustRef;
	ArrayList 		  oLogCfg;
	
	public Cust() { 
	} 
	
	public void setSite(Site oSite) { 
		this.oSite = oSite; 
	} 
	
	public Cust(Site oSite, String sName) { 
		this.oSite = oSite; 
		this.sName = sName; 

		// The new App is given this customer and its name, and is registered under the name the
		// App itself reports.
		App oApp = new App(this, sName); 

		oApps.put(oApp.getName(), oApp); 
		oAppLst.add(oApp); 
	} 
		
	public void init() throws Exception { 
		App[] oAs = getApps(); 
		
		if (oAs == null) { 
			return; 
		} 
		
		int iMax = oAs.length; 

		for (int i = 0;i < iMax; i++) { 
			App oA = oAs[i]; 
			oA.init(); 
		} 
		
		return; 
	} 
	
	/**
	 * Entries are kept as "key=value" strings in call order. getLoggerCfg returns null until the
	 * first call here.
	 */
	public void setLogger(String sKey, String sValue) { 
		if (oLogCfg == null) { 
			oLogCfg = new ArrayList(); 
		} 
		
		oLogCfg.add(sKey + "=" + sValue); 
	} 
	
	public String[] getLoggerCfg() { 
		if (oLogCfg == null) { 
			return null; 
		} 
		
		return (String[])oLogCfg.toArray(new String[oLogCfg.size()]); 
	} 
	
	public String getName() { 
		return sName; 
	} 
	
	public void setName(String sName) { 
		this.sName = sName; 
	} 
	
	public void setTitle(String sTitle) { 
		this.sTitle = sTitle; 
	} 
	
	public void setApps(App[] oAs) throws Exception { 
		int iMax = oAs.length; 

		for (int i = 0;i < iMax; i++) { 
			App oA = oAs[i]; 
			// Null entries are skipped. A name that is already present replaces the earlier App in
			// the map, but both stay in the list.
			if (oA != null) { 
				oA.setCust(this); 
				oApps.put(oA.getName(), oA); 
				oAppLst.add(oA); 
			}
		}

		return; 
	} 
	
	public String getParm(String sKey, String sDef) { 
		return getParmBase(sKey, sDef); 
	} 
	
	public String getCustFileBase() { 
		if (sCustFileBase != null) { 
			return sCustFileBase; 
		} 
		
		// For example, a site base of "/srv/webapps" and the name "Acme" give "/srv/webapps" +
		// separator + "web-acme".
		sCustFileBase = oSite.getFileBase() + sSep + "web-" + sName.toLowerCase(); 

		return sCustFileBase; 
	} 
	
	public void setCustFileBase(String sCustFileBase) { 
		this.sCustFileBase = sCustFileBase; 
	} 
	
	public String getCustFrame() { 
		return sCustFrame; 
	} 

	public void setCustFrame(String sCustFrame) { 
		this.sCustFrame = sCustFrame; 
	} 

	public String getPathParse() { 
		return sPathParse; 
	} 

	public void setPathParse(String sPathParse) throws Exception { 
		this.sPathParse = sPathParse; 
		oSite.setPathParser(sPathParse); 
		return; 
	} 

	public App findApp(String sApp) { 
		return oApps.get(sApp); 
	} 

	void refresh() throws Exception { 
		// The site gets a fresh PathParse before the apps refresh, so each App.refresh starts from
		// an empty parser.
		oSite.oPP = new PathParse(); 
		
		App[] oApps = getApps(); 
		int iMax = oApps.length; 

		for (int i = 0;i < iMax; i++) { 
			App oApp = oApps[i]; 
			oApp.refresh(this); 
		} 
		
		return; 
	} 

	public String getCustRef() throws Exception { 
		if (sCustRef != null) { 
			return sCustRef; 
		} 
		
		String sBase = getCustFileBase(); 
		
		// 
		// +--------------------+ 
		// | Backward Reference | 
		// +--------------------+ 
		// 
		
           sBase = sBase.replace('\\', '/');
        // Backslashes are turned into "/" first, so the search also works on Windows paths. With
        // "/srv/webapps/web-acme" and sWebAppLocn "webapps", nIX is 4 and the result is
        // "/web-acme".
        int nIX = sBase.indexOf("/" + oSite.sWebAppLocn); 
		
		if (nIX < 0) { 
			throw CU.e("Bad CustRef:" + sBase); 
		} 
		
		sCustRef = sBase.substring(nIX + 1 + oSite.sWebAppLocn.length()); 
		
		return sCustRef; 
	} 

	public  String getID() { 
		// The result takes the form "Cust.<hashCode>[<siteID>.<name>]", which anchors splits into
		// two links.
		return getRef() + "[" + oSite.getID() + "." + sName + "]"; 
	} 

	public String getRef() {                          
		return "Cust." + hashCode(); 
	} 

	App[] oAppTbl = null; 
	/**
	 * The array is built once from oAppLst and then reused. Apps added by setApps after the first
	 * call do not appear in it.
	 */
	public  App[] getApps() {
        if (oAppTbl != null) { 
			  return oAppTbl; 
		  } 

        oAppTbl = oAppLst.toArray(new App[oAppLst.size()]); 
        
        return oAppTbl; 
	 } 

	boolean bDevpMode; 
	public  boolean isDevp() {
           return bDevpMode; 
    } 
    
    public void setDevpMode(boolean bDevpMode) { 
		 this.bDevpMode = bDevpMode; 
	 } 

	public String emit() { 
		StringBuffer oSB  = new StringBuffer(); 
		ArrayList    oLst = new ArrayList(); 
		
		oLst.add("Title=" + sTitle); 
		oLst.add("PathParse=" + sPathParse); 
		oLst.add("DevpMode=" + bDevpMode); 
		
		emitParms(oLst); 
		
		// The "*" key makes the inherited toTable write a bold heading row. After it comes one row
		// for each app, linking to that app's ID parts.
		oLst.add("*=App Objects"); 

		App[] oAs  = getApps(); 
		int   iMax = oAs.length; 

		for (int i = 0;i < iMax; i++) { 
			App oA = oAs[i]; 
			oLst.add(oA.getName() + "=" + anchors(oA.getID())); 
		} 

		oSB.append(toTable(oLst)); 

		iMax = oAs.length; 
		for (int i = 0;i < iMax; i++) { 
			App oA = oAs[i]; 
			oSB.append(oA.emit()); 
		} 
		
		return oSB + ""; 
	} 
    
    /**
     * An empty array stands in for unset links, so callers can loop over the result without
     * checking for null.
     */
    public String[] getGblLinks() { 
		if (sLinks != null) { 
			return sLinks; 
		} 
		
		return new String[0]; 
	} 
	
	public void setGblLinks(String[] sLinks) { 
		this.sLinks = sLinks; 
	} 
    
    
}
