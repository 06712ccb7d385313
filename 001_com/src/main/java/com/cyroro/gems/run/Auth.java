/*
 * Holds an App's user-lookup settings and tests permission masks against a request's security
 * string. App.setAuth calls setApp, which loads the user class and instantiates the security-key
 * maker by reflection, so setUserClass must be called before setAuth to take effect. The static
 * isAuth lets super users through and otherwise searches for the slash-wrapped mask.
 */
package com.cyroro.gems.run;

import com.cyroro.gems.utl.CU;

import java.util.ArrayList;
import java.util.HashMap;

public class Auth extends BaseRun {
	App oApp;
	
	String sUserClass = "com.cyroro.gems.run.User"; // Define concrete User obj
	String sUserSQL = "select * from Users where UserID = ?";
	String sDefUsers = "";
	
	Class oUserCls;
	HashMap oStrUsers;

	//===============================================
	@Override
	public String getID() {
	  return getRef();
	}
  
  //===============================================
  @Override
  public String getRef() {
    return "Auth." + hashCode();
  }

	String sRoleView = "ViewRolesAccessSet";
	String sUserMapView = "ViewUsersRoles";
	
	/**
	 * The "$" form is the binary name Class.forName needs for a nested class.
	 */
	String sSecKeyClass = "com.cyroro.gems.act.Act$MakeSecurityKey";
	MakeSecurityKey oMSK;
	
	//===============================================
	public void setApp(App oA) throws Exception {
		oApp = oA;
		
		// Only the Class object is kept; a missing class throws ClassNotFoundException here, so
		// setAuth fails.
		oUserCls = Class.forName(sUserClass);
		
		Class oCls = Class.forName(sSecKeyClass);
		oMSK = (MakeSecurityKey)oCls.newInstance();
	}
	
	//===============================================
	public void setUserClass(String s) {
		sUserClass = s;
	}
	
	//===============================================
	public void setUserSQL(String s) {
		sUserSQL = s;
	}
	
	//===============================================
	public void setDefUsers(String s) {
		sDefUsers = s;
	}
  
  //===============================================
	public String emit() {
		StringBuffer oSB = new StringBuffer();
		ArrayList<String> oLst = new ArrayList<String>();
		oLst.add("Class=" + getClass().getName());
		oLst.add("UserClass=" + sUserClass);
		oLst.add("UserSQL=" + sUserSQL);
		oLst.add("DefUsers=" + sDefUsers);
    
		oSB.append(toTable(oLst));
		
		return oSB.toString();
	}

  //===============================================
  public User isUserValid(Req oR, String sUserID, String sPassword) throws Exception {
    // Wraps the single user ID in a one-element array for the array overload.
    return isUserValid(oR, new String[] { sUserID }, sPassword);
  }
	
	//===============================================
	public User isUserValid(Req oR, String[] sParms, String sPassword) throws Exception {
	  throw CU.e("No longer implemented. Must ovveride");
	}
		
	//===============================================
	public static boolean isAuth(Req oR, String sMask) throws Exception { // Test /<mask>/ in User Security string, super users always pass
		  User oU = oR.getUser();
			if (oU != null && oU.isSuperUser()) {
				return true;
			}
			
      // Wrapping in slashes stops partial matches. For example, "/useapp.Sales/" is found in
      // "/admin/useapp.Sales/" but not in "/useapp.Sales2/".
      sMask = "/" + sMask + "/";
		String sSecurity = oR.getUserSecurity();
		oR.log("isAuth mask=" + sMask + " secstr=" + sSecurity);
		
		if (sSecurity.indexOf(sMask) >= 0) {
			return true;
		}
		return false;
	}
	
	//***************************************************
	public interface MakeSecurityKey {
		public String getSecurityKey(Req oR, User oU, String sFill1, String sFill2) throws Exception;
		
	}
}
