/*
 * Stores a config value as a datastore Blob through the item's setConfigValue and getConfigValue
 * methods, which are found by reflection and cached on the ItemField. In mode 4, reading shapes
 * the text by the item's ValueType field.
 */
package com.cyroro.gems.bbb.cust;

import com.google.appengine.api.datastore.Blob;
import com.cyroro.act.Item;
import com.cyroro.gems.bbb.B3;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.run.StoreHandler;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.utl.CU;

	public class IOConfigValue implements StoreHandler
	{
	public IOConfigValue()
	{
	}
	
	public void write(int nMode, GdoItemModel oIM, ItemField oIF, Item oItem, String sValue) throws Exception
	{
		ItemField oVT = ItemField.findItemField(oIM, "ValueType");
		// Both methods require a ValueType field in the model and throw without one.
		if (oVT == null) throw CU.e("Lost ValueType ItemField");
		if (oIF.oSetter == null ) oIF.oSetter = oItem.getClass().getMethod("setConfigValue", Blob.class);
		Blob oBlob = null;
		// A null value clears the stored Blob; text is encoded with the platform default charset.
		if (sValue != null) oBlob = new Blob(sValue.getBytes());
		oIF.oSetter.invoke(oItem, oBlob);
	}

	public String read(int nMode, GdoItemModel oIM, ItemField oIF, Item oItem) throws Exception
	{
		ItemField oVT = ItemField.findItemField(oIM, "ValueType");
		if (oVT == null) throw CU.e("Lost ValueType ItemField");
		if (oIF.oGetter == null) 
		{
			oIF.oGetter = oItem.getClass().getMethod("getConfigValue");
			if (!oIF.oGetter.getReturnType().getName().equals(Blob.class.getName())) 
			{
				throw CU.e("Wrong classtype for Getter fld="+oIF.getName()+" returntype="+oIF.oGetter.getReturnType().getName());
			}
		}
		int nType = Integer.parseInt(oVT.getValue(nMode, oIM, oItem));
		Blob oBlob = (Blob)oIF.oGetter.invoke(oItem);
		if (oBlob == null)
		{
			// With no stored Blob, mode 4 shows a boolean as false; every other case gives null.
			if (nMode == 4 && nType == B3.kyBoolean) return "false"; // default 
			else return null;
		}
		String sStr = new String(oBlob.getBytes());
		if (nMode == 4)
		{
			switch(nType)
			{
			case B3.kyText:
			case B3.kyString:
				// Example: a 25-character string shows as its first 20 characters followed by
				// "...25".
				if (sStr.length() > 20) sStr = sStr.substring(0,20)+"..."+sStr.length();
				break;
			// Only the stored text "1" reads as true.
			case B3.kyBoolean: sStr = "1".equals(sStr)?"true":"false"; break;
			case B3.kyProperties: 
				// Lines split on CRLF only, so "a=1\r\nb=2" shows as Properties.2.
				String[] sProps = sStr.split("\\r\\n"); 
				sStr = "Properties."+sProps.length;
				break;
			default: break;
			}
		}
		return sStr;
	}

}
