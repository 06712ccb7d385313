package com.cyroro.gems.utl;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

// ==========================================================================
// ConnectionPool (behind update.<page>): a pooled connection idle for two
// hours or more is closed when it is dropped for a new one.
// ==========================================================================
public class ConnectionPoolTest
{
   @Test
   public void connectionIdleTooLongIsClosed() throws Exception
   {
      // Registers the H2 driver so the in-memory URL below can be opened; H2 must be on the test
      // classpath.
      Class.forName("org.h2.Driver") ;
      ConnectionPool oCP = new ConnectionPool("jdbc:h2:mem:pool", "sa", "") ;
      ConnectionPool.Con oOld = oCP.getConnection() ;
      oOld.close() ;                                                           // back into the pool
      oOld.oLastUsed = new Date(System.currentTimeMillis() - 3 * 60 * 60 * 1000) ;   // idle for three hours
      ConnectionPool.Con oNew = oCP.getConnection() ;
      // Three hours is past the two-hour limit, so the pool must hand out a new connection and
      // close the old one.
      assertNotSame(oOld, oNew) ;
      assertTrue(oOld.oCon.isClosed()) ;
      oNew.close() ;
   }
}
