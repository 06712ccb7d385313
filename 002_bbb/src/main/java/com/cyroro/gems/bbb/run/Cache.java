package com.cyroro.gems.bbb.run;

import com.cyroro.act.ACT;
import com.cyroro.act.Item;
import com.cyroro.gems.utl.CU;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The Cache class will be used by B3 developers to improve performance by
 * "electing" to cache related data. Caching can of course be needed
 * (self-loading of values) or opportunistic (cache something we just created
 * or loaded).
 * 
 * Class dependency mark - if any sort of update occurs on the class, blow away
 * any Object dependent upon that class. The registered UpdateListener is told
 * by ACT about updates and drops the dependent cache entries:
 * 
 * Cache.fetch( class, key or GekID )
 *   cache key is class.GekID etc.
 *   before storing, mark class/GekID as a dependent 
 *                   mark class as a dependent
 * 
 * Method signatures are per intended use:
 * <p>
 * fetch.Item(...) - fetch an Item at given key or GekID
 * <p>
 * fetch.LCR(...) - fetch a LCR for given LinkReq ID
 * <p>
 * fetch.misc(...) - fetch an .Misc kind of object it exists at given key
 * <p>
 * store(...) - store an .Misc kind of object at given key
 * 
 */
public class Cache {

   /**
    * The IOB instance is used for serialization: it carries the cache
    * maps and the delta counter as one Serializable object.
    */
	protected static class IOB implements Serializable {
	   private static final long serialVersionUID = 1;
	   /**
	    * Overwritten by getIOB; these initial values matter only for an IOB built elsewhere.
	    */
	   private int nDelta = 0;
	   private HashMap<String, Object> oCache = new HashMap<String, Object>();
	   private HashMap<String, HashSet<String>> oDepMap = new HashMap<String, HashSet<String>>();
	}

	

	static HashMap<String, Object> oCache = new HashMap<String, Object>();
   static HashMap<String, HashSet<String>> oDepMap = new HashMap<String, HashSet<String>>();
   static UpdateListener oUL;
   /**
    * Change counter: bumped on each cache put, each new dependency link and each removal. B3Router
    * compares snapshots of it to decide when to persist.
    */
   private static  int nDelta = 0;
   
   public static int getDelta() {
      return( nDelta );
   }
   
   public static IOB getIOB() {
      IOB oIOB = new IOB();
      // Shares the live maps rather than copying them, so serialization sees any later changes.
      oIOB.oCache = oCache;
      oIOB.oDepMap = oDepMap;
      oIOB.nDelta = nDelta;
      return( oIOB );
   }
   
   public static void restore( IOB oIOB ) {
      // The restored maps become the live maps; earlier contents are discarded.
      oCache = oIOB.oCache;
      oDepMap = oIOB.oDepMap;
      nDelta = oIOB.nDelta;
   }
   
   private static String getKeyStr( Class oCls, String sKey ) {
      // E.g. class com.x.Foo and key "ABC" give "com.x.Foo.ABC", the same shape as a GekID key
      // "com.x.Foo.17", so both share one key space.
      return( oCls.getName() + "." + sKey );
   }
   
   
   /** associate the object as a dependent of the other, then register it */
   private static void markDependencies( String sObjKey, String sDepKey ) {
      // oDepMap maps a dependency key (class name, "class/GekID" or LCR key) to the cache keys to
      // drop.
      HashSet oDepKeys = oDepMap.get( sDepKey );
      if ( oDepKeys == null ) {
         oDepKeys = new HashSet<String>();
         oDepMap.put( sDepKey, oDepKeys );
      }
      // Only a new link counts; re-marking an existing pair leaves the delta unchanged.
      if ( oDepKeys.add( sObjKey ) )
         nDelta++;
   }
   
   /** associate the object as a dependent of the other, then register it */
   private static void markDependencies( String sObjKey, Item oItem ) {
      // Registered under both the class and "class/GekID", so either a class-wide or a single-item
      // invalidation reaches it.
      markDependencies( sObjKey, oItem.getClass().getName() );
      markDependencies( sObjKey, oItem.getClass().getName() + "/" + oItem.getGekID() );
   }

   /** remove all cached objects dependent on our key */
   private static void removeDependent( String sDepKey ) {
      HashSet<String> oDepKeys = oDepMap.get( sDepKey );
      if ( oDepKeys == null )
         return;
      // Only cache entries are removed; the dependency set stays, and keys already gone do not
      // bump the delta.
      for ( String sObjKey : oDepKeys ) {
         if ( oCache.remove( sObjKey ) != null )
            nDelta++;
      }
   }

   
   public static class UpdateListener implements ACT.UpdateListener {
      public void invalidate( Item oItem ) {
         removeDependent( oItem.getClass().getName() );
         removeDependent( oItem.getClass().getName() + "/" + oItem.getGekID() );
      }

