/*
 * Stores one named test result (test name, integer data-format code, binary Blob output, owner) as
 * an App Engine datastore Entity keyed by the numeric ID under the class's full name. It has no
 * key field, and its checksum is fixed at 0. Unlike the other record classes, it does not
 * implement AdlerSum. Only TestName is indexed, so populateItemKeys reads it with the ID and
 * timestamps. populateItem then loads the format code, output and owner. The static Gek values are
 * shared by all instances.
 */
package com.cyroro.gems.bbb.gdo;

import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.Entity;
import com.cyroro.act.ACT;
import com.cyroro.act.Item;

import java.util.Date;

import org.json.JSONObject;

/**
 * Test input/output storage.
 */
public class GdoSysJunk implements Item {
	private static final long serialVersionUID = 1L;
   
	private static int nGekIdPref = 89;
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
	private static String sGekDesc = "Test input/output storage";
	@Override public String getGekDesc() { return sGekDesc; }
	private boolean bGekReadOnly = false;
	public boolean isGekReadOnly() { return bGekReadOnly; }

	private static int nGekIndex = -1;
	@Override public int  getGekIndex() { return nGekIndex; }
	/**
	 * Static field written by an instance method: the index is shared across every GdoSysJunk
	 * object.
	 */
	public Item setGekIndex(int nGekIndex) { GdoSysJunk.nGekIndex = nGekIndex; return this; }
	private int nGekID;
	public void setGekID(int nKey) { this.nGekID = nKey; }
	@Override public int  getGekID() { return this.nGekID; }
	
	private String TestName;
	private int DataFmt;
	private Blob TestOutput;
	private int Owner;

	/**
	 * Create time uses ACT's int form, update time epoch milliseconds. Zero in either means unset
	 * to populateEntity.
	 */
	private int GekCreateTS;
	private long GekUpdateTS;

	public Item setTestName(String TestName) { this.TestName = TestName; return this; }
	public Item setDataFmt(int DataFmt) { this.DataFmt = DataFmt; return this; }
	public Item setTestOutput(Blob TestOutput) { this.TestOutput = TestOutput; return this; }
	public Item setOwner(int Owner) { this.Owner = Owner; return this; }
	public Item setGekCreateTS(Date oDate) { this.GekCreateTS = ACT.getOffsetTS(oDate); return this; }
	public Item setGekUpdateTS(Date oDate) { this.GekUpdateTS = oDate.getTime(); return this; }
	public void setGekReadOnly(boolean bReadOnly) { this.bGekReadOnly = bReadOnly; }
	
	public String getTestName() { return this.TestName; } 
	public int getDataFmt() { return this.DataFmt; } 
	public Blob getTestOutput() { return this.TestOutput; } 
	public int getOwner() { return this.Owner; } 
	public Date getGekCreateTS() { return ACT.getDateTS(GekCreateTS); }
	public Date getGekUpdateTS() { return new Date(GekUpdateTS); }

	@Override public long getGekRawUTS() { return this.GekUpdateTS; }
	/**
	 * There is no key field, so both the field name and its value come back as null rather than as
	 * text.
	 */
	@Override public String getGekKeyField() { return null; }
	@Override public String getGekKeyValue() { return null; }
	
	@Override
	public void gekUpdateValues(Item oCopy) {
		// Copies the four data fields and shares the output Blob reference. ID and timestamps
		// stay, and a different Item type throws ClassCastException.
		GdoSysJunk oItem = (GdoSysJunk) oCopy;
		TestName = oItem.TestName;
		DataFmt = oItem.DataFmt;
		TestOutput = oItem.TestOutput;
		Owner = oItem.Owner;
	}

   public long getGekAdlerSum() {
      // Gives 0 for every item, whatever its field values.
      return 0;
   }
   public JSONObject populateJSON() throws Exception {
      throw new Exception("not implemented");
   }
   public Item populateItem(JSONObject oJO) throws Exception {
      throw new Exception("not implemented");
   }

	@Override
	public GdoSysJunk populateItem(Entity oE) {
	   populateItemKeys(oE);
	   // Missing integer properties become 0. A missing TestOutput leaves the Blob null, because
	   // getProperty returns null for absent properties.
	   DataFmt = (oE.getProperty("DataFmt") == null) ? 0 : ((Long) oE.getProperty("DataFmt")).intValue();
	   TestOutput = (Blob) oE.getProperty("TestOutput");
	   Owner = (oE.getProperty("Owner") == null) ? 0 : ((Long) oE.getProperty("Owner")).intValue();
	   return this;
	}
	@Override
	public GdoSysJunk populateItemKeys(Entity oE) {
	   // GekCreateTS and GekUpdateTS must both be present, or unboxing throws. Key ids wider than
	   // int lose their high bits.
	   setGekID((int) oE.getKey().getId());
	   setGekCreateTS(new Date(((Long) oE.getProperty("GekCreateTS")).longValue()));
	   setGekUpdateTS(new Date(((Long) oE.getProperty("GekUpdateTS")).longValue()));
	   TestName = (String) oE.getProperty("TestName");
	   return this;
	}
	public Entity populateEntity() {
	   com.google.appengine.api.datastore.Key oKey =
	         com.google.appengine.api.datastore.KeyFactory.createKey(GdoSysJunk.class.getName(), this.getGekID());
	   Entity oE = new Entity(oKey);
	   Date oDate = new Date();
      // An item never stamped gets the current time for both create and update.
      if (GekCreateTS == 0) setGekCreateTS(oDate);
      if (GekUpdateTS == 0) setGekUpdateTS(oDate);
	   oE.setProperty("GekCreateTS", new Long(getGekCreateTS().getTime())); 
	   oE.setProperty("GekUpdateTS", new Long(getGekUpdateTS().getTime())); 
	   oE.setProperty("TestName", TestName);
	   // Only TestName is indexed. The format code, output and owner cannot be used as query
	   // filters.
	   oE.setUnindexedProperty("DataFmt", new Long(DataFmt));
	   oE.setUnindexedProperty("TestOutput", TestOutput);
	   oE.setUnindexedProperty("Owner", new Long(Owner));
	   return oE;
	}
	@Override
	public String toString() {
	   return ACT.itemToString(this);
	}
}
