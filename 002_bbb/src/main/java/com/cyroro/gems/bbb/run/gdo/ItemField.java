/*
 * ItemField describes one field of an item model: its name, storage type, length, help texts,
 * required flag, extra parameters and edit/show/view hunks, all set through chained setters.
 * getValue and saveValue move values between an item and strings. They go through a StoreHandler
 * created from sIOClass when one is named, or else through reflected get/set methods named after
 * the field. The handler and reflected methods are transient and cached on first use, so after
 * deserialization they are rebuilt lazily. findItemField looks a field up by name within a model.
 */
package com.cyroro.gems.bbb.run.gdo;

import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.Text;
import com.cyroro.act.Item;
import com.cyroro.bbb.bdo.Hunk;
import com.cyroro.bbb.bdo.Index;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.run.StoreHandler;
import com.cyroro.gems.utl.CU;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * <p>Represent a single field of an item and related characteristics.</p>
 * <p>Values are read and written through a custom StoreHandler when an IO class
 * is set, otherwise through the item's getter and setter for the field name.</p>
 */
public class ItemField implements Serializable {
	private static final long serialVersionUID = 1L;
	
	Hunk oEdit;
	Hunk oShow;
	Hunk oView;
	
	String sName;
	String sHelpFmt;
	String sHelpUse;
	String sIOClass;
	String sStorage;
	int nFldLen;
	boolean bRequired;
	
	Index oParms;					// additional field parameters
	
	/**
	 * Transient, so these are null after deserialization and are filled again on the first
	 * getValue, getItemValue or saveValue call.
	 */
	public transient Method oSetter;		// means for setting a value to this ItemField, if set
	public transient Method oGetter;	
	public transient StoreHandler oIO;	// custom storage handler

	
	
	/**
	 * After default deserialization, hands this instance to each non-null hunk through
	 * setItemField, so the restored hunks are linked to the restored field.
	 */
	private void readObject( ObjectInputStream oOIS ) throws IOException, ClassNotFoundException {
		oOIS.defaultReadObject();
	    if (oEdit != null) {
	    	oEdit.setItemField( this );
	    }
	    if (oShow != null) {
	    	oShow.setItemField( this );
	    }
	    if (oView != null) {
	    	oView.setItemField( this );
	    }
	}
	
	public ItemField setName( String sName ) {				// Name of field in the Item entity
		this.sName = sName;
		return this;
	}

	public ItemField setHelpFmt( String sHelpFmt ) {		// Form entry format
		this.sHelpFmt = sHelpFmt;
		return this;
	}
	
	public ItemField setHelpUse( String sHelpUse ) {		// Hover help
		this.sHelpUse = sHelpUse;
		return this;
	}
	
	public ItemField setIOClass( String sIOClass ) {
		this.sIOClass = sIOClass;
		return this;
	}
	
	public ItemField setStorage( String sStorage ) {
		this.sStorage = sStorage;
		return this;
	}
	
	public ItemField setFldLen( int nFldLen ) {					
		this.nFldLen = nFldLen;
		return this;
	}
	
	public ItemField setEditHunk( Hunk oEdit ) {
		this.oEdit = oEdit;
		return this;
	}
	
	public ItemField setShowHunk( Hunk oShow ) {
		this.oShow = oShow;
		return this;
	}
	
	public ItemField setViewHunk( Hunk oView ) {
		this.oView = oView;
		return this;
	}
	public ItemField setRequired( boolean bRequired ) {
		this.bRequired = bRequired;
		return this;
	}
	
	public ItemField setParms( Index oParms ) {
		this.oParms = oParms;
		return this;
	}
	public String getName() {
		return sName;
	}
	
	public String getHelpFmt() {
		return sHelpFmt;
	}
	
	public String getHelpUse() {
		return sHelpUse;
	}
	
	public String getIOClass() {
		return sIOClass;
	}
	
	public String getStorage() {
		return sStorage;
	}
	
	public int getFldLen() {
		return nFldLen;
	}
	
	public Hunk getEditHunk() {
		return oEdit;
	}
	
	public Hunk getShowHunk() {
		return oShow;
	}
	
	public Hunk getViewHunk() {
		return oView;
	}
		
	public boolean getRequired() {
		return bRequired;
	}
		
	public Index getParms() {
		return oParms;
	}
	
	public String getParm( String sKey ) {
		return getParm( sKey, null);
	}
	
	/**
	 * Returns sDef when no parameter index is set; otherwise the index lookup decides, with the
	 * same default.
	 */
	public String getParm( String sKey, String sDef ) {
		if (oParms == null)
			return sDef;
		return oParms.find( sKey, sDef );
	}
	
	public static ItemField findItemField( GdoItemModel oIM, String sFldName ) throws Exception {
		return findItemField( oIM, sFldName, false);
	}
	
	/**
	 * Linear scan by exact name, so with duplicate names the first match wins; a miss returns null
	 * only when bOpt is true, otherwise it throws.
	 */
	public static ItemField findItemField( GdoItemModel oIM, String sFldName, boolean bOpt ) throws Exception {
		
		for(int i=0, iMax=oIM.getItemFields().length; i<iMax; i++) {
			ItemField oIF = oIM.getItemFields()[i];
			if (oIF.getName().equals( sFldName )) {
				return oIF;
			}
		}
		if (bOpt)
			return null;
		throw CU.e( "Lost ItemField=" + sFldName );
	}
	
