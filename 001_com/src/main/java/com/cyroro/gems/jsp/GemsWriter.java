package com.cyroro.gems.jsp;

import com.cyroro.gems.run.Req;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.io.Writer;

// ======================================================================================================
/**
 * GemsWriter is a derived instance of java.io.PrintWriter which is used by Gems in all aspects in which it 
 * is okay to call it a PrintWriter.  Output is buffered in memory until the Gems engine collects it.
 */

public class GemsWriter extends PrintWriter
{
  // Buffer is used for the generation of output from the JSP's.
  CharArrayWriter oCAW; // characters output will go into here until collected.

  private GemsWriter(Writer oW)
  {
    super(oW);
  }

  /** Create a Gems Writer */
  public static GemsWriter make(Req oR) throws Exception
  {
    // 4096 is only the starting capacity; the array grows as text is written.
    CharArrayWriter oCAW = new CharArrayWriter(4096);
    GemsWriter oOut = new GemsWriter( oCAW);
    oOut.oCAW = oCAW;
    return oOut;
  }

  /**
   * Reading empties the buffer, so each call returns only the text written since the last call. A
   * second call in a row gives "".
   */
  public String toString()
  {
    // Used by the Gems engine to move the Text around. Clients do not call this.
    String sRet = oCAW.toString();
    oCAW.reset();
    return sRet;
  }
}
