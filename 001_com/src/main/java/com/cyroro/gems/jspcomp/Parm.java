/*
 * One command-line flag: its text, value label (null if none), help text and the setter run on a
 * match.
 */
package com.cyroro.gems.jspcomp;

// ============================================================================
public class Parm
{
  String sParm;
  String sDesc;
  String sExtra;
  PS oSet;

  public Parm(PS oSet, String sParm, String sExtra, String sDesc)
  {
    this.sParm = sParm;
    this.sExtra = sExtra;
    this.sDesc = sDesc;
    this.oSet = oSet;
  }
}
