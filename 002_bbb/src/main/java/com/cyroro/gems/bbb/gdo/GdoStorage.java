/*
 * Holds the storage settings for one named store: a database type, a usage text, index and
 * required flags, two help texts and an IO class. It converts these to and from a datastore Entity
 * keyed by this class name and the GEK ID. Unlike the other two record types, every content field
 * here is a plain String or byte, so nothing is serialized into a Blob. populateItemKeys restores
 * ID, timestamps and StoreName, and populateItem adds the rest. getGekAdlerSum gives a checksum
 * over the content, and gekUpdateValues copies that content between two records.
 */
package com.cyroro.gems.bbb.gdo;

import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.cyroro.act.ACT;
import com.cyroro.act.AdlerSum;
import com.cyroro.act.Item;

import java.util.Date;
import java.util.zip.Adler32;

import org.json.JSONObject;

public class GdoStorage implements Item, AdlerSum
{
   //*** GEK LEAVE HERE
   private static final long serialVersionUID = 1;
   /**
    * Static per-class settings returned unchanged by the getters beside them; every GdoStorage
    * shares the same values.
    */
   private static int nGekIdPref = 91;
   public int getGekIdPref(){ return nGekIdPref; }
   private static int nGekMaxId = 9999;
   public int getGekMaxId(){ return nGekMaxId; }
   private static int nGekDupSeq = -1;
   public int getGekDupSeq(){ return nGekDupSeq; }
   /**
    * Delegates to ACT.formatSeq with this record and its GEK ID, so the ID should be set before
    * calling.
    */
   public int formatGekSeq() throws Exception{
      return ACT.formatSeq( this, getGekID() );
   }
   private static int nGekOwner = 1000000000;
   public int getGekOwner(){ return nGekOwner; }
   private static String sGekDesc = "Storage parameters for an Item Field";
   public String getGekDesc(){ return sGekDesc; }
   
   private boolean bGekReadOnly = false;
   public boolean isGekReadOnly(){ return bGekReadOnly; }
   /**
    * Static, so setGekIndex on any GdoStorage changes the index seen through every instance;
    * nGekID is per instance.
    */
   private static int nGekIndex = -1;
   private int nGekID;
   public int getGekIndex(){ return nGekIndex; }
   public Item setGekIndex( int nGekIndex ){
      GdoStorage.nGekIndex = nGekIndex;
      return this;
   }
   public void setGekID( int nKey ){ this.nGekID = nKey; }
   public int getGekID(){ return this.nGekID; }

   private String StoreName;
   private String DBType;                              
   private String UseAs;                               
   /**
    * Index and Required are bytes in memory but are written to the datastore as Long values.
    */
   private byte   Index;                               
   private byte   Required;                            
   private String HelpUse;                             
   private String HelpFmt;                             
   private String IOClass;                             
   //** Tail Block
   private int GekCreateTS; // offset timestamp, see ACT.getOffsetTS
   private long GekUpdateTS; // msec, UTS raw long 

   public Item setStoreName( String sStoreName ){ this.StoreName = sStoreName;  return this; }
   public Item setDBType( String sDBType ){ this.DBType = sDBType;  return this; }
   public Item setUseAs( String sUseAs ){ this.UseAs = sUseAs;  return this; }
   public Item setIndex( byte nIndex ){ this.Index = nIndex;  return this; }
   public Item setRequired( byte nRequired ){ this.Required = nRequired;  return this; }
   public Item setHelpUse( String sHelpUse ){ this.HelpUse = sHelpUse;  return this; }
   public Item setHelpFmt( String sHelpFmt ){ this.HelpFmt = sHelpFmt;  return this; }
   public Item setIOClass( String sIOClass ){ this.IOClass = sIOClass;  return this; }
   /**
    * Create time goes through ACT.getOffsetTS into an int, while update time keeps the raw
    * millisecond long of the Date.
    */
   public Item setGekCreateTS( Date oDate ){
      this.GekCreateTS = ACT.getOffsetTS( oDate );
      return this;
   }
   public Item setGekUpdateTS( Date oDate ){
      this.GekUpdateTS = oDate.getTime();
      return this;
   }
   public void setGekReadOnly( boolean bReadOnly ){ this.bGekReadOnly = bReadOnly; }

   public String getStoreName(){ return this.StoreName; }
   public String getDBType(){ return this.DBType; }
   public String getUseAs(){ return this.UseAs; }
   public byte getIndex(){ return this.Index; }
   public byte getRequired(){ return this.Required; }
   public String getHelpUse(){ return this.HelpUse; }
   public String getHelpFmt(){ return this.HelpFmt; }
   public String getIOClass(){ return this.IOClass; }
   public Date getGekCreateTS(){ return ACT.getDateTS( this.GekCreateTS ); }
   public Date getGekUpdateTS(){ return new Date( this.GekUpdateTS ); }
   public long getGekRawUTS(){ return this.GekUpdateTS; } // raw UTS, not a Date()
   public String getGekKeyField(){ return "StoreName"; }
   /**
    * The empty-string concatenation makes a null StoreName come back as the text null.
    */
   public String getGekKeyValue(){ return this.StoreName + ""; }
   /**
    * The argument must be a GdoStorage or the cast throws ClassCastException. All eight content
    * fields are copied, while the GEK ID, both timestamps and the read-only flag are left alone.
    */
   public void gekUpdateValues( Item oCopy ){
      GdoStorage oItem = (GdoStorage)oCopy;
      StoreName = oItem.StoreName;
      DBType = oItem.DBType;
      UseAs = oItem.UseAs;
      Index = oItem.Index;
      Required = oItem.Required;
      HelpUse = oItem.HelpUse;
      HelpFmt = oItem.HelpFmt;
      IOClass = oItem.IOClass;
   }

