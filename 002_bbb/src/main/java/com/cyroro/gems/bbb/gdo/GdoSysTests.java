package com.cyroro.gems.bbb.gdo;

import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.cyroro.act.ACT;
import com.cyroro.act.AdlerSum;
import com.cyroro.act.Item;

import java.util.Date;
import java.util.Properties;
import java.util.zip.Adler32;

import org.json.JSONObject;

	/** Test Procedure Collection persistence class */
	public class GdoSysTests implements Item, AdlerSum {


		private static final long serialVersionUID = 1L;
		
//  Class level Values /////////////////////////////////////////////////////////////////////

		/** Get default Id key value for this class */
		public int getGekIdPref() { return nGekIdPref; }
		private static int nGekIdPref = 88;
		
		
		/** Get maximum Id value allowed for this class */
		@Override
		public int getGekMaxId() { return nGekMaxId; }
		private static int nGekMaxId = 9999;
		
		
		/** Get duplicate Id search 1 == forward, -1 == reverse, 0 == none */
		public int getGekDupSeq() { return nGekDupSeq; }
		private static int nGekDupSeq = -1;
		
		/** Force ID value if less than predefined > entity Id range */
		public int formatGekSeq() throws Exception { return ACT.formatSeq(this,getGekID()); }

		/** Get default Owner Group id for this class */
		@Override
		public int getGekOwner() { return nGekOwner; }
 		private static int nGekOwner = 1000000000; 
		
		/** Get Static descriptive text for this table */
		@Override
		public String getGekDesc() { return sGekDesc; }		
		private static String sGekDesc = "Tests for system validation";

		private boolean  bGekReadOnly = false;
		/** Read-only table flag */
		public boolean isGekReadOnly() { return bGekReadOnly; }


//      Instance level Values  /////////////////////////////////////////////////////////////////

		private static int nGekIndex = -1;
		/** A class level, Persistent Recordset index value in lieu of SQL ResultSet scroll */
		@Override
		public int getGekIndex() { return nGekIndex; }


		private int     nGekID;
		
		
		private String TestName;
		private String Desc;
		private String Tags;
		private Blob Parms;
		private String Handler;
		private int Owner;

		/**
		 * Create time is kept in the int form made by ACT.getOffsetTS and read back through
		 * ACT.getDateTS; update time is plain epoch milliseconds. Zero in either means not yet
		 * set.
		 */
		private int GekCreateTS;
		private long GekUpdateTS;
		
		/**
		 * Writes a static field, so the index is shared by every GdoSysTests instance, not kept
		 * per object; it stays -1 until first set.
		 */
		public Item setGekIndex(int nGekIndex) { 
			GdoSysTests.nGekIndex = nGekIndex; 
			return this;
		}
		public void setGekID(int nKey)           { nGekID = nKey; }
		@Override
		public int  getGekID()                   { return nGekID; }
		
		public Item setTestName(String TestName) { this.TestName = TestName; return this; };
		public Item setDesc(String Desc) { this.Desc = Desc; return this; };
		public Item setTags(String Tags) { this.Tags = Tags; return this; };
		/**
		 * Parms is held only as a serialized Blob; getParms deserializes it again on every call.
		 */
		public Item setParms(Properties Parms) { this.Parms = ACT.serializeToBlob(Parms); return this; };
		public Item setHandler(String Handler) { this.Handler = Handler; return this; };
		public Item setOwner(int Owner) { this.Owner = Owner; return this; };

		public Item   setGekCreateTS(Date oDate) { this.GekCreateTS=ACT.getOffsetTS(oDate); return this; };
		public Item   setGekUpdateTS(Date oDate) { this.GekUpdateTS=oDate.getTime(); return this; };
		public void setGekReadOnly(boolean bReadOnly) { this.bGekReadOnly=bReadOnly; };
		
		public String getTestName() { return TestName; };
		public String getDesc() { return Desc; };
		public String getTags() { return Tags; };
		public Properties getParms() { return (Properties) ACT.deserializeFromBlob(Parms); };
		public String getHandler() { return Handler; };
		public int getOwner() { return Owner; };
		public Date getGekCreateTS() { return ACT.getDateTS(GekCreateTS); }
		public Date getGekUpdateTS() { return new Date(GekUpdateTS); }
		@Override public long getGekRawUTS() { return GekUpdateTS; }
		
		/** Get key field Name */
		@Override public String getGekKeyField() { return "TestName"; };
		/** Get key field key */
		@Override public String getGekKeyValue() { return TestName+""; };

		/** Early binding UPDATE Table functions */
		@Override public void gekUpdateValues(Item oCopy) { 
			// Throws ClassCastException unless oCopy is a GdoSysTests. Only the content fields are
			// copied; the ID, both timestamps and the read-only flag keep their current values.
			GdoSysTests oItem = (GdoSysTests)oCopy;
			TestName = oItem.TestName;
			Desc = oItem.Desc;
			Tags = oItem.Tags;
			Parms = oItem.Parms;
			Handler = oItem.Handler;
			Owner = oItem.Owner;
		};
		

		/** Get the Globally Unique ETS sum for this table */
		public long getGekAdlerSum() {
		/** Adler table checksum for this entity */
			Adler32 oA = new Adler32();

			// Adler32.update(int) adds only the low byte, so each marker is a single byte 0-5
			// between fields. Null fields hash as the text "null", and strings use the platform
			// default charset. Adding, removing or reordering fields changes every stored sum.
			oA.update(0);      // field ID (to prevent frame drift)
			oA.update((TestName+"").getBytes());
			oA.update(1);      // field ID (to prevent frame drift)
			oA.update((Desc+"").getBytes());
			oA.update(2);      // field ID (to prevent frame drift)
			oA.update((Tags+"").getBytes());
			oA.update(3);      // field ID (to prevent frame drift)
			oA.update(Parms == null ? "null".getBytes() : Parms.getBytes());
			oA.update(4);      // field ID (to prevent frame drift)
			oA.update((Handler+"").getBytes());
			oA.update(5);      // field ID (to prevent frame drift)
			oA.update((Owner+"").getBytes());
		
			return oA.getValue();
		};

		
		///////////////////////////////////////////////////////////////////////////////////////////
		// Inter-table function Definitions ///////////////////////////////////////////////////////
		///////////////////////////////////////////////////////////////////////////////////////////

		/** Populate same structure JSON object from Persistence Entity (not implemented) */
		public JSONObject populateJSON() throws Exception {
			throw new Exception("not implemented");	
		};
		/** Populate same structure persistence Entity Object from JSON (not implemented) */
		public Item populateItem(JSONObject oJO) throws Exception {
			throw new Exception("not implemented");	
		};	
		/** Populate this persistence object from a datastore Entity */
		@Override
		public GdoSysTests populateItem(Entity oE) {
			// Keys come first. populateItemKeys reads the ID, timestamps and indexed properties,
			// and this method then adds the unindexed ones.
			populateItemKeys(oE);
			Object oObj;
			Desc = (String)oE.getProperty("Desc");
			Parms =  (Blob)oE.getProperty("Parms");
			// The datastore returns integer properties as Long; a missing Owner becomes 0.
			Owner = (oObj = oE.getProperty("Owner")) == null ? 0 : ((Long)oObj).intValue();
			return this;
		};

		/** Populate KEY related fields from an Entity */
		@Override
		public GdoSysTests populateItemKeys(Entity oE) {
			// The long key id is narrowed to int. A missing timestamp property throws
			// NullPointerException when the Long is unboxed.
			setGekID((int)oE.getKey().getId());
			setGekCreateTS(new Date((Long)oE.getProperty("GekCreateTS")));
			setGekUpdateTS(new Date((Long)oE.getProperty("GekUpdateTS")));
			TestName = (String)oE.getProperty("TestName");
			Tags = (String)oE.getProperty("Tags");
			Handler = (String)oE.getProperty("Handler");
			return this;
		};		
		
		/** Populate same structure persistence Entity from this persistence object for database updates */
		public Entity populateEntity() {
			// The kind is the fully qualified class name, so moving or renaming this class changes
			// the kind that entities are stored and looked up under.
			Key oKey = KeyFactory.createKey(GdoSysTests.class.getName(), getGekID());
			Entity oE = new Entity(oKey);
			Date oDate = new Date();
			
			// Only zero timestamps are filled with the current time. A later save keeps the old
			// update time unless setGekUpdateTS is called first.
			if (GekCreateTS == 0) setGekCreateTS(oDate);
			if (GekUpdateTS == 0) setGekUpdateTS(oDate);
			
			// The create time goes through the ACT round trip, so the stored value is what
			// ACT.getDateTS returns.
			oE.setProperty("GekCreateTS",new Long(getGekCreateTS().getTime()));
			oE.setProperty("GekUpdateTS",new Long(getGekUpdateTS().getTime()));
			oE.setProperty("TestName",TestName);
			// Unindexed properties cannot be used in query filters or sort orders.
			oE.setUnindexedProperty("Desc", Desc);
			oE.setProperty("Tags",Tags);
			oE.setUnindexedProperty("Parms", Parms);
			oE.setProperty("Handler",Handler);
			oE.setUnindexedProperty("Owner", new Long(Owner));


			return oE;
		};
		
		 
		/////////////////////////////////////////////////////////////////////////////////////////////////
		/** Return value for this item in long form */
		@Override
		public String toString() { return ACT.itemToString(this); }


	}
