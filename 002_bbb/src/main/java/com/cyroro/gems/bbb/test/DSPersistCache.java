package com.cyroro.gems.bbb.test;

import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.cyroro.gems.utl.CU;

/**
 * Stores raw byte arrays in the App Engine datastore, one entity per record name, with the bytes
 * in the "Value" property.
 */
public class DSPersistCache {

	/**
	 * Writes oRec as a blob of data into the datastore under Kind = DSPersistCache class name
	 * and a key parm = sRecName;
	 */
	public void write(String sRecName, byte[] oRec)  throws Exception {
		// The kind is the fully qualified class name, so write and fetch must build the key the
		// same way, and renaming or moving this class leaves earlier records under the old kind.
		Key oKey = KeyFactory.createKey(DSPersistCache.class.getName(), sRecName);

		DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();

	    Entity oE = new Entity(oKey);
	    oE.setProperty("Value", new Blob(oRec));

		// A put with an existing key replaces that entity, so writing the same sRecName again
		// overwrites the earlier bytes.
		oDS.put(oE);
	}


	/**
	 * Seeks the object of key=sRecName and if found returns its contents
	 * otherwise it returns null
	 */
	public byte[] fetch(String sRecName) throws Exception {
		Key oKey = KeyFactory.createKey(DSPersistCache.class.getName(), sRecName);

		DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();

		Entity oE;
		try {
			oE = oDS.get(oKey);
		} catch (EntityNotFoundException e) {
			return null;	// sRecName is not present
		}

		if (oE == null) return null;
		
		// else sRecName exists
		Blob oBlob = (Blob)oE.getProperty("Value");
		// An entity without a Value property is reported as an error, unlike a missing record,
		// which returns null.
		if (oBlob == null) throw CU.e("Expected contents in " + oKey + " not there");

		return oBlob.getBytes();
	}
}
