/*
 * Gives one App SQL updates over pooled JDBC connections. setApp links the App. getPool reads the
 * App's DBDef on first use, loads the driver class and opens a ConnectionPool that stays cached
 * for good. updateTable finds the DBIO through the request's App, binds the parameters and returns
 * the count of updated rows.
 */
package com.cyroro.gems.run;

import com.cyroro.gems.utl.CU;
import com.cyroro.gems.utl.ConnectionPool;

import java.sql.PreparedStatement;
import java.util.ArrayList;

// ======================================================================================
// Per-app SQL access. The App's DBDef gives the connection as
// "driverClass;jdbcURL;user;password"; connections come from a ConnectionPool.
public class DBIO extends BaseRun
{
  App             oApp ;
  ConnectionPool  oCP  ;

  //===============================================
  @Override
  public String getID() {
    return getRef();
  }

  //===============================================
  @Override
  public String getRef() {
    return "DBIO." + hashCode();
  }

  //===============================================
  public void setApp(App oA) {
    oApp = oA;
  }

  //===============================================
  public String emit() {
    ArrayList<String> oLst = new ArrayList<String>();
    oLst.add("Class=" + getClass().getName());
    oLst.add("App=" + (oApp == null ? "NULL" : oApp.getName()));
    return toTable(oLst);
  }

  //===============================================
  synchronized ConnectionPool getPool() throws Exception {
    // The pool is built once under the lock; a DBDef changed later is not read again.
    if (oCP == null) {
      String sDef = oApp == null ? null : oApp.sDBDef;
      if (sDef == null)
        throw CU.e("No DBDef for DBIO " + getID());
      // The padding and the -1 limit ensure at least four parts: "drv;url" gives drv, url, empty
      // user, empty password. An empty driver part skips Class.forName.
      String[] sParts = (sDef + ";;;").split(";", -1);
      if (sParts[0].length() > 0)
        Class.forName(sParts[0]);
      oCP = new ConnectionPool(sParts[1], sParts[2], sParts[3]);
    }
    return oCP;
  }

  //===============================================
  public static int updateTable(Req oR, String sSQL, String[] sValues) throws Exception { // runs one SQL update with ? values
    DBIO oDBIO = oR.getApp().getDBIO();
    if (oDBIO == null)
      throw CU.e("No DBIO configured for app " + oR.getApp().getName());
    ConnectionPool.Con oCon = oDBIO.getPool().getConnection();
    try {
      PreparedStatement oPS = oCon.prepareStatement(sSQL);
      int iMax = sValues.length;
      for (int i=0; i < iMax; i++)
        oPS.setString(i + 1, sValues[i]);
      return oPS.executeUpdate();
    }
    finally {
      // Closing in finally returns the connection even when prepare or execute throws.
      oCon.close();
    }
  }
}
