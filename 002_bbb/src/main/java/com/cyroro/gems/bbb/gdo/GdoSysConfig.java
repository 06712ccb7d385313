/*
 * Holds one named configuration entry (name, description, integer type code, binary Blob value,
 * owner) and maps it to and from an App Engine datastore Entity. The Entity's kind is the class's
 * full name and its key is the numeric ID. populateEntity writes the entry and stamps any missing
 * times. Reading runs populateItemKeys for the ID, timestamps and indexed name, then populateItem
 * for the unindexed rest. The static Gek values are class-level metadata shared by every instance.
 */
package com.cyroro.gems.bbb.gdo;

import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.Entity;
import com.cyroro.act.ACT;
import com.cyroro.act.AdlerSum;
import com.cyroro.act.Item;

import java.util.Date;

import org.json.JSONObject;

/**
 * System wide configuration values.
 */
public class GdoSysConfig implements Item, AdlerSum {
	private static final long serialVersionUID = 1L;
   
	private static int nGekIdPref = 83;
	public int  getGekIdPref() { return nGekIdPref; }
	private static int nGekMaxId = 9999;
	@Override public int  getGekMaxId() { return nGekMaxId; }
	private static int nGekDupSeq = -1;
	public int  getGekDupSeq() { return nGekDupSeq; }
   public int formatGekSeq() throws Exception {
       return ACT.formatSeq(this, getGekID());
   }
	private static int nGekOwner = 1000000000;
	@Override public int  getGekOwner() { return nGekOwner; }
	private static String sGekDesc = "System wide configuration values";
	@Override public String getGekDesc() { return sGekDesc; }
	private boolean bGekReadOnly = false;
	public boolean isGekReadOnly() { return bGekReadOnly; }

	private static int nGekIndex = -1;
	@Override public int  getGekIndex() { return nGekIndex; }
	/**
	 * This instance method writes a static field, so calling it on any GdoSysConfig changes the
	 * index that every instance returns.
	 */
	public Item setGekIndex(int nGekIndex) { GdoSysConfig.nGekIndex = nGekIndex; return this; }
	private int nGekID;
	public void setGekID(int nKey) { this.nGekID = nKey; }
	@Override public int  getGekID() { return this.nGekID; }
	
	private String ConfigName;  // Gek key field
	private String Desc;
	private int ValueType;
	private Blob ConfigValue;
	private int Owner;

	/**
	 * Create time is kept as the int from ACT.getOffsetTS and turned back into a Date by
	 * ACT.getDateTS. Update time is plain epoch milliseconds. populateEntity treats zero in either
	 * as not yet set.
	 */
	private int GekCreateTS;
	private long GekUpdateTS;

	public Item setConfigName(String ConfigName) { this.ConfigName = ConfigName; return this; }
	public Item setDesc(String Desc) { this.Desc = Desc; return this; }
	public Item setValueType(int ValueType) { this.ValueType = ValueType; return this; }
	public Item setConfigValue(Blob ConfigValue) { this.ConfigValue = ConfigValue; return this; }
	public Item setOwner(int Owner) { this.Owner = Owner; return this; }
	public Item setGekCreateTS(Date oDate) { this.GekCreateTS = ACT.getOffsetTS(oDate); return this; }
	public Item setGekUpdateTS(Date oDate) { this.GekUpdateTS = oDate.getTime(); return this; }
	public void setGekReadOnly(boolean bReadOnly) { this.bGekReadOnly = bReadOnly; }
	
	public String getConfigName() { return this.ConfigName; } 
	public String getDesc() { return this.Desc; } 
	public int getValueType() { return this.ValueType; } 
	public Blob getConfigValue() { return this.ConfigValue; } 
	public int getOwner() { return this.Owner; } 
	public Date getGekCreateTS() { return ACT.getDateTS(GekCreateTS); }
	public Date getGekUpdateTS() { return new Date(GekUpdateTS); }

	@Override public long getGekRawUTS() { return this.GekUpdateTS; }
	@Override public String getGekKeyField() { return "ConfigName"; }
	@Override public String getGekKeyValue() { return this.ConfigName + ""; }
	
