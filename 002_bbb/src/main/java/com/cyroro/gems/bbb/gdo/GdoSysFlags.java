/*
 * Holds one named flag (name, description, integer class and value codes, owner) and maps it to
 * and from an App Engine datastore Entity keyed by the numeric ID under the class's full name.
 * Every field except Owner is indexed. populateItemKeys therefore loads the name, description,
 * class and value along with the ID and timestamps, and populateItem adds only Owner.
 * gekUpdateValues and getGekAdlerSum cover the five data fields and ignore ID and timestamps. The
 * static Gek values are class-level metadata shared by all instances.
 */
package com.cyroro.gems.bbb.gdo;

import com.google.appengine.api.datastore.Entity;
import com.cyroro.act.ACT;
import com.cyroro.act.AdlerSum;
import com.cyroro.act.Item;

import java.util.Date;

import org.json.JSONObject;

/**
 * Flags to attach to various Items.
 */
public class GdoSysFlags implements Item, AdlerSum {
	private static final long serialVersionUID = 1L;
   
	private static int nGekIdPref = 84;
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
	private static String sGekDesc = "Flags to attach to various Items";
	@Override public String getGekDesc() { return sGekDesc; }
	private boolean bGekReadOnly = false;
	public boolean isGekReadOnly() { return bGekReadOnly; }

	private static int nGekIndex = -1;
	@Override public int  getGekIndex() { return nGekIndex; }
	/**
	 * The index is static, so setting it through any one instance changes it for all GdoSysFlags
	 * objects.
	 */
	public Item setGekIndex(int nGekIndex) { GdoSysFlags.nGekIndex = nGekIndex; return this; }
	private int nGekID;
	public void setGekID(int nKey) { this.nGekID = nKey; }
	@Override public int  getGekID() { return this.nGekID; }
	
	private String FlagName;  // Gek key field
	private String Desc;
	private int FlagClass;
	private int FlagValue;
	private int Owner;

	/**
	 * Create time uses ACT's int form; update time is epoch milliseconds. Zero means unset when
	 * the entity is built.
	 */
	private int GekCreateTS;
	private long GekUpdateTS;

	public Item setFlagName(String FlagName) { this.FlagName = FlagName; return this; }
	public Item setDesc(String Desc) { this.Desc = Desc; return this; }
	public Item setFlagClass(int FlagClass) { this.FlagClass = FlagClass; return this; }
	public Item setFlagValue(int FlagValue) { this.FlagValue = FlagValue; return this; }
	public Item setOwner(int Owner) { this.Owner = Owner; return this; }
	public Item setGekCreateTS(Date oDate) { this.GekCreateTS = ACT.getOffsetTS(oDate); return this; }
	public Item setGekUpdateTS(Date oDate) { this.GekUpdateTS = oDate.getTime(); return this; }
	public void setGekReadOnly(boolean bReadOnly) { this.bGekReadOnly = bReadOnly; }
	
	public String getFlagName() { return this.FlagName; } 
	public String getDesc() { return this.Desc; } 
	public int getFlagClass() { return this.FlagClass; } 
	public int getFlagValue() { return this.FlagValue; } 
	public int getOwner() { return this.Owner; } 
	public Date getGekCreateTS() { return ACT.getDateTS(GekCreateTS); }
	public Date getGekUpdateTS() { return new Date(GekUpdateTS); }

	@Override public long getGekRawUTS() { return this.GekUpdateTS; }
	@Override public String getGekKeyField() { return "FlagName"; }
	@Override public String getGekKeyValue() { return this.FlagName + ""; }
	
	@Override
	public void gekUpdateValues(Item oCopy) {
		// A non-GdoSysFlags argument throws ClassCastException. ID, timestamps and the read-only
		// flag are not copied.
		GdoSysFlags oItem = (GdoSysFlags) oCopy;
		FlagName = oItem.FlagName;
		Desc = oItem.Desc;
		FlagClass = oItem.FlagClass;
		FlagValue = oItem.FlagValue;
		Owner = oItem.Owner;
	}

   public long getGekAdlerSum() {
      java.util.zip.Adler32 oA = new java.util.zip.Adler32();
      // Separator bytes keep adjacent numbers apart. FlagClass 1 with FlagValue 23 feeds
      // 2,'1',3,'2','3', while FlagClass 12 with FlagValue 3 feeds 2,'1','2',3,'3', giving
      // different sums. A null name or description hashes as the text "null".
      oA.update(0);
   	oA.update((FlagName + "").getBytes());
      oA.update(1);
      oA.update((Desc + "").getBytes());
      oA.update(2);
   	oA.update((FlagClass + "").getBytes());
      oA.update(3);
   	oA.update((FlagValue + "").getBytes());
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
	public GdoSysFlags populateItem(Entity oE) {
	   populateItemKeys(oE);
	   // Only Owner remains to load, since populateItemKeys already read every indexed property. A
	   // missing Owner becomes 0.
	   Owner = (oE.getProperty("Owner") == null) ? 0 : ((Long) oE.getProperty("Owner")).intValue();
	   return this;
	}
	@Override
	public GdoSysFlags populateItemKeys(Entity oE) {
	   // The entity must carry both timestamp properties, or unboxing a null Long throws. Key ids
	   // above the int range lose their high bits in the cast.
	   setGekID((int) oE.getKey().getId());
	   setGekCreateTS(new Date(((Long) oE.getProperty("GekCreateTS")).longValue()));
	   setGekUpdateTS(new Date(((Long) oE.getProperty("GekUpdateTS")).longValue()));
	   FlagName = (String) oE.getProperty("FlagName");
	   Desc = (String) oE.getProperty("Desc");
	   // Missing integer properties read as 0. Present ones are Long values truncated to int.
	   FlagClass = (oE.getProperty("FlagClass") == null) ? 0 : ((Long) oE.getProperty("FlagClass")).intValue();
	   FlagValue = (oE.getProperty("FlagValue") == null) ? 0 : ((Long) oE.getProperty("FlagValue")).intValue();
	   return this;
	}
	public Entity populateEntity() {
	   com.google.appengine.api.datastore.Key oKey =
	         com.google.appengine.api.datastore.KeyFactory.createKey(GdoSysFlags.class.getName(), this.getGekID());
	   Entity oE = new Entity(oKey);
	   Date oDate = new Date();
      // Stamps not yet set both take the current time. Set stamps are written back as they are.
      if (GekCreateTS == 0) setGekCreateTS(oDate);
      if (GekUpdateTS == 0) setGekUpdateTS(oDate);
	   oE.setProperty("GekCreateTS", new Long(getGekCreateTS().getTime())); 
	   oE.setProperty("GekUpdateTS", new Long(getGekUpdateTS().getTime())); 
	   oE.setProperty("FlagName", FlagName);
	   // Desc, FlagClass and FlagValue are indexed here, so queries can filter flags by
	   // description, class or value. Owner cannot be filtered on.
	   oE.setProperty("Desc", Desc);
	   oE.setProperty("FlagClass", new Long(FlagClass));
	   oE.setProperty("FlagValue", new Long(FlagValue));
	   oE.setUnindexedProperty("Owner", new Long(Owner));
	   return oE;
	}
	@Override
	public String toString() {
	   return ACT.itemToString(this);
	}
}
