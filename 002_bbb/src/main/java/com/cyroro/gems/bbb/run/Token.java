package com.cyroro.gems.bbb.run;

import org.json.JSONObject;

/** This class manages a set of mostly key/values into a JSON Token.
 * in general we scan for the token as hidden field and pick it up.
 * It can be whatever the client-side wants to have inserted into it.
 * simple key/value.
 * Triplet values can also be JSONObject values.
 */
public class Token
	{
	JSONObject oJO;

	public Token() { oJO = new JSONObject(); }

  //Add a string element into the structure
  public void addStr(String sKey, String sValue) throws Exception
    { oJO.put(sKey, sValue); }
  //2nd Method adds OBJECT instead
  public void addObj(String sKey, Object oObj) throws Exception
    { oJO.put(sKey, oObj); }

  //you can pass a key, secondary key, data value..
  public void addTriplet(String sFld, String sKey, String sValue)
    throws Exception
    {
    //Take sFld off of oJO, create new one if not there...
    if (!oJO.has(sFld)) oJO.put(sFld, new JSONObject());
    // If sFld already holds a non-object value, getJSONObject throws JSONException instead of
    // replacing it.
    JSONObject oJO2 = oJO.getJSONObject(sFld);
    //now value into that.
    oJO2.put(sKey, sValue);
    }
//2nd Method adds OBJECT instead
  public void addTriplet(String sFld, String sKey, JSONObject oJOP)
    throws Exception
    {
    //Take sFld off of oJO, create new one if not there...
    if (!oJO.has(sFld)) oJO.put(sFld, new JSONObject());
    // Same rule as the String variant; an existing sKey is overwritten.
    JSONObject oJO2 = oJO.getJSONObject(sFld);
    //now value into that!
    oJO2.put(sKey, oJOP);
    }

  public boolean hasKey(String sKey) throws Exception
    { return(oJO.has(sKey)); }
  public String toString() { return("Token[" + oJO + "]"); }

  //emit as a hidden field that other client-side
  //elements can reference
	public String emit(B3Req oR)
		{
		String sOut ="";
		// An empty token emits nothing, so callers get "".
		if (oJO.length() > 0)
      {
      //escape for the single-quoted HTML attribute
      String sJson = oJO.toString().replace("&", "&amp;").replace("'", "&#39;")
        .replace("<", "&lt;").replace(">", "&gt;");
		  // Replacing & first keeps the later entities from being escaped twice. {"a":"it's"}
		  // becomes {"a":"it&#39;s"} inside value='...'.
		  sOut += "\r\n<input type=hidden name=token value='" + sJson + "'>";
      }
		return(sOut);
		}
	}
