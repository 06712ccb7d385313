/*
 * Holds one record of override settings keyed by a field-type name and moves it to and from a
 * datastore Entity. populateEntity writes the record under a key built from this class name and
 * the GEK ID, and indexes only the name and the two timestamps. populateItemKeys reads that
 * indexed part back, and populateItem reads it and then the rest. The three Index values are kept
 * only as serialized Blobs and are converted on every set and get. getGekAdlerSum checksums the
 * content fields, which gekUpdateValues copies from another record.
 */
package com.cyroro.gems.bbb.gdo;

import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.cyroro.act.ACT;
import com.cyroro.act.AdlerSum;
import com.cyroro.act.Item;
import com.cyroro.bbb.bdo.Index;

import java.util.Date;
import java.util.zip.Adler32;

import org.json.JSONObject;

public class GdoFieldTrait implements Item, AdlerSum
{
   //*** GEK LEAVE HERE
   private static final long serialVersionUID = 1;
   /**
    * Class-wide constants exposed through the getters below; being static, they are the same for
    * every record of this type.
    */
   private static int nGekIdPref = 93;
   public int getGekIdPref(){ return nGekIdPref; }
   private static int nGekMaxId = 9999;
   public int getGekMaxId(){ return nGekMaxId; }
   private static int nGekDupSeq = -1;
   public int getGekDupSeq(){ return nGekDupSeq; }
   /**
    * Passes this record and its current GEK ID to ACT.formatSeq, so setGekID must come first for
    * the ID to count.
    */
   public int formatGekSeq() throws Exception{
      return ACT.formatSeq( this, getGekID() );
   }
   private static int nGekOwner = 1000000000;
   public int getGekOwner(){ return nGekOwner; }
   private static String sGekDesc = "ValueTrait override parameters for named field type";
   public String getGekDesc(){ return sGekDesc; }
   
   private boolean bGekReadOnly = false;
   public boolean isGekReadOnly(){ return bGekReadOnly; }
   /**
    * The index is static while the ID is per instance: setGekIndex on any one record changes what
    * getGekIndex returns for all records of this class.
    */
   private static int nGekIndex = -1;
   private int nGekID;
   public int getGekIndex(){ return nGekIndex; }
   public Item setGekIndex( int nGekIndex ){
      GdoFieldTrait.nGekIndex = nGekIndex;
      return this;
   }
   public void setGekID( int nKey ){ this.nGekID = nKey; }
   public int getGekID(){ return this.nGekID; }

   private String FTName;
   private String VTName;                              
   private byte   Required;                            
   private String HelpUse;                             
   private String HelpFmt;                             
   private String IOClass;                             
   /**
    * Edit, Show and View hold the serialized form of an Index, produced by ACT.serializeToBlob in
    * the setters below.
    */
   private Blob   Edit;                                
   private Blob   Show;                                
   private Blob   View;                                
   //** Tail Block
   private int GekCreateTS; // offset timestamp, see ACT.getOffsetTS
   private long GekUpdateTS; // msec, UTS raw long 

   public Item setFTName( String sFTName ){ this.FTName = sFTName;  return this; }
   public Item setVTName( String sVTName ){ this.VTName = sVTName;  return this; }
   public Item setRequired( byte nRequired ){ this.Required = nRequired;  return this; }
   public Item setHelpUse( String sHelpUse ){ this.HelpUse = sHelpUse;  return this; }
   public Item setHelpFmt( String sHelpFmt ){ this.HelpFmt = sHelpFmt;  return this; }
   public Item setIOClass( String sIOClass ){ this.IOClass = sIOClass;  return this; }
   public Item setEdit( Index oIndex ){
      this.Edit = ACT.serializeToBlob( oIndex );
      return this;
   }
   public Item setShow( Index oIndex ){
      this.Show = ACT.serializeToBlob( oIndex );
      return this;
   }
   public Item setView( Index oIndex ){
      this.View = ACT.serializeToBlob( oIndex );
      return this;
   }
   /**
    * Create time is narrowed to an int through ACT.getOffsetTS and turned back by ACT.getDateTS,
    * while update time keeps the Date's raw milliseconds.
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

   public String getFTName(){ return this.FTName; }
   public String getVTName(){ return this.VTName; }
   public byte getRequired(){ return this.Required; }
   public String getHelpUse(){ return this.HelpUse; }
   public String getHelpFmt(){ return this.HelpFmt; }
   public String getIOClass(){ return this.IOClass; }
   /**
    * Each call deserializes the Blob through ACT and casts the result; a Blob that did not come
    * from an Index makes the cast throw ClassCastException.
    */
   public Index getEdit(){ return (Index)ACT.deserializeFromBlob( Edit ); }
   public Index getShow(){ return (Index)ACT.deserializeFromBlob( Show ); }
   public Index getView(){ return (Index)ACT.deserializeFromBlob( View ); }
   public Date getGekCreateTS(){ return ACT.getDateTS( this.GekCreateTS ); }
   public Date getGekUpdateTS(){ return new Date( this.GekUpdateTS ); }
   public long getGekRawUTS(){ return this.GekUpdateTS; } // raw UTS, not a Date()
   public String getGekKeyField(){ return "FTName"; }
   /**
    * Concatenating with the empty string turns a null FTName into the text null instead of
    * returning null.
    */
   public String getGekKeyValue(){ return this.FTName + ""; }
   /**
    * The argument must be a GdoFieldTrait or the cast throws. Only the nine content fields are
    * copied, and the GEK ID, both timestamps and the read-only flag keep their values. Blob fields
    * are shared by reference.
    */
   public void gekUpdateValues( Item oCopy ){
      GdoFieldTrait oItem = (GdoFieldTrait)oCopy;
      FTName = oItem.FTName;
      VTName = oItem.VTName;
      Required = oItem.Required;
      HelpUse = oItem.HelpUse;
      HelpFmt = oItem.HelpFmt;
      IOClass = oItem.IOClass;
      Edit = oItem.Edit;
      Show = oItem.Show;
      View = oItem.View;
   }

