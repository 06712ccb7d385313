package com.cyroro.gems.bbb.run;

import com.cyroro.gems.utl.CU;

import java.io.Serializable;
import java.util.Collections;

import net.sf.jsr107cache.CacheFactory;
import net.sf.jsr107cache.CacheManager;

public class MemCache
  {
  net.sf.jsr107cache.Cache oCache;

	public MemCache() { }

  /**
   * Must be called before use. Until then oCache is null, getObject returns null and putObject
   * returns -1.
   */
  public MemCache init() throws Exception
    {
  	CacheFactory cacheFactory =
  			CacheManager.getInstance().getCacheFactory();
  	oCache = cacheFactory.createCache(Collections.emptyMap());
 		return(this);
    }

  //Uses cache to fetch an object and return it (or NULL if not there)
  //Automatically handles serialization
  //for customer object. Caller must cast result as appropriate.
  public Object getObject(String sKey) throws Exception
    {
    if (oCache == null) return(null); //we have no cache
    //re-construction of original obj...
    byte oBs[] = (byte[])oCache.get(sKey);
    if (oBs == null) return(null);
    Object oObj = CU.deserializeObject(oBs);
    System.out.println("MemCache: key=" + sKey + " loaded " + oObj.getClass());
    return(oObj);
    }

  //Inserts an object (or replaces same) into memcache.
  //Caller MUST assume that the actual data will be converted
  //to byte encoding (not straight object copy/translation)
  //Returns # of bytes written or -1 no cache (i.e. no-op)
  public int putObject(String sKey, Serializable oObj)
   throws Exception
    {
    // A return of 0 or more is the serialized length. -1 means init was never run.
    if (oCache == null) return(-1);
    byte oBs[] = CU.serializeObject(oObj);
    oCache.put(sKey, oBs);
    return(oBs.length);
    }
  }
