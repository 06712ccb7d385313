/*
 * Base for objects that describe themselves as HTML. Subclasses supply an ID and a reference.
 * anchors turns each bracket-separated part of the ID into a link. toTable writes a titled table
 * whose anchor name is the reference, so other tables can link to it.
 */
package com.cyroro.gems.run;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseRun { 

	String sSep     = String.valueOf(File.separatorChar); 
	String sPathSep = String.valueOf(File.pathSeparatorChar); 
	HashMap oParms  = new HashMap(); 

	public abstract String getID(); 
	public abstract String getRef(); 

	public String getRefID() { 
		return anchors(getID()); 
	} 

	/**
	 * Every piece before a "[" becomes a link to itself, followed by the "[". The text after the
	 * last "[" is copied as it is. For example, "Cust.7[S.x]" gives "<a
	 * href=#Cust.7>Cust.7</a>[S.x]". An ID with no "[" becomes one link.
	 */
	public String anchors(String sID) { 
		StringBuffer oSB = new StringBuffer(); 
		int nPos = 0; 

		while (true) { 
			int nIX = sID.indexOf("[", nPos); 

			if (nIX < 0) { 
				if (nPos == 0) { 
					oSB.append("<a href=#" + sID + ">" + sID + "</a>"); 
				} 
				else { 
					oSB.append(sID.substring(nPos)); 
				} 
				
				return oSB + ""; 
			} 

			String sFld = sID.substring(nPos, nIX); 
			oSB.append("<a href=#" + sFld + ">" + sFld + "</a>["); 
			nPos = nIX + 1; 
		} 

	} 

	public String toString() { 
		String[] sParts = getClass().getName().split("\\."); 
		return sParts[sParts.length - 1] + "[" + getID() + "]"; 
	} 

	public String toTable(ArrayList oLst) { 
		StringBuffer oSB = new StringBuffer(); 
		
		oSB.append("<a name=" + getRef() + ">\r\n"); 
		oSB.append("<br><table border=1>\r\n"); 
		oSB.append("<tr><td colspan=2 align=center><b>" + getRefID() + "</b></td></tr>\r\n"); 

		int iMax = oLst.size();  
		
		for (int i = 0;i < iMax; i++) { 
			String sLine  = (String)oLst.get(i); 

			// Only the first "=" splits a line. A line with no value gives a single cell, a key of
			// "*" gives a bold centred heading, and anything else gives a key cell and a value
			// cell.
			int	   nIX    = sLine.indexOf("="); 
			String sPart1 = sLine; 
			String sPart2 = ""; 
			
			if (nIX >= 0) { 
				sPart1 = sLine.substring(0, nIX); 
				sPart2 = sLine.substring(nIX + 1); 
			} 
			
			if (sPart2.length() == 0) { 
				oSB.append("<tr><td>" + sPart1 + "</td></tr>\r\n"); 
			} 
			else { 
			if (sPart1.equals("*")) { 
				oSB.append("<tr><td colspan=2 align=center><b>" + sPart2 + "</b></td></tr>\r\n"); 
			} 
			else { 
				oSB.append("<tr><td>" + sPart1 + "</td><td>" + sPart2 + "</td></tr>\r\n"); 
			}} 
		} 
		
		oSB.append("</table><br>\r\n"); 
		
		return oSB + ""; 
	} 

}
