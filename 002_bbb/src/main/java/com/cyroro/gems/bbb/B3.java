/*
 * Holds the integer and string constants shared across the package, grouped by a short letter
 * prefix. It also turns a link-type name such as "klGroupRole" into its value through a map that
 * is built once, on first use.
 */
package com.cyroro.gems.bbb;

import com.cyroro.gems.utl.CU;

import java.util.HashMap;

	/**
	 * Each klPerm value is klPermissionsBase plus flag bits, with klPermCre 1, klPermRead 2,
	 * klPermUpdt 4 and klPermDel 8, so klPermCRUD is 0x1B58 + 1 + 2 + 4 + 8 = 0x1B67. kfAuthor
	 * through kfActor are likewise separate bits.
	 */
	public final class B3
	{
/**
 * B3 bbbase constant values and utilities
 */

public static final int kaDefault = 0x00,
						kbSafeHTML =  0x00,			kbSafeWiki = 0x01,			kbRawHTML = 0x02,			kbRawWiki = 0x03,
						kcBasic = 0x01,				kcStorage = 0x02,			kcComplex = 0x03,			kcRelational = 0x04,
						keDefault = 0x00,			keAll = 0x01,				keHeader = 0x02,			keFooter = 0x03,
													keFields = 0x04,			keToken = 0x05,
						kfAuthor = 0x01,			kfCoordinator = 0x02,		kfCanAct = 0x04,			kfActor = 0x08,
						klUserGroup = 0x03E9,		klGroupRole = 0x03EA,		klFlagged = 0x03EB,	
						klPermissionsBase = 0x1B58,
						klPermCre = 0x1B59,			klPermRead = 0x1B5A,		klPermUpdt = 0x1B5C,		klPermDel = 0x1B60,
						klPermCxxx = 0x1B59,		klPermCRxx = 0x1B5B,
						klPermCxUx = 0x1B5D,		klPermCRUx = 0x1B5F,		klPermCxxD = 0x1B61,		klPermCRxD = 0x1B63,
						klPermCxUD = 0x1B65,		klPermCRUD = 0x1B67,		klPermxxxx = 0x1B58,		klPermxRxx = 0x1B5A,
						klPermxxUx = 0x1B5C,		klPermxRUx = 0x1B5E,		klPermxxxD = 0x1B60,		klPermxRxD = 0x1B62,
						klPermxxUD = 0x1B64,		klPermxRUD = 0x1B66,		klLocked = 0x1B68,
						koVeryStable = 0x01,		koStable = 0x02,
						kvManual = 0x01,			kvBuilder = 0x02,
						kwText = 0x01,				kwSubmit = 0x02,			kwHidden = 0x03,
						kwTextArea = 0x04,			kwSelect = 0x05,			kwRadio = 0x06,
						kwCheckBox = 0x07,			kwButton = 0x08,			kwUpload = 0x09,			kwPassword = 0x0A,
						kwLabel = 0x0B,				kwAlert = 0x0C,				kwMsgArea = 0x0D,			kwLink = 0x0E, kwHTML = 0x0F,
						kyString = 0x01,			kyInteger = 0x02,			kyBoolean = 0x03,			kyProperties = 0x04, kyText = 0x05,
						ktSysRoles = 0x60;

public static final int kmSysRoles = 10000;
public static final int kxSysOwner = 1000000000, kxSysAdmin = 1000000001;

/**
 * HTML fragment whose link calls BBB.showLikeHelp() on click and returns that call's result to the
 * browser.
 */
public static final String sSqlLikeHelp = "Match uses <a href=# onClick='return BBB.showLikeHelp();'>SQL&nbsp;Like</a> construct.";

private B3(){	}	// just a constants bucket

static HashMap oLinkTypes;
public static int getLinkType(String sKey) throws Exception
{
	// The map is built from B3's class and the "kl" prefix on the first call, and every later call
	// reuses it.
	if ( oLinkTypes == null ) oLinkTypes = CU.makeKeyMap(B3.class, "kl");
	Integer oInt = (Integer)oLinkTypes.get(sKey);
	// An unknown name, null included, gives -1, which no kl constant uses because all of them are
	// positive.
	if ( oInt == null ) return -1;
	return oInt.intValue();
}

}
