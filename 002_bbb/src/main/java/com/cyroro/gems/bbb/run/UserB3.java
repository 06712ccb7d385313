package com.cyroro.gems.bbb.run;

import com.cyroro.act.ACT;
import com.cyroro.gems.bbb.B3;
import com.cyroro.gems.bbb.gdo.GdoSysUsers;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.run.User;
import com.cyroro.gems.utl.CU;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A logged-in or guest user: uid, display name, role string and the act and edit-content rights.
 * Role numbers are stored after subtracting nBias.
 */
public class UserB3 extends User implements Serializable {
	private static final long serialVersionUID = 1L;
	int nUid;
	String sName;
	String sRoleStr;
	String sEmail;
	String sPassword;	
	/**
	 * Offset subtracted from role numbers before they enter the role string, so role 960005 is
	 * stored as "/5/". hasRole(int) subtracts the same offset.
	 */
	static int nBias = 960000;
	UserB3 oActAs;
	String sActorStr;

	static volatile UserB3 oDummy;
	boolean bForceReset  = false;	// password needs to be reset
	boolean bCanAct = false;
	boolean bCanEditContent = false;
	
	/**
	 * Builds the user from its record. A stored password starting with "#" sets the reset flag.
	 * B3.kxSysAdmin gets "/0/" without a link lookup. Any user whose role string is exactly "/0/"
	 * becomes SuperUser, and getUserRoleStr also returns "/0/" when the link control record is
	 * lost.
	 */
	UserB3 populate(B3Req oR, GdoSysUsers oGSU) throws Exception {
		
		super.init( new String[] { String.valueOf( oGSU.getGekID() )}, oR.getApp(), String.valueOf( oGSU.getGekID() ) );
		nUid = oGSU.getGekID();
		sName = oGSU.getFirstName() + " " + oGSU.getLastName();
		sEmail = oGSU.getEmail();
		sPassword = oGSU.getPassword();
		if (sPassword != null && sPassword.startsWith( "#" )) {
			bForceReset = true;
		}
				
		if (nUid == B3.kxSysAdmin) {
			sRoleStr = "/0/";
		} else {
			sRoleStr = getUserRoleStr( oR, nUid );
		}
		if (sRoleStr.equals("/0/")) {
			setSuperUser( true );
		}
		return this;
	}

	public boolean canAct() {
		return bCanAct;
	}
	
	public boolean canEditContent() {
		return bCanEditContent;
	}
	
	/*
	* Get string representing roles in which a user participates.  
	* The user role always comes first.  If the link control record is lost, return "/0/".
	* Return format "/nnn/" where nnn = the role number
	*/
	public static String getUserRoleStr(B3Req oR, int nUid) throws Exception {
		
		try {
			ACT.LinkReq oLR1 = oR.getLinkReq( "UserGroups" );
			// Two link steps: user to groups, then all those groups to roles.
			ACT.Link [] oGrps = oR.getLinks( oLR1, new int[] { nUid }, new int[] { B3.klUserGroup });
			int [] nGrps = new int[ oGrps.length ];
			for (int i=0, iMax= oGrps.length; i<iMax; i++) {
				nGrps[i] = oGrps[i].nChild;
			}
			ACT.LinkReq oLR2 = oR.getLinkReq( "GroupRoles" );
			ACT.Link[] oRoles = oR.getLinks( oLR2, nGrps, new int[] { B3.klGroupRole } );
			oR.log4j("User="+nUid+" grps="+oGrps.length+" roles="+oRoles.length);
			// Sorting by child puts repeated roles next to each other, so the nPrevRole check
			// keeps one copy of a role reached through several groups.
			Arrays.sort(oRoles, new ACT.SortLinksByChild() );
			int nPrevRole = -1;
			StringBuffer oSB = new StringBuffer();
			// Example: user role 960001 and group roles 960003 and 960007 give "/1/3/7/".
			oSB.append( "/" +(B3Req.oPermit.getUserRole() - nBias) );	// ensure user role stored first
			for (int i=0, iMax=oRoles.length; i<iMax; i++) {
				ACT.Link oRole = oRoles[i];
				if (oRole.nChild != nPrevRole) {
					nPrevRole = oRole.nChild;
					oSB.append( "/" );
					oSB.append( "" + (nPrevRole - nBias) );
				}
			}
			oSB.append( "/" );
			return oSB.toString();
		} catch (ACT.LostLinkControlRecord oLLCR) {
			return "/0/";
		} catch (Exception oEx) {
			throw oEx;
		}
	}
	
