/*
 * Keeps a page body in the item as a datastore Text through setBody and getBody, which are found
 * by reflection on first use and cached on the ItemField. A null value writes a null Text, and a
 * null Text reads back as null, so an absent body round-trips as null.
 */
package com.cyroro.gems.bbb.cust;

import com.google.appengine.api.datastore.Text;
import com.cyroro.act.Item;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.run.StoreHandler;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.utl.CU;

	public class IOPageBody implements StoreHandler
	{
	public IOPageBody()
	{
	}
	
	public void write(int nMode, GdoItemModel oIM, ItemField oIF, Item oItem, String sValue) throws Exception
	{
		if (oIF.oSetter == null ) oIF.oSetter = oItem.getClass().getMethod("setBody", Text.class);
		Text oText = null;
		if (sValue != null) oText = new Text(sValue);
		oIF.oSetter.invoke(oItem, oText);
	}

	public String read(int nMode, GdoItemModel oIM, ItemField oIF, Item oItem) throws Exception
	{
		if (oIF.oGetter == null) 
		{
			oIF.oGetter = oItem.getClass().getMethod("getBody");
			// The return type is checked once, when the getter is first cached.
			if (!oIF.oGetter.getReturnType().getName().equals(Text.class.getName())) 
			{
				throw CU.e("Wrong classtype for Getter fld="+oIF.getName()+" returntype="+oIF.oGetter.getReturnType().getName());
			}
		}
		Text oText = (Text)oIF.oGetter.invoke(oItem);
		if (oText == null ) return null;
		return oText.getValue();
	}

}
