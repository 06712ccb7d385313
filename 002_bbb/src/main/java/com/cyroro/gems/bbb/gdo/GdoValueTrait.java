/*
 * Holds the settings of one named value type (store name, required flag, help texts, IO class name
 * and three serialized Index objects) and moves them between Java fields and a Google App Engine
 * datastore Entity. populateEntity builds an entity keyed by the item id and fills unset
 * timestamps with the current time. populateItem reads an entity back, calling populateItemKeys
 * first for the id, timestamps and VTName. Index values live as Blobs and are deserialized on each
 * get. getGekAdlerSum and gekUpdateValues cover only the data fields, never the id or timestamps.
 */
package com.cyroro.gems.bbb.gdo;

import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.cyroro.act.ACT;
import com.cyroro.act.AdlerSum;
import com.cyroro.act.Item;
import com.cyroro.bbb.bdo.Index;

import java.util.Date;
import java.util.zip.Adler32;

import org.json.JSONObject;

public class GdoValueTrait implements Item, AdlerSum {
  private static final long serialVersionUID = 1L;

  // The static fields define the values/behavior of all of my GDOs
  private static int nGekIdPref = 92;
  private static int nGekMaxId = 9999;
  private static int nGekDupSeq = -1;
  private static int nGekOwner = 1000000000;
  public int getGekIdPref() { return nGekIdPref; }
  public int getGekMaxId() { return nGekMaxId; }
  public int getGekDupSeq() { return nGekDupSeq; }
  public int formatGekSeq() throws Exception { return ACT.formatSeq(this, getGekID()); }
  public int getGekOwner() { return nGekOwner; }

  static private String sGekDesc = "Value parameters for named value type";
  public String getGekDesc() {
    return sGekDesc;
  }
  /**
   * Per-instance flag that populateEntity does not write and gekUpdateValues does not copy, so it
   * is lost on a datastore round trip.
   */
  private boolean bGekReadOnly = false;
  public boolean isGekReadOnly() { return bGekReadOnly; }

  //----------------------------------------------------------------------------
  // Item Variables and Configs
  //----------------------------------------------------------------------------
  // if we have a backstop, keep the index, default -1 means I don't
  private static int nGekIndex = -1;
  // unique item key
  private int nGekID;
  private String VTName;
  private String StoreName;
  private byte Required;
  private String HelpUse;
  private String HelpFmt;
  private String IOClass;
  private Blob Edit;
  private Blob Show;
  private Blob View;


  //----------------------------------------------------------------------------
  // set methods
  //----------------------------------------------------------------------------

  public int getGekIndex() { return nGekIndex; }
  /**
   * nGekIndex is static, so the value set through any instance is shared by every GdoValueTrait.
   */
  public Item setGekIndex(int nGekIndex) {
    this.nGekIndex = nGekIndex;
    return this;
  }
  public void setGekID(int nKey) { nGekID = nKey; }
  public int getGekID() { return nGekID; }
  public Item setVTName(String VTName) { this.VTName = VTName; return this; }
  public Item setStoreName(String StoreName) { this.StoreName = StoreName; return this; }
  public Item setRequired(byte Required) { this.Required = Required; return this; }
  public Item setHelpUse(String HelpUse) { this.HelpUse = HelpUse; return this; }
  public Item setHelpFmt(String HelpFmt) { this.HelpFmt = HelpFmt; return this; }
  public Item setIOClass(String IOClass) { this.IOClass = IOClass; return this; }
  // all index-y stuff is stored serialized
  public Item setEdit(Index Edit) { this.Edit = ACT.serializeToBlob(Edit); return this; }
  public Item setShow(Index Show) { this.Show = ACT.serializeToBlob(Show); return this; }
  public Item setView(Index View) { this.View = ACT.serializeToBlob(View); return this; }
  // the create date is kept as an int offset
  private int GekCreateTS;
  public Item setGekCreateTS(Date oDate) { 
    GekCreateTS = ACT.getOffsetTS(oDate); 
    return this;
  }
  private long GekUpdateTS;
  public Item setGekUpdateTS(Date oDate) { 
    GekUpdateTS = oDate.getTime(); 
    return this;
  }
  public void setGekReadOnly(boolean bReadOnly) { bGekReadOnly = bReadOnly; }

  //----------------------------------------------------------------------------
  // get methods
  //----------------------------------------------------------------------------
  
  public String getVTName() { return VTName; }
  public String getStoreName() { return StoreName; }
  public byte getRequired() { return Required; }
  public String getHelpUse() { return HelpUse; }
  public String getHelpFmt() { return HelpFmt; }
  public String getIOClass() { return IOClass; }
  public Index getEdit() { return (Index)ACT.deserializeFromBlob(Edit); }
  public Index getShow() { return (Index)ACT.deserializeFromBlob(Show); }
  public Index getView() { return (Index)ACT.deserializeFromBlob(View); }
  /**
   * Rebuilds a Date from the int offset made by ACT.getOffsetTS, so the result carries only what
   * that offset keeps.
   */
  public Date getGekCreateTS() { return ACT.getDateTS(GekCreateTS); }
  public Date getGekUpdateTS() { return new Date(GekUpdateTS); }
  /**
   * Same millisecond value as getGekUpdateTS without allocating a Date.
   */
  public long getGekRawUTS() { return GekUpdateTS; }
  // Keys
  public String getGekKeyField() { return "VTName"; }
  /**
   * String concatenation turns a null VTName into the text "null" rather than returning null.
   */
  public String getGekKeyValue() { return VTName + ""; }
  
  
  //----------------------------------------------------------------------------
  // Updates
  //----------------------------------------------------------------------------
  public void gekUpdateValues(Item oCopy) { 
    // Throws ClassCastException if oCopy is any other Item type. The Blob references are shared
    // rather than re-serialized, and the id, read-only flag and timestamps are left as they were.
    GdoValueTrait oItem = (GdoValueTrait)oCopy;
    this.VTName = oItem.VTName;
    this.StoreName = oItem.StoreName;
    this.Required = oItem.Required;
    this.HelpUse = oItem.HelpUse;
    this.HelpFmt = oItem.HelpFmt;
    this.IOClass = oItem.IOClass;
    this.Edit = oItem.Edit;
    this.Show = oItem.Show;
    this.View = oItem.View;
  }

