package com.cyroro.gems.bbb.run;

import com.cyroro.gems.run.EmitContext;

/** This interface is designed to simply take a string of parameters
  * and a object context and return
  * a String...
  */
public interface StringResolver
  {
  /**
   * Builds text from sParms using the object and emit contexts.
   */
  public String emit(Object oContext, EmitContext oEC, String sParms)
    throws Exception;
  }
