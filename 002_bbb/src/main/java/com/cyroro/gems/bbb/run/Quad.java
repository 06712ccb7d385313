package com.cyroro.gems.bbb.run;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** This little class just manages a simple tuple object
  * that can be used for storing a simple picklist record...
  * a quad of name (shown in main listbox) and
  * value ("what you get") and desc (as a tool-tip)
  * and an object (can be anything).
  */
public class Quad
	{
	String sName, sValue, sDesc;
	Object oObj; //possible "other use" object
  boolean bSelected; //for editable pick lists
	public String getName() { return(sName); }
	public String getValue() { return(sValue); }
	public String getDesc() { return(sDesc); }
	public Object getObj() { return(oObj); }
	public String setName(String s) { sName = s; return(s); }
	public String setValue(String s) { sValue = s; return(s); }
	public String setDesc(String s) { sDesc = s; return(s); }
 	public Object setObj(String s) { oObj = s; return(oObj); }
	
	public Quad(String sName, String sValue, String sDesc, Object oObj)
		{
		this.sName = sName;
		this.sValue = sValue;
		this.sDesc = sDesc;
		this.oObj = oObj;
		}	
	
	public Quad(String sName, String sValue, String sDesc)
		{ this(sName, sValue, sDesc, null); }
	public Quad(String sName, String sValue)
		{ this(sName, sValue, null, null); }
  public Quad setSelected(boolean bSelected)
    { this.bSelected = bSelected; return(this); }
  public boolean isSelected() { return(bSelected); }
		
	public String emit() { return(emit(';')); }
	/**
	 * Writes name and value, plus desc only when desc is non-null. ("Smith","12","jsmith") with
	 * ';' gives "Smith;12;jsmith". A null name or value is written as "null".
	 */
	public String emit(char cFldSep)
		{
		StringBuffer oSB = new StringBuffer();
		oSB.append(getName());
		oSB.append(cFldSep);
		oSB.append(getValue());
		if (getDesc() != null)
			{
			oSB.append(cFldSep);
			oSB.append(getDesc());
			}
		return(oSB + "");
		}
	
	//This is a general trick that can be used to emit an array
	//of quads into a string, with normal delimiters
	public static String emit(Quad oQs[], char cFldSep, char cRecSep)
		{
		// A null array gives "[EMPTY]"; an empty array gives "".
		if (oQs == null) return("[EMPTY]");
		
		StringBuffer oSB = new StringBuffer();
		for (int i=0, iMax=oQs.length; i<iMax; i++)
			{
			Quad oQ = oQs[i];
			if (i != 0) oSB.append(cRecSep);
			oSB.append(oQ.emit(cFldSep));
			}

		return(oSB + "");
		}
	
	/**
	 * Uses '/' between fields and ';' between records, e.g. "A/1;B/2".
	 */
	public static String emit(Quad oQs[])
		{ return(emit(oQs, '/', ';')); }
	
  //make a list of files matching the given filename pattern,
  //Files are in NEWEST-oldest order so you always get a default.
	public static Quad[] makeDirList(String sStart, String sEnd,
    boolean bNewest)
   throws Exception
    {
    // sStart is a directory plus a filename prefix: "/data/rep" lists "/data" for names starting
    // with "rep". sStart must contain File.separator or substring throws.
    String sDir = sStart.substring(0, sStart.lastIndexOf(File.separator));
    String sPref = sStart.substring(sDir.length()+1);
    File oDir = new File(sDir);
    String sFiles[] = oDir.list();
    // Returns null when the directory cannot be listed; no matching files gives an empty array.
    if (sFiles == null) return(null);
    ArrayList oLst = new ArrayList();
    for (int i=0, iMax=sFiles.length; i<iMax; i++)
      {
      String sFile = sFiles[i];
      if (sFile.startsWith(sPref) && sFile.endsWith(sEnd))
        oLst.add(sFile);
      }
    String oXs[] = (String[])oLst.toArray(new String[oLst.size()]);
    // Sorts names in descending order. The first entry is the newest only when file names sort
    // chronologically.
    Arrays.sort(oXs, Collections.reverseOrder());
    Quad oQs[] = new Quad[oXs.length];
    for (int i=0, iMax=oXs.length; i<iMax; i++)
      {
      String sName = oXs[i];
      //don't include the dir path in name
      Quad oQ = new Quad(sName, sName);
      if (i == 0) oQ.setSelected(true); //first one is default
      oQs[i] = oQ;
      }
    return(oQs);
     }
  }
