/*
 * Port 0 puts GemsSocketLogger in file mode. Each log call appends one timestamped line. A target
 * that cannot be opened makes log report to stderr and return without throwing.
 */
package com.cyroro.gems.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

// ==========================================================================
// SocketLogger "use=<file>": lines are appended to the file; a bad target
// drops the line without an exception.
// ==========================================================================
public class GemsSocketLoggerTest
{
   @Test
   public void fileModeAppendsLines() throws Exception
   {
      File oFile = File.createTempFile("gems", ".log") ;
      oFile.deleteOnExit() ;
      GemsSocketLogger oLog = new GemsSocketLogger(oFile.getPath(), 0) ;
      oLog.log("first") ;
      oLog.log("second") ;
      List<String> oLines = Files.readAllLines(oFile.toPath()) ;
      // Each line ends in "\r\n", which readAllLines splits on. The timestamp and a space come
      // before the message, hence endsWith.
      assertEquals(2, oLines.size()) ;
      assertTrue(oLines.get(0).endsWith(" first")) ;
      assertTrue(oLines.get(1).endsWith(" second")) ;
      // The path runs under a regular file, so FileWriter fails; the test passes as long as no
      // exception escapes.
      new GemsSocketLogger(oFile.getPath() + "/no/such/dir", 0).log("dropped") ;
   }
}