	/**
	 * <p>Get the string value of this field from the item.  Use the IO to call a custom I/O interface, if present, that will
	 * get the value.  Otherwise, use the item's getter method for the field and coerce
	 * the result to a string.</p>
	 * @param nMode
	 * @param oIM
	 * @param oItem
	 * @throws Exception
	 */
	public String getValue( int nMode, GdoItemModel oIM, Item oItem ) throws Exception {
		// The handler is built once by a reflective no-argument construction and then reused,
		// including by saveValue.
		if (sIOClass != null) {
			if (oIO == null) {
				oIO = (StoreHandler) (Class.forName( sIOClass ).newInstance());
			}
			return oIO.read( nMode, oIM, this, oItem );
		}
		// Resolved from the class of the first item passed and then cached, e.g. field name
		// "Title" gives getTitle().
		if (oGetter == null) {
			Class oCls = oItem.getClass();
			oGetter = oCls.getMethod( "get" + getName() );
		}
		Class oRetCls = oGetter.getReturnType();
		Object oObj = oGetter.invoke( oItem );
		if (oObj == null) {
			return null;
		}
		// Dispatches on the simple name of the declared return type; both sides are interned so ==
		// compares equal text. For example, an int getter returning 7 yields "7", while any
		// unlisted type such as boolean throws.
		String sCls = oRetCls.getSimpleName().intern();
		if (sCls == "String".intern()) {
			return (String) oObj;
		} else if (sCls == "int".intern()) {
			return "" + ((Integer) oObj).intValue();
		} else if (sCls == "long".intern()) {
			return "" + ((Long) oObj).longValue();
		} else if (sCls == "byte".intern()) {
			return "" + ((Byte) oObj).byteValue();
		} else if (sCls == "Blob".intern()) {
			// Bytes are decoded with the platform default charset.
			return new String( ((Blob) oObj).getBytes() );
		} else if (sCls == "Text".intern()) {
			return new String( ((Text) oObj).getValue() );
		} else if (sCls == "Integer".intern()) {
			return "" + ((Integer) oObj).intValue();
		} else {
			throw CU.e( "Value extract for " + oRetCls.getName() + " not implemented" );
		}
	}
	
	public Object getItemValue( GdoItemModel oIM, Item oItem ) throws Exception {
		if (oGetter == null) {
			Class oCls = oItem.getClass();
			oGetter = oCls.getMethod( "get" + getName() );
		}
		return oGetter.invoke( oItem );
	}
	
	public String saveValue( int nMode, GdoItemModel oIM, Item oItem, String sValue ) throws Exception {
		
		// The required check runs before any handler or setter, so null or "" returns a message
		// and nothing is written; a null return means the value was stored.
		if (bRequired) {
			if (sValue == null || sValue.length() == 0) {
				return "Field " + getName() + " required a value and have " + (sValue==null ? "NULL" : "no") + "value";
			}
		}
		
		if (sIOClass != null) {
			if (oIO == null) {
				oIO = (StoreHandler) (Class.forName( sIOClass ).newInstance());
			}
			oIO.write( nMode, oIM, this, oItem, sValue );
			return null;
		}
		Class oCls = null;
		Object oObj = null;
		// The storage type is picked by prefix. For example, "VARCHAR(40)" with nFldLen 40 maps to
		// a String setter, and a 41-character value returns a length message instead of storing.
		if (sStorage.startsWith( "VARCHAR" )) {
			oCls = String.class;
			oObj = sValue;
			if (sValue != null && sValue.length() > getFldLen()) {
				return  "Field " + sName + " MaxLen=" + getFldLen() + " exceeded. Value len=" + sValue.length();
			}
		} else if (sStorage.startsWith( "INTEGER" )) {
			oCls = int.class;
			// A null numeric value is stored as 0; unparseable text throws NumberFormatException
			// from the parse call.
			if (sValue == null) {
				oObj = new Integer( 0 );
			} else {
				oObj = new Integer( Integer.parseInt( sValue ));
			}
		} else if (sStorage.startsWith( "TINYINT" )) {
			oCls = byte.class;
			oObj = new Byte( sValue == null ? 0 : Byte.parseByte( sValue ));
		} else if (sStorage.startsWith( "BIGINT" )) {
			oCls = long.class;
			if (sValue == null) {
				oObj = new Long( 0 );
			} else {
				oObj = new Long( Long.parseLong( sValue ));
			}
		} else if (sStorage.startsWith( "TEXT" )) {
			oCls = Text.class;
			// For TEXT and BLOB a null value leaves oObj null, so null is passed to the setter.
			if (sValue != null) {
				oObj = new Text( sValue );
			}
		} else if (sStorage.startsWith( "BLOB" )) {
			oCls = Blob.class;
			if (sValue != null) {
				oObj = new Blob( sValue.getBytes() );
			}
		} else {
			throw CU.e( "Storage type " + sStorage + " not implemented");
		}
		// Looked up with the parameter type chosen above, so numeric fields need primitive int,
		// byte or long setters, and the cached setter keeps that signature for later calls.
		if (oSetter == null) {
			oSetter = oItem.getClass().getMethod( "set" + sName, oCls );
		}
		oSetter.invoke( oItem, oObj );
		return null;
	}
	
	
	
}
