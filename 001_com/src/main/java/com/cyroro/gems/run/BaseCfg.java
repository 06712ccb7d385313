/*
 * Base for configuration objects that carry a string parm map, created on the first setParms call.
 * Subclasses supply getParm, for example App cascades to its cust. getParmBase reads only the
 * local map, and emitParms adds its entries to a display list.
 */
package com.cyroro.gems.run;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class BaseCfg extends BaseRun implements Serializable {

	private static final long serialVersionUID = 1L;
	
	HashMap<String,String> oParms; // property string map
	
	
	//=======================================
	public void setParms(String sKey, String sValue) {  // Add the property to the parm map
		if (oParms == null) {
			oParms = new HashMap<String,String>();
		}
		
		// A later value for the same key replaces the earlier one.
		oParms.put(sKey, sValue); // Put in the map
	}
	
	//=======================================
	public String getParm(String sKey) {
		return getParm(sKey, null);
	}
	
	//=======================================
	public abstract String getParm(String sKey, String sDef); 

  //=======================================
  public String getParmBase(String sKey, String sDef) {
    if (oParms == null) {
      return sDef;
    }
    
    String sVal = oParms.get(sKey);
    // A key stored with a null value is treated as missing and yields sDef.
    if (sVal == null) {
      return sDef;
    }
    
    return sVal;
  }

  //===============================================
  public void emitParms(ArrayList<String> oLst) {
    // Nothing is added, not even the "*=Parms" row, when the map is absent or empty. Rows follow
    // HashMap iteration order, which is not sorted.
    if (oParms == null) { // no parms
      return;
    }
    
    if (oParms.size() == 0) {
      return;
    }

    oLst.add("*=Parms");
    Iterator oI = oParms.keySet().iterator();
    while (oI.hasNext()) {
      String sKey = (String)oI.next();
      String sVal = oParms.get(sKey);
      oLst.add(sKey + "=" + sVal);
    }
  }

}
