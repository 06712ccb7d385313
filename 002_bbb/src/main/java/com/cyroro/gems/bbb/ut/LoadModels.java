/*
 * Turns the model text into Item objects in one pass over its lines, then serializes and posts
 * them. parse keeps shared state across lines: the named hunks seen so far, the current model with
 * its class and field list, and the names already used. Each model line first closes the previous
 * model through endModel, so a model's fields are attached only when the next model or the end of
 * the text arrives. Field lines go through makeField, which checks storage and getter and builds
 * three Hunks through makeHunk, makeIndex and pairs. main chains parse, CU.serializeObject, post
 * and isGood and turns the outcome into the exit code.
 */
package com.cyroro.gems.bbb.ut;

import com.cyroro.act.Item;
import com.cyroro.bbb.bdo.Hunk;
import com.cyroro.bbb.bdo.Index;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.run.StoreHandler;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.utl.CU;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

// ======================================================================================
// LoadModels: the batch loader of the model rows. Reads the plain-text model file
// (WEB-INF/b3-models.txt, its header describes the format), builds one GdoItemModel per
// Gdo class with its ItemField[] and Edit/Show/View Hunks, and posts them, Java-serialized
// as an Item[], to post.<page>?req=gdo.store (Methods.methPost/postGdoStore), which stores
// them as new items (GekID 0). Run it once on a datastore after the ACT bootstrap:
//
//   java -cp '<war>/WEB-INF/classes:<war>/WEB-INF/lib/*' com.cyroro.gems.bbb.ut.LoadModels \
//        <war>/WEB-INF/b3-models.txt http://127.0.0.1:8080/r/post.boot
//
// It prints the reply and exits 1 unless the reply ends with **GIO.EOF.MARKER** and holds
// no exception. A model already stored under the same ItemName is refused by ACT.
// ======================================================================================
public class LoadModels
{
  public static final String sMarker   = "**GIO.EOF.MARKER**";
  /**
   * qualify adds these prefixes only to names without a dot, so "GdoX" becomes
   * com.cyroro.gems.bbb.gdo.GdoX. The snip prefix is always added in makeIndex.
   */
  static final String        sGdoPack  = "com.cyroro.gems.bbb.gdo.";
  static final String        sIOPack   = "com.cyroro.gems.bbb.cust.";
  static final String        sSnipPack = "com.cyroro.gems.bbb.jsp.snip.";
  /**
   * Matched by prefix in makeField, so VARCHAR(40) passes through its VARCHAR entry and the length
   * is read separately.
   */
  static final String []     sStores   = { "VARCHAR", "INTEGER", "TINYINT", "BIGINT", "TEXT", "BLOB" };

