/*
 * Produces a display name for a GdoSysUsers item from its first and last names; writes do nothing,
 * so the name can only be read through this handler.
 */
package com.cyroro.gems.bbb.cust;

import com.cyroro.act.Item;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.gdo.GdoSysUsers;
import com.cyroro.gems.bbb.run.StoreHandler;
import com.cyroro.gems.bbb.run.gdo.ItemField;

	public class IOUserName implements StoreHandler
	{
	public IOUserName()
	{
	}
	
	public void write(int nMode, GdoItemModel oIM, ItemField oIF, Item oItem, String sValue) throws Exception
	{
	}

	public String read(int nMode, GdoItemModel oIM, ItemField oIF, Item oItem) throws Exception
	{
		// Any item that is not a GdoSysUsers fails this cast.
		GdoSysUsers oUser = (GdoSysUsers)oItem;
		return oUser.getFirstName()+"\u00a0"+oUser.getLastName(); // text, joined by a no-break space
	}

}