   //==========
   public long getGekAdlerSum(){
      // Position bytes 0 to 7 go before each field so that values cannot slide between fields
      // unnoticed. Both byte fields are hashed as decimal text, for example Index 12 adds the
      // characters 1 and 2. Null strings add the bytes of null.
      Adler32 oA = new Adler32();
      oA.update( 0 ); oA.update( ( this.StoreName + "" ).getBytes() );
      oA.update( 1 ); oA.update( ( this.DBType + "" ).getBytes() );
      oA.update( 2 ); oA.update( ( this.UseAs + "" ).getBytes() );
      oA.update( 3 ); oA.update( ( this.Index + "" ).getBytes() );
      oA.update( 4 ); oA.update( ( this.Required + "" ).getBytes() );
      oA.update( 5 ); oA.update( ( this.HelpUse + "" ).getBytes() );
      oA.update( 6 ); oA.update( ( this.HelpFmt + "" ).getBytes() );
      oA.update( 7 ); oA.update( ( this.IOClass + "" ).getBytes() );
      return oA.getValue();
   }

   /******
    * NOT FINISHED
    */
   public JSONObject populateJSON() throws Exception{
       throw new Exception( "not implemented" );
   }
   
   /******
    * NOT FINISHED
    */
   public Item populateItem( JSONObject oJO ) throws Exception{
      throw new Exception( "not implemented" );
   }

   //======  ONLY THESE METHODS REFERENCE THE NOSQL PROPERTY NAMES
   public GdoStorage populateItem( Entity oE ){
      // Fills the keys first, then reads each unindexed property with the type populateEntity gave
      // it.
      populateItemKeys( oE );
      DBType = (String)( oE.getProperty( "DBType" ) );
      UseAs = (String)( oE.getProperty( "UseAs" ) );
      Object oObj;
      // The datastore returns integers as Long. byteValue keeps the low eight bits, so a stored 3
      // becomes 3, and an absent property leaves 0.
      Index = ( oObj = oE.getProperty( "Index" ) ) == null ? 0
         : ((Long)oObj).byteValue();
      Required = ( oObj = oE.getProperty( "Required" ) ) == null ? 0
         : ((Long)oObj).byteValue();
      HelpUse = (String)( oE.getProperty( "HelpUse" ) );
      HelpFmt = (String)( oE.getProperty( "HelpFmt" ) );
      IOClass = (String)( oE.getProperty( "IOClass" ) );
      return this;
   }
   public GdoStorage populateItemKeys( Entity oE ){
      // The long datastore id is narrowed to int. Both timestamp properties are required, since a
      // null Long makes longValue throw NullPointerException.
      setGekID( (int)oE.getKey().getId() );
      setGekCreateTS( new Date( ( (Long)oE.getProperty( "GekCreateTS" ) ).longValue() ) );
      setGekUpdateTS( new Date( ( (Long)oE.getProperty( "GekUpdateTS" ) ).longValue() ) );
      StoreName = (String)( oE.getProperty( "StoreName" ) );
      return this;
   }

   public Entity populateEntity(){
      // The kind is this class's full name and the id is the GEK ID, so two GdoStorage records
      // with the same ID map to one entity key.
      Key oKey = KeyFactory.createKey( GdoStorage.class.getName(), this.getGekID() );
      Entity oE = new Entity( oKey );
      Date oDate = new Date();
      // Stamps both unset timestamps with the same current time and stores them on this object, so
      // the create time stays fixed on later calls.
      if( this.GekCreateTS == 0 ){ this.setGekCreateTS( oDate ); }  // set it
      if( this.GekUpdateTS == 0 ){ this.setGekUpdateTS( oDate ); }// set it
      oE.setProperty( "GekCreateTS", new Long( this.getGekCreateTS().getTime() ) );
      oE.setProperty( "GekUpdateTS", new Long( this.getGekUpdateTS().getTime() ) );
      // StoreName and the timestamps are the only indexed properties and thus the only ones usable
      // in query filters or sort orders.
      oE.setProperty( "StoreName", this.StoreName );
      oE.setUnindexedProperty( "DBType", this.DBType );
      oE.setUnindexedProperty( "UseAs", this.UseAs );
      oE.setUnindexedProperty( "Index", new Long( this.Index ) );
      oE.setUnindexedProperty( "Required", new Long( this.Required ) );
      oE.setUnindexedProperty( "HelpUse", this.HelpUse );
      oE.setUnindexedProperty( "HelpFmt", this.HelpFmt );
      oE.setUnindexedProperty( "IOClass", this.IOClass );
      return oE;
   }

   public String toString(){ return ACT.itemToString( this ); }

} /* end of Item template */
