package com.cyroro.act;

import com.google.appengine.api.datastore.Entity;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

/***********************************************************************************************************************
 *	Item  is a Gems Entity Kind (GEK): one Gdo class whose rows ACT keeps on the datastore (kind = class name,
 *	key id = GekID).  Items are Serializable as they travel in the cache and in batch exchanges.
 ***********************************************************************************************************************
 */
public interface Item extends Serializable
{
	//--- class level values: the ID range is pref*(max+1)+1 .. pref*(max+1)+max, see ACT.formatSeq
	int getGekIdPref();
	int getGekMaxId();
	int getGekDupSeq();
	int formatGekSeq() throws Exception;
	int getGekOwner();
	String getGekDesc();
	int getGekIndex();
	Item setGekIndex(int nGekIndex);

	//--- instance values
	int getGekID();
	void setGekID(int nKey);
	boolean isGekReadOnly();
	void setGekReadOnly(boolean bReadOnly);
	Item setGekCreateTS(Date oDate);
	Item setGekUpdateTS(Date oDate);
	Date getGekCreateTS();
	Date getGekUpdateTS();
	long getGekRawUTS();
	String getGekKeyField();
	String getGekKeyValue();
	void gekUpdateValues(Item oCopy);

	//--- conversions to and from the datastore and JSON
	Item populateItem(Entity oE);
	Item populateItemKeys(Entity oE);
	Entity populateEntity();
	JSONObject populateJSON() throws Exception;
	Item populateItem(JSONObject oJO) throws Exception;
}
