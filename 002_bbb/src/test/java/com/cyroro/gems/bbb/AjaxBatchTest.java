package com.cyroro.gems.bbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyroro.gems.bbb.run.Ajax;
import com.cyroro.gems.run.Req;

import org.junit.Test;

// ==========================================================================
// An Ajax reply in batch mode keeps only the status and its message: for the
// quit of an error path as setGood, setFail and setWarn do.
// ==========================================================================
public class AjaxBatchTest
{
   @Test
   public void batchKeepsTheStatusOfAQuit() throws Exception
   {
      Ajax oA = new Ajax((Req) null) ;
      oA.setBatch(true) ;
      // setQuit answers null, yet in batch mode its status and message still read back.
      assertNull(oA.setQuit("lost the store")) ;
      assertEquals("QUIT lost the store", oA.getStatus() + " " + oA.getStatusMsg()) ;
   }
}