      public void invalidate( Class oCls ) {
         removeDependent( oCls.getName() );
         // The trailing '/' limits the match to this class, e.g. com.x.Foo matches "com.x.Foo/17"
         // but not "com.x.FooBar/3". removeDependent never changes oDepMap, so iterating its keys
         // here is sound.
         String sPref = oCls.getName() + "/";
         for ( String sObjKey : oDepMap.keySet() ) {
            if ( sObjKey.startsWith( sPref ) )
               removeDependent( sObjKey );
         }
      }

      public void invalidate( ACT.LinkControlRecord oLCR ) {
         // Must build the same key as the LCR dependents in store.
         String sKey = ACT.LinkControlRecord.class.getName() + "." + ACT.getLCRID( oLCR );
            removeDependent( sKey );
      }
   }
   
   public static void addListener() {
      // Registers at most one listener with ACT; repeat calls do nothing.
      if ( oUL != null )
         return;
      oUL = new UpdateListener();
      ACT.getACT().register( oUL );
   }


   /**
    * request that we load an item by its GekID.
    * Item is returned as the generic Item type,
    * but need to cast it to anticipated result
    * <p> If the fetch status is FAIL, it is logged and null is returned.
    * @param oR B3 request
    * @param oCls associated class
    * @param nGekID Gek Unique ID
    * @return loaded Item or null
    * @throws Exception something went wrong with fetch itself...
    */
   public static Item fetch( B3Req oR, Class oCls, int nGekID ) throws Exception {
      String sKey = oCls.getName()+"." + nGekID;
      Item oItem = (Item)oCache.get( sKey );
      if ( oItem != null )
         return( oItem );
      
      ACT.Status oS = oR.getACT().viewItem( oCls, nGekID );
		// Any non-GOOD status is logged; FAIL gives null, anything else throws.
		if ( ! oS.isGOOD() ) {
		   oR.log4j( "Get " + oCls.getName() + " GekID=" + nGekID + " failed=" + oS.emitStatus() );
			if ( oS.isFAIL() )
   			return( null );
   	   throw( CU.e( "Cannot locate " + oCls.getName() + " GekID=" + nGekID + " Failure:" + oS.emitStatus() ) );
		}
      // GOOD with no item returns null and caches nothing, so the next call asks ACT again.
      if ( oS.oItem == null )
         return( null );
      String sKeyStr = getKeyStr( oCls, oS.oItem.getGekKeyValue() );

      // E.g. GekID 17 with key value "ABC" is cached as both "com.x.Foo.17" and "com.x.Foo.ABC".
      oCache.put( sKey, oS.oItem ); // definitely cache by unique ID
      oCache.put( sKeyStr, oS.oItem ); // here cache by string as well
      markDependencies( sKey, oS.oItem );
      markDependencies( sKeyStr, oS.oItem );
      nDelta++; // item cached
   	return( oS.oItem );
   }
   
   /**
    * request that we load an item by its unique Key field.
    * Item is returned as the generic Item type,
    * but need to cast it to anticipated result
    * <p> If the fetch status is FAIL, it is logged and null is returned.
    * @param oR B3 request 
    * @param oCls associated class
    * @param sParmKey key value
    * @return loaded Item or null
    * @throws Exception something went wrong with fetch itself...
    */
   public static Item fetch( B3Req oR, Class oCls, String sParmKey ) throws Exception {
      String sKey = oCls.getName()+"." + sParmKey;
      // Also hits entries cached by the GekID fetch under their key string.
      Item oItem = (Item)oCache.get( sKey );
      if ( oItem != null )
         return( oItem );
      ACT.Status oS = oR.getACT().viewItemByKey( oCls, sParmKey );
		if ( ! oS.isGOOD() ) {
		   oR.log4j( "Get " + oCls.getName() + " Key=" + sParmKey + " failed=" + oS.emitStatus() );
			if ( oS.isFAIL() )
   			return( null );
   	   throw( CU.e( "Cannot locate " + oCls.getName() + " Key=" + sParmKey + " Failure:" + oS.emitStatus() ) );
		}
      if ( oS.oItem == null )
         return( null );
      String sKeyStr = getKeyStr( oCls, oS.oItem.getGekKeyValue() );

      oCache.put( sKey, oS.oItem ); // cache by requested key
      oCache.put( sKeyStr, oS.oItem ); // here cache by string as well
      markDependencies( sKey, oS.oItem );
      markDependencies( sKeyStr, oS.oItem );
      nDelta++; // item cached
      return( oS.oItem );
   }
   