  //==========
  // the model file as new GdoItemModel items
  public static Item[] parse(String sText) throws Exception
  {
    // Named hunks live for the whole text, so any later line can use them. The locals from oFlds
    // down describe the model being built and are replaced on each model line.
    HashMap<String,Index>   oHunks  = new HashMap<String,Index>();
    ArrayList<Item>         oModels = new ArrayList<Item>();
    HashSet<String>         oNames  = new HashSet<String>();
    ArrayList<ItemField>    oFlds   = null;
    HashSet<String>         oFldNames = null;
    GdoItemModel            oIM     = null;
    Class                   oCls    = null;

    // The optional \r lets both line-ending styles work. i + 1 is the line number reported in
    // errors.
    String [] sLines = sText.split("\r?\n");
    int iMax = sLines.length;
    for (int i=0; i<iMax; i++)
    {
      String sLine = sLines[i].trim();
      if (sLine.length() == 0 || sLine.startsWith("#"))
        continue;
      String sWhere = "line " + (i + 1) + ": ";
      // The limit -1 keeps trailing empty columns, so a field line ending in a blank HelpUse still
      // counts as 11 columns.
      String [] sCols = sLine.split("\\|", -1);
      for (int j=0; j<sCols.length; j++)
        sCols[j] = sCols[j].trim();

      try
      {
        if (sCols[0].equals("hunk"))
        {
          // A hunk is resolved before it is stored, so it may build on an earlier hunk by name but
          // not on a later one.
          cols(sCols, 3);
          if (oHunks.containsKey(sCols[1]))
            throw CU.e("hunk " + sCols[1] + " defined twice");
          oHunks.put(sCols[1], makeIndex(oHunks, sCols[2]));
        }
        else if (sCols[0].equals("model"))
        {
          cols(sCols, 5);
          // The previous model is closed before this one starts, so a model line with no field
          // lines after it fails here.
          endModel(oIM, oFlds);
          // Duplicate names are caught only within this text.
          if (!oNames.add(sCols[1]))
            throw CU.e("model " + sCols[1] + " defined twice");
          String sCls = qualify(need(sCols[2], "ItemClass"), sGdoPack);
          // An unknown class throws ClassNotFoundException, which the catch below turns into a
          // line-tagged message.
          oCls = Class.forName(sCls);
          if (!Item.class.isAssignableFrom(oCls))
            throw CU.e(sCls + " is not an Item");
          oIM = new GdoItemModel();
          oIM.setItemName(sCols[1]);
          oIM.setItemClass(sCls);
          oIM.setUnique(opt(sCols[3]));
          // Unique stays as text until all lines are read, since this model's fields are not known
          // yet.
          oIM.setIOClass(ioClass(opt(sCols[4])));
          oModels.add(oIM);
          oFlds = new ArrayList<ItemField>();
          oFldNames = new HashSet<String>();
        }
        else if (sCols[0].equals("field"))
        {
          cols(sCols, 11);
          if (oIM == null)
            throw CU.e("field before the first model");
          // makeField runs before the duplicate check, so a repeated name is fully validated
          // first. Either error stops the whole parse.
          oFlds.add(makeField(oHunks, oCls, sCols));
          if (!oFldNames.add(sCols[1]))
            throw CU.e("field " + sCols[1] + " defined twice");
        }
        else
          throw CU.e("unknown record " + sCols[0]);
      }
      catch (Exception oEx)
      {
        // Only an exception of exactly class Exception gives its bare message. A subclass, such as
        // NumberFormatException from a bad length, keeps its class name through toString.
        String sWhy = oEx.getClass() == Exception.class ? oEx.getMessage() : oEx.toString();
        throw CU.e(sWhere + sWhy + " in: " + sLine);
      }
    }
    // The last model has no following model line to close it.
    endModel(oIM, oFlds);
    if (oModels.size() == 0)
      throw CU.e("no model in the file");

    // the unique fields must be fields of their model
    int jMax = oModels.size();
    for (int j=0; j<jMax; j++)
    {
      GdoItemModel oM = (GdoItemModel) oModels.get(j);
      if (oM.getUnique() == null)
        continue;
      // Names are split on commas without trimming, so "A, B" looks up " B".
      String [] sFlds = oM.getUnique().split(",");
      for (int k=0; k<sFlds.length; k++)
        ItemField.findItemField(oM, sFlds[k]);   // throws Lost ItemField=
    }
    return oModels.toArray(new Item[oModels.size()]);
  }

  //==========
  // one field line: field|Name|Storage|Req|IOClass|Parms|Edit|Show|View|HelpFmt|HelpUse
  static ItemField makeField(HashMap<String,Index> oHunks, Class oCls, String [] sCols) throws Exception
  {
    String sName = need(sCols[1], "Name");
    String sStorage = need(sCols[2], "Storage");
    int nLen = 0;
    boolean bKnown = false;
    for (int i=0; i<sStores.length; i++)
      bKnown |= sStorage.startsWith(sStores[i]);
    if (!bKnown)
      throw CU.e("unknown Storage " + sStorage);
    // "VARCHAR(40)" gives nIX 7, ends with ")", and substring(8, 10) is "40", so nLen is 40.
    // "INTEGER" has no "(" and keeps nLen 0.
    int nIX = sStorage.indexOf('(');
    if (nIX > 0)
    {
      if (!sStorage.endsWith(")"))
        throw CU.e("bad Storage " + sStorage);
      nLen = Integer.parseInt(sStorage.substring(nIX + 1, sStorage.length() - 1));
    }
    // Only "y" or blank is accepted, so "Y" or "n" fails.
    if (!sCols[3].equals("") && !sCols[3].equals("y"))
      throw CU.e("Req is y or blank, not " + sCols[3]);
    boolean bRequired = sCols[3].equals("y");
    try
    {
      // getMethod finds only a public getter, inherited ones included. A field Title needs
      // getTitle() on the model's class.
      oCls.getMethod("get" + sName);
    }
    catch (NoSuchMethodException oEx)
    {
      throw CU.e(oCls.getSimpleName() + " has no get" + sName + "()");
    }

    ItemField oIF = new ItemField().setName(sName).setStorage(sStorage).setFldLen(nLen)
      .setRequired(bRequired).setIOClass(ioClass(opt(sCols[4])))
      .setHelpFmt(opt(sCols[9])).setHelpUse(opt(sCols[10]));
    // Parms hold ";"-separated pairs, so "Kid=3;Format=x" gives two entries.
    if (opt(sCols[5]) != null)
      oIF.setParms(pairs(sCols[5], ";", new Index()));

    // {MIN} becomes 1 for a required field and 0 otherwise.
    String sMin = bRequired ? "1" : "0";
    oIF.setEditHunk(makeHunk(oHunks, oIF, sCols[6], sMin));
    oIF.setShowHunk(makeHunk(oHunks, oIF, sCols[7], sMin));
    oIF.setViewHunk(makeHunk(oHunks, oIF, sCols[8], sMin));
    return oIF;
  }

