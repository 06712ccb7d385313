/*
 * Holds one record that ties an item name to its IO class, a unique setting, an item class and a
 * serialized array of ItemField entries. It also moves that record to and from a datastore Entity.
 * The ItemField array is stored only as a Blob and is rebuilt on each getItemFields call.
 * populateEntity indexes only ItemName and the timestamps. populateItemKeys restores that part
 * alone, while populateItem restores everything.
 */
package com.cyroro.gems.bbb.gdo;

import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.cyroro.act.ACT;
import com.cyroro.act.AdlerSum;
import com.cyroro.act.Item;
import com.cyroro.gems.bbb.run.gdo.ItemField;

import java.util.Date;
import java.util.zip.Adler32;

import org.json.JSONObject;

public class GdoItemModel implements Item, AdlerSum
{
   //*** GEK LEAVE HERE
   private static final long serialVersionUID = 1;
   /**
    * Static per-class constants: every GdoItemModel reports the same prefix, maximum, duplicate
    * sequence, owner and description.
    */
   private static int nGekIdPref = 94;
   public int getGekIdPref(){ return nGekIdPref; }
   private static int nGekMaxId = 9999;
   public int getGekMaxId(){ return nGekMaxId; }
   private static int nGekDupSeq = -1;
   public int getGekDupSeq(){ return nGekDupSeq; }
   public int formatGekSeq() throws Exception{
      return ACT.formatSeq( this, getGekID() );
   }
   private static int nGekOwner = 1000000000;
   public int getGekOwner(){ return nGekOwner; }
   private static String sGekDesc = "ItemField[] Array for this Item";
   public String getGekDesc(){ return sGekDesc; }
   
   private boolean bGekReadOnly = false;
   public boolean isGekReadOnly(){ return bGekReadOnly; }
   /**
    * A single static index is shared by all instances of this class, while nGekID belongs to each
    * record.
    */
   private static int nGekIndex = -1;
   private int nGekID;
   public int getGekIndex(){ return nGekIndex; }
   public Item setGekIndex( int nGekIndex ){
      GdoItemModel.nGekIndex = nGekIndex;
      return this;
   }
   public void setGekID( int nKey ){ this.nGekID = nKey; }
   public int getGekID(){ return this.nGekID; }

   private String ItemName;
   private String IOClass;                             
   private String Unique;                              
   private String ItemClass;                           
   /**
    * Holds the ItemField array in the serialized form that ACT.serializeToBlob produces, not the
    * array itself.
    */
   private Blob   ItemFields;                          
   //** Tail Block
   private int GekCreateTS; // offset timestamp, see ACT.getOffsetTS
   private long GekUpdateTS; // msec, UTS raw long 

   public Item setItemName( String sItemName ){ this.ItemName = sItemName;  return this; }
   public Item setIOClass( String sIOClass ){ this.IOClass = sIOClass;  return this; }
   public Item setUnique( String sUnique ){ this.Unique = sUnique;  return this; }
   public Item setItemClass( String sItemClass ){ this.ItemClass = sItemClass;  return this; }
   public Item setItemFields( ItemField[] oItemField ){
      this.ItemFields = ACT.serializeToBlob( oItemField );
      return this;
   }
   public Item setGekCreateTS( Date oDate ){
      this.GekCreateTS = ACT.getOffsetTS( oDate );
      return this;
   }
   public Item setGekUpdateTS( Date oDate ){
      this.GekUpdateTS = oDate.getTime();
      return this;
   }
   public void setGekReadOnly( boolean bReadOnly ){ this.bGekReadOnly = bReadOnly; }

