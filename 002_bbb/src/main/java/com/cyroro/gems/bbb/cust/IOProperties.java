/*
 * Converts between text lines of key=value pairs and a java.util.Properties held by the item,
 * using a setter and getter named from the field and cached on the ItemField. Each write passes a
 * new Properties object, which is empty when the value is null.
 */
package com.cyroro.gems.bbb.cust;

import com.cyroro.act.Item;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.run.StoreHandler;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.utl.CU;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

	public class IOProperties implements StoreHandler
	{
	public IOProperties()
	{
	}
	
	public void write(int nMode, GdoItemModel oIM, ItemField oIF, Item oItem, String sValue) throws Exception
	{
		if (oIF.oSetter == null ) oIF.oSetter = oItem.getClass().getMethod("set"+oIF.getName(), Properties.class);
		Properties oProps = new Properties();
		if (sValue != null) 
		{
			String sLines[] = sValue.split("\\r?\\n");
			int iMax = sLines.length;
			for (int i=0; i < iMax; i++)
			{
				String sLine = sLines[i];
				int nIX = sLine.indexOf("=");
				// Lines without "=" or starting with it are dropped. The value keeps everything
				// after the first "=", so "a=b=c" stores key a with value b=c.
				if (nIX > 0) oProps.put(sLine.substring(0,nIX), sLine.substring(nIX+1));
			}
		}
		oIF.oSetter.invoke(oItem, oProps);
	}

	public String read(int nMode, GdoItemModel oIM, ItemField oIF, Item oItem) throws Exception
	{
		if (oIF.oGetter == null) 
		{
			oIF.oGetter = oItem.getClass().getMethod("get"+oIF.getName());
			if (!oIF.oGetter.getReturnType().getName().equals(Properties.class.getName())) 
			{
				throw CU.e("Wrong classtype for Getter fld="+oIF.getName()+" returntype="+oIF.oGetter.getReturnType().getName());
			}
		}
		Properties oProps = (Properties)oIF.oGetter.invoke(oItem);
		StringBuffer oSB = new StringBuffer();
		if (oProps != null)
		{
			Iterator oI = oProps.entrySet().iterator();
			while(oI.hasNext())
			{
				Map.Entry oE = (Map.Entry)oI.next();
				String sKey = (String)oE.getKey();
				String sValue = (String)oE.getValue();
				// Each pair ends with CRLF, and the order follows the Properties hash table rather
				// than the order of the written lines.
				oSB.append(sKey+"="+sValue+"\r\n");
			}
		}
		return oSB.toString();
	}

}
