package com.cyroro.gems.run;

// ======================================================================================
// Renders one object (an array element, a layout column, a class file ...) as HTML.
public interface Emitter
{
  public String emit(Object oObj, EmitContext oEC) throws Exception ;
}