	/**
	 * Shared guest user with the anonymous uid, the name "Guest" and only the anonymous role. Once
	 * oDummy is set, calls return it without building a new one.
	 */
	static UserB3 getDummy() {
		if (oDummy != null) {
			return oDummy;
		}
		synchronized (Permit.class) {
			UserB3 oU = new UserB3();
			oU.nUid = B3Req.oPermit.getAnonUser().getGekID();
			oU.sName = "Guest";
			oU.sRoleStr = "/" + (B3Req.oPermit.getAnonRole() - nBias) + "/";
			oDummy = oU;
		}
		return oDummy;
	}
	
	public String getName() {
		return sName;
	}
	
	public String getEmail() {
		return sEmail;
	}
	
	public String getPassword() {
		return sPassword;
	}
	
	public int getUid() {
		return nUid;
	}
		
	public String getRoleStr() {
		return sRoleStr;
	}
	
	public String getActorStr() {
		return sActorStr;
	}
	
	public UserB3 getActAs() {
		return oActAs;
	}
	
	public boolean isForceReset() {		// Flag set when the user must reset the password
		return bForceReset;
	}
	
	public void setActorStr( String sActorStr) {
		this.sActorStr = sActorStr;
	}
	
	/*
	 * Save reference to the user to act as.  Acting as oneself clears it.
	 */
	public void setActAs( UserB3 oActAs ) {
		this.oActAs = oActAs;
		if (this.oActAs != null && oActAs.nUid == this.nUid) {
			this.oActAs = null;
		}
	}
	