   public String getItemName(){ return this.ItemName; }
   public String getIOClass(){ return this.IOClass; }
   public String getUnique(){ return this.Unique; }
   public String getItemClass(){ return this.ItemClass; }
   /**
    * Casts whatever ACT.deserializeFromBlob returns to ItemField[]. A Blob not written by
    * setItemFields can fail that cast.
    */
   public ItemField[] getItemFields(){ return (ItemField[])ACT.deserializeFromBlob( ItemFields ); }
   public Date getGekCreateTS(){ return ACT.getDateTS( this.GekCreateTS ); }
   public Date getGekUpdateTS(){ return new Date( this.GekUpdateTS ); }
   public long getGekRawUTS(){ return this.GekUpdateTS; } // raw UTS, not a Date()
   public String getGekKeyField(){ return "ItemName"; }
   /**
    * A null ItemName comes back as the four-letter text null because of the empty-string
    * concatenation.
    */
   public String getGekKeyValue(){ return this.ItemName + ""; }
   /**
    * Copies the five content fields from another GdoItemModel, which the cast requires. The GEK
    * ID, timestamps and read-only flag stay as they were, and the ItemFields Blob is shared, not
    * duplicated.
    */
   public void gekUpdateValues( Item oCopy ){
      GdoItemModel oItem = (GdoItemModel)oCopy;
      ItemName = oItem.ItemName;
      IOClass = oItem.IOClass;
      Unique = oItem.Unique;
      ItemClass = oItem.ItemClass;
      ItemFields = oItem.ItemFields;
   }

   //==========
   public long getGekAdlerSum(){
      // Tags each field with its position byte 0 to 4 before its bytes, so swapping two values
      // changes the sum. A null String or a null Blob contributes the bytes of null.
      Adler32 oA = new Adler32();
      oA.update( 0 ); oA.update( ( this.ItemName + "" ).getBytes() );
      oA.update( 1 ); oA.update( ( this.IOClass + "" ).getBytes() );
      oA.update( 2 ); oA.update( ( this.Unique + "" ).getBytes() );
      oA.update( 3 ); oA.update( ( this.ItemClass + "" ).getBytes() );
      oA.update( 4 ); oA.update( ItemFields == null ? "null".getBytes() : ItemFields.getBytes() );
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
   public GdoItemModel populateItem( Entity oE ){
      // Relies on populateItemKeys for ID, timestamps and ItemName, then reads the unindexed
      // properties with casts that match what populateEntity stores.
      populateItemKeys( oE );
      IOClass = (String)( oE.getProperty( "IOClass" ) );
      Unique = (String)( oE.getProperty( "Unique" ) );
      ItemClass = (String)( oE.getProperty( "ItemClass" ) );
      ItemFields = (Blob)( oE.getProperty( "ItemFields" ) );
      return this;
   }
   public GdoItemModel populateItemKeys( Entity oE ){
      // Narrows the long datastore id to int. A missing GekCreateTS or GekUpdateTS makes longValue
      // throw NullPointerException.
      setGekID( (int)oE.getKey().getId() );
      setGekCreateTS( new Date( ( (Long)oE.getProperty( "GekCreateTS" ) ).longValue() ) );
      setGekUpdateTS( new Date( ( (Long)oE.getProperty( "GekUpdateTS" ) ).longValue() ) );
      ItemName = (String)( oE.getProperty( "ItemName" ) );
      return this;
   }

   public Entity populateEntity(){
      // Uses the fully qualified class name as the kind, so records of different Gdo classes stay
      // apart even when their IDs match.
      Key oKey = KeyFactory.createKey( GdoItemModel.class.getName(), this.getGekID() );
      Entity oE = new Entity( oKey );
      Date oDate = new Date();
      // Fills an unset timestamp with the current time and keeps it on this object, so repeated
      // calls keep the first create time.
      if( this.GekCreateTS == 0 ){ this.setGekCreateTS( oDate ); }  // set it
      if( this.GekUpdateTS == 0 ){ this.setGekUpdateTS( oDate ); }// set it
      oE.setProperty( "GekCreateTS", new Long( this.getGekCreateTS().getTime() ) );
      oE.setProperty( "GekUpdateTS", new Long( this.getGekUpdateTS().getTime() ) );
      // ItemName and the two timestamps are indexed and can be filtered or sorted in queries,
      // while the other four properties are stored unindexed.
      oE.setProperty( "ItemName", this.ItemName );
      oE.setUnindexedProperty( "IOClass", this.IOClass );
      oE.setUnindexedProperty( "Unique", this.Unique );
      oE.setUnindexedProperty( "ItemClass", this.ItemClass );
      oE.setUnindexedProperty( "ItemFields", ItemFields );
      return oE;
   }

   public String toString(){ return ACT.itemToString( this ); }

} /* end of Item template */
