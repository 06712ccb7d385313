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

	/** Base User Table persistence class */
	public class GdoSysUsers implements Item, AdlerSum {


		private static final long serialVersionUID = 1L;

//  Class level Values /////////////////////////////////////////////////////////////////////

		/** Get default Id key value for this class */
		public int getGekIdPref() { return nGekIdPref; }
		private static int nGekIdPref = 1;
		
		
		/** Get maximum Id value allowed for this class */
		@Override
		public int getGekMaxId() { return nGekMaxId; }
		private static int nGekMaxId = 999999999;
		
		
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
		private static String sGekDesc = "System User Table";

		private boolean  bGekReadOnly = false;
		/** Read-only table flag */
		public boolean isGekReadOnly() { return bGekReadOnly; }


//      Instance level Values  /////////////////////////////////////////////////////////////////

		private static int nGekIndex = -1;
		/** A class level, Persistent Recordset index value in lieu of SQL ResultSet scroll */
		@Override
		public int getGekIndex() { return nGekIndex; }


		private int     nGekID;

		private String Userid;
		private String Salutation;
		private String FirstName;
		private String LastName;
		private String Email;
		private String Password;
		private String MainPhone;
		private String AltName;
		private String Picture;
		private Blob Props;

		/**
		 * Create time uses the ACT int form and update time uses epoch milliseconds; zero in
		 * either means not yet set, and populateEntity then fills it.
		 */
		private int GekCreateTS;
		private long GekUpdateTS;
		
		public Item setGekIndex(int nGekIndex) { 
			// Writes a static field shared by every GdoSysUsers instance; it stays -1 until first
			// set.
			GdoSysUsers.nGekIndex = nGekIndex; 
			return this;
		}
		
		public void setGekID(int nKey) { nGekID = nKey; }
		@Override public int  getGekID()         { return nGekID; }
		
		public Item setUserid(String Userid) { this.Userid = Userid; return this; };
		public Item setSalutation(String Salutation) { this.Salutation = Salutation; return this; };
		public Item setFirstName(String FirstName) { this.FirstName = FirstName; return this; };
		public Item setLastName(String LastName) { this.LastName = LastName; return this; };
		public Item setEmail(String Email) { this.Email = Email; return this; };
		public Item setPassword(String Password) { this.Password = Password; return this; };
		public Item setMainPhone(String MainPhone) { this.MainPhone = MainPhone; return this; };
		public Item setAltName(String AltName) { this.AltName = AltName; return this; };
		public Item setPicture(String Picture) { this.Picture = Picture; return this; };
		/**
		 * Props is held only as a serialized Blob; getProps deserializes it on every call.
		 */
		public Item setProps(Properties Props) { this.Props = ACT.serializeToBlob(Props); return this; };
		/**
		 * Accepts and discards the value. Nothing is stored, and getUserName and getUserGroups
		 * always return 0.
		 */
		public Item setUserName(int UserName) { return this; };
		public Item setUserGroups(int UserGroups) { return this; };

		public Item   setGekCreateTS(Date oDate) { this.GekCreateTS=ACT.getOffsetTS(oDate); return this; };
		public Item   setGekUpdateTS(Date oDate) { this.GekUpdateTS=oDate.getTime(); return this; };
		public void setGekReadOnly(boolean bReadOnly) { this.bGekReadOnly=bReadOnly; };
		
		public String getUserid() { return Userid; };
		public String getSalutation() { return Salutation; };
		public String getFirstName() { return FirstName; };
		public String getLastName() { return LastName; };
		public String getEmail() { return Email; };
		public String getPassword() { return Password; };
		public String getMainPhone() { return MainPhone; };
		public String getAltName() { return AltName; };
		public String getPicture() { return Picture; };
		public Properties getProps() { return (Properties) ACT.deserializeFromBlob(Props); };
		public int getUserName() { return 0; };
		public int getUserGroups() { return 0; };
		public Date getGekCreateTS() { return ACT.getDateTS(GekCreateTS); }
		public Date getGekUpdateTS() { return new Date(GekUpdateTS); }
		@Override public long getGekRawUTS() { return GekUpdateTS; }
		
		/** Get key field Name */
		@Override public String getGekKeyField() { return "Userid"; };
		/** Get key field key */
		@Override public String getGekKeyValue() { return Userid+""; };

		/** Early binding UPDATE Table functions */
		@Override public void gekUpdateValues(Item oCopy) { 
			// Throws ClassCastException unless oCopy is a GdoSysUsers. The ten content fields are
			// copied; the ID, timestamps and read-only flag stay as they were.
			GdoSysUsers oItem = (GdoSysUsers)oCopy;
			Userid = oItem.Userid;
			Salutation = oItem.Salutation;
			FirstName = oItem.FirstName;
			LastName = oItem.LastName;
			Email = oItem.Email;
			Password = oItem.Password;
			MainPhone = oItem.MainPhone;
			AltName = oItem.AltName;
			Picture = oItem.Picture;
			Props = oItem.Props;
		};

		/** Get the Globally Unique ETS sum for this table */
		public long getGekAdlerSum() {
		/** Adler table checksum for this entity */
			Adler32 oA = new Adler32();

			// Each marker adds one byte, 0-9, between fields. Null fields hash as the text "null",
			// and strings use the platform default charset. Changing the field order or set
			// changes every sum.
			oA.update(0);      // field ID (to prevent frame drift)
			oA.update((Userid+"").getBytes());
			oA.update(1);      // field ID (to prevent frame drift)
			oA.update((Salutation+"").getBytes());
			oA.update(2);      // field ID (to prevent frame drift)
			oA.update((FirstName+"").getBytes());
			oA.update(3);      // field ID (to prevent frame drift)
			oA.update((LastName+"").getBytes());
			oA.update(4);      // field ID (to prevent frame drift)
			oA.update((Email+"").getBytes());
			oA.update(5);      // field ID (to prevent frame drift)
			oA.update((Password+"").getBytes());
			oA.update(6);      // field ID (to prevent frame drift)
			oA.update((MainPhone+"").getBytes());
			oA.update(7);      // field ID (to prevent frame drift)
			oA.update((AltName+"").getBytes());
			oA.update(8);      // field ID (to prevent frame drift)
			oA.update((Picture+"").getBytes());
			oA.update(9);      // field ID (to prevent frame drift)
			oA.update(Props == null ? "null".getBytes() : Props.getBytes());
			// Fields 10 and 11 always feed a zero byte, so they add the same fixed part to every
			// sum and no field value ever reaches them.
			oA.update(10);      // field ID (to prevent frame drift)
			oA.update(0);
			oA.update(11);      // field ID (to prevent frame drift)
			oA.update(0);
		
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
		public GdoSysUsers populateItem(Entity oE) {
			// Keys first. populateItemKeys sets the ID, timestamps, Userid, FirstName, LastName,
			// Email and MainPhone; this method adds Salutation, Password, AltName, Picture and
			// Props.
			populateItemKeys(oE);

			Salutation = (String)oE.getProperty("Salutation");
			Password = (String)oE.getProperty("Password");
			AltName = (String)oE.getProperty("AltName");
			Picture = (String)oE.getProperty("Picture");
			Props =  (Blob)oE.getProperty("Props");
			return this;
		};

		/** Populate KEY related fields from an Entity */
		@Override
		public GdoSysUsers populateItemKeys(Entity oE) {
			// The long key id is narrowed to int. A missing timestamp property throws
			// NullPointerException on unboxing.
			setGekID((int)oE.getKey().getId());
			setGekCreateTS(new Date((Long)oE.getProperty("GekCreateTS")));
			setGekUpdateTS(new Date((Long)oE.getProperty("GekUpdateTS")));
			Userid = (String)oE.getProperty("Userid");
			FirstName = (String)oE.getProperty("FirstName");
			LastName = (String)oE.getProperty("LastName");
			Email = (String)oE.getProperty("Email");
			MainPhone = (String)oE.getProperty("MainPhone");
			return this;
		};		
		
		/** Populate same structure persistence Entity from this persistence object for database updates */
		public Entity populateEntity() {
			// The kind is the fully qualified class name, so moving or renaming the class changes
			// which entities this key reaches.
			Key oKey = KeyFactory.createKey(GdoSysUsers.class.getName(), getGekID());
			Entity oE = new Entity(oKey);
			Date oDate = new Date();
			

			// Only zero timestamps get the current time. An existing update time is saved
			// unchanged unless it is reset beforehand.
			if (GekCreateTS == 0) setGekCreateTS(oDate);
			if (GekUpdateTS == 0) setGekUpdateTS(oDate);

			oE.setProperty("GekCreateTS",new Long(getGekCreateTS().getTime()));
			oE.setProperty("GekUpdateTS",new Long(getGekUpdateTS().getTime()));
			oE.setProperty("Userid",Userid);
			// Unindexed properties cannot be used in query filters or sort orders.
			oE.setUnindexedProperty("Salutation", Salutation);
			oE.setProperty("FirstName",FirstName);
			oE.setProperty("LastName",LastName);
			oE.setProperty("Email",Email);
			oE.setUnindexedProperty("Password", Password);
			oE.setProperty("MainPhone",MainPhone);
			oE.setUnindexedProperty("AltName", AltName);
			oE.setUnindexedProperty("Picture", Picture);
			oE.setUnindexedProperty("Props", Props);

			return oE;
		};
		
		 
		/////////////////////////////////////////////////////////////////////////////////////////////////
		/** Return value for this item in long form */
		@Override
		public String toString() { return ACT.itemToString(this); }


	}
