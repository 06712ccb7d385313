package com.cyroro.gems.bbb.gdo;

import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.cyroro.act.ACT;
import com.cyroro.act.AdlerSum;
import com.cyroro.act.Item;
import com.cyroro.gems.bbb.B3;

import java.util.Date;
import java.util.zip.Adler32;

import org.json.JSONObject;

/***********************************************************************************************************************
 *	GdoSysRoles It describes all fields needed to identify Account Roles
 ***********************************************************************************************************************
 */
public class GdoSysRoles implements Item, AdlerSum
{
	private static final long serialVersionUID = 1L;

	//-------------------------------------------------------------------------------------------------------------------
	//--- Define Key values as well as any private static values for this GEK.
	//---	  nGekIdPref	= Prefix used for this type of GEK
	//---	  nGekMaxId		= MaxKey number allowed
	//--	  nGekDupSeq	= Duplication sequence for GEK (Archive)
	//-----------------------------------------------------------------------------
	//---	  getGekIdPref() method is used to return the prefix for this Entity
	//---	  getGekMaxId()  method is used to return the maximum key allowed
	//----------------------------------------------------------------------------------------------------------------------

	private static int nGekIdPref	= B3.ktSysRoles;            // Prefix to be used for this entity
	private static int nGekMaxId	= 9999;                     // Highest key value allowed
	private static int nGekDupSeq	= -1;                       // When Archiveable, highest version
	private static int nGekOwner	= 1000000000;  			    // Gems  Owner
    private static String sGekDesc = "Roles attached to Users via Groups";

    public  int getGekIdPref()   { return nGekIdPref;  }
    public  int getGekMaxId()    { return nGekMaxId;   }
    public  int getGekDupSeq()   { return nGekDupSeq;  }
    public  int formatGekSeq() throws Exception { return ACT.formatSeq(this, getGekID()); }
    public  int getGekOwner()    { return nGekOwner;   }        // GEMS Owner
	public  String getGekDesc()  { return sGekDesc; }

	//-----------------------------------------------------------------------------
	//--	  Read-only flag for this item
	//-----------------------------------------------------------------------------

	private boolean bGekReadOnly = false;
	/**
	 * The flag is never written by populateEntity nor read by populateItem, so a role loaded from
	 * the Datastore always starts writable.
	 */
	public  boolean isGekReadOnly() { return bGekReadOnly; }

	//-------------------------------------------------------------------------------------------------------------------
	//--- Define fields associated with this Entity. They map to the Datastore properties.
	//-------------------------------------------------------------------------------------------------------------------

	private static int nGekIndex	= -1;                       // Index shared by all instances, -1 when unset
	private int  nGekID;                                        // Unique Key
	private String     RoleName;                                // Name of Role
	private String     Title;                                   // Title of Role
	private int  Owner;                                         // Gems Owner of record
	/**
	 * Created time is kept as the int produced by ACT.getOffsetTS, while GekUpdateTS keeps raw
	 * epoch milliseconds. Both are written to the Datastore as milliseconds.
	 */
	private int  GekCreateTS;                                   // UTS when created
	private long GekUpdateTS;                                   // UTS when last updated

    @Override public int getGekIndex() { return nGekIndex; }
    /**
     * nGekIndex is static, so setting it through any instance changes the value every GdoSysRoles
     * reports. It stays -1 until some caller sets it.
     */
    public Item setGekIndex(int nGekIndex) { GdoSysRoles.nGekIndex=nGekIndex;  return this; }

	//-------------------------------------------------------------------------------------------------------------------
	//--- Define setters for Entity
	//-------------------------------------------------------------------------------------------------------------------

    public void setGekID(int nKey)    { nGekID = nKey; }
    public int getGekID()     { return nGekID; }
	public Item setRoleName(String RoleName) { this.RoleName = RoleName; return this; }
	public Item setTitle(String Title) { this.Title = Title; return this; }
	public Item setOwner(int Owner) { this.Owner = Owner; return this; }
	public Item setGekCreateTS(Date oDate) { this.GekCreateTS = ACT.getOffsetTS(oDate); return this; }
	public Item setGekUpdateTS(Date oDate) { this.GekUpdateTS = oDate.getTime();  return this; }
    public void setGekReadOnly(boolean bReadOnly) { bGekReadOnly = bReadOnly; }

	//-------------------------------------------------------------------------------------------------------------------
	//--- Define getters for data.
	//-------------------------------------------------------------------------------------------------------------------

	public String getRoleName()      { return RoleName; }
	public String getTitle()      { return Title; }
	public int getOwner()      { return Owner; }
	public Date getGekCreateTS() { return ACT.getDateTS(GekCreateTS); }
	public Date getGekUpdateTS() { return new Date(GekUpdateTS); }
	@Override
	public long getGekRawUTS() { return GekUpdateTS; }

