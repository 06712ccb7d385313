package com.oreilly.servlet.multipart;

import java.io.IOException;

/** 
 * An IOException that reports too many bytes were sent.
 */
public class ExceededSizeException extends IOException
{  
  /**
   * This is fixed so serialized instances stay compatible across builds of the class.
   */
  private static final long serialVersionUID = -2461042130016255431L;
  public ExceededSizeException() { }
  public ExceededSizeException(String s) { super(s); }
}
