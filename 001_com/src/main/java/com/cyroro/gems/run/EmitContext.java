/*
 * Carries per-request state through the snippets and Emitters that render a page, such as the
 * request, the current object or row, regex matches, lists, maps, a database record and a trapped
 * exception. Its public fields can be read directly, and each setter assigns a single field and
 * returns the same context.
 */
package com.cyroro.gems.run;

import com.cyroro.gems.db.DB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

// ======================================================================================
// Emission context: one per request, handed to every snippet and Emitter so that
// apps can cache it and return values. Setters return this so calls chain.
public class EmitContext
{
  public int                 nMode     ;   // 0 default, 2 new item, 3 edit, 6/7 rows, 8 cond insert, 9 mint
  public int                 nRow      ;
  public int                 nRows     ;
  public Req                 oR        ;
  public Object              oObj      ;
  public Object []           oObjs     ;
  public String              sStr      ;
  public Exception           oTrap     ;
  public HashMap             oMap      ;
  public ArrayList           oLst      ;
  public Matcher             oM        ;
  public DB.Rec              oRec      ;
  public String              sDBValue  ;
  public String              sName     ;

  /**
   * These set overloads are chosen by the static type of the argument, so a value declared as
   * Object must use setObj rather than set.
   */
  public EmitContext set(int nMode)             { this.nMode = nMode ; return this ; }
  public EmitContext set(String sStr)           { this.sStr = sStr ; return this ; }
  public EmitContext set(Req oR)                { this.oR = oR ; return this ; }
  public EmitContext set(Matcher oM)            { this.oM = oM ; return this ; }
  public EmitContext set(ArrayList oLst)        { this.oLst = oLst ; return this ; }
  public EmitContext set(HashMap oMap)          { this.oMap = oMap ; return this ; }
  /**
   * set(Object[]) and setObjs both write oObjs; either may be used.
   */
  public EmitContext set(Object [] oObjs)       { this.oObjs = oObjs ; return this ; }
  public EmitContext setObj(Object oObj)        { this.oObj = oObj ; return this ; }
  public EmitContext setObjs(Object [] oObjs)   { this.oObjs = oObjs ; return this ; }
  /**
   * nRow and nRows are plain counters; nothing here keeps nRow within nRows.
   */
  public EmitContext setRow(int nRow)           { this.nRow = nRow ; return this ; }
  public EmitContext setRows(int nRows)         { this.nRows = nRows ; return this ; }
  public EmitContext setDBValue(String sValue)  { this.sDBValue = sValue ; return this ; }
  public EmitContext setName(String sName)      { this.sName = sName ; return this ; }
}