   /**
    * request that we load a LCR constructed from a given LinkReq,
    *  it is returned as the generic LinkControlRecord type
    * @param oR request
    * @param oLR LinkReq from which to generate LinkControlRecord
    * @return loaded LCR, or null if the load status is FAIL
    * @throws Exception on ACT exceptions or if LCR expected but not found
    */
   public static ACT.LinkControlRecord fetch( B3Req oR, ACT.LinkReq oLR ) throws Exception {
      
      // The link ID comes from ACT even when the result is then served from the cache.
      long mKey = oR.getACT().makeLinkID( oLR );
      String sKey = ACT.LinkControlRecord.class.getName()+"." + mKey;
      ACT.LinkControlRecord oLCR = (ACT.LinkControlRecord)oCache.get( sKey );
      if ( oLCR != null )
         return( oLCR );
      ACT.Status oS = oR.getACT().loadLinkControlRecord( mKey );
      if ( ! oS.isGOOD() ) {
         oR.log4j( "Get LinkControlRecord mKey=" + mKey + " failed=" + oS.emitStatus() );
         if ( oS.isFAIL() )
            return( null );
         throw( CU.e( "Get LinkControlRecord mKey=" + mKey + " failed=" + oS.emitStatus() ) );
      }
      // Unlike the item fetches, GOOD with no object throws instead of returning null.
      if ( oS.oObj == null )
         throw( CU.e( "Expected LinkControlRecord mKey=" + mKey + " status=" + oS.emitStatus() ) );
      oLCR = (ACT.LinkControlRecord)oS.oObj;
      oCache.put( sKey, oLCR ); // cache by link ID key
      // The LCR depends on its own key, so removeDependent on that key drops it.
      markDependencies( sKey, sKey );
      nDelta++; // item cached

      return( oLCR );
   }
   
   
   /**
    * request that we load a miscellaneous cache object,
    *  it is returned as the generic Object type
    * @param oR request
    * @param sObjKey cache object retrieval-key
    * @return null if not found, else the stored object
    */
   public static Object fetch( B3Req oR, String sObjKey ) throws Exception {
      // The "ObjCache." prefix keeps misc objects apart from class-named item keys. Returns null
      // for missing or invalidated entries.
      String sCacheKey = "ObjCache." + sObjKey;
      return( oCache.get( sCacheKey ) );
    }
   
   /**
    * store any Serializable object into the cache, without dependencies
    * 
    * @param sObjKey retrieval key for the object, choose wisely
    * @param oObj object to store (Serializable only)
    * @throws Exception declared by the general store
    */
   public static void store( String sObjKey, Serializable oObj ) throws Exception {
      // With no dependencies the entry is never dropped by the listener, only replaced by another
      // store.
      store( null, sObjKey, oObj, null );
   }
   
   /**
    * store any Serializable object into the cache, then cross reference it to any
    * Classes or LCR's, so that if such an object is updated    
    * we can dump it
    * 
    * @param oR request
    * @param sObjKey retrieval key for the object, choose wisely
    * @param oObj object to store (Serializable only)
    * @param oDepend null or a HashSet of Class' and LCR's, each dependent will have their updates chain through
    * to the object 
    * @throws Exception on an invalid dependent type
    */
   public static void store( B3Req oR, String sObjKey, Serializable oObj, HashSet oDepend ) throws Exception {
      
      String sCacheKey = "ObjCache." + sObjKey;
      // The object is cached before the dependents are checked, so an invalid dependent throws
      // after the entry and any earlier links are already in place.
      oCache.put( sCacheKey, oObj );
      nDelta++; // item cached
     
      if ( oDepend == null )
         return;
      
      for ( Object oDepObj : oDepend ) {
         // A class dependent drops the entry on any update to that class, whether it comes through
         // invalidate(Class) or invalidate(Item).
         if ( oDepObj instanceof Class ) {
            String sDepKey = ((Class)oDepObj).getName();
            markDependencies( sCacheKey, sDepKey );
            continue;
         }
         if ( oDepObj instanceof ACT.LinkControlRecord ) {
            String sDepKey = ACT.LinkControlRecord.class.getName() + "." + ACT.getLCRID( (ACT.LinkControlRecord)oDepObj );
            markDependencies( sCacheKey, sDepKey );
            continue;
         }
         throw( CU.e( "Invalid dependent type:" + oDepObj.getClass().getName() ) );
      }
    }

}