   //==========
   public long getGekAdlerSum(){
      // Each field is preceded by its position byte, 0 to 8, so equal text in different fields
      // changes the sum. Required is hashed as text, so the value 2 adds the character 2. Null
      // strings and null Blobs both add the bytes of the word null.
      Adler32 oA = new Adler32();
      oA.update( 0 ); oA.update( ( this.FTName + "" ).getBytes() );
      oA.update( 1 ); oA.update( ( this.VTName + "" ).getBytes() );
      oA.update( 2 ); oA.update( ( this.Required + "" ).getBytes() );
      oA.update( 3 ); oA.update( ( this.HelpUse + "" ).getBytes() );
      oA.update( 4 ); oA.update( ( this.HelpFmt + "" ).getBytes() );
      oA.update( 5 ); oA.update( ( this.IOClass + "" ).getBytes() );
      oA.update( 6 ); oA.update( Edit == null ? "null".getBytes() : Edit.getBytes() );
      oA.update( 7 ); oA.update( Show == null ? "null".getBytes() : Show.getBytes() );
      oA.update( 8 ); oA.update( View == null ? "null".getBytes() : View.getBytes() );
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
   public GdoFieldTrait populateItem( Entity oE ){
      // Loads the keys first. Each property must hold the type it is cast to, as populateEntity
      // writes it, or a ClassCastException follows.
      populateItemKeys( oE );
      VTName = (String)( oE.getProperty( "VTName" ) );
      Object oObj;
      // Integer properties come back from the datastore as Long. byteValue keeps the low eight
      // bits, so a stored 5 gives 5, and a missing property gives 0.
      Required = ( oObj = oE.getProperty( "Required" ) ) == null ? 0
         : ((Long)oObj).byteValue();
      HelpUse = (String)( oE.getProperty( "HelpUse" ) );
      HelpFmt = (String)( oE.getProperty( "HelpFmt" ) );
      IOClass = (String)( oE.getProperty( "IOClass" ) );
      Edit = (Blob)( oE.getProperty( "Edit" ) );
      Show = (Blob)( oE.getProperty( "Show" ) );
      View = (Blob)( oE.getProperty( "View" ) );
      return this;
   }
   public GdoFieldTrait populateItemKeys( Entity oE ){
      // The datastore id is a long and is narrowed to int. Both timestamp properties must exist: a
      // missing one makes longValue throw NullPointerException.
      setGekID( (int)oE.getKey().getId() );
      setGekCreateTS( new Date( ( (Long)oE.getProperty( "GekCreateTS" ) ).longValue() ) );
      setGekUpdateTS( new Date( ( (Long)oE.getProperty( "GekUpdateTS" ) ).longValue() ) );
      FTName = (String)( oE.getProperty( "FTName" ) );
      return this;
   }

   public Entity populateEntity(){
      Key oKey = KeyFactory.createKey( GdoFieldTrait.class.getName(), this.getGekID() );
      Entity oE = new Entity( oKey );
      Date oDate = new Date();
      // Unset timestamps get one shared current time and are kept on this object, so a second call
      // writes the same create time again.
      if( this.GekCreateTS == 0 ){ this.setGekCreateTS( oDate ); }  // set it
      if( this.GekUpdateTS == 0 ){ this.setGekUpdateTS( oDate ); }// set it
      oE.setProperty( "GekCreateTS", new Long( this.getGekCreateTS().getTime() ) );
      oE.setProperty( "GekUpdateTS", new Long( this.getGekUpdateTS().getTime() ) );
      // Only FTName and the timestamps go through setProperty and can be used in query filters or
      // sort orders; all other properties are unindexed.
      oE.setProperty( "FTName", this.FTName );
      oE.setUnindexedProperty( "VTName", this.VTName );
      oE.setUnindexedProperty( "Required", new Long( this.Required ) );
      oE.setUnindexedProperty( "HelpUse", this.HelpUse );
      oE.setUnindexedProperty( "HelpFmt", this.HelpFmt );
      oE.setUnindexedProperty( "IOClass", this.IOClass );
      oE.setUnindexedProperty( "Edit", Edit );
      oE.setUnindexedProperty( "Show", Show );
      oE.setUnindexedProperty( "View", View );
      return oE;
   }

   public String toString(){ return ACT.itemToString( this ); }

} /* end of Item template */
