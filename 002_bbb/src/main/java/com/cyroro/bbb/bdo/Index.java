package com.cyroro.bbb.bdo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

// ======================================================================================
// Index: a small serializable string-to-string settings map, stored as a Blob.
// ItemField parms (Kid, RelID, KidName, KidTitle, Format, StopFld, StartFld ...) and the
// Edit/Show/View settings of the field and value traits (one per Hunk) are Indexes.
// Keys keep the order they were set in.
public class Index implements Serializable
{
  private static final long serialVersionUID = 1L;

  LinkedHashMap<String,String> oMap = new LinkedHashMap<String,String>();

  //==========
  public Index set(String sKey, String sValue)
  {
    oMap.put(sKey, sValue);
    return this;
  }

  //==========
  // value for sKey, null when missing
  public String find(String sKey)
  {
    return oMap.get(sKey);
  }

  // value for sKey, sDef when missing
  public String find(String sKey, String sDef)
  {
    String sValue = oMap.get(sKey);
    if (sValue == null)
      return sDef;
    return sValue;
  }

  public String[] getKeys()
  {
    return oMap.keySet().toArray(new String[oMap.size()]);
  }

  //==========
  // display text: Key=Value pairs separated by "; "
  public String toString()
  {
    StringBuffer oSB = new StringBuffer();
    for (Map.Entry<String,String> oE : oMap.entrySet())
    {
      if (oSB.length() > 0)
        oSB.append("; ");
      oSB.append(oE.getKey()).append("=").append(oE.getValue());
    }
    return oSB.toString();
  }
}