  //==========
  // a Hunk column for this field, its {NAME}, {LEN}, {MIN} filled in; null when blank
  static Hunk makeHunk(HashMap<String,Index> oHunks, ItemField oIF, String sSpec, String sMin) throws Exception
  {
    // Only values are substituted, never keys. For field Title with VARCHAR(40), the value
    // "{NAME}-{LEN}" becomes "Title-40".
    if (opt(sSpec) == null)
      return null;
    Index oTemp = makeIndex(oHunks, sSpec);
    Index oSets = new Index();
    String [] sKeys = oTemp.getKeys();
    int iMax = sKeys.length;
    for (int i=0; i<iMax; i++)
    {
      String sValue = oTemp.find(sKeys[i]);
      sValue = sValue.replace("{NAME}", oIF.getName()).replace("{LEN}", "" + oIF.getFldLen())
        .replace("{MIN}", sMin);
      oSets.set(sKeys[i], sValue);
    }
    return new Hunk(oIF, oSets);
  }

  //==========
  // Snip:Widget or a hunk name, then ,Key=Value settings
  static Index makeIndex(HashMap<String,Index> oHunks, String sSpec) throws Exception
  {
    // The spec is split on every comma, so no setting value can hold one. "X:Y,size=20" gives
    // Snip=X, Widget=Y and size=20.
    String [] sParts = sSpec.split(",");
    String sHead = sParts[0].trim();
    Index oSets = new Index();
    int nIX = sHead.indexOf(':');
    if (nIX > 0)
    {
      String sSnip = sHead.substring(0, nIX);
      String sWidget = sHead.substring(nIX + 1);
      // The results are not kept. Each call only fails when its class cannot be found.
      Class.forName(sSnipPack + sSnip);           // both must exist
      Widget.getClass(sWidget);
      oSets.set("Snip", sSnip).set("Widget", sWidget);
    }
    else
    {
      // The named hunk is copied key by key, so later Key=Value parts override or extend the copy
      // and leave the stored hunk as it was.
      Index oNamed = oHunks.get(sHead);
      if (oNamed == null)
        throw CU.e("no hunk called " + sHead);
      String [] sKeys = oNamed.getKeys();
      for (int i=0; i<sKeys.length; i++)
        oSets.set(sKeys[i], oNamed.find(sKeys[i]));
    }
    int iMax = sParts.length;
    // Each part after the head is a single pair, hence the null separator.
    for (int i=1; i<iMax; i++)
      pairs(sParts[i], null, oSets);
    return oSets;
  }

  //==========
  // Key=Value pairs split by sSep (null: a single pair) into oIX
  static Index pairs(String sStr, String sSep, Index oIX) throws Exception
  {
    // A pair splits at its first "=", so "a=b=c" gives key a and value "b=c". An index of 0 or
    // less rejects a missing "=" and an empty key such as "=x".
    String [] sPairs = sSep == null ? new String[] { sStr } : sStr.split(sSep);
    for (int i=0; i<sPairs.length; i++)
    {
      String sPair = sPairs[i].trim();
      int nIX = sPair.indexOf('=');
      if (nIX <= 0)
        throw CU.e("expected Key=Value, have " + sPair);
      oIX.set(sPair.substring(0, nIX).trim(), sPair.substring(nIX + 1).trim());
    }
    return oIX;
  }

  static void endModel(GdoItemModel oIM, ArrayList<ItemField> oFlds) throws Exception
  {
    // oIM is null until the first model line, so the first call has nothing to close.
    if (oIM == null)
      return;
    if (oFlds.size() == 0)
      throw CU.e("model " + oIM.getItemName() + " has no fields");
    oIM.setItemFields(oFlds.toArray(new ItemField[oFlds.size()]));
  }

