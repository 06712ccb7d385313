package com.cyroro.gems.bbb.htm;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.Token;
import com.cyroro.gems.utl.CU;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Builds an HTML form from widgets plus an optional hidden token, rendered by emit in parts.
 * Instances come only from makeForm.
 */
public class Form {
  B3Req oR;
  Token oTok;
  String sName;
  String sAction;
  String sMethod;
  String sDomClass;

  //************************************************************************************************
  private Form(B3Req oR) {
    this.oR = oR;
  }

  /**
   * Less specific convenience. Should set oR always tho!
   * @param oR
   * @param sName
   * @param sDomClass   -- may be null
   * @return  populated form with given data
   * @throws Exception
   */
  public static Form makeForm(B3Req oR, String sName, String sDomClass) throws Exception {
    // Same as the four-argument version with no token properties.
    return makeForm(oR, sName, sDomClass, null);
  }
  
  /**
   * Standard client constructor. oR should always be set b/c the form may need
   * to get a char encoding or such.
   * @return  populated form with given data
   */
  public static Form makeForm(B3Req oR, String sName, String sDomClass, String sTokProps) throws Exception {
    Form oForm = new Form(oR);
    // after init, allowed to throw exceptions for this stage
    return oForm.populate(sName, sDomClass, sTokProps);
  }

  //***************************************************************************
  // Form has-many structure, normally doesn't have parent/child-parent, to me, anyway
  //***************************************************************************
  ArrayList oWigs = new ArrayList();


  //******************************************************************************
  public String asText() {
    return "Form[" + sName + "]";
  }

  public String toString() {
    try {
      // toString never throws; a failed emit is reported inside the returned text.
      return emit(2); // nEmitMode 2: just the <form...> part
    }
    catch (Exception x) {
      return "Form[" + sName + " toString exception:" + x + "]";
    }
  }

  public Form setAction(String sAction) {
    this.sAction = sAction;
    return this;
  }
  public Form setMethod(String sMethod) {
    this.sMethod = sMethod;
    return this;
  }
  
  /** 
   * Convenience: make the hidden token, if not made yet, and add the data
   * No limits checking, allows anything: super easy to overload this mech
   * @param sKey
   * @param sValue
   */
  public void addFormTokenPair(String sKey, String sValue) throws Exception {
    // The token is created on first use by any of the add methods. While it is null, emit(5)
    // returns an empty string.
    if (oTok == null) oTok = new Token();
    oTok.addStr(sKey, sValue);
  }
  
  /**
   * Serialized JSON obj version
   * @param sKey
   * @param oJO
   * @throws Exception
   */
  public void addFormTokenObj(String sKey, JSONObject oJO) throws Exception {
    if (oTok == null) oTok = new Token();
    oTok.addObj(sKey, oJO);
  }

  /** 
   * Make hidden tok format complex to add optional field data, but keep
   * formTokPair for simple use that doesn't need field names
   * @param sFld  -- if present, the storage name the key goes to
   * @param sKey  -- all tok entries have a key, storage name if needed
   * @param sValue
   */
  public void addFormFldToken(String sFld, String sKey, String sValue) throws Exception {
    if (oTok == null) oTok = new Token();
    oTok.addTriplet(sFld, sKey, sValue);
  }
  
  /**
   * Serialized JSON obj version
   * @param sFld
   * @param sKey
   * @param oJO
   * @throws Exception
   */
  public void addFormFldToken(String sFld, String sKey, JSONObject oJO) throws Exception {
    if (oTok == null) oTok = new Token();
    oTok.addTriplet(sFld, sKey, oJO);
  }
  
  
  /**
   * One option for populating important/common parameters -- this is mainly
   * for the hidden token because sometimes it's handy to set up a big hunk of
   * data programmatically with a single string
   * @param sTokProps delineated kvp; example: SEr.CAtId=2122I;SEr.FunId=5441;
   */
  private Form populate(String sName, String sDomClass, String sTokProps) throws Exception {
    this.sName = sName;
    this.sDomClass = sDomClass;
    if (sTokProps != null) {
      // Example "A=1; B=x=2;=3;C" adds A="1" and B="x=2": only the first "=" splits, and keys and
      // values are trimmed. Entries with an empty key or no "=" are skipped, and a trailing ";"
      // adds nothing.
      String sFlds[] = sTokProps.split(";");
      int iMax = sFlds.length;
      for (int i = 0; i < iMax; i++) {
        int nIX = sFlds[i].indexOf("=");
        if (nIX > 0) {
          String sKey = sFlds[i].substring(0, nIX);
          String sData = sFlds[i].substring(nIX + 1);
          addFormTokenPair(sKey.trim(), sData.trim());
        }
      }
    }
    return this;
  }
  
  /**
   * Generic version -- the complete form (mode 0)
   * @throws Exception
   */
  public String emit() throws Exception {
    return emit(0);
  }

  /**
   * Generic support for more complex forms -- want this to be sensible
   * So, implement multiple emit[Part](mode). Folks can over-ride
   * the mode params to do what they need (or want).
   * @param  nEmitMode of interest:
   *         0, 1: complete form: start + elements + end
   *         2: form start <form...> 
   *         3: form end  </form> 
   *         4: form elements
   *         5: hidden token
   * @return  String for mode of interest
   * @throws Exception
   */
  public String emit(int nEmitMode) throws Exception {
    switch (nEmitMode) {
      case 0: // over-ride for specials...
      case 1:
        StringBuffer oSB = new StringBuffer();
        // Each part goes through the overridable emit(int), so a subclass that changes mode 2, 3
        // or 4 also changes the complete form. The hidden token (mode 5) is not included in this
        // output.
        oSB.append(emit(2)); // the explicit call eases the override 
        oSB.append(emit(4));
        oSB.append(emit(3));
        return oSB.toString();
      case 2: // form start
      		// oR must be non-null here. The enctype comes from its Form.EncType token and is
      		// omitted when that token is absent.
      		String sEncType = (String)oR.toks().get("Form.EncType");
      		sEncType = sEncType != null ? " enctype='" + sEncType + "'" : "";
         return "<form name=" + sName
              + (sDomClass == null ? ""
                    : " class='" + sDomClass + "'")
              + (sAction == null ? ""
                    : " action='" + sAction + "'")
              + (sMethod == null ? ""
                    : " method=" + sMethod)
              + sEncType
              + " accept-charset='UTF-8'>"
              ;
      case 3: // form end
        return "</form>";
      case 4: // form elements
	        StringBuffer oSB4 = new StringBuffer();
	        int iMax = oWigs.size();
	        for (int i = 0; i < iMax; i++) {
	          Widget oWig = (Widget)oWigs.get(i);
	           // Widgets render in the order they were added.
	           oSB4.append(oWig.emit());
	        }
	        return oSB4.toString();
      case 5: // hidden token
         if (oTok!= null) return oTok.emit(oR);
        return "";
    default:
        // The message includes this, whose toString calls emit(2).
        throw CU.e("Bad emitMode=" + CU.asHex(nEmitMode) + " in " + this);
    }
  } // emit
  
  public void addWidget(Widget oWig) {
  	oWigs.add(oWig);
  }
  
} // class Form
