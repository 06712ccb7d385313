package com.cyroro.gems.bbb.test;

import com.cyroro.bbb.bdo.Hunk;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.utl.CU;

/**
 * Emits three inputs: the test name, the edit control of the field named by use=, and a DataFmt
 * box prefilled from that field's storage type.
 */
public class Generic implements TestHandler {
	
	
	/**
	 * Generates the hunks for the TestName, the field named by the use= parm (ItemName.FieldName)
	 * and the DataFmt of that field's storage.
	 */	
	@Override
	public String emitHTML(B3Req oR, TestUnit oTU) throws Exception { 
		StringBuffer oSB = new StringBuffer();
		EmitContext oEC = oR.getEmitContext();
		
		// create hunk for TestName into ItemField
		ItemField oIF = ItemField.findItemField(oTU.oIM, "TestName"); // get metaItem of TestName
		Hunk oH = oIF.getEditHunk();			// EditHunk for ItemField
		if (oH == null) {
			oSB.append("No Hunk for " + oIF.getName() + "<br>");
		} else {
			oSB.append(oH.emit(oR, oEC, oTU.oIM, null, oTU.oST.getTestName(), null));	// place TestName into hunk as 'value'
		}
		
		
		String sUse = oTU.oST.getParms().getProperty("use");
		if (sUse == null) throw CU.e("Expected use= parm in SysTests");
		
		// The dot is escaped because split takes a regex; "Item.Field.Extra" passes the check and
		// only the first two parts are used.
		String[] sParts = sUse.split("\\.");
		if (sParts.length < 2) throw CU.e("use= must be of format ItemName.FieldName and it is NOT. Have=" + sUse);
		
		
		GdoItemModel oIM = (GdoItemModel) oR.fetch(GdoItemModel.class, sParts[0]);
		if (oIM == null) throw CU.e("Could not locate model for " + sParts[0]);
		
		oIF = ItemField.findItemField(oIM, sParts[1]);
		// Storage is read here because oIF is reused below for the DataFmt field.
		String sFldStorage = oIF.getStorage();
		
		oH = oIF.getEditHunk();
		if (oH == null) throw CU.e("ItemField " +sParts[1] + " has no EditHunk");
		
		oSB.append(oH.emit(oR, oEC, oIM, null));
		
		
		// Registers a targ=TestOutput token on the tested field's form entry.
		oR.getForm().addFormFldToken(oIF.getName(), "targ", "TestOutput");
			
		// now add on an input box for DataFmt
		oIF = ItemField.findItemField(oTU.oIM, "DataFmt"); // get metaItem of DataFmt
		oH = oIF.getEditHunk();			// EditHunk for ItemField
		if (oH == null) {
			oSB.append("No Hunk for " + oIF.getName() + "<br>");
		} else {
			// The numeric code from getDataFmt is passed as the hunk's value string, e.g. "21" for
			// BLOB.
			oSB.append(oH.emit(oR, oEC, oTU.oIM, null, "" + getDataFmt(sFldStorage), null));	// place data format into hunk as 'value'
		}
		

		return oSB.toString();
		
	}
	
	

	/**
	 * Maps a field storage type to its data format code
	 */
	int getDataFmt(String sStorage) throws Exception {
		// Only VARCHAR is a prefix match, so "VARCHAR(255)" gives 1; the others must match exactly
		// and are case sensitive, and any other type throws.
		if (sStorage.startsWith("VARCHAR")) return 1;
		if (sStorage.equals("INTEGER")) return 2;
		
		if (sStorage.equals("TEXT")) return 20;
		if (sStorage.equals("BLOB")) return 21;

		
		throw CU.e("Storage type " + sStorage + " not implemented");
	}
}
