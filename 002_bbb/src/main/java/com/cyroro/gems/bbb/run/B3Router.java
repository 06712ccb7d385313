/*
 * Keeps site info across router instances by serializing the whole Cache state into a shared
 * MemCache and, when the PersistCache system property names a record, into a datastore. siteLoad
 * restores Cache from those bytes and returns its cached Site. siteLoaded stores a newly built
 * Site. requestEnd compares the delta counters taken at request start and writes back only what
 * changed.
 */
package com.cyroro.gems.bbb.run;

import com.cyroro.gems.bbb.test.DSPersistCache;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.run.Site;
import com.cyroro.gems.server.Router;
import com.cyroro.gems.utl.CU;

import javax.servlet.ServletConfig;

public class B3Router extends Router {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every router in this JVM; created once in siteLoad and then reused by requestEnd.
	 */
	static MemCache oMC;
	String sAppVer = null;

	String getCacheKey() {
 	// Version prefix plus class name, e.g. user.dir "/srv/app/v12" gives
 	// "v12.com.cyroro.gems.bbb.run.Cache$IOB".
 	String sKey = Cache.IOB.class.getName(); if ( sAppVer == null ) getAppVer(); return sAppVer + "." + sKey; 
	}

	void getAppVer() {
		String sPath = System.getProperty( "user.dir" );
		if ( sPath == null ) {
			sAppVer = "999999";
			return;
		}
		// Only the text after the last forward slash becomes the version; the two early returns
		// set fixed fallback strings.
		int nIX = sPath.lastIndexOf( "/" );
		if ( nIX < 0 ) {
			sAppVer = "8888888";
			return;
		}
		sAppVer = sPath.substring( nIX + 1 );
	}

	/**
	 * Load and return cached site or null if none.
	 */
	public Site siteLoad(ServletConfig oCfg) {
		logmsg("checking cache for Site Info");
		try {
			if (oMC == null) {
				logmsg("MemCache created");
				oMC = new MemCache().init();

				// if available load cache from DS
				String sRecName = java.lang.System.getProperty("PersistCache");
				if (sRecName != null) {
					// using datastore persister
					DSPersistCache oDPC = new DSPersistCache();
					byte[] oBytes = oDPC.fetch(sRecName);
					oMC.putObject(getCacheKey(), oBytes);
					logmsg("Refreshed MemCache from datastore");
				}

			} else
				logmsg("MemCache being reused - implies second router this server instance");
			byte[] oBytes = (byte[]) oMC.getObject(getCacheKey());
			if (oBytes == null)
				return null; // expected - no record to persist yet...
			// Restore replaces Cache's static maps and delta counter wholesale with the
			// deserialized ones.
			Cache.IOB oIOB = (Cache.IOB) CU.deserializeObject(oBytes);
			Cache.restore(oIOB);
			// The string fetch reads "ObjCache." plus this name, the same entry siteLoaded writes
			// through Cache.store.
			Site oSite = (Site) Cache.fetch(null, Site.class.getName());
			if (oSite == null)
				return null;
			oSite.refresh(oCfg, this);
			logmsg("Reused " + oSite);
			return (oSite);
		} catch (Exception e) {
			logmsg("MemCache creation failed:" + e);
		}
		return (null);
	}

	public void siteLoaded(ServletConfig oCfg, Site oSite) {
		try {
			Cache.store(Site.class.getName(), oSite);
		} catch (Exception e) {
			logmsg("Serialize failed:" + e);
		}
	}

	public int getCacheDelta() {
		return (Cache.getDelta());
	}

	public void requestEnd(int nSiteDelta, Site oSite, int nCacheDelta, Req oRP) {
		try {
			// Cache.store raises Cache's delta, so a stored Site always triggers the persist step
			// below.
			if (nSiteDelta < oSite.getDelta()) {
				Cache.store(Site.class.getName(), oSite);
				logmsg("Site cache updated. OldDelta="
						+ nSiteDelta + " new=" + oSite.getDelta());
				// continue on
			}
			// Any cache entry or dependency change since request start rewrites the full
			// serialized state.
			if (nCacheDelta != Cache.getDelta()) {
				Cache.IOB oIOB = Cache.getIOB();
				byte[] oBytes = CU.serializeObject(oIOB);
				oMC.putObject(getCacheKey(), oBytes);
				logmsg("Cache updated and parsisted. OldDelta="
						+ nCacheDelta + " new=" + Cache.getDelta()
						+ " bytes=" + oBytes.length);

				// if available persist cache to DS
				String sRecName = java.lang.System.getProperty("PersistCache");
				if (sRecName != null) {
					// using datastore persister
					DSPersistCache oDPC = new DSPersistCache();
					oDPC.write(sRecName, oBytes);
					logmsg("PersistCache written to datastore as "
							+ sRecName);
				}
			}
		} catch (Exception e) {
			logmsg("cache refresh failed" + e);
		}
	}

}