    //-----------------------------------------------------------------------------
    //--- Key field name and value
    //-----------------------------------------------------------------------------

    @Override public String getGekKeyField() { return "RoleName"; }
    /**
     * Concatenation turns a null RoleName into the text "null" rather than returning null.
     */
    @Override public String getGekKeyValue() { return RoleName + ""; }

    /**
     * Copies only the user-editable fields; this role keeps its own ID, timestamps and read-only
     * flag. A ClassCastException follows when oCopy is not a GdoSysRoles.
     */
    @Override
    public void gekUpdateValues(Item oCopy)
    {
        GdoSysRoles oItem = (GdoSysRoles)oCopy;
        this.RoleName = oItem.RoleName;
        this.Title = oItem.Title;
        this.Owner = oItem.Owner;
    }

	//----------------------------------------------------------------------------------------------------------------------
	//--- Create AdlerSum Values based on user supplied values.
	//----------------------------------------------------------------------------------------------------------------------

	public long getGekAdlerSum()
	{
		// Covers only user-supplied fields, so changes to the ID or timestamps leave the sum
		// unchanged.
		Adler32 oA = new Adler32();
		// A marker byte before each field makes text that shifts between fields change the sum,
		// e.g. RoleName "ab" with Title "c" versus "a" with "bc". A null field adds the bytes of
		// "null", the same as the text "null". getBytes uses the platform default charset.
		oA.update(0); oA.update((RoleName +"").getBytes());
		oA.update(1); oA.update((Title +"").getBytes());
		oA.update(2); oA.update((Owner +"").getBytes());
		return oA.getValue();
	}

    //----------------------------------------------------------------------------------------------------------------------
    //--- JSON conversion is not implemented for this item
    //----------------------------------------------------------------------------------------------------------------------

    public JSONObject populateJSON() throws Exception { throw new Exception("not implemented"); }

    /**
     * Both JSON conversions always throw; only the Entity form is usable.
     */
    public Item populateItem(JSONObject oJO) throws Exception { throw new Exception("not implemented"); }

    //----------------------------------------------------------------------------------------------------------------------
	//--- populate data fields based on Entity retrieved from Datastore
	//----------------------------------------------------------------------------------------------------------------------

    @Override
	public GdoSysRoles populateItem(Entity oE)
	{
		// RoleName, Title and the timestamps come from populateItemKeys, so this only adds Owner.
		populateItemKeys(oE);
		Object oObj;
        // The Datastore returns integer properties as Long. A missing Owner becomes 0, and
        // intValue truncates values outside the int range.
        Owner = (oObj = oE.getProperty("Owner")) == null ? 0 : ((Long)oObj).intValue();
		return this;
	}

    @Override
	public GdoSysRoles populateItemKeys(Entity oE)
	{
        // The Datastore ID is a long and the cast keeps only its low 32 bits. Both timestamp
        // properties must be present, since unboxing a missing one throws NullPointerException.
        setGekID((int) oE.getKey().getId());
		setGekCreateTS(new Date((Long)oE.getProperty("GekCreateTS")));
		setGekUpdateTS(new Date((Long)oE.getProperty("GekUpdateTS")));
		RoleName = (String)oE.getProperty("RoleName");
		Title = (String)oE.getProperty("Title");
		return this;
	}

	//----------------------------------------------------------------------------------------------------------------------
	//--- populateEntity builds a Datastore Entity from the fields, stamping the timestamps when unset.
	//-----------------------------------------------------------------------------------------------------------------------

    public Entity populateEntity()
    {
        // The kind is the full class name, so moving or renaming the class points at another kind.
        // KeyFactory rejects an ID of 0, so setGekID must be called first.
        Key oKey = KeyFactory.createKey(GdoSysRoles.class.getName(), getGekID());
        Entity oE = new Entity(oKey);                               // Create new entity with key
        Date oDate = new Date();
        // Timestamps are filled only while zero, and this changes the role itself. A later save
        // keeps the first update time unless setGekUpdateTS is called.
        if (GekCreateTS==0) setGekCreateTS(oDate);
        if (GekUpdateTS==0) setGekUpdateTS(oDate);
        oE.setProperty("GekCreateTS", new Long(getGekCreateTS().getTime()));
        oE.setProperty("GekUpdateTS", new Long(getGekUpdateTS().getTime()));
        // RoleName and Title are indexed so roles can be found by either. Owner is unindexed and
        // cannot be filtered on in queries.
        oE.setProperty("RoleName", RoleName);
        oE.setProperty("Title", Title);
        oE.setUnindexedProperty("Owner", new Long(Owner));
        return oE;
    }

	//----------------------------------------------------------------------------------------------------------------------
	//--- toString utility that calls in ACT to print out all fields associated with a Entity
    //----------------------------------------------------------------------------------------------------------------------

	@Override
	public String toString() { return ACT.itemToString(this); }
}