  /** 
   * Return a simple checksum computed from the data values of this item
   * (time variables are not included)
   *
   * @return  adler32 for this object instance
   */
  public long getGekAdlerSum() {
    Adler32 oA = new Adler32();
    // Each field is preceded by a one-byte tag 0..8, so text moving across a field boundary still
    // changes the sum: VTName "ab" with StoreName "c" hashes differently from "a" with "bc". Null
    // strings hash as the bytes of "null", and getBytes uses the platform default charset.
    oA.update(0); oA.update((VTName + "").getBytes());
    oA.update(1); oA.update((StoreName + "").getBytes());
    oA.update(2); oA.update((Required + "").getBytes());
    oA.update(3); oA.update((HelpUse + "").getBytes());
    oA.update(4); oA.update((HelpFmt + "").getBytes());
    oA.update(5); oA.update((IOClass + "").getBytes());
    // A null Blob hashes the same as a Blob holding the bytes of "null".
    oA.update(6); oA.update(Edit==null?"null".getBytes():Edit.getBytes());
    oA.update(7); oA.update(Show==null?"null".getBytes():Show.getBytes());
    oA.update(8); oA.update(View==null?"null".getBytes():View.getBytes());
    return oA.getValue();
  }


  //----------------------------------------------------------------------------
  // OUTPUT/INPUT
  //----------------------------------------------------------------------------
  
  public JSONObject populateJSON() throws Exception {
    throw new Exception("not implemented");
  }
  public Item populateItem(JSONObject oJO) throws Exception {
    throw new Exception("not implemented");
  }
  
  public GdoValueTrait populateItem(Entity oE) {
    // Keys go first so the id and timestamps are set even though the remaining properties may be
    // null.
    populateItemKeys(oE);
    this.StoreName = (String)oE.getProperty("StoreName");
    Object oObj = oE.getProperty("Required");
    // Required is written as a Long by populateEntity. A missing property gives 0, and byteValue
    // keeps only the low 8 bits, so 300 reads back as 44.
    this.Required = oObj == null ? 0 : ((Long)oObj).byteValue();
    this.HelpUse = (String)oE.getProperty("HelpUse");
    this.HelpFmt = (String)oE.getProperty("HelpFmt");
    this.IOClass = (String)oE.getProperty("IOClass");
    this.Edit = (Blob)oE.getProperty("Edit");
    this.Show = (Blob)oE.getProperty("Show");
    this.View = (Blob)oE.getProperty("View");
    return this;
  }

  /**
   * The datastore id is a long and is cast to int, so ids beyond the int range wrap.
   */
  public GdoValueTrait populateItemKeys(Entity oE) {
    // set key
    setGekID((int)oE.getKey().getId());
    // use the std offset functions to cut bytes in the datastore
    setGekCreateTS(new Date((Long)oE.getProperty("GekCreateTS")));
    // Both timestamp properties must exist: a missing one is cast to a null Long, and unboxing it
    // into new Date throws NullPointerException.
    setGekUpdateTS(new Date((Long)oE.getProperty("GekUpdateTS")));
    this.VTName = (String)oE.getProperty("VTName");
    return this;
  } // populateItemKeys
  
    
  /**
   * Get the GAE Entity for this GDO; missing timestamps are set to now.
   * 
   * @return  entity keyed by this item's id
   */
  public Entity populateEntity() {
    Key oKey = KeyFactory.createKey(GdoValueTrait.class.getName(), getGekID());
    Entity oE = new Entity(oKey);
    Date oDate = new Date();
    // A zero field marks an unset timestamp, so the first save stamps create and update with the
    // same current time, and later saves keep the stored values.
    if (GekCreateTS == 0) setGekCreateTS(oDate);
    if (GekUpdateTS == 0) setGekUpdateTS(oDate);
    // The create time is written as full milliseconds rebuilt from the stored offset, and
    // populateItemKeys turns it back into an offset on read.
    oE.setProperty("GekCreateTS", new Long(getGekCreateTS().getTime()));
    oE.setProperty("GekUpdateTS", new Long(getGekUpdateTS().getTime()));
    // VTName is the only indexed property, matching getGekKeyField. Every other property is
    // unindexed, so datastore queries cannot filter or sort on it.
    oE.setProperty("VTName", VTName);
    oE.setUnindexedProperty("StoreName", StoreName);
    oE.setUnindexedProperty("Required", new Long(Required));
    oE.setUnindexedProperty("HelpUse", HelpUse);
    oE.setUnindexedProperty("HelpFmt", HelpFmt);
    oE.setUnindexedProperty("IOClass", IOClass);
    oE.setUnindexedProperty("Edit", Edit);
    oE.setUnindexedProperty("Show", Show);
    oE.setUnindexedProperty("View", View);
    return oE;
  }


  // I can do a short form here for item
  // If I need/want some other overview, override
  public String toString() {
    return ACT.itemToString(this);
  }


} // class GdoValueTrait
