/*
 * Packs a date range, written as two dates separated by "/", into one long: the first date's epoch
 * goes in the upper 32 bits and the second's is added below it. Reading returns that long as plain
 * decimal text. The long setter and getter are named from the field, found by reflection and
 * cached on the ItemField.
 */
package com.cyroro.gems.bbb.cust;

import com.cyroro.act.Item;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.run.StoreHandler;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.bbb.ut.DF;
import com.cyroro.gems.utl.CU;

	public class IODateRange implements StoreHandler
	{
	public IODateRange()
	{
	}
	
	public void write(int nMode, GdoItemModel oIM, ItemField oIF, Item oItem, String sValue) throws Exception
	{
		if (oIF.oSetter == null ) oIF.oSetter = oItem.getClass().getMethod("set"+oIF.getName(), long.class);
		long nLong = 0L;
		if (sValue != null) 
		{
			String[] sParts = sValue.split("/");
			// Input without exactly one "/" is rejected, and the first date must not be later than
			// the second.
			if (sParts.length != 2) throw CU.e("Invalid format for DateRange:"+sValue);
			int nEpoch1 = DF.getEpoch(sParts[0]);
			int nEpoch2 = DF.getEpoch(sParts[1]);
			if ( nEpoch1 > nEpoch2) throw CU.e("Invalid date range:"+sValue);
			// Example: epochs 3 and 5 give (3 << 32) + 5 = 12884901893; a null value stores 0.
			nLong = (((long)nEpoch1) << 32 ) + nEpoch2;
		}
		oIF.oSetter.invoke(oItem, new Long(nLong));
	}

	public String read(int nMode, GdoItemModel oIM, ItemField oIF, Item oItem) throws Exception
	{
		if (oIF.oGetter == null) 
		{
			oIF.oGetter = oItem.getClass().getMethod("get"+oIF.getName());
			if (!oIF.oGetter.getReturnType().getName().equals(long.class.getName())) 
			{
				throw CU.e("Wrong classtype for Getter fld="+oIF.getName()+" returntype="+oIF.oGetter.getReturnType().getName());
			}
		}
		Long oL = (Long)oIF.oGetter.invoke(oItem);
		return ""+oL.longValue();
	}

}
