package com.cyroro.gems.db;

import com.cyroro.gems.utl.Tub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

// ======================================================================================
public class DB
{  
  // -----------------------------
  public static class Rec
  {
    /**
     * Column name to raw string value. contains, size, getDBCols and toString always read this
     * map, even when a getter is set.
     */
    HashMap<String,String> oMap = new HashMap<String,String>();
    /**
     * This is created on the first setDirty; null means no column has been marked dirty yet.
     */
    HashSet <String> oDirty;
  
    boolean bNew=false;      // if true the record is new
    boolean bFailed=false;   // if true it failed during a save or delete
    String sResultMsg;
    ArrayList<String> oMsgs = new ArrayList<String>();
  
    // Usually we hit the map to fill in values. However, if the getter is
    // set in lieu of the map then we'll use it.
    Index[] oIndexes;          // Indexes we need set for an update
    String  sTable;          // table that this record goes to on update
    String sPrimaryKey;      // primary key for inserts
    String[] sCols;          // names of ALL the columns in this table
    Getter oGetter;          // col lookup -- else local map data
    Object oCtx;             // context set with the getter
  
    public int  nUpdateCount=0;// previous saves
    int nNewTag=-1;         // tag when created so commands can filter out old vs new
    boolean bAutoIncr=true; // when the key col is 0 or blank we expand it
    boolean bHaveJoins=true;// false if we know we have no joins
  
    /**
     * Once a getter is set, get() sends every key to it along with oCtx and this record, and it is
     * no longer answered from oMap.
     */
    public void setGetter(Getter oGetter,  Object oCtx)
    {
      this.oCtx = oCtx; 
      this.oGetter = oGetter;
    }
  
    /** Provide the underlying table to callers who CANNOT work with getters. This gets them
     ** at the raw data.
     */
    public HashMap getMap() { return oMap;}
  
    public boolean execFailed() { return bFailed; }
    public void setFailed(boolean bFailed) { this.bFailed = bFailed; }
  
    public String getResultMsg() { return sResultMsg;  }
    /**
     * Messages accumulate, so getResultMsgTub sees all of them while getResultMsg returns only the
     * latest.
     */
    public void setResultMsg(String sResultMsg)
    {
      this.sResultMsg = sResultMsg;
      if (oMsgs == null)
        oMsgs = new ArrayList<String>();
      oMsgs.add(sResultMsg);
    }
    /**
     * Each message becomes its own Tub under "m", and they are gathered as an array under "tubs".
     * With no messages, the result holds an empty array; null comes back only if oMsgs is null.
     */
    public Tub getResultMsgTub() throws Exception
    {
      if (oMsgs == null)
        return null;
      Tub[] oTubs = new Tub[oMsgs.size()];
      for(int i=0,iMax=oMsgs.size(); i<iMax; i++)
      {
        Tub oT = new Tub();
        oT.add("m",oMsgs.get(i));
        oTubs[i] =oT;
      }
      Tub oTub = new Tub();
      oTub.add("tubs", oTubs);
      return oTub;
    }
    public String getTable() { return sTable;  }
    public void  setTable(String sTable) { this.sTable = sTable;  }
  
    public void setDirty(String sCol)
    {
      if (oDirty == null)
        oDirty = new HashSet<String>();
      oDirty.add(sCol);
    }
  
    public boolean isDirty(String sCol)
    {
      if (oDirty == null)
        return false;
      return oDirty.contains(sCol);
    }
  
    public String getPrimaryKey() { return sPrimaryKey; }
    public void setPrimaryKey(String sPrimaryKey)
    { this.sPrimaryKey = sPrimaryKey;  }
  
    public Index[] getIndexes() { return oIndexes; }
    public void setIndexes(Index[] oIndexes) { this.oIndexes = oIndexes; }
    public void setIndex(Index oIndex) { setIndexes(new Index[] { oIndex});}
  
    public void setColMap(String[] sCols) {  this.sCols=sCols;  }
    public String[] getColMap() { return sCols; }
  
    public boolean hasGetter()
    {
      if (oGetter != null)
        return true;
      return false;
    }
  
    public boolean contains(String sKey)
    {
      return oMap.containsKey(sKey);
    }
  
    public String get(String sKey) throws Exception
    {
      return get(sKey,null);
    }
    /**
     * sDef is passed on to the getter, so what a missing key yields then depends on the getter.
     */
    public String get(String sKey, String sDef) throws Exception
    {
      if (oGetter != null)
        return oGetter.get(oCtx, this, sKey, sDef);
  
      // If we don't have a getter, do a direct get on the underlying
      // data
      return getRecData(sKey, sDef);
    }
    /**
     * This always reads the local map and ignores any getter; a missing key or a stored null both
     * give sDef.
     */
    public String getRecData(String sKey, String sDef) throws Exception
    {
      String sStr = oMap.get(sKey);
      if (sStr == null)
        return sDef;
      return sStr;
    }
  
    public int size()
    {
      return oMap.size();
    }
  
    /**
     * Names come out in HashMap iteration order, which is neither insertion nor column order.
     */
    public String[] getDBCols()
    {
      String[] sDBCols = new String[size()];
      int nCol = 0;
      Iterator oI = oMap.entrySet().iterator();
      while (oI.hasNext())
      {
        Map.Entry oE = (Map.Entry) oI.next();
        sDBCols[nCol++] = (String) oE.getKey();
      }
      return sDBCols;
    }
  
    public void put(String sKey, String sValue)
    {
      oMap.put(sKey,sValue);
    }
    public void setNew() { bNew = true; }
    public boolean isNew() { return bNew; }
  
    /**
     * A missing value reads as "0", giving 0; a value that is not a number throws
     * NumberFormatException. getLong works the same way.
     */
    public int getInt(String sKey) throws Exception
    {
      return Integer.parseInt(get(sKey,"0"));
    }
  
    public long getLong(String sKey) throws Exception
    {
      return Long.parseLong(get(sKey,"0")); 
    }

    /**
     * This lists key=value; pairs from the local map only, in hash order; null values print as
     * null.
     */
    public String toString()
    {
      StringBuffer oSB = new StringBuffer();
    
      Iterator oI = oMap.keySet().iterator();
      String sKey;
      String sVal;
      while (oI.hasNext())
      {
        sKey = (String)oI.next();
        sVal = oMap.get(sKey);
        oSB.append(sKey+"="+sVal+";");
      }
    return oSB.toString();
    }
  }
  
  // -----------------------------
  public static class Index
  {
    /**
     * This is a column and value pair that an update uses to pick its row.
     */
    String sCol;
    String sValue;
    public Index() {}
    public Index(String sCol, String sValue)
    {
      this.sCol   =sCol;
      this.sValue =sValue;
    }
    public String getCol() { return sCol;  }
    public void setCol(String sCol) { this.sCol = sCol;  }
  
    public String getValue() { return sValue; }
    public void setValue(String sValue) { this.sValue = sValue; }
  }
  
  // --------------------------------
  public interface Getter
  {
    /**
     * oCtx is the object given to setGetter, and oRec is the record being read.
     */
    String get(Object oCtx, Rec oRec, String sKey, String sDef) throws Exception;
    String[] getColMap() throws Exception;
  }

}
