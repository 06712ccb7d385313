/*
 * Keeps a pool of JDBC connections opened through DriverManager with one URL, user and password.
 * Callers take a Con from getConnection, which reuses the earliest-returned pooled entry if it is
 * recent enough and otherwise opens a new one. They hand it back through Con.close, which routes
 * to putConnection. Each Con keeps at most one open statement, closing the previous one whenever a
 * new statement is made or the Con is returned. The pool list is shared state and is locked for
 * takes and returns. Counters record fresh allocations and the peak idle count.
 */
package com.cyroro.gems.utl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

public class ConnectionPool {

	/**
	 * Wraps one JDBC connection together with its current statement and the time it was last
	 * taken, so the pool can age it out.
	 */
	public static class Con {
		Connection oCon;
		Statement oStmt;
		ConnectionPool oCP;
		Date oLastUsed;
		private Con( ConnectionPool oCP, String sProt, String sUser, String sPW ) throws Exception {
			oCon = DriverManager.getConnection( sProt, sUser, sPW );
			this.oCP = oCP;
			oLastUsed = new Date();
		}
		/**
		 * Closes any statement this Con already holds before creating a new one, so a caller may
		 * have only one live statement (and its result set) per Con at a time.
		 */
		public Statement createStatement() throws Exception {
			if ( oStmt != null ) oStmt.close();
			oStmt = oCon.createStatement();
			return oStmt;
		}
		public PreparedStatement prepareStatement( String sSQL ) throws Exception {
			if ( oStmt != null ) oStmt.close();
			PreparedStatement oPS = oCon.prepareStatement( sSQL );
			oStmt = oPS;
			return oPS;
		}
		/**
		 * Returns this Con to its owning pool instead of closing the JDBC connection; it stays
		 * open for the next getConnection.
		 */
		public void close() throws Exception { oCP.putConnection( this ); }
		public void close( ResultSet oRS ) throws Exception { oCP.putConnection( oRS, this ); }
	}

    String sProt;
    String sUser;
    String sPW;
    ArrayList oLst = new ArrayList();
    /**
     * The largest number of idle Cons the pool list has held at once, updated in putConnection.
     */
    int nHWM = 0;
    int nAllocs = 0;
    public ConnectionPool( String sProt, String sUser, String sPW ) {
        this.sProt = sProt;
        this.sUser = sUser;
        this.sPW = sPW;
    }
    public Con getConnection() throws Exception {
        synchronized ( oLst ) {
            // Pooled connections idle for two hours or more are discarded
            while ( oLst.size() > 0 ) {
                Con oCon = (Con) oLst.remove(0);
                Date oUsed = new Date();
                // The window is 120 * 60 * 1000 = 7,200,000 ms; a reused Con has its last-used
                // time reset to now.
                if ( oUsed.getTime() < ( oCon.oLastUsed.getTime() + ( 120 * 60 * 1000 ) ) ) {
                    oCon.oLastUsed = oUsed;
                    return oCon;
                }
                // A stale Con is closed with errors ignored, and the loop goes on to the next
                // pooled entry.
                try { oCon.oCon.close(); } catch ( Exception e ) {}
            }
            // nAllocs counts only freshly opened connections, not reuses.
            nAllocs++;
        }
        // The new connection is opened outside the lock, so a slow connect does not block other
        // threads returning or taking Cons.
        return new Con( this, sProt, sUser, sPW );
    }

	/**
	 * Returns three counts in order: fresh allocations, Cons currently idle in the pool, and the
	 * idle high-water mark.
	 */
	public int [] getPoolSize() {
		int [] oRet = new int[3];
		oRet[0] = nAllocs;
		oRet[1] = oLst.size();
		oRet[2] = nHWM;
		return oRet;
	}

    public void putConnection( Con oCon ) throws Exception {
        // The statement is closed before the Con goes back on the list, so the next user starts
        // with none.
        if ( oCon.oStmt != null ) oCon.oStmt.close();
        oCon.oStmt = null;
        synchronized ( oLst ) {
            oLst.add( oCon );
            if ( oLst.size() > nHWM ) nHWM = oLst.size();
        }
    }
    public void putConnection( ResultSet oRS, Con oCon ) throws Exception {
        if ( oRS != null ) oRS.close();
        putConnection( oCon );
    }
}
