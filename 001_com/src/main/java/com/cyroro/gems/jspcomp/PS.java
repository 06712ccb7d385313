/*
 * Callback storing a flag's value, or null when the flag takes none.
 */
package com.cyroro.gems.jspcomp;

// ============================================================================
public interface PS
{
  public void set(String sN);
}
