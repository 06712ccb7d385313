package com.cyroro.gems.bbb.run;

/** This interface is designed to simply take a string of parameters
  * and a object context and return
  * an array of Quads.
  */
public interface QuadResolver
  {
  /**
   * Each implementation defines its own sParmStr format; the result is a picklist.
   */
  public Quad[] emit(B3Req oR, String sParmStr, Object oObj)
    throws Exception;
  }