	@Override
	public void gekUpdateValues(Item oCopy) {
		// A non-GdoSysConfig argument throws ClassCastException. ID, timestamps and the read-only
		// flag are left as they were, and the Blob reference is shared rather than duplicated.
		GdoSysConfig oItem = (GdoSysConfig) oCopy;
		ConfigName = oItem.ConfigName;
		Desc = oItem.Desc;
		ValueType = oItem.ValueType;
		ConfigValue = oItem.ConfigValue;
		Owner = oItem.Owner;
	}

   public long getGekAdlerSum() {
      java.util.zip.Adler32 oA = new java.util.zip.Adler32();
      // A distinct separator byte 0 to 4 precedes each field, so shifting text between neighbours
      // changes the sum. For example, ConfigName "ab" with Desc "c" feeds 0,a,b,1,c, while
      // ConfigName "a" with Desc "bc" feeds 0,a,1,b,c. Null strings and a null Blob both hash as
      // the bytes of "null".
      oA.update(0);
   	oA.update((ConfigName + "").getBytes());
      oA.update(1);
      oA.update((Desc + "").getBytes());
      oA.update(2);
   	oA.update((ValueType + "").getBytes());
      oA.update(3);
   	oA.update((ConfigValue == null) ? "null".getBytes() : ConfigValue.getBytes());
      oA.update(4);
   	oA.update((Owner + "").getBytes());
      return oA.getValue();
   }
   public JSONObject populateJSON() throws Exception {
      throw new Exception("not implemented");
   }
   public Item populateItem(JSONObject oJO) throws Exception {
      throw new Exception("not implemented");
   }

	@Override
	public GdoSysConfig populateItem(Entity oE) {
	   populateItemKeys(oE);
	   Desc = (String) oE.getProperty("Desc");
	   // Datastore returns integer properties as Long. intValue keeps only the low 32 bits, and a
	   // missing property reads as 0.
	   ValueType = (oE.getProperty("ValueType") == null) ? 0 : ((Long) oE.getProperty("ValueType")).intValue();
	   ConfigValue = (Blob) oE.getProperty("ConfigValue");
	   Owner = (oE.getProperty("Owner") == null) ? 0 : ((Long) oE.getProperty("Owner")).intValue();
	   return this;
	}
	@Override
	public GdoSysConfig populateItemKeys(Entity oE) {
	   // Both timestamp properties must be present, because unboxing a null Long throws. The int
	   // cast keeps only the low 32 bits of a larger key id.
	   setGekID((int) oE.getKey().getId());
	   setGekCreateTS(new Date(((Long) oE.getProperty("GekCreateTS")).longValue()));
	   setGekUpdateTS(new Date(((Long) oE.getProperty("GekUpdateTS")).longValue()));
	   ConfigName = (String) oE.getProperty("ConfigName");
	   return this;
	}
	public Entity populateEntity() {
	   com.google.appengine.api.datastore.Key oKey =
	         com.google.appengine.api.datastore.KeyFactory.createKey(GdoSysConfig.class.getName(), this.getGekID());
	   Entity oE = new Entity(oKey);
	   Date oDate = new Date();
      // A new item with neither stamp set gets the same current Date for both. Stamps already set
      // are never refreshed here, so an update time must be set by the caller.
      if (GekCreateTS == 0) setGekCreateTS(oDate);
      if (GekUpdateTS == 0) setGekUpdateTS(oDate);
	   oE.setProperty("GekCreateTS", new Long(getGekCreateTS().getTime())); 
	   oE.setProperty("GekUpdateTS", new Long(getGekUpdateTS().getTime())); 
	   oE.setProperty("ConfigName", ConfigName);
	   // These four are stored unindexed, so datastore queries can filter only on the two
	   // timestamps and ConfigName.
	   oE.setUnindexedProperty("Desc", Desc);
	   oE.setUnindexedProperty("ValueType", new Long(ValueType));
	   oE.setUnindexedProperty("ConfigValue", ConfigValue);
	   oE.setUnindexedProperty("Owner", new Long(Owner));
	   return oE;
	}
	@Override
	public String toString() {
	   return ACT.itemToString(this);
	}
}