  static String ioClass(String sIO) throws Exception
  {
    if (sIO == null)
      return null;
    // The named class must load and be a StoreHandler, or the line fails.
    String sCls = qualify(sIO, sIOPack);
    if (!StoreHandler.class.isAssignableFrom(Class.forName(sCls)))
      throw CU.e(sCls + " is not a StoreHandler");
    return sCls;
  }

  static String qualify(String sCls, String sPack)
  {
    // Any dot marks a fully qualified name.
    return sCls.indexOf('.') < 0 ? sPack + sCls : sCls;
  }

  static void cols(String [] sCols, int nCols) throws Exception
  {
    if (sCols.length != nCols)
      throw CU.e(sCols[0] + " has " + sCols.length + " columns, expected " + nCols);
  }

  static String need(String sStr, String sWhat) throws Exception
  {
    if (sStr.length() == 0)
      throw CU.e(sWhat + " is blank");
    return sStr;
  }

  static String opt(String sStr)
  {
    // Both null and "" mean the column is absent.
    return sStr == null || sStr.length() == 0 ? null : sStr;
  }

  //==========
  // a gdo.store reply is good when it ends with the marker line and holds no exception
  public static boolean isGood(String sReply)
  {
    if (sReply == null)
      return false;
    // The lowercase search rejects "exception" anywhere in the reply, in any case, even when the
    // marker ends it.
    return sReply.trim().endsWith(sMarker) && sReply.toLowerCase().indexOf("exception") < 0;
  }

  //==========
  // POST the payload as the raw body to sURL?req=gdo.store&payload=<bytes>
  public static String post(String sURL, byte [] oPayload) throws Exception
  {
    // The payload parameter carries the body's byte count. A 5120-byte body to a URL without a
    // query gives "?req=gdo.store&payload=5120"; if the URL already has a query, the text starts
    // with "&" instead.
    String sFull = sURL + (sURL.indexOf('?') < 0 ? "?" : "&") + "req=gdo.store&payload=" + oPayload.length;
    HttpURLConnection oConn = (HttpURLConnection) new URL(sFull).openConnection();
    oConn.setRequestMethod("POST");
    oConn.setDoOutput(true);
    oConn.setConnectTimeout(10000);
    oConn.setReadTimeout(120000);
    oConn.setRequestProperty("Content-Type", "application/octet-stream");  // not a form: the body stays raw
    // The body size is declared up front and streamed without being buffered by the connection.
    oConn.setFixedLengthStreamingMode(oPayload.length);
    OutputStream oOS = oConn.getOutputStream();
    oOS.write(oPayload);
    oOS.close();

    int nCode = oConn.getResponseCode();
    // On 4xx or 5xx, getInputStream would throw, so the error stream is read instead. It can be
    // null, hence the check below.
    InputStream oIS = nCode >= 400 ? oConn.getErrorStream() : oConn.getInputStream();
    ByteArrayOutputStream oBAOS = new ByteArrayOutputStream();
    if (oIS != null)
    {
      byte [] oBuf = new byte[4096];
      for (int nRC; (nRC = oIS.read(oBuf)) >= 0; )
        oBAOS.write(oBuf, 0, nRC);
      oIS.close();
    }
    String sReply = oBAOS.toString("UTF-8");
    // Any status other than 200 is prefixed with the code and the full URL, so the printed reply
    // shows where the post went.
    if (nCode != 200)
      sReply = "HTTP " + nCode + " from " + sFull + "\r\n" + sReply;
    return sReply;
  }

  //==========
  public static void main(String [] args)
  {
    // Exit code 2 means wrong usage. 1 means a failed parse, post or reply.
    if (args.length != 2)
    {
      System.err.println("usage: LoadModels <b3-models.txt> <url of post.<page>, e.g. http://127.0.0.1:8080/r/post.boot>");
      System.exit(2);
    }
    try
    {
      String sText = new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8");
      Item [] oItems = parse(sText);
      byte [] oPayload = CU.serializeObject(oItems);
      System.out.println("Posting " + oItems.length + " models, " + oPayload.length + " bytes");
      String sReply = post(args[1], oPayload);
      System.out.println(sReply);
      // The exit code is 0 only when isGood accepts the reply.
      System.exit(isGood(sReply) ? 0 : 1);
    }
    catch (Exception oEx)
    {
      System.err.println("LoadModels failed: " + oEx);
      System.exit(1);
    }
  }
}