	/**
	 * Takes the unbiased role number. Slashes on both sides keep 5 from matching inside "/15/".
	 */
	public boolean hasRole( int nRole ) throws Exception {
		StringBuffer oSB = new StringBuffer( "/" );
		oSB.append( nRole-=nBias );
		oSB.append( "/" );
		String sKey = oSB.toString();
		if (sRoleStr.indexOf( sKey  ) >= 0) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Takes the role already reduced by nBias, as text.
	 */
	public boolean hasRole( String sRole ) throws Exception {
		if (sRoleStr.indexOf( "/" + sRole + "/" ) >= 0) {
			return true;
		} else {
			return false;
		}
		
	}
	
	
	/*
	 * Log in a user by userid and password.
	 * Return null and set a message when the record is missing or the password does not match.
	 * On success, set the act and edit-content rights, apply SuperUser by IP and
	 * write the auto-relog cookie.
	 */
	public static User login( B3Req oR, String sUserID, String sPassword ) throws Exception {
		GdoSysUsers oGSU = (GdoSysUsers) oR.fetch( GdoSysUsers.class, sUserID );
		if (oGSU == null) {
			oR.setMessage( "Userid " + sUserID + " not found.  Login request failed" );
			return null;
		}
		
		UserB3 oU = new UserB3().populate( oR, oGSU );
		if (!checkPassword( oR, oU, sPassword, oGSU )) {
			oR.setMessage( "Userid " + sUserID + " password match failure.  Login request failed" );
			return null;
		}

		// The user sits on the request only during the access checks below. It is removed again
		// before returning, so callers get it from the return value.
		oR.setUser( oU );
		oR.log4j("Populate RoleStr=" + oU.sRoleStr + " uid=" + oU.nUid + " " + oU.sName + " bias=" + nBias);
		int nCanAct = oR.getOtherLockID( "can.act");
		if (oR.canAccessNoAct( nCanAct )) {
			oU.bCanAct = true;
		}
		int nCanEditContent = oR.getOtherLockID( "can.edit.content" );
		if (oR.canAccessNoAct( nCanEditContent )) {
			oU.bCanEditContent = true;
		}
		oR.log4j("CanAct=" + nCanAct + "/" + oU.bCanAct + " CanEditContent=" + nCanEditContent + "/" + oU.bCanEditContent );
		
		String sSuperUserIP = oR.getApp().getParm( "SuperUser" );
		if (sSuperUserIP != null) {
			// The SuperUser parameter may list several addresses separated by whitespace, commas
			// or semicolons. Each must equal the remote address exactly.
			if (java.util.Arrays.asList(sSuperUserIP.split("[\\s,;]+")).contains(oR.getReq().getRemoteAddr())) {	// one of the addresses listed
				System.out.println( "SuperUser by IP in effect for user " + oU.nUid + " " + oU.sName );
				oU.setSuperUser( true );
			}
		}
		
		oR.setUser( null );
		// The cookie carries the userid. logout overwrites it with "*".
		CookieB3 oC = CookieB3.createCookie( "bbb-auto-relog" );
		oC.addPair( "id", sUserID );
		oC.writeCookie( oR );
		return oU;
	}

	/*
	 * Set a new password.
	 */
	public void newPassword( B3Req oR, String sPassword ) throws Exception {
		String sEncPass = ((Methods) oR.getCust().findApp("Bbb").getMeth()).encryptPassword(oR, sPassword);
		updatePassword(oR, sEncPass);
		// Cleared only after updatePassword succeeds. A failed update throws and leaves the flag
		// set.
		this.bForceReset = false;
	}


	/*
	 * Compare the password entered (sPassword) with the stored password.
	 * A stored ".." accepts any text (visitor login).
	 * A stored password beginning with "." is compared as plain text.
	 * A stored password beginning with "#" is a temporary plain text password; a match forces a reset.
	 * Otherwise the entered password is encrypted and compared to the stored one.
	 */
	private static boolean checkPassword( B3Req oR, UserB3 oU, String sPassword, GdoSysUsers oGSU ) throws Exception {
		String sPass = oGSU.getPassword();
		oR.log4j( "Console=*** stored=*** gsu=" + oGSU.getGekID() );
		if (sPass == null) {
			return false;
		}
		// Checked before the "." rule because ".." also starts with ".".
		if (sPass.equals("..")) {	//anon login
			String sMsg = "Visitor login " + sPassword;
			oR.log4j( sMsg );
			System.out.println( sMsg );
			return true;
		} 
		if (sPass.startsWith( "." )) {
			return sPass.substring(1).equals( sPassword );
		}
		// A "#" password that does not match falls through to the encrypted comparison.
		if (sPass.startsWith( "#" ) && sPass.substring(1).equals( sPassword )) {	//console temp passwrd
			oU.bForceReset = true;
			return true;
		}
		
		String sEncPass = ((Methods) oR.getCust().findApp("Bbb").getMeth()).encryptPassword(oR, sPassword);
		oR.log4j( "encoded:*** console=*** stored=*** gsu=" + oGSU.getGekID() );
		return sPass.equals(sEncPass);
	}
	
	
	/*
	 * Mark the current password as temporary by prepending a hash mark '#'.
	 * Nothing is done when the password already begins with '#' or '.'.
	 */
	public void resetPassword( B3Req oR ) throws Exception {
		if (sPassword.startsWith("#")) {
			return;
		}
		if (sPassword.startsWith(".")) {
			return;
		}
		// The record is updated before the field, so a failed update leaves sPassword unchanged.
		updatePassword( oR, "#" + sPassword );
		sPassword = "#" + sPassword;
	}
	

		
	private void updatePassword( B3Req oR, String sNewPass ) throws Exception {
		// Read for update, then written back with the record's timestamp. Any status that is not
		// good raises an exception.
		ACT.Status oS = oR.getACT().readItemForUpdate( GdoSysUsers.class, nUid );
		if (!oS.isGOOD()) {
			throw CU.e( "Cannot read GdoSysUsers " + nUid + " status=" + oS.emitStatus() );
		}
		GdoSysUsers oGSU = (GdoSysUsers) oS.oItem;
		oGSU.setPassword( sNewPass );
		oS = oR.getACT().updateItem( oGSU, oGSU.getGekRawUTS() );
		if (!oS.isGOOD()) {
			throw CU.e( "Cannot update GdoSusUsers " + nUid + " status=" + oS.emitStatus() );
		}
	}

	/*
	 * Logout the user.  Invalidate the relog cookie to ensure user is logged out.
	 */
	public void logout( Req oRP ) throws Exception {
		B3Req oR = (B3Req) oRP;
		CookieB3 oC = CookieB3.findCookie( oR, "bbb-auto-relog" );
		// With no cookie present, nothing is written.
		if (oC == null) {
			return;
		}
		oC.addPair( "id", "*" );
		oC.writeCookie( oR );
	}
	
	
	static GdoSysUsers getUserRec( B3Req oR, String sUserID ) throws Exception {
		return (GdoSysUsers) oR.fetch( GdoSysUsers.class, sUserID );
	}
	
	/**
	 * No password check; returns false only when the record is missing. Unlike login, the user
	 * stays set on the request, and the SuperUser by IP and cookie steps are not repeated.
	 */
	public static boolean relogin( B3Req oR, String sUserID ) throws Exception {
		GdoSysUsers oGSU = getUserRec( oR, sUserID );
		if (oGSU == null) {
			return false;
		}
		UserB3 oU = new UserB3().populate( oR, oGSU );
		oR.setUser( oU );
		oU.bCanAct = oR.canAccessNoAct( oR.getOtherLockID( "can.act" ) );	// as login() sets them
		oU.bCanEditContent = oR.canAccessNoAct( oR.getOtherLockID( "can.edit.content" ) );
		oR.log4j( "Executed relogin facility for " + sUserID );
		return true;
	}
	
	public static UserB3 makeUserB3( B3Req oR, int nUid ) throws Exception {
		GdoSysUsers oGSU = (GdoSysUsers) oR.fetch( GdoSysUsers.class, nUid );
		if (oGSU == null) {
			throw CU.e( "Lost record for " + nUid );
		}
		return new UserB3().populate( oR, oGSU );
	}
	/**
	 * Create a user from the user record selected by either a userID or email address.
	 * @param oR
	 * @param sUserID
	 * @param sEmail (used only when sUserID is NULL)
	 * @return User object or null if no record found
	 * @throws Exception
	 */
	public static UserB3 makeUserB3( B3Req oR, String sUserID, String sEmail ) throws Exception {
		ACT.Filter[] oFs = new ACT.Filter[1];
		if (sUserID != null) {
			oFs[0] = new ACT.Filter( "Userid", ACT.FOP.koEQ, sUserID );
		} else {
			oFs[0] = new ACT.Filter( "Email", ACT.FOP.koEQ, sEmail );
		}
		ACT.Status oS = oR.getACT().viewSelectedItems( GdoSysUsers.class, oFs );
		if (!oS.isGOOD()) {
			return null;
		}
		// More than one match is an error. No match or a failed query gives null.
		if (oS.oItems.length > 1) {
			throw CU.e( "Expected 1 User to satisfy query, have=" + oS.oItems.length );
		}
		if (oS.oItems.length == 0) {
			return null;
		}
		GdoSysUsers oGSU = (GdoSysUsers) oS.oItems[0];
		if (oGSU == null) {
			return null;
		}
		// Rebuilt through the uid, so the record is fetched a second time.
		return UserB3.makeUserB3(oR, oGSU.getGekID());
	}
	
	
}
