/*
 * Renders a multi-column layout described by newline-separated properties. emitTop must run first:
 * it reads "cols", splits it on "/", stores the column names and emits each one. emitCols then
 * emits the matching "colN" property for each stored column, passing its row index and the column
 * count.
 */
package com.cyroro.gems.run;

import com.cyroro.gems.utl.CU;

import java.util.Properties;

public class Layout
{
  String sProps;
  Properties oProps;
  String[] sCols;

  //--------------------------------------------------------------------------------------------
  public Layout(String sProps)
  {
    this.sProps = sProps;

    // oProps stays fixed after construction, while sCols is set only by emitTop.
    oProps = CU.makePropertyMap(sProps, "\n", true);
  }

  //--------------------------------------------------------------------------------------------
  public String getProperty(String sProp) throws Exception
  {
    // Returns null when no property map was built.
    if ( oProps == null )
      return null;
    return oProps.getProperty(sProp);
  }

  //--------------------------------------------------------------------------------------------
  public String emitTop(EmitContext oEC, Emitter oEmit) throws Exception
  {
    String sColStr = oProps.getProperty("cols");
    if ( sColStr == null )
      return "<p class=alert>No cols= in Layout properties</p>";
    // For example, "left/main/right" gives three columns.
    sCols = sColStr.split("/");

    StringBuffer oSB = new StringBuffer();

    int iMax = sCols.length;
    for( int i = 0; i < iMax; i++ )
      oSB.append(oEmit.emit(null, oEC.set(sCols[i])));

    return oSB.toString();
  }

  //--------------------------------------------------------------------------------------------
  public String emitCols(EmitContext oEC, Emitter oEmit) throws Exception
  {
    if ( sCols == null )
      return "<p class=alert>No cols were established in Layout call sequence</p>";

    StringBuffer oSB = new StringBuffer();

    int iMax = sCols.length;
    for( int i = 0; i < iMax; i++ )
    {
      // Column index 0 reads "col1" and index 1 reads "col2". A missing entry emits placeholder
      // text naming that column.
      String sColData = oProps.getProperty("col"+(i+1));
      if ( sColData == null )
        sColData = "undefined col "+(i+1);

      // Each column gets its own index as the row and the column count as the number of rows.
      oSB.append(oEmit.emit(null, oEC.set(sColData).setRow(i).setRows(sCols.length)));
    }

    return oSB.toString();
  }

  //--------------------------------------------------------------------------------------------
}
