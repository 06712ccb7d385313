package com.cyroro.gems.bbb.gdo;

import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.Text;
import com.cyroro.act.ACT;
import com.cyroro.act.AdlerSum;
import com.cyroro.act.Item;

import java.util.Date;
import java.util.Properties;
import java.util.zip.Adler32;

import org.json.JSONObject;

	/** System level Wiki Table persistence class */
	public class GdoSysWiki implements Item, AdlerSum {


		private static final long serialVersionUID = 1L;
		
//  Class level Values /////////////////////////////////////////////////////////////////////

		/** Get default Id key value for this class */
		public int getGekIdPref() { return nGekIdPref; }
		private static int nGekIdPref = 7;
		
		
		/** Get maximum Id value allowed for this class */
		@Override
		public int getGekMaxId() { return nGekMaxId; }
		private static int nGekMaxId = 999999;
		
		
		/** Get duplicate Id search 1 == forward, -1 == reverse, 0 == none */
		public int getGekDupSeq() { return nGekDupSeq; }
		private static int nGekDupSeq = 1;
		
		/** Force ID value if less than predefined > entity Id range */
		public int formatGekSeq() throws Exception { return ACT.formatSeq(this,getGekID()); }

		/** Get default Owner Group id for this class */
		@Override
		public int getGekOwner() { return nGekOwner; }
 		private static int nGekOwner = 1000000000; 
		
		/** Get Static descriptive text for this table */
		@Override
		public String getGekDesc() { return sGekDesc; }		
		private static String sGekDesc = "Wiki used by B3 System";

		private boolean  bGekReadOnly = false;
		/** Read-only table flag */
		public boolean isGekReadOnly() { return bGekReadOnly; }


//      Instance level Values  /////////////////////////////////////////////////////////////////

		private static int nGekIndex = -1;
		/** A class level, Persistent Recordset index value in lieu of SQL ResultSet scroll */
		@Override
		public int getGekIndex() { return nGekIndex; }


		private int     nGekID;
		
		private String WikiWord;
		private String Title;
		private String Tags;
		/**
		 * Datastore Text holds strings too long for an ordinary property and is never indexed.
		 */
		private Text Body;
		private int BodyFmt;
		private Blob Props;
		private int Owner;

		/**
		 * Create time uses the ACT int form and update time uses epoch milliseconds; zero means
		 * not yet set.
		 */
		private int GekCreateTS;
		private long GekUpdateTS;
		
		/**
		 * Writes a static field shared by every GdoSysWiki instance; it stays -1 until first set.
		 */
		public Item setGekIndex(int nGekIndex) { 
			GdoSysWiki.nGekIndex = nGekIndex; 
			return this;
		}
		public void setGekID(int nKey)           { nGekID = nKey; }
		@Override
		public int  getGekID()                   { return nGekID; }
		
		public Item setWikiWord(String WikiWord) { this.WikiWord = WikiWord; return this; };
		public Item setTitle(String Title) { this.Title = Title; return this; };
		public Item setTags(String Tags) { this.Tags = Tags; return this; };
		public Item setBody(Text Body) { this.Body = Body; return this; };
		public Item setBodyFmt(int BodyFmt) { this.BodyFmt = BodyFmt; return this; };
		/**
		 * Props is held only as a serialized Blob; getProps deserializes it on every call.
		 */
		public Item setProps(Properties Props) { this.Props = ACT.serializeToBlob(Props); return this; };
		public Item setOwner(int Owner) { this.Owner = Owner; return this; };

		public Item   setGekCreateTS(Date oDate) { this.GekCreateTS=ACT.getOffsetTS(oDate); return this; };
		public Item   setGekUpdateTS(Date oDate) { this.GekUpdateTS=oDate.getTime(); return this; };
		public void setGekReadOnly(boolean bReadOnly) { this.bGekReadOnly=bReadOnly; };
		
		public String getWikiWord() { return WikiWord; };
		public String getTitle() { return Title; };
		public String getTags() { return Tags; };
		public Text getBody() { return Body; };
		public int getBodyFmt() { return BodyFmt; };
		public Properties getProps() { return (Properties) ACT.deserializeFromBlob(Props); };
		public int getOwner() { return Owner; };
		public Date getGekCreateTS() { return ACT.getDateTS(GekCreateTS); }
		public Date getGekUpdateTS() { return new Date(GekUpdateTS); }
		@Override public long getGekRawUTS() { return GekUpdateTS; }
		
		/** Get key field Name */
		@Override public String getGekKeyField() { return "WikiWord"; };
		/** Get key field key */
		@Override public String getGekKeyValue() { return WikiWord+""; };

		/** Early binding UPDATE Table functions */
		@Override public void gekUpdateValues(Item oCopy) { 
			// Throws ClassCastException unless oCopy is a GdoSysWiki. Only content fields are
			// copied; the ID, timestamps and read-only flag are kept.
			GdoSysWiki oItem = (GdoSysWiki)oCopy;
			WikiWord = oItem.WikiWord;
			Title = oItem.Title;
			Tags = oItem.Tags;
			Body = oItem.Body;
			BodyFmt = oItem.BodyFmt;
			Props = oItem.Props;
			Owner = oItem.Owner;
		};
		
		

		/** Get the Globally Unique ETS sum for this table */
		public long getGekAdlerSum() {
		/** Adler table checksum for this entity */
			Adler32 oA = new Adler32();

			// Each marker adds one byte, 0-6, between fields. Null fields hash as the text "null",
			// and strings use the platform default charset. Reordering or adding fields changes
			// every sum.
			oA.update(0);      // field ID (to prevent frame drift)
			oA.update((WikiWord+"").getBytes());
			oA.update(1);      // field ID (to prevent frame drift)
			oA.update((Title+"").getBytes());
			oA.update(2);      // field ID (to prevent frame drift)
			oA.update((Tags+"").getBytes());
			oA.update(3);      // field ID (to prevent frame drift)
			// Body is hashed through its string value, not as raw stored bytes.
			oA.update(Body == null ? "null".getBytes() : Body.getValue().getBytes());
			oA.update(4);      // field ID (to prevent frame drift)
			oA.update((BodyFmt+"").getBytes());
			oA.update(5);      // field ID (to prevent frame drift)
			oA.update(Props == null ? "null".getBytes() : Props.getBytes());
			oA.update(6);      // field ID (to prevent frame drift)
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
		public GdoSysWiki populateItem(Entity oE) {
			// Keys first. populateItemKeys sets the ID, timestamps, WikiWord, Title and Tags; this
			// method adds Body, BodyFmt, Props and Owner.
			populateItemKeys(oE);
			Object oObj;
			
			Body = (Text)oE.getProperty("Body");
			// Integer properties come back as Long; a missing BodyFmt or Owner becomes 0.
			BodyFmt = (oObj = oE.getProperty("BodyFmt")) == null ? 0 : ((Long)oObj).intValue();
			Props =  (Blob)oE.getProperty("Props");
			Owner = (oObj = oE.getProperty("Owner")) == null ? 0 : ((Long)oObj).intValue();
			return this;
		};

		/** Populate KEY related fields from an Entity */
		@Override
		public GdoSysWiki populateItemKeys(Entity oE) {
			// The long key id is narrowed to int. A missing timestamp property throws
			// NullPointerException on unboxing.
			setGekID((int)oE.getKey().getId());
			setGekCreateTS(new Date((Long)oE.getProperty("GekCreateTS")));
			setGekUpdateTS(new Date((Long)oE.getProperty("GekUpdateTS")));
			WikiWord = (String)oE.getProperty("WikiWord");
			Title = (String)oE.getProperty("Title");
			Tags = (String)oE.getProperty("Tags");
			return this;
		};		
		
		/** Populate same structure persistence Entity from this persistence object for database updates */
		public Entity populateEntity() {
			// The kind is the fully qualified class name, so moving or renaming the class changes
			// which entities this key reaches.
			Key oKey = KeyFactory.createKey(GdoSysWiki.class.getName(), getGekID());
			Entity oE = new Entity(oKey);
			Date oDate = new Date();
			
			// Only zero timestamps get the current time, so a later save keeps the old update time
			// unless it is set first.
			if (GekCreateTS == 0) setGekCreateTS(oDate);
			if (GekUpdateTS == 0) setGekUpdateTS(oDate);
			
			oE.setProperty("GekCreateTS",new Long(getGekCreateTS().getTime()));
			oE.setProperty("GekUpdateTS",new Long(getGekUpdateTS().getTime()));
			oE.setProperty("WikiWord",WikiWord);
			oE.setProperty("Title",Title);
			oE.setProperty("Tags",Tags);
			// Body, BodyFmt, Props and Owner are unindexed and cannot be used in query filters or
			// sort orders.
			oE.setUnindexedProperty("Body", Body);
			oE.setUnindexedProperty("BodyFmt", new Long(BodyFmt));
			oE.setUnindexedProperty("Props", Props);
			oE.setUnindexedProperty("Owner", new Long(Owner));


			return oE;
		};
		
		 
		/////////////////////////////////////////////////////////////////////////////////////////////////
		/** Return value for this item in long form */
		@Override
		public String toString() { return ACT.itemToString(this); }


	}
