/*
 * Stores a date as the int epoch from DF.getEpoch through a setter named "set" plus the field
 * name, and reads the int back as decimal text. The setter and getter are looked up by reflection
 * once and cached on the ItemField.
 */
package com.cyroro.gems.bbb.cust;

import com.cyroro.act.Item;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.run.StoreHandler;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.bbb.ut.DF;
import com.cyroro.gems.utl.CU;

	public class IODateValue implements StoreHandler
	{
	
	public IODateValue()
	{
	}
	
	public void write(int nMode, GdoItemModel oIM, ItemField oIF, Item oItem, String sValue) throws Exception
	{
		if (oIF.oSetter == null ) oIF.oSetter = oItem.getClass().getMethod("set"+oIF.getName(), int.class);
		int nEpoch = 0;
		// A null value stores epoch 0.
		if (sValue != null) nEpoch = DF.getEpoch(sValue);
		oIF.oSetter.invoke(oItem, new Integer(nEpoch));
	}

	public String read(int nMode, GdoItemModel oIM, ItemField oIF, Item oItem) throws Exception
	{
		if (oIF.oGetter == null) 
		{
			oIF.oGetter = oItem.getClass().getMethod("get"+oIF.getName());
			// The getter must return a primitive int, or the read fails before the unboxing cast
			// below.
			if (!oIF.oGetter.getReturnType().getName().equals(int.class.getName())) 
			{
				throw CU.e("Wrong classtype for Getter fld="+oIF.getName()+" returntype="+oIF.oGetter.getReturnType().getName());
			}
		}
		Integer oI = (Integer)oIF.oGetter.invoke(oItem);
		return ""+oI.intValue();
	}

}
