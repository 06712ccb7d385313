/*
 * Holds one named user group (group name, title, owner) and maps it to and from an App Engine
 * datastore Entity keyed by the numeric ID under the class's full name. The name and title are
 * indexed and read by populateItemKeys with the ID and timestamps. populateItem then adds the
 * unindexed Owner. The group-roles accessors keep their signatures but store nothing. The static
 * Gek values are class-level metadata shared by all instances.
 */
package com.cyroro.gems.bbb.gdo;

import com.google.appengine.api.datastore.Entity;
import com.cyroro.act.ACT;
import com.cyroro.act.AdlerSum;
import com.cyroro.act.Item;

import java.util.Date;

import org.json.JSONObject;

/**
 * Groups a User can belong to
 */
public class GdoSysGroups implements Item, AdlerSum {
	private static final long serialVersionUID = 1L;
   
	private static int nGekIdPref = 95;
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
	private static String sGekDesc = "Groups a User can belong to";
	@Override public String getGekDesc() { return sGekDesc; }
	private boolean bGekReadOnly = false;
	public boolean isGekReadOnly() { return bGekReadOnly; }

	private static int nGekIndex = -1;
	@Override public int  getGekIndex() { return nGekIndex; }
	/**
	 * Writes a static field from an instance method, so the index changes for every GdoSysGroups
	 * object.
	 */
	public Item setGekIndex(int nGekIndex) { GdoSysGroups.nGekIndex = nGekIndex; return this; }
	private int nGekID;
	public void setGekID(int nKey) { this.nGekID = nKey; }
	@Override public int  getGekID() { return this.nGekID; }
	
	private String GroupName;  // Gek key field
	private String Title;
	private int Owner;

	/**
	 * Create time is ACT's int form and update time epoch milliseconds. Zero marks either as
	 * unset.
	 */
	private int GekCreateTS;
	private long GekUpdateTS;

	public Item setGroupName(String GroupName) { this.GroupName = GroupName; return this; }
	public Item setTitle(String Title) { this.Title = Title; return this; }
	public Item setOwner(int Owner) { this.Owner = Owner; return this; }
	/** GroupRoles is no longer kept; the value is ignored */ public Item setGroupRoles(int GroupRoles) { return this; }
	public Item setGekCreateTS(Date oDate) { this.GekCreateTS = ACT.getOffsetTS(oDate); return this; }
	public Item setGekUpdateTS(Date oDate) { this.GekUpdateTS = oDate.getTime(); return this; }
	public void setGekReadOnly(boolean bReadOnly) { this.bGekReadOnly = bReadOnly; }
	
	public String getGroupName() { return this.GroupName; } 
	public String getTitle() { return this.Title; } 
	public int getOwner() { return this.Owner; } 
	/** GroupRoles is no longer kept; always 0 */ public int getGroupRoles() { return 0; } 
	public Date getGekCreateTS() { return ACT.getDateTS(GekCreateTS); }
	public Date getGekUpdateTS() { return new Date(GekUpdateTS); }

	@Override public long getGekRawUTS() { return this.GekUpdateTS; }
	@Override public String getGekKeyField() { return "GroupName"; }
	@Override public String getGekKeyValue() { return this.GroupName + ""; }
	
	@Override
	public void gekUpdateValues(Item oCopy) {
		// Only the three stored data fields are copied. A different Item type throws
		// ClassCastException.
		GdoSysGroups oItem = (GdoSysGroups) oCopy;
		GroupName = oItem.GroupName;
		Title = oItem.Title;
		Owner = oItem.Owner;
	}

   public long getGekAdlerSum() {
      java.util.zip.Adler32 oA = new java.util.zip.Adler32();
      // Strings and Owner enter as text: Owner 5 feeds the character '5'. The role slot feeds a
      // single raw zero byte through update(int), not the character '0'.
      oA.update(0);
   	oA.update((GroupName + "").getBytes());
      oA.update(1);
      oA.update((Title + "").getBytes());
      oA.update(2);
   	oA.update((Owner + "").getBytes());
      oA.update(3);
   	// GroupRoles is no longer kept; its slot is always 0
   	oA.update(0);
      return oA.getValue();
   }
   public JSONObject populateJSON() throws Exception {
      throw new Exception("not implemented");
   }
   public Item populateItem(JSONObject oJO) throws Exception {
      throw new Exception("not implemented");
   }

	@Override
	public GdoSysGroups populateItem(Entity oE) {
	   populateItemKeys(oE);
	   // populateItemKeys already loaded GroupName and Title. Owner falls back to 0 when absent
	   // and is truncated to int otherwise.
	   Owner = (oE.getProperty("Owner") == null) ? 0 : ((Long) oE.getProperty("Owner")).intValue();
	   return this;
	}
	@Override
	public GdoSysGroups populateItemKeys(Entity oE) {
	   // Both timestamp properties must exist, since unboxing a null Long throws. Larger key ids
	   // keep only their low 32 bits.
	   setGekID((int) oE.getKey().getId());
	   setGekCreateTS(new Date(((Long) oE.getProperty("GekCreateTS")).longValue()));
	   setGekUpdateTS(new Date(((Long) oE.getProperty("GekUpdateTS")).longValue()));
	   GroupName = (String) oE.getProperty("GroupName");
	   Title = (String) oE.getProperty("Title");
	   return this;
	}
	public Entity populateEntity() {
	   com.google.appengine.api.datastore.Key oKey =
	         com.google.appengine.api.datastore.KeyFactory.createKey(GdoSysGroups.class.getName(), this.getGekID());
	   Entity oE = new Entity(oKey);
	   Date oDate = new Date();
      // A new group receives the same current time as both create and update stamp.
      if (GekCreateTS == 0) setGekCreateTS(oDate);
      if (GekUpdateTS == 0) setGekUpdateTS(oDate);
	   oE.setProperty("GekCreateTS", new Long(getGekCreateTS().getTime())); 
	   oE.setProperty("GekUpdateTS", new Long(getGekUpdateTS().getTime())); 
	   // GroupName and Title are indexed and can be queried. Owner is unindexed.
	   oE.setProperty("GroupName", GroupName);
	   oE.setProperty("Title", Title);
	   oE.setUnindexedProperty("Owner", new Long(Owner));
	   return oE;
	}
	@Override
	public String toString() {
	   return ACT.itemToString(this);
	}
}
