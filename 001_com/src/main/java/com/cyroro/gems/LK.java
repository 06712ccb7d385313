package com.cyroro.gems;

import java.io.File;

// ===========================================================================
public final class LK 
{
  /**
   * pathSep splits lists of paths, while dirSep separates names within one path; both come from
   * the running platform.
   */
  public static String pathSep = File.pathSeparator;  //":" vs ";"
  public static String dirSep = File.separator; 

  public static final int kltBar = 0;        // This is what we get back
  public static final int kltMethod = 1;     // Request for a particular method
  public static final int kltPageRef = 2;    // Request for a particular page
  public static final int kltAppRef = 3;     // Request for an app (page->method)
  public static final int kltGlobal = 4;
  public static final int kltMethPage = 5;   // Request for method+page
}
