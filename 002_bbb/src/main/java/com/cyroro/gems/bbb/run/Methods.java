/*
 * Serves the pages, plain-text POST calls and AJAX calls of a web application that keeps its data
 * as ACT items joined by links. Bulk POST requests store or fetch whole item arrays and link
 * lists. These travel as serialized, Base64- and URL-encoded payloads, returned in 4096-character
 * chunks and closed by an end-of-file marker line. methAjax parses a JSON request and calls a
 * public ajaxXxx method by reflection. Those methods edit records through a shared pipeline:
 * addField turns form elements into Fld entries and LinkBins in an AjaxWorkArea, updateItemFld
 * writes them, ensureUnique checks them, and updateLinks applies link differences. Admin searches
 * join permission links with roles, groups and users into ACT.Join rows that a snippet renders as
 * HTML.
 */
package com.cyroro.gems.bbb.run;

import com.cyroro.act.ACT;
import com.cyroro.act.Item;
import com.cyroro.bbb.bdo.Index;
import com.cyroro.gems.bbb.B3;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.gdo.GdoSysFlags;
import com.cyroro.gems.bbb.gdo.GdoSysGroups;
import com.cyroro.gems.bbb.gdo.GdoSysLocks;
import com.cyroro.gems.bbb.gdo.GdoSysRoles;
import com.cyroro.gems.bbb.gdo.GdoSysTests;
import com.cyroro.gems.bbb.gdo.GdoSysUsers;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.bbb.test.TestHandler;
import com.cyroro.gems.bbb.test.TestUnit;
import com.cyroro.gems.bbb.ut.DF;
import com.cyroro.gems.mail.MailEng;
import com.cyroro.gems.run.App;
import com.cyroro.gems.run.BaseMethods;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Layout;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.utl.Base64;
import com.cyroro.gems.utl.CU;
import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.Text;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request handlers for one application. The ajaxXxx methods below are found by name through
 * methAjax's reflective lookup, so they must stay public and keep the (Req, Page, Ajax,
 * JSONObject) signature.
 */
public class Methods extends BaseMethods {

  /**
   * No application-specific start-up work is done here; the hook returns at once.
   */
  public void customInit(App oApp) throws Exception {}

  /**
   * Chooses the page layout from the application config key "layout." plus the page name; for
   * example, a page named "home" reads "layout.home". When the key is absent, a one-column
   * fallback layout that shows the lay.MissingLayoutPage snippet is used instead. Either way the
   * layout is handed on to methLoad.
   */
  public String methView(Req oRP, Page oP)  throws Exception {
    B3Req oR = (B3Req) oRP;
    String sType = oR.getPath().getPage();
    String sLayout = oR.getAppConfig("layout."+sType);
    Layout oLO = null;
    if (sLayout==null) {
      oLO = new Layout("cols=no-layout\r\n" +
                "col1=snip:lay.MissingLayoutPage");
    } else {
      oLO = new Layout(sLayout);
    }
    // The layout must be in the request tokens before methLoad is called, so that anything
    // methLoad reads from oR.toks() finds it under "Page.Layout".
    oR.toks().put("Page.Layout",oLO);
    return methLoad(oR,oP);
  }

  /**
   * Only the page named "jsp" does real work: it reloads the JSP text for the class named by the
   * jsp= parameter and reports the reloaded length as plain text. Every other page name gets the
   * fixed "no response" line wrapped in a small HTML page.
   */
  public String methMint(Req oRP, Page oP)  throws Exception {
    B3Req oR = (B3Req) oRP;
    String sResponse = "no response";
    if (oP.getName().equals("jsp")) {
      String sJspClass = oR.getReqParm("jsp");
      if (sJspClass == null) {
        return "No jsp= parameter";
      }
      String sText = loadJSPText(oR,oP,sJspClass,oR.getEmitContext().set(9),true);
      return "JSP "+sJspClass+" reloaded. Length="+sText.length();
    }
    // default behaviour
    return wrapHtml(oR,sResponse,"Mint results");
  }

  String wrapHtml(Req oR,String sLine,String sTitle) throws Exception {
    return wrapHtml(oR,new String[] {sLine},sTitle);
  }

  /**
   * Builds a bare HTML page: the title goes both into the title tag and into an h3 heading, then
   * each line follows on its own CRLF-terminated line. Title and lines are inserted verbatim, so
   * any markup they contain reaches the browser as markup.
   */
  String wrapHtml(Req oR,String[] sLines,String sTitle) throws Exception {
    StringBuffer oSB = new StringBuffer();
    oSB.append("<html>\r\n");
    oSB.append("<body>\r\n");
    oSB.append("<head>\r\n");
    oSB.append("<title>"+sTitle+"</title>\r\n");
    oSB.append("</head>\r\n");
    oSB.append("<body>\r\n");
    oSB.append("<h3>"+sTitle+"</h3>\r\n");
    int iMax = sLines.length;
    for (int i=0; i<iMax; i++) {
      oSB.append(sLines[i]+"\r\n");
    }
    oSB.append("</body>\r\n");
    oSB.append("</html>\r\n");
    return oSB.toString();
  }

  /**
   * Prepares a test run before the page loads. The gid parameter is required and must parse as an
   * int, otherwise Integer.parseInt throws. The GdoSysTests record with that ID supplies the
   * handler class name, and the GdoSysJunk model is loaded alongside it. The filled TestUnit is
   * placed in the emit context, where the rendering done by methLoad can reach it.
   */
  public String methTest(Req oRP, Page oP )  throws Exception  {
    B3Req oR = (B3Req) oRP;
    TestUnit oTU = new TestUnit();
    String sGekID = oR.getReqParm("gid");
    if (sGekID==null) {
      throw CU.e("Expected gid parm");
    }
    int nGekID = Integer.parseInt(sGekID);
    oTU.oST = (GdoSysTests) oR.fetch(GdoSysTests.class,nGekID);
    if (oTU.oST==null) {
      throw CU.e("Cannot load GdoSysTests for GekID="+nGekID);
    }
    oTU.oIM = (GdoItemModel) oR.fetch(GdoItemModel.class,"GdoSysJunk");
    // The handler class comes from data in the test record, so that class needs a public
    // no-argument constructor and must implement TestHandler; otherwise the reflection or the cast
    // throws, and methTest fails.
    oTU.oTH = (TestHandler) Class.forName(oTU.oST.getHandler()).newInstance();
    oR.log4j("Test is "+oTU.oST);
    oR.log4j("Model is "+oTU.oIM);
    if (oTU.oIM==null) {
      throw CU.e("GdoSysJunk model load failed");
    }
    // The TestUnit has to be in the emit context before methLoad runs, because methLoad receives
    // the same request object.
    oR.getEmitContext().setObj(oTU);
    return methLoad(oR,oP);
  }


  /**
   * Entry point for the plain-text POST protocol. The req parameter picks the operation and
   * defaults to "echo"; the mere presence of a v parameter turns on verbose diagnostic lines.
   * Unknown operations produce a "not implemented" line rather than an error.
   */
  public String methPost(Req oRP, Page oP )  throws Exception {
    B3Req oR = (B3Req) oRP;
    oR.setRespFmt(Req.krPlain);
    StringBuffer oSB = new StringBuffer();
    String sReq = oR.getReqParm("req","echo");
    boolean bV = oR.getReqParm("v")!=null;
    if (sReq.equals("gdo.store")) {
      oSB.append( postGdoStore(oR,oP,bV) );
    } else if (sReq.equals("gdo.obtain")) {
      oSB.append( obtainGdoItems(oR,oP,bV) );
    } else if (sReq.equals("gdo.obtain.ix")) { // return index values rather than items
      oSB.append( obtainGdoItemIndex(oR,oP,bV) );
    } else if (sReq.equals("links.add")) {
      oSB.append( postAddLinks(oR,oP,bV) );
    } else if (sReq.equals("links.obtain")) {
      oSB.append( postObtainLinks(oR,oP,bV) );
    } else if (sReq.equals("echo")) { // Communications test
      oSB.append( postEcho(oR,oP,bV) );
    } else {
      oSB.append("postMethod="+sReq+" not implemented\r\n");
    }
    // The marker is appended after every branch, including unknown operations, so a client can
    // tell a complete reply from a cut-off one. If a branch throws, no marker is written.
    oSB.append("\r\n**GIO.EOF.MARKER**\r\n");
    return oSB.toString();
  }

  /**
   * The payload parameter carries the declared byte count, and the bytes themselves come from the
   * request's put buffer. The two must agree exactly: with payload=256 and a 255-byte body, this
   * throws "Expected payload=256 got=255". When the parameter is absent, null is returned and
   * verbose mode notes that.
   */
  byte[] getPayload(B3Req oR, StringBuffer oSB, boolean bV) throws Exception {
    String sPL = oR.getReqParm("payload",null);
    if (sPL==null) {
      if (bV) {
        oSB.append("payload= null\r\n");
      }
      return null;
    }
    if (bV) {
      oSB.append("Payload="+sPL+" bytes\r\n");
    }
    byte[] oPayload = oR.getPutBuffer();
    if (oPayload.length!=Integer.parseInt(sPL)) {
      throw CU.e("Expected payload="+sPL+" got="+oPayload.length);
    }
    if (bV) {
      oSB.append("InpPayload="+oPayload.length+" bytes\r\n");
    }
    return oPayload;
  }

  /**
   * Communications test: sends back the received bytes, Base64-encoded and then URL-encoded, so
   * they fit on one "payload=" text line. A payload of exactly 256 bytes is also checked against
   * the expected test pattern, and the mismatch count is reported. A missing payload ends the
   * reply after the header line.
   */
  public String postEcho(B3Req oR, Page oP, boolean bV) throws Exception {
    StringBuffer oSB = new StringBuffer();
    oSB.append("----- Echo invoked ------\r\n");
    byte[] oPayload = getPayload(oR,oSB,bV);
    if (oPayload==null) {
      return oSB.toString();
    }
    int nErrors = 0;
    if (oPayload.length==256) {
      int iMax = 256;
      for (int i=0; i<iMax; i++) {    // check the payload
        // Byte i of the test pattern must equal (byte) i, which runs 0 to 127 and then wraps to
        // -128 through -1 for positions 128 to 255.
        if ((byte)i != oPayload[i]) {
          nErrors++;
        }
      }
      oSB.append("InpPayloadErrors="+nErrors+"\r\n");
    }
    String sNewPayload = URLEncoder.encode(Base64.encodeBytes(oPayload),"UTF-8");
    oSB.append("OutPayload strlen="+sNewPayload.length()+" data="+oPayload.length+" bytes\r\n");
    oSB.append("payload="+sNewPayload+"\r\n");
    return oSB.toString();
  }


  /**
   * Stores a batch of items sent as one serialized Item array. Each item is created when its GekID
   * is 0 and updated otherwise. The first bad status throws, so the remaining items are skipped
   * while the items already stored stay stored. The status messages of each successful item are
   * echoed after a dashed separator line.
   */
  public String postGdoStore(B3Req oR, Page oP, boolean bV) throws Exception {
    StringBuffer oSB = new StringBuffer();
    if (bV) {
      oSB.append("----- GdoStore invoked ------\r\n");
    }
    byte[] oPayload = getPayload(oR,oSB,bV); // getPayload() handle null, length
    Item[] oItems = (Item[]) CU.deserializeObject(oPayload, Item.class, String.class, Blob.class, Text.class); // the item classes and their field types
    if (bV) {
      oSB.append("Store Items count="+oItems.length);
    }
    //
    ACT oACT = oR.getACT();
    int iMax = oItems.length;
    for (int i=0; i<iMax; i++) {
      oSB.append("----------------------------------------------\r\n");
      Item oItem = oItems[i];
      // User records get their plain password replaced by encryptPassword unless it already looks
      // stored. A password such as "secret" is encrypted; "#abc", ".abc" and the seven-digit
      // "1234567" are kept as given. The six-digit "123456" is still encrypted, because an
      // all-digit value must be longer than six characters to be kept.
      if (oItem instanceof GdoSysUsers) { // encrypt plain user passwords
        GdoSysUsers oGSU = (GdoSysUsers) oItem;
        String sPassword = oGSU.getPassword();
        if (sPassword!=null) {
          char c = sPassword.charAt(0);
          if (c != '.'  && c != '#') { // '.' and '#' prefixed passwords are stored as given
            if (!(sPassword.length()>6 && sPassword.matches("[0-9]+"))) {   // long all-digit passwords are stored as given
              oGSU.setPassword( encryptPassword(oR,sPassword) );
            }
          }
        }
      }
      //
      ACT.Status oS = null;
      if (oItem.getGekID()==0) { // ID=0 means new record
        oS = oACT.createRecord(oItems[i]);
      } else {
        // The update path reads the stored copy for update and copies the incoming values onto it
        // with gekUpdateValues. It then passes the raw timestamp that came with the client's item,
        // not the timestamp of the copy just read, to updateItem.
        oS = oACT.readItemForUpdate(oItem.getClass(),oItem.getGekID());
        if (!oS.isGOOD()) {
          throw CU.e("Bad update:"+oS.emitStatus());
        }
        Item oDetItem = oS.oItem;
        oDetItem.gekUpdateValues(oItem);
        oS = oACT.updateItem(oDetItem,oItem.getGekRawUTS());
      }
      if (!oS.isGOOD()) {
        throw CU.e("Bad create/update:"+oS.emitStatus());
      }
      // The status messages of each item are written after its separator line, so the reply lists
      // the results in payload order.
      int jMax = oS.sMsgs.length;
      for (int j=0; j<jMax; j++) {
        oSB.append(oS.sMsgs[j]+"\r\n");
      }
    }
    return oSB.toString();
  }


  // ------------ Gems Data Objects Access ----------------------
  public String obtainGdoItems(B3Req oR, Page oP, boolean bV) throws Exception {
    StringBuffer oSB = new StringBuffer();
    if (bV) {
      oSB.append("--- obtainGdoItems invoked ---\r\n");
    }
    Class oCls = Class.forName(oR.getReqParm("cls"));
    ACT.Status oS = oR.getACT().viewItems(oCls);
    if (!oS.isGOOD()) {
      oSB.append("Failed= ACT.Status is"+oS.nStatus+"\r\n");
      int iMax = oS.sMsgs.length;
      for (int i=0; i<iMax; i++) {
        oSB.append("Msg+"+i+"="+oS.sMsgs[i]);
      }
    } else {
      byte[] oPayload = CU.serializeObject(oS.oItems);
      String sCheckMsg = "Items count="+oS.oItems.length;
      oSB.append(packageClientPayload(oPayload,sCheckMsg));

    }
    return oSB.toString();
  }


  /**
   * Base64-encodes the payload and then URL-encodes it. It writes a header line with the optional
   * check message, the encoded length and the raw byte count. The encoded text follows in
   * "paychunk=" lines of at most 4096 characters, and a final "payload.end" line closes it.
   */
  String packageClientPayload(byte[] oPayload,String sCheckMsg) throws Exception {
    StringBuffer oSB = new StringBuffer();
    String sIntermediate = Base64.encodeBytes(oPayload);
    String sNewPayload = URLEncoder.encode(sIntermediate,"UTF-8");
    System.out.println("Payload stats: data="+oPayload.length+" intermed="+sIntermediate.length()+" final="+sNewPayload.length());
    //
    if (sCheckMsg!=null) {
      oSB.append(sCheckMsg);
    }
    oSB.append(" OutPayload strlen="+sNewPayload.length()+" data="+oPayload.length+" bytes\r\n");
    int nStop = 0;
    int iMax = sNewPayload.length();
    // i jumps to the previous stop on each pass. An encoded length of 10000 gives the chunks
    // [0,4096), [4096,8192) and [8192,10000), the last one clipped by the check below.
    for (int i=0; i<iMax; i=nStop) {
      nStop += 4096; // 4K chunks
      if (nStop>iMax) {
        nStop=iMax;
      }
      String sChunk = sNewPayload.substring(i,nStop);
      oSB.append("paychunk="+sChunk+"\r\n");
    }
    oSB.append("payload.end\r\n");
    return oSB.toString();
  }



  /**
   * Returns only an index of the class's items instead of the items themselves. Each item becomes
   * one string "GekID;raw UTS;key value"; for example, item 17 with key "alice" gives "17;" plus
   * its raw timestamp, then ";alice". The string array is serialized and written in the same chunk
   * format that packageClientPayload produces, without its console statistics line.
   */
  public String obtainGdoItemIndex(B3Req oR, Page oP, boolean bV) throws Exception {
    StringBuffer oSB = new StringBuffer();
    if (bV) {
      oSB.append("--- obtainGdoItems invoked ---\r\n");
    }
    Class oCls = Class.forName(oR.getReqParm("cls"));
    ACT.Status oS = oR.getACT().viewItems(oCls);
    if (!oS.isGOOD()) {
      oSB.append("Failed= ACT.Status is"+oS.nStatus+"\r\n");
      int iMax = oS.sMsgs.length;
      for (int i=0; i<iMax; i++) {
        oSB.append("Msg+"+i+"="+oS.sMsgs[i]);
      }
      return oSB.toString();
    }
    // change item to string
    String[] sLines = new String[oS.oItems.length];
    int iMax = oS.oItems.length;
    for (int i=0; i<iMax; i++) {
      Item oItem = oS.oItems[i];
      sLines[i] = oItem.getGekID()+";"+oItem.getGekRawUTS()+";"+oItem.getGekKeyValue();
    }
    byte[] oPayload = CU.serializeObject(sLines);
    String sNewPayload = URLEncoder.encode(Base64.encodeBytes(oPayload),"UTF-8");
    oSB.append("Items count="+oS.oItems.length);
    oSB.append(" OutPayload strlen="+sNewPayload.length()+" data="+oPayload.length+" bytes\r\n");
    int nStop = 0;
    iMax = sNewPayload.length();
    for (int i=0; i<iMax; i=nStop) {
      nStop += 4096; // 4K chunks
      if (nStop>iMax) {
        nStop=iMax;
      }
      String sChunk = sNewPayload.substring(i,nStop);
      oSB.append("paychunk="+sChunk+"\r\n");
    }
    oSB.append("payload.end\r\n");
    return oSB.toString();
  }


  //----------------- Fetch Linkage ----------------
  public String postObtainLinks(B3Req oR, Page oP, boolean bV) throws Exception {
    StringBuffer oSB = new StringBuffer();
    if (bV) {
      oSB.append("----- PostObtainLinks invoked ------\r\n");
    }
    String sReq = oR.getReqParm("lnk");
    String[] sParts = sReq.split("/");
    ACT.LinkReq oLR = new ACT.LinkReq();

    boolean bVarPar = false;
    boolean bVarKid = false;
    int iMax = 2;
    // Only the first two parts name classes; the third part is parsed as the short relation ID. A
    // value with fewer than three parts throws an ArrayIndexOutOfBoundsException.
    for (int i=0; i<iMax; i++) {
      String sCls = sParts[i];
      Class oCls = null;
      if (sCls.equals("Variable")) {  // Parent or Child is supposed to be a "Who"
        oCls = ACT.Variable.class;
        if (i==0) { bVarPar=true; }
        if (i==1) { bVarKid=true; }
      } else {
        oCls = Class.forName(sCls);
      }
      if (i==0) { oLR.oParClass = oCls; }
      if (i==1) { oLR.oKidClass = oCls; }
    }
    oLR.nRelID = Short.parseShort(sParts[2]);
    //
    ACT.Link[] oLinks = oR.getACT().getLinks(oLR);
    if (oLinks==null) {
      throw CU.e("Links failed to load for "+sReq);
    }
    //
    HashMap oMap = new HashMap();
    // Collects the parent and child IDs per class name. A HashSet keeps each ID once, so two links
    // sharing parent 5 lead to one fetch of item 5.
    for (ACT.Link oLink : oLinks) {
      Class oCls = oLR.oParClass;
      if (bVarPar) {
        // For a variable side, sWho holds the integer class index that ACT.getGekClass turns back
        // into a class.
        oCls = ACT.getGekClass( Integer.parseInt(oLink.sWho) );
      }
      HashSet oSet = (HashSet) oMap.get(oCls.getName());
      if (oSet==null) {
        oSet = new HashSet();
        oMap.put(oCls.getName(),oSet);
      }
      oSet.add(oLink.nParent+"");
      //
      oCls = oLR.oKidClass;
      if (bVarKid) {
        oCls = ACT.getGekClass( Integer.parseInt(oLink.sWho) );
      }
      oSet = (HashSet) oMap.get(oCls.getName());
      if (oSet==null) {
        oSet = new HashSet();
        oMap.put(oCls.getName(),oSet);
      }
      oSet.add(oLink.nChild+"");
    }
    // Bulk fetch items by ID, per class
    HashMap oIDMap = new HashMap();
    // One viewItemsByIDList call per class; each ID string is parsed as an int and boxed as a Long
    // for the ID list. A failed read throws and ends the request.
    Iterator oI = oMap.entrySet().iterator();
    while (oI.hasNext()) {
      Map.Entry oE = (Map.Entry) oI.next();
      String sCls = (String) oE.getKey();
      HashSet<String> oSet = (HashSet) oE.getValue();
      ArrayList oLst = new ArrayList();
      for (String s: oSet) {
        oLst.add( new Long( Integer.parseInt( s )  ) );
      }
      ACT.Status oS = oR.getACT().viewItemsByIDList( Class.forName(sCls),oLst);
      if (!oS.isGOOD()) {
        throw CU.e("Bad read "+oS.emitStatus());
      }
      for (Item oItem : oS.oItems) {
        // The resolved keys are looked up by ID text alone, without the class, when the output
        // lines are built below.
        oIDMap.put(oItem.getGekID()+"",oItem.getGekKeyValue());
      }
    }
    //
    String[] sStrs = new String[oLinks.length];
    int nIX = 0;
    for (ACT.Link oLink : oLinks) {  // Items have been identified and keys resolved in oIDMap
      StringBuffer oSB1 = new StringBuffer();
      if (bVarPar) {
        oSB1.append( ACT.getGekClass( Integer.parseInt( oLink.sWho )).getName() + "=" );
      }
      // A link whose parent or child ID was not returned by the bulk fetch has no key, and the
      // request fails with an "Orphan" error instead of writing a partial line.
      String sKey = (String) oIDMap.get(oLink.nParent+"");
      if (sKey==null) {
        throw CU.e("Orphan parent link "+oLink.nParent);
      }
      oSB1.append(sKey);
      oSB1.append("/");
      //
      if (bVarKid) {
        oSB1.append( ACT.getGekClass( Integer.parseInt( oLink.sWho )).getName() + "=" );
      }
      sKey = (String) oIDMap.get(oLink.nChild+"");
      if (sKey==null) {
        throw CU.e("Orphan child link "+oLink.nChild);
      }
      oSB1.append(sKey);  // finished the parent/kids
      //
      if (oLR.nRelID==0) {    // include the link type
        oSB1.append("/");
        oSB1.append(oLink.nWhy+"");
      }
      //
      if (oLink.sStrKey!=null) {
        oSB1.append("/");
        oSB1.append(oLink.sStrKey+"");
      }
      //
      sStrs[nIX++] = oSB1.toString();
    }
    //
    byte[] oPayloadRet = CU.serializeObject(sStrs);
    String sCheckMsg = "Items count="+sStrs.length;
    oSB.append(packageClientPayload(oPayloadRet,sCheckMsg));
    return oSB.toString();
  }


  //------------------ Add a Link -----------------
  public String postAddLinks(B3Req oR, Page oP, boolean bV) throws Exception {
    StringBuffer oSB = new StringBuffer();
    if (bV) {
      oSB.append("----- PostAddLinks invoked ------\r\n");
    }
    byte[] oPayload = getPayload(oR,oSB,bV); // handle null, check length
    //
    String[][] oReq = (String[][]) CU.deserializeObject(oPayload, String.class);
    String sLinkReq = oReq[0][0];
    String[] sLinks = oReq[1];
    oSB.append("PostAddLinks LinkReq="+sLinkReq+" links="+sLinks.length+"\r\n");
    //
    String[] sParts = sLinkReq.split("/");
    ACT.LinkReq oLR = new ACT.LinkReq();

    HashMap[] oMaps = new HashMap[2];
    int iMax = 2;
    for (int i=0; i<iMax; i++) {
      String sCls = sParts[i];
      Class oCls = null;
      if (sCls.equals("Variable")) {  // Parent or Child is supposed to be a "Who"
        oCls = ACT.Variable.class;
      } else {
        oCls = Class.forName(sCls);
        // A fixed class is loaded once into a key-to-ID map, so each link line needs only a map
        // lookup. A "Variable" side leaves its map slot null, which is how the node loop tells the
        // two kinds of node apart.
        oMaps[i] = getKeyHashMap(oR,oCls);
      }
      if (i==0) { oLR.oParClass = oCls; }
      if (i==1) { oLR.oKidClass = oCls; }
    }
    oLR.nRelID = Short.parseShort(sParts[2]);
    //
    oLR.oLinks = new ACT.Link[sLinks.length];
    int nErrors = 0;
    iMax = sLinks.length;
    for (int i=0; i<iMax; i++) { // parse and verify each link
      ACT.Link oLink = new ACT.Link();
      String[] sNodes = sLinks[i].split("/");
      int jMax = 2;
      for (int j=0; j<jMax; j++) {
        String sNode = sNodes[j];
        // For a variable side, the node must read "ClassName=key"; it is looked up one by one with
        // viewItemByKey rather than through a preloaded map.
        if (oMaps[j]==null) {
          int nIX = sNode.indexOf("=");
          if (nIX<0) {
            oSB.append("LinkLine "+i+" node:"+sNode+" expected class=key format\r\n");
            nErrors++;
          } else {
            String sNodeCls = sNode.substring(0,nIX);
            sNode = sNode.substring(nIX+1);
            ACT.Status oS = oR.getACT().viewItemByKey(Class.forName(sNodeCls),sNode);
            if (oS.oItem==null) {
              oSB.append("LinkLine "+i+" class="+sNodeCls+" key="+sNode+" not found\r\n");
              nErrors++;
            } else {
              if (j==0) oLink.nParent = oS.oItem.getGekID();
              if (j==1) oLink.nChild = oS.oItem.getGekID();
              // sWho takes the class index of the resolved item. When both sides are variable, the
              // child's index, set on the second pass, overwrites the parent's.
              oLink.sWho = oS.oItem.getGekIndex() + "";
            }
          }
        } else {  // string key
          String sGekID = (String) oMaps[j].get(sNode);
          if (sGekID==null) {
            oSB.append("LinkLine "+i+" key="+sNode+" not found\r\n");
            nErrors++;
          } else {
            if (j==0) oLink.nParent = Integer.parseInt(sGekID);
            if (j==1) oLink.nChild = Integer.parseInt(sGekID);
          }
        }
      }
      // An optional third segment gives the link type, so "keyA/keyB/2" sets nWhy to 2. Without
      // it, nWhy keeps its default.
      if (sNodes.length>2) {
        oLink.nWhy = Short.parseShort(sNodes[2]);
      }
      oLR.oLinks[i] = oLink;
    }
    // All-or-nothing: a single unresolved key anywhere in the batch means none of the links are
    // written.
    if (nErrors==0) {
      oR.modifyLinks(oLR);
      oSB.append("Link Update "+sLinkReq+" added "+oLR.oLinks.length+" link(s)\r\n");
    } else {
      oSB.append("Link Update "+sLinkReq+" not performed due to "+nErrors+" error(s)\r\n");
    }
    return oSB.toString();
  }

  /**
   * Maps each item's key value to its GekID as text, over every item of the class. If two items
   * share a key value, the later one in the loaded order wins. A failed load throws.
   */
  HashMap getKeyHashMap(B3Req oR, Class oCls) throws Exception {
    ACT.Status oS = oR.getACT().viewItems(oCls);
    if (!oS.isGOOD()) {
      throw CU.e("Cannot load classes "+oS.emitStatus());
    }
    HashMap oMap = new HashMap();
    int iMax = oS.oItems.length;
    for (int i=0; i<iMax; i++) {
      oMap.put(oS.oItems[i].getGekKeyValue(),oS.oItems[i].getGekID()+"");
    }
    System.out.println("Loading classes for "+oCls.getName()+" have="+oS.oItems.length);
    return oMap;
  }

  // ============= AJAX ==========================================
  static HashMap oAjaxMap = new HashMap();

  /**
   * Dispatches one AJAX request and always answers through the Ajax object, never by throwing. In
   * order: the form page completes a stored two-part request, a trap parameter forces the error
   * path, and a plain text parameter is logged and acknowledged. Otherwise the json parameter is
   * parsed and must contain an EXEC block naming ajaxMeth, and the matching ajaxXxx method is
   * called by reflection.
   */
  public String methAjax(Req oR, Page oP)  {
    Ajax oAjax = new Ajax(oR);
    System.out.println("Ajax call "+oAjax);
    try {
      if (oP.getName().equals("form")) {
        // The two-part state is taken from the session and removed before it is used, so it serves
        // exactly one form request; a repeated post finds nothing and quits with "Lost TwoPartAjax
        // object".
        TwoPartAjax oTPA = (TwoPartAjax) oR.getSess(true).get("TwoPartAjax");
        if (oTPA==null) {
          throw CU.e("Lost TwoPartAjax object");
        }
        oR.getSess(true).remove("TwoPartAjax");
        return completeTwoPartAjax((B3Req)oR,oP,oTPA,oAjax);
      }
      if (oR.getReqParm("trap")!=null) {
        // Any request carrying trap= throws on purpose, so the outer catch and setQuit path can be
        // exercised from the client.
        throw CU.e("Testing trap handler");
      }
      //
      String sTextStr = oR.getReqParm("text");
      // A text parameter short-circuits everything below: it is only logged and answered with OK,
      // without any JSON processing.
      if (sTextStr!=null) {
        oR.log4j("bbb:"+sTextStr);
        return oAjax.setGood("OK");
      }
      String sJsonStr = oR.getReqParm("json");
      if (sJsonStr==null) {
        String[] sParms = oR.getReqParms();
        oR.log4j("BAD JSON:"+CU.strArray(sParms,"|"));
        System.out.println("BAD JSON:"+CU.strArray(sParms,"|"));
        String[] headers = oR.getHeaders();
        for (String sHdr: headers) {
          System.out.println("Hdr:"+sHdr);
        }
        // --- allow reply from other servers
        HttpServletResponse oSrvRes = (HttpServletResponse) oR.getRes();
        // This response header is set only on the missing-json path, so that this failure reply is
        // also readable by pages served from another origin.
        oSrvRes.setHeader("Access-Control-Allow-Origin","*");
        // ---
        return oAjax.setQuit("Missing ?json parameter");
      }
      if (!oAjax.parseInput(sJsonStr)) {
        oAjax.addBlock("INPUT-str",sJsonStr);
        return oAjax.setQuit("Input JsonStr parse Failure. See INPUT-str");
      }
      // Whatever the client sent under ECHO is copied into the reply unchanged.
      if (!oAjax.getInput().isNull("ECHO")) {
        oAjax.addBlock("ECHO",oAjax.getInputObj("ECHO"));
      }
      if (oAjax.isNull("EXEC")) {
        return oAjax.setQuit("No EXEC block");
      }
      JSONObject oExec = oAjax.getInputObj("EXEC");
      if (oExec.isNull("ajaxMeth")) {
        return oAjax.setQuit("No ajaxMeth supplied");
      }
      String sAjaxMeth = oExec.getString("ajaxMeth");
      oR.log("AJAX Call id="+oAjax.getInput().getString("AjaxID")+" method="+sAjaxMeth);
      // Make writing ajax methods easy
      String sKey = sAjaxMeth.substring(0,1).toUpperCase() + sAjaxMeth.substring(1);
      String sMeth = "ajax"+sKey;
      // ----- make method call
      Method oM = (Method) oAjaxMap.get(sMeth);
      // A cache miss looks the method up on the runtime class, so public ajax methods of a
      // subclass are found too. Class.getMethod sees public methods only, and it throws
      // NoSuchMethodException for a missing name or a wrong signature; the outer catch reports
      // that.
      if (oM == null) { // not cached yet, look up the method and cache it
        Class oCls = this.getClass(); // find actual method to run 
        Class[] oParms = new Class[] {
          Req.class,
          Page.class,
          Ajax.class,
          JSONObject.class
        };
        oM = oCls.getMethod(sMeth,oParms);
        if (oM == null) {
          oAjax.setQuit("Exec method="+sMeth+" not implemented in "+oCls.getName());
        }
        oAjaxMap.put(sMeth,oM);
      }
      // ----- Invoke sMeth on this
      try {
        // The ajax method receives the same request, page, Ajax object and EXEC block, and its
        // return value becomes the response text.
        return (String) oM.invoke(this,oR,oP,oAjax,oExec);
      } catch (InvocationTargetException e) {
        Object e1 = e.getTargetException();
        if (e1 instanceof Exception) {
          return oAjax.setQuit(e);
        }
        return oAjax.setQuit(e);
      }
    } catch (Exception e) {
      System.out.println("Ajax exception "+e);
      return oAjax.setQuit(e);
    }
  }


  /**
   * Creates a user account from a form. .ElemList in the input lists "name/type" elements, and the
   * token JSON names the item model under ".item". The fields are collected and applied to a new
   * item, which is then checked for uniqueness. Its password is overwritten with a generated value
   * before the item is persisted. The new user is then loaded, and an email built from the
   * ".emailSnip" snippet is sent to that user.
   */
  public String ajaxCreateNewAccount(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    B3Req oR = (B3Req) oRP;
    oR.log4j("EXEC:"+oExec);
    String sElemStr = getStr(oAjax.getInput(),".ElemList",null);
    if (sElemStr==null) {
      return oAjax.setFail("Update request failed to specify element list");
    }
    oR.log4j("CreateNewAccount "+oAjax.getInput());
    oR.log4j("Elements= "+sElemStr);
    String[] sElems = sElemStr.split(";");
    String sTok = getStr(oAjax.getInput(),"token",null);
    JSONObject oTok = new JSONObject(sTok);
    //
    AjaxWorkArea oAWA = new AjaxWorkArea();
    String sModel = getStr(oTok,".item",null);
    if (sModel==null) {
      return oAjax.setFail("token failed to specify Item model");
    }
    oAWA.oIM = (GdoItemModel) oR.fetch(GdoItemModel.class,sModel);
    if (oAWA.oIM==null) {
      return oAjax.setFail("Could not locate Item model");
    }
    //
    int iMax = sElems.length;
    for (int i=0; i<iMax; i++) {
      String sError = addField(oR,oAWA,sElems[i],oAjax,oExec,oTok);
      if (sError!=null) {
        return oAjax.setFail(sError);
      }
    }
    //
    oAWA.oItem = (Item) Class.forName(oAWA.oIM.getItemClass()).newInstance();
    iMax = oAWA.oLst.size();
    for (int i=0; i<iMax; i++) {
      Fld oFld = (Fld) oAWA.oLst.get(i);
      oR.log4j("making field "+oFld.sName+" value="+oFld.sValue); 
      String sError = updateItemFld(oR,oAWA,oFld);
      if (sError!=null) {
        return oAjax.setFail(sError);
      }
    }
    //
    if (oAWA.oIM.getUnique()!=null) {
      String sMsg = ensureUnique(oR,oAWA,oAWA.oItem);
      if (sMsg!=null) {
        return oAjax.setFail(sMsg);
      }
    }
    // replace the password with a generated value
    String sPassword = encryptPassword(oR,oAWA.oItem.getGekKeyValue()+new Date().getTime());
    Fld oFld = new Fld("Password","Password","#"+sPassword);
    String sErrPass = updateItemFld(oR,oAWA,oFld);
    if (sErrPass!=null) {
      return oAjax.setFail(sErrPass);
    }
    ACT.Status oS = oR.persistItem(oAWA.oItem);
    if (!oS.isGOOD()) {
      // A duplicate key found at persist time is reported with the key field and value instead of
      // the raw status text.
      if (oS.oTrap instanceof ACT.DuplicateKeyException) {
        return oAjax.setFail("Key "+oAWA.oItem.getGekKeyField()+"="+oAWA.oItem.getGekKeyValue()+" exists. Item not saved");
      }
      return oAjax.setFail(oS.emitStatus());
    }
    //  send an email to them
    UserB3 oU = UserB3.makeUserB3(oR,oAWA.oItem.getGekKeyValue(),null);
    if (oU==null) {
      throw CU.e("NewAccount user creation did not take "+oAWA.oItem.getGekKeyValue());
    }
    String sSnip = getStr(oTok,".emailSnip",null);
    // The snippet renders with the new user as the emit context object, and the same text serves
    // as both the HTML body and the plain-text body.
    String sTxtText = loadJSPSnips(oR,oP.getApp(),oP,sSnip,oR.getEmitContext().setObj(oU));
    String sHtmText  = sTxtText;
    basicSendMail(oR,oU.getEmail(),"Your new account",sHtmText, sTxtText);
    String sDevpMsg = "";
    // On the development server, the reply also shows the persist messages and the generated
    // password.
    if (oR.isDevpGAE()) {
      sDevpMsg = CU.strArray(oS.sMsgs,"<br>") + "<br>Password is "+sPassword;
    }
    return oAjax.setGood("Account created.  Login when email arrives at "+oU.getEmail()+"<br>"+sDevpMsg);
  }


  /**
   * Looks up the user by userid or by email; the failure message names the userid when one was
   * given, otherwise the email. resetPassword is called, and the reminder email is rendered from
   * the snip value's last path segment: "mail/Reminder" becomes "Reminder", and a value without
   * "/" is used whole, since lastIndexOf gives -1 and the cut starts at 0.
   */
  public String ajaxRetrievePassword(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    B3Req oR = (B3Req) oRP;
    oR.log4j("EXEC:"+oExec);
    String sUserID = getStr(oExec,"userid",null);
    String sEmail = getStr(oExec,"email",null);
    //
    UserB3 oU = UserB3.makeUserB3(oR,sUserID,sEmail);
    if (oU==null) {
      if (sUserID!=null) {
        return oAjax.setFail("UserID "+sUserID+" not on file");
      } else {
        return oAjax.setFail("Email "+sEmail+" not on file");
      }
    }
    oU.resetPassword(oR); // reset the password and mail it
    String sSnip = oExec.getString("snip");
    sSnip = sSnip.substring(sSnip.lastIndexOf("/")+1);
    String sTxtText = loadJSPSnips(oR,oP.getApp(),oP,sSnip,oR.getEmitContext().setObj(oU));
    String sHtmText = sTxtText;
    String sResponse = basicSendMail(oR,oU.getEmail(),"Your retrieved password",sHtmText,sTxtText);
    oR.log("Response:"+sResponse);
    //
    String sDevpMsg = "";
    if (oR.isDevpGAE()) {
      sDevpMsg = "<br>"+sTxtText;
    }
    //
    return oAjax.setGood("A reminder email has been sent to "+oU.getEmail()+sDevpMsg);
  }


  /**
   * Sets a new password for the user attached to the current request. The value comes from the
   * input's top-level Password entry, not from EXEC; a missing value or a missing user fails
   * without changing anything.
   */
  public String ajaxResetPassword(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    B3Req oR = (B3Req) oRP;
    oR.log4j("EXEC:"+oExec);
    String sPassword = getStr(oAjax.getInput(),"Password",null);
    if (sPassword==null) {
      return oAjax.setFail("No password to reset");
    }
    UserB3 oU = oR.getUserB3();
    if (oU==null) {
      return oAjax.setFail("Lost UserB3");
    }
    oU.newPassword(oR,sPassword);
    JSONObject oJO = new JSONObject();
    oJO.put("msg","Password has been reset");
    oAjax.addBlock("RESULT",oJO);
    return oAjax.setGood("Password reset");
  }

  // ------------ Advanced AJAX Support -----------------

  String completeTwoPartAjax(B3Req oR, Page oP, TwoPartAjax oTPA,Ajax oAjax) throws Exception {
    return null;
  }

  /**
   *     Set values in User Session space 
   */
  public String ajaxSetSessionVariable(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    // Both key and value are required; getString throws when either is missing, and methAjax turns
    // that into a quit reply.
    String sKey = oExec.getString("key");
    String sValue = oExec.getString("value");
    oRP.setSessKeyValue(sKey,sValue,false); // no commit
    String sMsg = oExec.getString("ajaxMeth")+" "+sKey+"="+sValue;
    oRP.log("GOOD:"+sMsg);
    return oAjax.setGood(sMsg);
  }

  /**
   *     Use for client-side error handling tests
   */
  public String ajaxPing(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    String sPing = getStr(oAjax.getInput(),"TestPing",null);
    if (sPing!=null) {
      if (sPing.startsWith("warn")) {
        return oAjax.setWarn("Ping:"+sPing);
      }
      if (sPing.startsWith("quit")) {
        return oAjax.setQuit("Ping:"+sPing);
      }
      if (sPing.startsWith("fail")) {
        return oAjax.setFail("Ping:"+sPing);
      }
      return oAjax.setGood("Ping:"+sPing);
    }
    oRP.log4j("Ping Input="+oAjax.getInput());
    return oAjax.setGood("Ping invoked");
  }

  /**
   *     Act as user uid (test.ActAs): Permit then answers for that user; acting as oneself ends it
   */
  public String ajaxActAs(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    // Only a logged-in user for whom canAct holds may switch identity. The uid entry defaults to
    // "0" and must parse as an int.
    B3Req oR = (B3Req) oRP;
    UserB3 oU = (UserB3) oR.getUser();
    if (oU==null || !oR.canAct()) {
      return oAjax.setFail("You are not allowed to act as another user");
    }
    UserB3 oActAs = UserB3.makeUserB3(oR,Integer.parseInt(getStr(oExec,"uid","0")));
    // For a user who is not a super user, every non-empty role in the target's "/"-separated role
    // string must be held; a target with "admin/editor" needs both roles, and empty segments from
    // stray slashes are ignored.
    if (!oU.isSuperUser()) { // only as a user whose roles one holds (as test.ActAs lists them)
      for (String sRole : oActAs.getRoleStr().split("/")) {
        if (sRole.length()>0 && !oU.hasRole(sRole)) {
          return oAjax.setFail("You may not act as "+CU.escHtml(oActAs.getName()));
        }
      }
    }
    oU.setActAs(oActAs);
    // The reply checks getActAs after setting it, because choosing oneself clears the act-as state
    // instead of storing it.
    return oAjax.setGood(oU.getActAs()==null ? "Acting as yourself again" : "Acting as "+CU.escHtml(oActAs.getName()));
  }


  /** 
   *     AJAX method to locate and emit a list of Permission Groups
   */
  public String ajaxFindGroups(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    B3Req oR = (B3Req) oRP;
    oR.log4j("EXEC:"+oExec);
    String sGrpName = getStr(oExec,"name","");
    String sGrpTitle = getStr(oExec,"title","");
    String sSnip = getStr(oExec,"snip",null);
    String sMsgArea = getStr(oExec,"msgarea",null);
    //
    ArrayList oLst = new ArrayList();
    if (sGrpName.length()>0) {
      if (sGrpName.indexOf("%")<0) {
        return oAjax.setFail("Group Name SQL Like improper format");
      }
      oLst.add(new String[] {"GroupName",sGrpName});
    }
    if (sGrpTitle.length()>0) {
      if (sGrpTitle.indexOf("%")<0) {
        return oAjax.setFail("Group Title SQL Like improper format");
      }
      oLst.add(new String[] {"Title",sGrpTitle});
    }
    //
    String sOrderBy = "GroupName asc";
    String[][] sLikes = null;
    if (oLst.size()>0) {
      sLikes = (String[][]) oLst.toArray(new String[oLst.size()][]);
    }
    ACT.Status oS = oR.getACT().viewSelectedItems( GdoSysGroups.class,sLikes, sOrderBy );
    if (oS.oItems==null) {
      return oAjax.setFail("No Groups returned");
    }
    //
    oR.getEmitContext().setObj( oS.oItems ).set( sMsgArea);
    String sHTML = oR.insertSnippet( sSnip );
    //
    JSONObject oJO = new JSONObject();
    oJO.put("HTML",sHTML);
    oAjax.addBlock("RESULT",oJO);
    return oAjax.setGood("Selected "+oS.oItems.length+" record(s)");

  }


  /** 
   *     Find Permission Users
   */
  public String ajaxFindUsers(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    B3Req oR = (B3Req) oRP;
    //
    String sUserid = getStr(oExec,"userid","").trim();
    String sFirstName = getStr(oExec,"firstname","");
    String sLastName = getStr(oExec,"lastname","");
    String sSnip = getStr(oExec,"snip",null);
    String sMsgArea = getStr(oExec,"msgarea",null);
    //
    ArrayList oLst = new ArrayList();
    if (sUserid.length()>0) {
      if (sUserid.indexOf("%")<0) {
        return oAjax.setFail("Userid SQL Like improper format");
      }
      oLst.add(new String[] {"Userid",sUserid});
    }
    if (sFirstName.length()>0) {
      if (sFirstName.indexOf("%")<0) {
        return oAjax.setFail("First Name SQL Like improper format");
      }
      oLst.add(new String[] {"FirstName",sFirstName});
    }
    if (sLastName.length()>0) {
      if (sLastName.indexOf("%")<0) {
        return oAjax.setFail("Last Name SQL Like improper format");
      }
      oLst.add(new String[] {"LastName",sLastName});
    }
    //
    String sOrderBy = "Userid asc";
    String[][] sLikes = null;
    if (oLst.size()>0) {
      sLikes = (String[][]) oLst.toArray(new String[oLst.size()][]);
    }
    ACT.Status oS = oR.getACT().viewSelectedItems( GdoSysUsers.class,sLikes, sOrderBy );
    if (oS.oItems==null) {
      return oAjax.setFail("No Users returned");
    }
    //
    oR.getEmitContext().setObj( oS.oItems ).set( sMsgArea);
    String sHTML = oR.insertSnippet( sSnip );
    //
    JSONObject oJO = new JSONObject();
    oJO.put("HTML",sHTML);
    oAjax.addBlock("RESULT",oJO);
    return oAjax.setGood("Selected "+oS.oItems.length+" record(s)");

  }


  /** 
   *     Search form Inspection 
   */
  public String ajaxFindInspectObjects(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    long mClockIn = new Date().getTime();
    B3Req oR = (B3Req) oRP;
    oR.log4j("EXEC:"+oExec);
    String sObjType = getStr(oExec,"object-type","undefined-obj-type");
    String sSnip = getStr(oExec,"snip",null);
    String sLimitType = getStr(oExec,"limit-type",null);
    Matcher oFldNameMat = null;
    Matcher oNameMat = null;
    // A limit-type of "all" or none means no limit. "field" aims the text pattern at the
    // permission link's field name; any other value aims it at the parent item's key. Empty or "%"
    // limit text also means no pattern.
    if ("all".equals(sLimitType)) {
      sLimitType = null;
    }
    if (sLimitType!=null) {
      String sLimitText = getStr(oExec,"limit-text","");
      if (sLimitText.length()==0 || sLimitText.equals("%")) {
        sLimitText = null;
      }
      Matcher oTextMat = null;
      if (sLimitText!=null) {
        // LIKE text becomes a case-insensitive regex that must match the whole value: "ad%"
        // becomes "ad.*", which matches "Admin" but not "MyAdmin".
        oTextMat = Pattern.compile( sLimitText.replaceAll("%", ".\\*"),Pattern.CASE_INSENSITIVE).matcher("");
      }
      if ("field".equals(sLimitType)) {
        oFldNameMat = oTextMat;
      } else {
        oNameMat = oTextMat;  // works for named roles/users/groups
      }
      oR.log4j("Search limit:"+sLimitType+" text="+sLimitText);
    }
    //
    ACT.Join[] oJoins = null;
    // User branch: selected users, all groups and all roles, and the UserGroups and GroupRoles
    // links are loaded. They are joined user to group to role to permission.
    if (sObjType.equals("user")) { // check userid, firstname, lastname
      ArrayList oLikes = new ArrayList();
      //
      String sLike = getStr(oExec,"userid","");
      if (sLike.length()>0) {
        if (sLike.indexOf("%")<0) {
          return oAjax.setFail("UserID Name invalid SQL Like format:"+sLike);
        }
        oLikes.add(new String[] {"Userid",sLike});
      }
      //
      sLike = getStr(oExec,"firstname","");
      if (sLike.length()>0) {
        if (sLike.indexOf("%")<0) {
          return oAjax.setFail("First Name invalid SQL Like format:"+sLike);
        }
        oLikes.add(new String[] {"FirstName",sLike});
      }
      //
      sLike = getStr(oExec,"lastname","");
      if (sLike.length()>0) {
        if (sLike.indexOf("%")<0) {
          return oAjax.setFail("Last Name invalid SQL Like format:"+sLike);
        }
        oLikes.add(new String[] {"LastName",sLike});
      }
      //
      ACT.Status oS = null;
      if (oLikes.size()>0) {
        String[][] sLikes = (String[][]) oLikes.toArray(new String[oLikes.size()][]);
        oS = oR.getACT().viewSelectedItems( GdoSysUsers.class,sLikes);
      } else {
        oS = oR.getACT().viewItems( GdoSysUsers.class);
      }
      if (!oS.isGOOD()) {
        return oAjax.setFail("Users load failed:"+oS.emitStatus());
      }
      if (oS.oItems.length==0) {
        return oAjax.setFail("Did not select any users");
      }
      oR.log4j("Have "+oS.oItems.length+" users ");
      // More than 20 selected users are refused; the joined rows grow with users times groups
      // times permissions.
      if (oS.oItems.length>20) {
        return oAjax.setFail("Reduce number of users to less than 20. Will generate too much data");
      }
      HashMap oUsrs = makeItemMap( oS.oItems );
      // get links
      ACT.LinkReq oULR = oR.getLinkReq("UserGroups");
      oULR.oLinks = oR.getLinks(oULR);
      // get groups and links
      oS = oR.getACT().viewItems( GdoSysGroups.class);
      if (!oS.isGOOD()) {
        return oAjax.setFail("Groups load failed:"+oS.emitStatus());
      }
      HashMap oGrps = makeItemMap( oS.oItems );
      ACT.LinkReq oGLR = oR.getLinkReq("GroupRoles");
      oGLR.oLinks = oR.getLinks(oGLR);
      if (!oS.isGOOD()) {
        return oAjax.setFail("GroupRoles load failed:"+oS.emitStatus());
      }
      oS = oR.getACT().viewItems( GdoSysRoles.class);
      if (!oS.isGOOD()) {
        return oAjax.setFail("Roles load failed:"+oS.emitStatus());
      }
      HashMap oRoles = makeItemMap( oS.oItems );
      // select and create wanted parents
      Object[][] oPermLinks = selectPermissionLinks(oR,sLimitType,oFldNameMat,0);
      HashMap oParSet = makeParentSet(oR,oPermLinks,oNameMat);
      // join users to groups to permissions
      ArrayList oLst = new ArrayList();
      // For each user-to-group link whose user was selected, every group-to-role link of that
      // group is expanded on its own. Orphans are off, so only rows where a permission's role
      // meets the group's role come out.
      int nMax = oULR.oLinks.length;
      for (int n=0; n<nMax; n++) {
        ACT.Link oUsrLink = oULR.oLinks[n];
        int nUsr = oUsrLink.nParent;
        if (oUsrs.containsKey(nUsr+"")) {
          int nGrp = oUsrLink.nChild;
          int iMax = oGLR.oLinks.length;
          for (int i=0; i<iMax; i++) {
            ACT.Link oGrpLink = oGLR.oLinks[i];
            if (nGrp==oGrpLink.nParent && oGrps.containsKey(nGrp+"")) {
              ACT.Join[] oJs = expandSelectedLinks(oR,oParSet,oRoles,oPermLinks,new ACT.Link[] { oGrpLink },oGrps,new ACT.Link[] { oUsrLink },oUsrs,false);
              int jMax = oJs.length;
              for (int j=0; j<jMax; j++) {
                oLst.add(oJs[j]);
              }
            }
          }
        }
      }
      oJoins = (ACT.Join[]) oLst.toArray(new ACT.Join[oLst.size()]);
      Arrays.sort(oJoins,new InvertedComparator());
    //
    } else if (sObjType.equals("role")) { // check rolename, roletitle
      ArrayList oLikes = new ArrayList();
      //
      String sLike = getStr(oExec,"rolename","");
      if (sLike.length()>0) {
        if (sLike.indexOf("%")<0) {
          return oAjax.setFail("Role Name invalid SQL Like format:"+sLike);
        }
        // Unlike the other filters here, a bare "%" adds no condition, so it loads every role
        // through viewItems.
        if (!sLike.equals("%")) {
          oLikes.add(new String[] {"RoleName",sLike});
        }
      }
      //
      sLike = getStr(oExec,"roletitle","");
      if (sLike.length()>0) {
        if (sLike.indexOf("%")<0) {
          return oAjax.setFail("Role Title invalid SQL Like format:"+sLike);
        }
        if (!sLike.equals("%")) {
          oLikes.add(new String[] {"Title",sLike});
        }
      }
      //
      ACT.Status oS = null;
      if (oLikes.size()>0) {
        String[][] sLikes = (String[][]) oLikes.toArray(new String[oLikes.size()][]);
        oS = oR.getACT().viewSelectedItems( GdoSysRoles.class,sLikes);
      } else {
        oS = oR.getACT().viewItems( GdoSysRoles.class);
      }
      if (!oS.isGOOD()) {
        return oAjax.setFail("Roles load failed:"+oS.emitStatus());
      }
      HashMap oRoles = makeItemMap( oS.oItems );
      // select and create wanted parents
      Object[][] oPermLinks = selectPermissionLinks(oR,sLimitType,oFldNameMat,0);
      HashMap oParSet = makeParentSet(oR,oPermLinks,oNameMat);
      // Without group or user links, each permission link whose parent and role are both loaded
      // gives exactly one row, with no user or group.
      oJoins = expandSelectedLinks(oR,oParSet,oRoles,oPermLinks,null,null,null,null,false);
      Arrays.sort(oJoins,new InvertedComparator());
    //
    } else if (sObjType.equals("group")) { // check group, grouptitle
      ArrayList oLikes = new ArrayList();
      //
      String sLike = getStr(oExec,"groupname","");
      if (sLike.length()>0) {
        if (sLike.indexOf("%")<0) {
          return oAjax.setFail("Group Name invalid SQL Like format:"+sLike);
        }
        oLikes.add(new String[] {"GroupName",sLike});
      }
      //
      sLike = getStr(oExec,"grouptitle","");
      if (sLike.length()>0) {
        if (sLike.indexOf("%")<0) {
         return oAjax.setFail("Group Title invalid SQL Like format:"+sLike);
        }
        oLikes.add(new String[] {"Title",sLike});
      }
      //
      ACT.Status oS = null;
      if (oLikes.size()>0) {
        String[][] sLikes = (String[][]) oLikes.toArray(new String[oLikes.size()][]);
        oS = oR.getACT().viewSelectedItems( GdoSysGroups.class,sLikes);
      } else {
        oS = oR.getACT().viewItems( GdoSysGroups.class);
      }
      if (!oS.isGOOD()) {
        return oAjax.setFail("Group load failed:"+oS.emitStatus());
      }
      HashMap oGrps = makeItemMap( oS.oItems );
      ACT.LinkReq oGLR = oR.getLinkReq("GroupRoles");
      oGLR.oLinks = oR.getLinks(oGLR);
      oS = oR.getACT().viewItems( GdoSysRoles.class);
      if (!oS.isGOOD()) {
        return oAjax.setFail("Roles load failed:"+oS.emitStatus());
      }
      HashMap oRoles = makeItemMap( oS.oItems );
      // select and create wanted parents
      Object[][] oPermLinks = selectPermissionLinks(oR,sLimitType,oFldNameMat,0);
      HashMap oParSet = makeParentSet(oR,oPermLinks,oNameMat);
      // join groups to permissions
      ArrayList oLst = new ArrayList();
      // Each group link from a selected group is expanded against the permissions on its own, and
      // the rows from all groups are gathered and sorted.
      int iMax = oGLR.oLinks.length;
      for (int i=0; i<iMax; i++) {
        ACT.Link oGrpLink = oGLR.oLinks[i];
        int nGrp = oGrpLink.nParent;
        if (oGrps.containsKey(nGrp+"")) {
          ACT.Join[] oJs = expandSelectedLinks(oR,oParSet,oRoles,oPermLinks,new ACT.Link[] { oGrpLink },oGrps,null,null,false);
          int jMax = oJs.length;
          for (int j=0; j<jMax; j++) {
            oLst.add(oJs[j]);
          }
        }
      }
      oJoins = (ACT.Join[]) oLst.toArray(new ACT.Join[oLst.size()]);
      Arrays.sort(oJoins, new InvertedComparator());
    //
    } else if (sObjType.equals("entity")) { // check entity type and value
      String sEntity = getStr(oExec,"entity-type","").trim();
      String sLike = getStr(oExec,"value-"+sEntity,"");
      if (sLike.length()>0 && sLike.indexOf("%")<0) {
        return oAjax.setFail("Invalid SQL Like match string:"+sLike);
      }
      if (sLike.equals("%") || sLike.length()==0) {
        sLike = null;
      }
      String sEntitySel = getStr(oExec,"select-"+sEntity,null);
      //
      String sMatch = sEntity;
      Matcher oFldMat = null;
      int nEntityID = 0;
      if (sEntity.equals("table")) {
        sMatch = "ObjType";  // permission reference
      } else if (sEntity.equals("lock") || sEntity.equals("view")) {
        // entity name is the permission type
      } else if (sEntity.equals("field")) {
        // field takes a regular expression
        if (sLike!=null) {
          // For fields, the LIKE text becomes the field-name regex and is then cleared, so it is
          // not also applied to parent key values further down.
          oFldMat = Pattern.compile( sLike.replaceAll("%", ".\\*"),Pattern.CASE_INSENSITIVE).matcher("");
        }
        sLike = null;
        //
        Item oItem = oR.fetch(GdoItemModel.class,sEntitySel);
        if (oItem==null) {
          throw CU.e("Lost ItemModel for "+sEntitySel); // internal coding bug
        }
        nEntityID = oItem.getGekID();
      } else if (sEntity.equals("row")) {
        sMatch = "instance";
      } else {
        return oAjax.setFail("Request entity type "+sEntity+" type not known");
      }
      // --- select and create wanted parents
      Object[][] oPermLinks = selectPermissionLinks(oR,sMatch,oFldMat,nEntityID);
      // ---- get user, groups and roles
      ACT.Status oS = oR.getACT().viewItems( GdoSysUsers.class);
      HashMap oUsrs = makeItemMap(oS.oItems);
      oS = oR.getACT().viewItems( GdoSysGroups.class);
      HashMap oGrps = makeItemMap(oS.oItems);
      ACT.LinkReq oULR = oR.getLinkReq("UserGroups");
      oULR.oLinks = oR.getLinks(oULR);
      ACT.LinkReq oGLR = oR.getLinkReq("GroupRoles");
      oGLR.oLinks = oR.getLinks(oGLR);
      if (!oS.isGOOD()) {
        return oAjax.setFail("GroupRoles load failed:"+oS.emitStatus());
      }
      oS = oR.getACT().viewItems( GdoSysRoles.class);
      if (!oS.isGOOD()) {
        return oAjax.setFail("Roles load failed:"+oS.emitStatus());
      }
      HashMap oRoles = makeItemMap( oS.oItems );
      // ----- find the pieces that matter
      HashMap oParSet = makeParentSet(oR,oPermLinks,sLike==null ? null : Pattern.compile( sLike.replaceAll("%", ".\\*"),Pattern.CASE_INSENSITIVE).matcher(""));
      //
      oR.log4j("ParSet="+oParSet.size()+" Roles="+oRoles.size()+" Grps="+oGrps.size()+" Usrs="+oUsrs.size());
      // ----- now do the expansion
      oJoins = expandSelectedLinks(oR,oParSet,oRoles,oPermLinks,oGLR.oLinks,oGrps,oULR.oLinks,oUsrs,true);
      Arrays.sort(oJoins,new EntityComparator());
    } else {
      return oAjax.setFail("Request object "+sObjType+" type not known");
    }
    if (oJoins==null) {
      return oAjax.setFail("ObjType="+sObjType+" not implemented");
    }
    // The rows go into the emit context with the object type, so the snippet can tell which layout
    // of row it is rendering.
    oR.getEmitContext().setObj( oJoins ).set( sObjType);
    String sHTML = oR.insertSnippet( sSnip );
    //
    JSONObject oJO = new JSONObject();
    oJO.put("HTML",sHTML);
    oAjax.addBlock("RESULT",oJO);
    long mClockOut = new Date().getTime();
    return oAjax.setGood("Selected "+oJoins.length+" objects for display. ExecTime="+DF.execTime(mClockOut-mClockIn));
  }



  /**
   * Keys are GekIDs as text, for example "17", because link IDs are turned into strings with +""
   * before each lookup.
   */
  private HashMap makeItemMap(Item[] oItems) throws Exception {
    HashMap oMap = new HashMap();
    int iMax = oItems.length;
    for (int i=0; i<iMax; i++) {
      oMap.put(oItems[i].getGekID()+"",oItems[i]);
    }
    return oMap;
  }


  /**
   * Groups the permission links' parent IDs by class index, with the sign of sWho dropped, so "-5"
   * and "5" share the bucket "5". Each class is then fetched once by ID list. A non-null matcher
   * keeps only parents whose key value matches in full. The result maps ID text to item across all
   * classes, and a failed load throws.
   */
  private HashMap<String,Item> makeParentSet(B3Req oR, Object[][] oPermLinks,Matcher oM) throws Exception {
    HashMap<String,HashSet<String>> oPars = new HashMap();
    int iMax = oPermLinks.length;
    for (int i=0; i<iMax; i++) {
      Object[] oO = oPermLinks[i];
      ACT.Link oL = (ACT.Link) oO[0];
      String sGekIndex = Math.abs( Integer.parseInt(oL.sWho))+"";
      HashSet<String> oSet = oPars.get(sGekIndex);
      if (oSet==null) {
        oSet = new HashSet();
        oPars.put(sGekIndex,oSet);
      }
      oSet.add(oL.nParent+"");
    }
    // load all referenced parent items, per class
    HashMap<String,Item> oParSet = new HashMap();
    Iterator oI = oPars.entrySet().iterator();
    while (oI.hasNext()) {
      Map.Entry oE = (Map.Entry) oI.next();
      String sGekIndex = (String) oE.getKey();
      HashSet oIDSet = (HashSet) oE.getValue();
      ArrayList oLstIDs = new ArrayList();
      Iterator oI2 = oIDSet.iterator();
      while (oI2.hasNext()) {
        oLstIDs.add( new Long( Integer.parseInt( (String) oI2.next())));
      }
      Class oCls = ACT.getGekClass( Integer.parseInt(sGekIndex) );
      ACT.Status oS = oR.getACT().viewItemsByIDList( oCls, oLstIDs ); 
      if (!oS.isGOOD()) {
        throw CU.e("Links load failed for "+oCls.getSimpleName()+" status="+oS.emitStatus());
      }
      //
      int iMax1 = oS.oItems.length;
      for (int i=0; i<iMax1; i++) {
        Item oItem = oS.oItems[i];
        //
        boolean bAdd = true;
        if (oM!=null) {
          bAdd = oM.reset(oItem.getGekKeyValue()).matches();
        }
        if (bAdd) {
          oParSet.put(oItem.getGekID()+"",oItem);
        }
      }
    }
    return oParSet;
  }


  /**
   * Takes every link of the Form-Permissions-Matrix relation and labels it with a permission type.
   * A link is kept when sMatch is null or equals that type. Field links must also have the chosen
   * model as parent when nEntityID is non-zero, and must pass the field-name regex when they carry
   * a field name. Links without a field name skip that test. Each result is a {link, type} pair.
   */
  private Object[][] selectPermissionLinks(B3Req oR, String sMatch, Matcher oFldMat, int nEntityID) throws Exception {
    ACT.LinkReq oLR = oR.getLinkReq("Form-Permissions-Matrix");
    oLR.oLinks = oR.getLinks(oLR);
    //
    ArrayList oLst = new ArrayList();
    int iMax = oLR.oLinks.length;
    for (int i=0; i<iMax; i++) {
      ACT.Link oL = oLR.oLinks[i];
      //
      Class oCls = ACT.getGekClass( Math.abs(Integer.parseInt(oL.sWho)) );
      String sSimpName = oCls.getSimpleName();
      String sType = mapPermissionType(sSimpName,oL.sStrKey,oL.sWho.startsWith("-"));
      // mapPermissionType can return null for a class it does not know. Such links are dropped
      // when sMatch is set, and kept with a null type when it is not.
      if (sMatch!=null && !sMatch.equals(sType)) {
        continue;
      }
      boolean bAdd = true;
      if ("field".equals(sMatch)) {
        if (nEntityID!=0) { // ensure the gekid matches our objtype
          if (nEntityID != oL.nParent) {
            bAdd = false;
          }
        }
      }
      if (bAdd && oFldMat!=null && oL.sStrKey!=null) { // field means model/field name
        if (!oFldMat.reset(oL.sStrKey).matches()) {
          bAdd = false;
        }
      }
      if (bAdd) {
        oLst.add( new Object[] { oL,sType } );
      }
    }
    Object[][] oLinks = (Object[][]) oLst.toArray(new Object[oLst.size()][]);
    oR.log4j("We have "+oLinks.length+" entries to explode");
    return oLinks;
  }


  /**
   * Joins each permission link whose parent and role are both loaded. Without group links, one row
   * is made. With group links, each group link pointing at the role from a known group gives one
   * row per linked known user, or one row per group when no user links are given. When nothing
   * matches, a row is made only if bShowOrphan is set.
   */
  private ACT.Join[] expandSelectedLinks(B3Req oR, HashMap oParSet, HashMap oRoles, Object[][] oPermLinks, ACT.Link[] oGrpLinks, HashMap oGrps, ACT.Link[] oUsrLinks, HashMap oUsers, boolean bShowOrphan) throws Exception {
    // With orphans on, placeholder user and group records with GekID -1 are put into the caller's
    // own maps, so oUsers and oGrps must be non-null and are changed by this call.
    if (bShowOrphan) {
      GdoSysUsers oUsr = new GdoSysUsers();
      oUsr.setGekID(-1);
      oUsr.setFirstName("==ORPHAN==");
      oUsr.setLastName("");
      oUsr.setUserid("Permission GROUP never referenced by USERs or Permission ROLE never referenced by GROUPs");
      oUsers.put("-1",oUsr);
      GdoSysGroups oGrp = new GdoSysGroups();
      oGrp.setGekID(-1);
      oGrp.setGroupName("==ORPHAN==");
      oGrp.setTitle("Permission ROLE never referenced by GROUPs");
      oGrps.put("-1",oGrp);
    }
    ArrayList oJoinLst = new ArrayList();
    // do the three-fold join to map parents and their roles
    int iMax = oPermLinks.length;
    for (int i=0; i<iMax; i++) {
      Object[] oO = oPermLinks[i];
      ACT.Link oPLink = (ACT.Link) oO[0];
      String sMatch = (String) oO[1]; // the type tells us the class for parent
      //
      int nPar = oPLink.nParent; 
      int nRole = oPLink.nChild; 
      // -1 stands for "no user or group"; it finds the orphan placeholders when they were added,
      // and otherwise leaves that slot of the row null.
      int nUsr = -1;
      int nGrp = -1;
      //
      if (oParSet.containsKey(nPar+"") && oRoles.containsKey(nRole+"")) { // we do have a join
        boolean bEmit = true;
        if (oGrpLinks!=null) {
          bEmit = bShowOrphan;  // the orphan row, unless a group matches
          int jMax = oGrpLinks.length;
          for (int j=0; j<jMax; j++) {
            ACT.Link oGrpLink = oGrpLinks[j];
            int nLnkGrp = oGrpLink.nParent;
            if (oGrpLink.nChild == nRole && oGrps.containsKey(nLnkGrp+"")) {
              if (oUsrLinks!=null) {
                int kMax = oUsrLinks.length;
                for (int k=0; k<kMax; k++) {
                  ACT.Link oUGLink = oUsrLinks[k];
                  int nLnkUsr = oUGLink.nParent;
                  if (oUGLink.nChild==nLnkGrp && oUsers.containsKey(nLnkUsr+"")) {
                    oJoinLst.add(makeJoin(sMatch,oPLink,oParSet,oRoles,oUsers,oGrps,nLnkUsr,nLnkGrp));
                    bEmit = false;
                  }
                }
              } else {
                oJoinLst.add(makeJoin(sMatch,oPLink,oParSet,oRoles,oUsers,oGrps,nUsr,nLnkGrp));
                bEmit = false;
              }
            }
          }
        }
        if (bEmit) {
          oJoinLst.add(makeJoin(sMatch,oPLink,oParSet,oRoles,oUsers,oGrps,nUsr,nGrp));
        }
      }
    }
    ACT.Join[] oJoins = (ACT.Join[]) oJoinLst.toArray(new ACT.Join[oJoinLst.size()]);
    oR.log("Expanded into "+oJoins.length+" links");
    return oJoins;
  }

  // one join of a permission link with its parent, role, user and group
  private ACT.Join makeJoin(String sMatch, ACT.Link oPLink, HashMap oParSet, HashMap oRoles, HashMap oUsers, HashMap oGrps, int nUsr, int nGrp) {
    ACT.Join oJ = new ACT.Join();
    oJ.sType = sMatch;
    oJ.oLink = oPLink;
    oJ.oParent = (Item) oParSet.get(oPLink.nParent+"");
    oJ.oChild = (Item) oRoles.get(oPLink.nChild+"");
    Object[] oObjs = new Object[2];
    oJ.oObj = oObjs;
    if (oUsers!=null) {
      oObjs[0] = oUsers.get(nUsr+"");
    }
    if (oGrps!=null) {
      oObjs[1] = oGrps.get(nGrp+"");
    }
    return oJ;
  }

  /**
   * Orders entity rows by "parentKey:first:last:userid:groupKey:roleKey". It reads the user and
   * group without null checks. In the entity branch, every row has both, because unmatched rows
   * receive the -1 placeholders.
   */
  private static class EntityComparator implements Serializable, Comparator {
    private static final long serialVersionUID = 1L;
    @Override
    public int compare(Object o1,Object o2) {
      ACT.Join oJ1 = (ACT.Join) o1;
      ACT.Join oJ2 = (ACT.Join) o2;
      String s1 = makeKey(oJ1);
      String s2 = makeKey(oJ2);
      return s1.compareTo(s2);
    }
    String makeKey(ACT.Join oJ) {
      StringBuffer oSB = new StringBuffer();
      Object[] oObjs = (Object[]) oJ.oObj;
      Item oPar = oJ.oParent;
      GdoSysUsers oUsr = (GdoSysUsers) oObjs[0];
      Item oGrp = (Item) oObjs[1];
      Item oRole = oJ.oChild;
      oSB.append(oPar.getGekKeyValue());
      oSB.append(":");
      oSB.append(oUsr.getFirstName());
      oSB.append(":");
      oSB.append(oUsr.getLastName());
      oSB.append(":");
      oSB.append(oUsr.getUserid());
      oSB.append(":");
      oSB.append(oGrp.getGekKeyValue());
      oSB.append(":");
      oSB.append(oRole.getGekKeyValue());
      return oSB.toString();
    }
  }


  /**
   * Orders rows by user first, then group, role, parent and field name, skipping a missing user or
   * group. For example, user fields, group "ops", role "edit", parent "Orders" and field "Total"
   * give the key suffix "ops:edit:Orders:Total". Plain String comparison makes the order
   * case-sensitive.
   */
  private static class InvertedComparator implements Serializable, Comparator {
    private static final long serialVersionUID = 1L;
    @Override
    public int compare(Object o1,Object o2) {
      ACT.Join oJ1 = (ACT.Join) o1;
      ACT.Join oJ2 = (ACT.Join) o2;
      String s1 = makeKey(oJ1);
      String s2 = makeKey(oJ2);
      return s1.compareTo(s2);
    }
    String makeKey(ACT.Join oJ) {
      StringBuffer oSB = new StringBuffer();
      Item oPar = oJ.oParent;
      Item oRole = oJ.oChild;
      Item oGrp = null;
      GdoSysUsers oUsr = null;
      Object[] oObjs = (Object[]) oJ.oObj;
      if (oObjs!=null) {
        oUsr = (GdoSysUsers) oObjs[0];
        oGrp = (Item) oObjs[1];
      }
      if (oUsr!=null) {
        oSB.append(oUsr.getFirstName());
        oSB.append(":");
        oSB.append(oUsr.getLastName());
        oSB.append(":");
        oSB.append(oUsr.getUserid());
        oSB.append(":");
      }
      if (oGrp!=null) {
        oSB.append(oGrp.getGekKeyValue());
        oSB.append(":");
      }
      oSB.append(oRole.getGekKeyValue());
      oSB.append(":");
      oSB.append(oPar.getGekKeyValue());
      if (oJ.oLink.sStrKey!=null) {
        oSB.append(":");
        oSB.append(oJ.oLink.sStrKey);
      }
      return oSB.toString();
    }
  }


  /**
   * The checks run in order, so a negative link is "instance" even when it carries a field name,
   * and any link with a field name is "field" whatever its class. Otherwise, GdoItemModel maps to
   * "ObjType" and GdoSysLocks to "lock"; any other class logs a line and gives null.
   */
  private String mapPermissionType(String sCls,String sStrKey, boolean bInstance) {
    if (bInstance) {  // negative link
      return "instance";
    }
    if (sStrKey!=null) {
      return "field";
    }
    if (sCls.equals("GdoItemModel")) {
      return "ObjType";
    }
    if (sCls.equals("GdoSysLocks")) {
      return "lock";
    }
    System.out.println("Reporting bad permissionType resolution:"+sCls);
    return null;
  }





  /**
   * Lists candidate entities for the permission editor. table and lock filter their name field
   * with LIKE, row filters the key field of the model chosen under select-row, and field filters
   * the model's field list with a regex. view loads nothing, so it falls through to the "not
   * implemented" reply. The emit context receives the entity type, the records or fields, the
   * model, a descriptive field and all permission links.
   */
  public String ajaxFindEntities(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    B3Req oR = (B3Req) oRP;
    oR.log4j("EXEC:"+oExec);
    String sSnip = getStr(oExec,"snip",null);
    String sMsgArea = getStr(oExec,"msgarea",null);
    //
    String sEntity = getStr(oExec,"entity-type","").trim();
    String sName = getStr(oExec,"value-"+sEntity,null);
    String sSel = getStr(oExec,"select-"+sEntity,null);
    //
    ACT.Status oS = null;
    GdoItemModel  oIM = null;
    ItemField oIF = null;
    ItemField[] oIFs = null;
    int nRecs = 0;
    if (sEntity.equals("table")) {
      String[][] sLikes = new String[][] { {"ItemName",sName} };
      // For models, the ItemClass field of the GdoItemModel model itself is the column shown
      // beside each name.
      oS = oR.getACT().viewSelectedItems(GdoItemModel.class, sLikes, "ItemName asc"); 
      // special fields for GdoItemModel
      oIM = (GdoItemModel) oR.fetch(GdoItemModel.class,"GdoItemModel");
      oIF = ItemField.findItemField(oIM,"ItemClass");
      nRecs = oS.oItems.length;
    } else if (sEntity.equals("lock")) {
      String[][] sLikes = new String[][] { {"LockName",sName} };
      oS = oR.getACT().viewSelectedItems( GdoSysLocks.class,sLikes, "LockName asc");
      oIM = (GdoItemModel) oR.fetch(GdoItemModel.class,"GdoSysLocks");
      oIF = ItemField.findItemField(oIM,"Desc");
      nRecs = oS.oItems.length;
    } else if (sEntity.equals("view")) {
      // nothing is loaded for views
    } else if (sEntity.equals("row")) {
      oIM = (GdoItemModel) oR.fetch(GdoItemModel.class,sSel);
      Class oCls = Class.forName(oIM.getItemClass());
      Item oItem = (Item) oCls.newInstance();
      String[][] sLikes = new String[][] { {oItem.getGekKeyField(),sName} };
      oS = oR.getACT().viewSelectedItems( oCls,sLikes, oItem.getGekKeyField()+" asc");
      nRecs = oS.oItems.length;
      //
      oIF = ItemField.findItemField(oIM,"Desc",true); // 'true'=optional: null when the model has no such field
      if (oIF==null) {
        oIF = ItemField.findItemField(oIM,"Title",true); // 'true'=optional: null when the model has no such field
        if (oIF==null) {
          oIF = ItemField.findItemField(oIM,oItem.getGekKeyField());
        }
      }
    } else if (sEntity.equals("field")) {
      oIM = (GdoItemModel) oR.fetch(GdoItemModel.class,sSel);
      if (oIM==null) {
        return oAjax.setFail("Model Type "+sSel+" does not known");
      }
      oS = new ACT.Status();
      oIFs = oIM.getItemFields();
      if (!sName.equals("%")) {
        // filter the fields by name pattern
        if (sName.indexOf("%")<0) {
          return oAjax.setFail("Field Name SQL Like improper format");
        }
        String sLikeStr = sName.replaceAll("%",".\\*");
        ArrayList oLst = new ArrayList();
        Matcher oM = Pattern.compile( sLikeStr,Pattern.CASE_INSENSITIVE).matcher("");
        int iMax = oIFs.length;
        for (int i=0; i<iMax; i++) {
          if (oM.reset( oIFs[i].getName() ).matches()) {
            oLst.add( oIFs[i] );
          }
        }
        // The field list is narrowed by the pattern, but nRecs below reports the full field count
        // of the model, not the number kept.
        oIFs = (ItemField[]) oLst.toArray( new ItemField[ oLst.size() ]);
      }
      nRecs = oIM.getItemFields().length;
    } else {
      return oAjax.setFail("Entity type "+sEntity+" not known");
    }
    if (oS==null) {
      return oAjax.setFail("Entity type "+sEntity+" not implemented");
    }
    if (!oS.isGOOD() && !sEntity.equals("field")) {  // do not check for errors on field
      return oAjax.setFail("Entity type "+sEntity+" load failed:"+oS.emitStatus());
    }
    //
    ACT.LinkReq oLR = oR.getLinkReq("Form-Permissions-Matrix");
    oLR.oLinks = oR.getLinks(oLR);
    //
    Object[] oObjs = new Object[5];
    oObjs[0] = sEntity;
    oObjs[1] = sEntity.equals("field") ? oIFs : oS.oItems;
    oObjs[2] = oIM;
    oObjs[3] = oIF;
    oObjs[4] = oLR.oLinks;
    //
    oR.getEmitContext().setObj(oObjs).set(sMsgArea);
    String sHTML = oR.insertSnippet( sSnip );
    //
    JSONObject oJO = new JSONObject();
    oJO.put("HTML",sHTML);
    oAjax.addBlock("RESULT",oJO);
    return oAjax.setGood("Selected "+nRecs+" record(s)");
  }


  public String ajaxGetEntityPermissions(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    B3Req oR = (B3Req) oRP;
    oR.log4j("EXEC:"+oExec);
    //
    EmitContext oEC = oR.getEmitContext();
    String sXid = getStr(oExec,"xid",null);
    String sFld = getStr(oExec,"field",null);
    // The xid, field and the value 3 go into the emit context before the permissions-matrix
    // snippet runs. Afterwards, oEC.oObj must hold a JSONObject, or the cast below fails. The
    // request's type is added to it and the whole object is returned.
    oEC.set(3).set(sXid).setObj(sFld);
    oR.insertSnippet("admin.LoadPermissionsMatrix");
    JSONObject oJO = (JSONObject) oEC.oObj;
    oJO.put("type",getStr(oExec,"type","no-type"));
    oAjax.addBlock("RESULT",oJO);
    return oAjax.setGood("Requested permission matrix for "+sXid+" returned");
  }

  /**
   * The name is required and used as a LIKE pattern on the key field of the model named by table.
   * The flag record is chosen by its numeric choice ID. The records are left-joined to that one
   * flag through the FlagsMaintenance links, so the snippet can render each record with the flag
   * state found. The reply text is the join's first status message.
   */
  public String ajaxFindFlagRecords(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    B3Req oR = (B3Req) oRP;
    oR.log4j("EXEC:"+oExec);
    String sName = getStr(oExec,"name","").trim();
    if (sName.length()==0) {
      return oAjax.setFail("No search name supplied");
    }
    String sModel = getStr(oExec,"table",null);
    String sChoice = getStr(oExec,"choice",null);
    String sSnip = getStr(oExec,"snip",null);
    String sMsgArea = getStr(oExec,"msgarea",null);
    //
    GdoItemModel oIM = (GdoItemModel) oR.fetch(GdoItemModel.class,sModel);
    if (oIM==null) {
      return oAjax.setFail("Could not locate Item model");
    }
    Class oCls = Class.forName( oIM.getItemClass());
    Item oItem = (Item) oCls.newInstance();
    String sOrderBy = oItem.getGekKeyField()+" asc";
    String[][] sLikes = new String[][] { { oItem.getGekKeyField(), sName } };
    ACT.Status oS = oR.getACT().viewSelectedItems( oCls, sLikes, sOrderBy );
    if (!oS.isGOOD()) {
      return oAjax.setFail("Items load failed:"+oS.emitStatus());
    }
    Item[] oItems = oS.oItems;
    oR.log4j("Loaded "+oItems.length+" records");
    //
    oS = oR.getACT().viewItem(GdoSysFlags.class,Integer.parseInt(sChoice));
    if (!oS.isGOOD()) {
      return oAjax.setFail("GdoSysFlags load failed:"+oS.emitStatus());
    }
    Item[] oFlags = new Item[] { oS.oItem };
    //
    ACT.LinkReq oLR = oR.getLinkReq( "FlagsMaintenance" );
    oS = oR.getACT().leftJoin(oLR,oItems,oFlags);
    if (!oS.isGOOD()) {
      return oAjax.setFail("Items join failed:"+oS.emitStatus());
    }
    oR.getEmitContext().setObj( oS.oJoins).set( sMsgArea).set( new Object[] { oFlags[0], oIM });
    String sHTML = oR.insertSnippet( sSnip );
    JSONObject oJO = new JSONObject();
    oJO.put("HTML",sHTML);
    oAjax.addBlock("RESULT",oJO);
    return oAjax.setGood(oS.sMsgs[0]);
  }

  /**
   * Each update entry supplies Op, ParID, KidID, LinkType, GekIndex and an optional FldName; an
   * empty FldName becomes a null string key. Ops are checked while the list is built, so an
   * unknown op fails the whole request before any link is changed. Each link's resulting message
   * is returned on its own line.
   */
  public String ajaxUpdatePermissionLinks(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    B3Req oR = (B3Req) oRP;
    oR.log4j("EXEC:"+oExec);
    JSONArray oJA = (JSONArray) oExec.get("updates");
    String sLinkID = getStr(oExec,"LinkID",null);
    ACT.LinkReq oLR = oR.getLinkReq(sLinkID); 
    ArrayList oLst = new ArrayList();
    int iMax = oJA.length();
    for (int i=0; i<iMax; i++) {
      JSONObject oJO = oJA.getJSONObject(i);
      String sOp = getStr(oJO,"Op",null);
      ACT.Link oLink = new ACT.Link();
      oLink.nParent = Integer.parseInt(getStr(oJO,"ParID",null));
      oLink.nChild = Integer.parseInt(getStr(oJO,"KidID",null));
      oLink.nWhy = Short.parseShort(getStr(oJO,"LinkType",null));
      oLink.sWho = getStr(oJO,"GekIndex",null);
      oLink.sStrKey = getStr(oJO,"FldName","");
      if (oLink.sStrKey.length()==0) {
        oLink.sStrKey = null;
      }
      //
      if ("add".equals(sOp)) {
        // links are added by default
      } else if ("remove".equals(sOp)) {
        oLink.bRemove = true;
      } else {
        return oAjax.setFail("Cannot handle "+sOp+" request");
      }
      oLst.add(oLink);
    }
    oLR.oLinks = (ACT.Link[]) oLst.toArray(new ACT.Link[oLst.size()]);
    oR.modifyLinks(oLR);
    StringBuffer oSB = new StringBuffer();
    int iMax1 = oLR.oLinks.length;
    for (int i=0; i<iMax1; i++) {
      oSB.append(oLR.oLinks[i].sMsg+"<br>");
    }
    return oAjax.setGood(oSB.toString());
  }

  /**
   * Adds one link of the relation named by LinkID. The ID fields must parse as numbers, and the
   * reply text is the message that modifyLinks leaves on the link.
   */
  public String ajaxAddLink(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    B3Req oR = (B3Req) oRP;
    oR.log4j("EXEC:"+oExec);
    String sLinkID = getStr(oExec,"LinkID",null);
    ACT.LinkReq oLR = oR.getLinkReq(sLinkID); 
    ACT.Link oLink = new ACT.Link();
    oLink.nParent = Integer.parseInt(getStr(oExec,"ParID",null));
    oLink.nChild = Integer.parseInt(getStr(oExec,"KidID",null));
    oLink.nWhy = Short.parseShort(getStr(oExec,"LinkType",null));
    oLink.sWho = getStr(oExec,"LinkWho",null);
    oLR.oLinks = new ACT.Link[] { oLink };
    //
    ACT.Status oS = oR.modifyLinks(oLR);
    if (!oS.isGOOD()) {
      return oAjax.setFail("modifyLinks failed:"+oS.emitStatus());
    }
    return oAjax.setGood(oLink.sMsg);
  }

  /**
   * Removes one link, matched by parent, child and link type. No sWho is set. The reply text is
   * the link's message from modifyLinks.
   */
  public String ajaxRemoveLink(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    B3Req oR = (B3Req) oRP;
    oR.log4j("EXEC:"+oExec);
    String sLinkID = getStr(oExec,"LinkID",null);
    ACT.LinkReq oLR = oR.getLinkReq(sLinkID); 
    ACT.Link oLink = new ACT.Link();
    oLink.nParent = Integer.parseInt(getStr(oExec,"ParID",null));
    oLink.nChild = Integer.parseInt(getStr(oExec,"KidID",null));
    oLink.nWhy = Short.parseShort(getStr(oExec,"LinkType",null));
    oLink.bRemove = true;
    oLR.oLinks = new ACT.Link[] { oLink };
    //
    oR.modifyLinks(oLR);
    return oAjax.setGood(oLink.sMsg);
  }


  /**
   * Returns the option list built by fetchJoin for record xid, which defaults to "0", under the
   * key oJA.
   */
  public String ajaxGetCurrentLinks(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    B3Req oR = (B3Req) oRP;
    oR.log4j("EXEC:"+oExec);
    String sXid = getStr(oExec,"xid","0");
    JSONArray oJA = fetchJoin(oR,sXid,oExec);
    //
    JSONObject oJO = new JSONObject();
    oJO.put("oJA",oJA);
    oAjax.addBlock("RESULT",oJO);
    return oAjax.setGood("Returned link(s) for "+sXid);
  }

  // ------------------------

  public String ajaxLoadLocksResults(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    // Passes the requested lock type to the snippet through the emit context and returns the
    // rendered HTML.
    B3Req oR = (B3Req) oRP;
    oR.log4j("EXEC:"+oExec);
    EmitContext oEC = oR.getEmitContext();
    String sSnip = getStr(oExec,"snip",null);
    String sLockType = getStr(oExec,"locktype",null);
    oEC.set(sLockType);
    //
    String sHTML = oR.insertSnippet( sSnip );
    //
    JSONObject oJO = new JSONObject();
    oJO.put("HTML",sHTML);
    oAjax.addBlock("RESULT",oJO);
    return oAjax.setGood("Lock data loaded for locktype="+sLockType);
  }


  /**
   * Creates a lock only when no lock has exactly the same name. The duplicate check runs before
   * the description check, so a repeated name is reported even when the description is missing.
   */
  public String ajaxCreateLock(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception{
    B3Req oR = (B3Req) oRP;
    oR.log4j("EXEC:"+oExec);
    String sName = getStr(oExec,"lockname",null);
    String sDesc = getStr(oExec,"lockdesc",null);
    if (sName==null) {
      return oAjax.setFail("Missing name");
    }
    ACT.Filter oF = new ACT.Filter("LockName",ACT.FOP.koEQ,sName);
    ACT.Status oS = oR.getACT().viewSelectedItems(GdoSysLocks.class,new ACT.Filter[] { oF });
    if (oS.oItems.length!=0) {
      return oAjax.setFail("Lock "+sName+" already exists");
    }
    if (sDesc==null) {
      return oAjax.setFail("Missing description");
    }
    GdoSysLocks oLock = new GdoSysLocks();
    oLock.setLockName(sName);
    oLock.setDesc(sDesc);
    oS = oR.persistItem(oLock);
    if (!oS.isGOOD()) {
      return oAjax.setFail("Add Lock failed "+oS.emitStatus());
    }
    return oAjax.setGood(oS.sMsgs[0]);
  }


  /**
   * Deletes the lock with the numeric lid and returns the first status message.
   */
  public String ajaxRemoveLock(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception{
    B3Req oR = (B3Req) oRP;
    oR.log4j("EXEC:"+oExec);
    String sLid = getStr(oExec,"lid",null);
    if (sLid==null) {
      return oAjax.setFail("Missing Lid");
    }
    ACT.Status oS = oR.getACT().removeItem(GdoSysLocks.class,Integer.parseInt(sLid));
    if (!oS.isGOOD()) {
      return oAjax.setFail("ACT reported an error<br>" + oS.emitStatus() );
    }
    return oAjax.setGood(oS.sMsgs[0]);
  }


  /**
   * Finds records of the token's model whose field .key-name equals .key-value. For each record,
   * the TestOutput field value is returned together with its GekID. A failed query is only logged,
   * and the reply then holds whatever items came back, or none. A record whose value is null still
   * adds an empty object, so the array has one entry per record.
   */
  public String ajaxSelect(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    B3Req oR = (B3Req) oRP;
    //
    String sTok = getStr(oExec,"token",null);
    if (sTok==null) {
      return oAjax.setFail("Mapping token not provided");
    }
    oR.log4j("SelectTOKEN"+sTok);
    JSONObject oTok = new JSONObject(sTok);
    //
    String sModel = getStr(oTok,".item",null);
    if (sModel==null) {
      return oAjax.setFail("token failed to specify Item model");
    }
    GdoItemModel oIM = (GdoItemModel) oR.fetch(GdoItemModel.class,sModel);
    if (oIM==null) {
      return oAjax.setFail("Could not locate Item model");
    }
    //
    String sKeyValue = getStr(oTok,".key-value",null);
    if (sKeyValue==null) {
      return oAjax.setFail("token failed to specify .key-value");
    }
    String sKeyName = getStr(oTok,".key-name",null);
    if (sKeyName==null) {
      return oAjax.setFail("token failed to specify .key-name");
    }
    ACT.Status oS = oR.getACT().viewItemsByKey(Class.forName(oIM.getItemClass()), sKeyName , sKeyValue );
    //
    if(!oS.isGOOD()) {
      oR.log4j("error "+oS.emitStatus());
    }
    if(oS.oItems==null){
      oS.oItems = new Item[0];
    }
    //
    JSONArray oJA = new JSONArray();
    ItemField oIF = ItemField.findItemField(oIM,"TestOutput");
    if(oIF==null){
      return oAjax.setFail("Lost TestOutput item field");
    }
    //
    int iMax = oS.oItems.length;
    for (int i=0; i<iMax; i++) {
      Item oItem = oS.oItems[i];
      JSONObject oOut = new JSONObject();
      //
      String sValue = oIF.getValue(4,oIM,oItem);
      if (sValue!=null) {
        oOut.put("GekID",oItem.getGekID()+"");
        oOut.put("TestOutput",sValue);
      }
      oJA.put(oOut);
    }
    oAjax.addBlock("RESULT",oJA);
    oR.log4j("Selected "+oS.oItems.length+" record(s)");
    oR.log4j(oJA+"");
    return oAjax.setGood("Selected "+oS.oItems.length+" record(s)");
  }


  /**
   * Loads record xid of the token's model and returns each non-null field value under the form
   * name that getFldName finds in the token. Fields with no form name in the token are left out.
   */
  public String ajaxFetch(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    B3Req oR = (B3Req) oRP;
    //
    String sTok = getStr(oExec,"token",null);
    if (sTok==null) {
      return oAjax.setFail("Mapping token not provided");
    }
    oR.log4j("EXEC"+oExec);
    JSONObject oTok = new JSONObject(sTok);
    if (oTok==null) {
      return oAjax.setFail("Mapping token failed to parse");
    }
    String sModel = getStr(oTok,".item",null);
    if (sModel==null) {
      return oAjax.setFail("token failed to specify Item model");
    }
    GdoItemModel oIM = (GdoItemModel) oR.fetch(GdoItemModel.class,sModel);
    if (oIM==null) {
      return oAjax.setFail("Could not locate Item model");
    }
    // selective on gekid
    String sXid = getStr(oExec,"xid",null);
    if (sXid==null) {
      return oAjax.setFail("exec failed to specify xid parm");
    }
    Item oItem = oR.fetch(Class.forName(oIM.getItemClass()),Integer.parseInt(sXid));
    if (oItem==null) {
      return oAjax.setFail("Could not locate "+oIM.getItemClass()+"["+sXid+"]");
    }
    //
    JSONObject oOut = new JSONObject();
    //
    int iMax = oIM.getItemFields().length;
    for (int i=0; i<iMax; i++) {
      ItemField oIF = oIM.getItemFields()[i];
      String sValue = oIF.getValue(3,oIM,oItem);
      if (sValue!=null) {
        String sFldName = getFldName(oIF,oTok);
        if (sFldName!=null) {
          oOut.put(sFldName,sValue);
        }
      }
    }
    oAjax.addBlock("RESULT",oOut);
    oR.log4j("RESULT:"+oOut);
    return oAjax.setGood("Record loaded gid="+sXid);
  }


  /**
   * Applies a form edit to record xid, taken from EXEC or else from the input. Changed fields are
   * read-for-update, written, checked for uniqueness and stored. Link changes from joined selects
   * are then applied, even after a failed field update. An update failure becomes a warning, and a
   * stale record becomes a failure.
   */
  public String ajaxUpdate(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    B3Req oR = (B3Req) oRP;
    //
    String sTok = getStr(oAjax.getInput(),"token",null);
    if (sTok==null) {
      return oAjax.setFail("Update token not provided");
    }
    JSONObject oTok = new JSONObject(sTok);
    if (oTok==null) {
      return oAjax.setFail("Update token failed to parse");
    }
    //
    AjaxWorkArea oAWA = new AjaxWorkArea();
    String sModel = getStr(oTok,".item",null);
    if (sModel==null) {
      return oAjax.setFail("token failed to specify Item model");
    }
    oAWA.oIM = (GdoItemModel) oR.fetch(GdoItemModel.class,sModel);
    if (oAWA.oIM==null) {
      return oAjax.setFail("Could not locate Item model");
    }
    //
    String sElemStr = getStr(oAjax.getInput(),".ElemList",null);
    if (sElemStr==null) {
      return oAjax.setFail("Update request failed to specify element list");
    }
    oR.log4j("ajaxUpdate: "+oAjax.getInput());
    String[] sElems = sElemStr.split(";");
    //
    String sXid = getStr(oExec,"xid",null);
    if (sXid==null) {
      sXid = getStr(oAjax.getInput(),"xid",null);
    }
    if (sXid==null) {
      return oAjax.setFail("No value for GekID via xid parameter");
    }
    //
    int iMax = sElems.length;
    for (int i=0; i<iMax; i++) {
      String sError = addField(oR,oAWA,sElems[i],oAjax,oExec,oTok);
      if (sError!=null) {
        return oAjax.setFail(sError);
      }
    }
    try {
      // hasUpdates compares joined select values with their originals, so a form whose only change
      // is a link selection still counts as an update.
      if (oAWA.oLst.size()==0 && !hasUpdates(oAWA.oLinks)) {
        return oAjax.setWarn("No updates were required for Record "+sXid);
      }
      //
      boolean bWarn = false;
      String sMsg = null;
      if (oAWA.oLst.size()>0 ) {
        Class oCls = Class.forName(oAWA.oIM.getItemClass());
        ACT.Status oS = oR.getACT().readItemForUpdate(oCls,Integer.parseInt(sXid));
        if (oS.isGOOD()) {
          oAWA.oItem = oS.oItem;
          int iMax1 = oAWA.oLst.size();
          for (int i=0; i<iMax1; i++) {
            Fld oFld = (Fld) oAWA.oLst.get(i);
            oR.log4j("Updating field "+oFld.sName+" "+oFld.sCol+" "+oFld.sValue);
            String sError = updateItemFld(oR,oAWA,oFld);
            if (sError!=null) {
              return oAjax.setFail(sError);
            }
          }
          //
          if (oAWA.oIM.getUnique()!=null) {
            String sErrMsg = ensureUnique(oR,oAWA,oS.oItem);
            if (sErrMsg!=null) {
              return oAjax.setFail(sErrMsg);
            }
          }
          // The timestamp of the copy read for update goes back to updateItem with it.
          oS = oR.getACT().updateItem(oS.oItem,oS.oItem.getGekRawUTS());
          if (!oS.isGOOD()) {
            sMsg =  "Item "+oCls.getSimpleName()+"["+sXid+"] update failed.<br>" + oS.emitStatus();
            bWarn = true;
          } else {
            sMsg = "Item "+oCls.getSimpleName()+"["+sXid+"] updated";
          }
        } else {
          sMsg =  "Item "+oCls.getSimpleName()+"["+sXid+"] update failed.<br>" + oS.emitStatus();
          bWarn = true;
        }
      }
      //
      if (hasUpdates(oAWA.oLinks)) {
        // When both fields and links changed, the two messages are joined with a line break.
        if (sMsg!=null) {
          sMsg += "<br>";
        }
        if (sMsg==null) {
          sMsg = "";
        }
        sMsg += updateLinks(oR,oAWA.oLinks,Integer.parseInt(sXid));
      }
      //
      if (bWarn) {
        return oAjax.setWarn(sMsg);
      }
      return oAjax.setGood(sMsg);
    //
    } catch (ACT.StaleItemException e) {
      return oAjax.setFail("Stale Object:"+e);
    }
  }

  /**
   * Reports whether any item of the token's model already has the given value in the given field,
   * as "true" or "false" under unique. The msg text is added in both cases, so the unique flag is
   * what tells the outcome.
   */
  public String ajaxIsUnique(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    B3Req oR = (B3Req) oRP;
    //
    AjaxWorkArea oAWA = new AjaxWorkArea();
    String sTok = getStr(oExec,"token",null);
    JSONObject oToks = new JSONObject(sTok);
    //
    String sModel = getStr(oToks,".item",null);
    if (sModel==null) {
      return oAjax.setFail("token failed to specify Item model");
    }
    oAWA.oIM = (GdoItemModel) oR.fetch(GdoItemModel.class,sModel);
    if (oAWA.oIM==null) {
      return oAjax.setFail("Could not locate Item model");
    }
    //
    Class oCls = Class.forName( oAWA.oIM.getItemClass());
    String sFld = getStr(oExec,"field",null);
    if(sFld==null){
      return oAjax.setFail("Expected 'field' to be specified");
    }
    String sValue = getStr(oExec,"value",null);
    if(sValue==null){
      return oAjax.setFail("Expected 'value' to be specified");
    }
    //
    ACT.Status oS = oR.getACT().viewItemsByKey(oCls,sFld,sValue);
    JSONObject oJO = new JSONObject();
    String sUnique = (oS.oItems.length==0) ? "true" : "false";
    oJO.put("unique",sUnique);
    //
    oR.log4j("UniqueCheck: unique="+sUnique+" fld="+sFld+" value="+sValue);
    //
    oJO.put("msg",sFld+" not unique");
    oAjax.addBlock("RESULT",oJO);
    return oAjax.setGood("Field validated");
  }


  /**
   * Deletes one item, whose class comes from the model with the numeric ModelID. Exceptions are
   * caught here and answered with a quit reply directly, rather than reaching methAjax wrapped in
   * an InvocationTargetException.
   */
  public String ajaxRemoveItem(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    B3Req oR = (B3Req) oRP;
    try {
      String sModelID = getStr(oExec,"ModelID",null);
      if (sModelID==null) {
        return oAjax.setFail("No ModelID included in request");
      }
      GdoItemModel  oIM = (GdoItemModel) oR.fetch(GdoItemModel.class,Integer.parseInt(sModelID)); 
      if (oIM==null) {
        return oAjax.setFail("Could not locate GdoItemModel="+sModelID);
      }
      String sItemID = getStr(oExec,"GekID",null);
      if (sItemID==null) {
        return oAjax.setFail("No GekID included in request");
      }
      ACT.Status oS = oR.getACT().removeItem(Class.forName(oIM.getItemClass()),Integer.parseInt(sItemID));
      if (!oS.isGOOD()) {
        return oAjax.setFail("ACT reported an error<br>" + oS.emitStatus() );
      }
      return oAjax.setGood(oS.sMsgs[0]);
    } catch (Exception e) {
        return oAjax.setQuit(e); 
    }
  }


  /**
   * Creates a new item from a form. With bCreate set, addField keeps every text value and honours
   * the skip rule of makeFld, and updateItemFld saves in create mode. The new item is checked for
   * uniqueness and persisted, and a duplicate key gets the same friendly message as in account
   * creation.
   */
  public String ajaxSave(Req oRP, Page oP, Ajax oAjax, JSONObject oExec) throws Exception {
    B3Req oR = (B3Req) oRP;
    //
    String sTok = getStr(oAjax.getInput(),"token",null);
    if (sTok==null) {
      return oAjax.setFail("Update token not provided");
    }
    JSONObject oTok = new JSONObject(sTok);
    if (oTok==null) {
      return oAjax.setFail("Update token failed to parse");
    }
    //
    String sItem = getStr(oTok,".item",null);
    if (sItem==null) {
      return oAjax.setFail("Update token failed to specify update Item");
    }
    //
    String sElemStr = getStr(oAjax.getInput(),".ElemList",null);
    if (sElemStr==null) {
      return oAjax.setFail("Create request failed to specify element list");
    }
    String[] sElems = sElemStr.split(";");
    AjaxWorkArea oAWA = new AjaxWorkArea();
    //
    oAWA.bCreate = true;
    oAWA.sItemClass = sItem;
    //
    oAWA.oIM = (GdoItemModel) oR.fetch(GdoItemModel.class,oAWA.sItemClass);  // find who we are talking about
    if (oAWA.oIM==null) {
      return oAjax.setFail("Could not locate GdoItemModel="+oAWA.sItemClass);
    }
    //
    oR.log4j("INPUT:"+oAjax.getInput());
    int iMax = sElems.length;
    for (int i=0; i<iMax; i++) {
      String sError = addField(oR,oAWA,sElems[i],oAjax,oExec,oTok);
      if (sError!=null) {
        return oAjax.setFail(sError);
      }
    }
    // -- now update the changed fields
    oAWA.oItem = (Item) Class.forName( oAWA.oIM.getItemClass()).newInstance();
    iMax = oAWA.oLst.size();
    for (int i=0; i<iMax; i++) {
      Fld oFld = (Fld) oAWA.oLst.get(i);
      String sError = updateItemFld(oR,oAWA,oFld);
      if (sError!=null) {
        return oAjax.setFail(sError);
      }
    }
    // ensure unique fields
    if (oAWA.oIM.getUnique()!=null) {
      String sMsg = ensureUnique(oR,oAWA,oAWA.oItem);
      if (sMsg!=null) {
        return oAjax.setFail(sMsg);
      }
    }
    ACT.Status oS = oR.persistItem(oAWA.oItem);
    if (!oS.isGOOD()) {
      if (oS.oTrap instanceof ACT.DuplicateKeyException) {
        return oAjax.setFail("Key "+oAWA.oItem.getGekKeyField()+"="+oAWA.oItem.getGekKeyValue()+" exists. Item not saved");
      }
      return oAjax.setFail(oS.emitStatus());
    }
    return oAjax.setGood(CU.strArray(oS.sMsgs,"<br>"));
  }


  /**
   * "B3.kl" followed by a name is resolved through B3.getLinkType on the part after the prefix, so
   * "B3.klFoo" asks for "Foo". Anything else must be a number, so "7" gives 7. A null value
   * throws.
   */
  private short xlateLinkType(String sRelID) throws Exception {
    if (sRelID==null) {
      throw CU.e("No RelID");
    }
    if (sRelID.startsWith("B3.kl")) {
      return (short) B3.getLinkType( sRelID.substring(5) );
    }
    return Short.parseShort(sRelID);
  }


  /**
   * For each joined select, the submitted values are compared with the original ones, both written
   * as "kid.linktype". New values become added links from record nXid, and originals no longer
   * submitted become removals. With originals {"4.2","7.2"} and submitted {"7.2","9.2"}, kid 9 is
   * added and kid 4 removed. The kid model and relation come from the field's Parms, and each
   * link's message is collected.
   */
  private String updateLinks(B3Req oR,ArrayList oLinkLst, int nXid) throws Exception {
    LinkBin[] oLBs = (LinkBin[]) oLinkLst.toArray(new LinkBin[oLinkLst.size()]);
    StringBuffer oMsgSB = new StringBuffer();
    int jMax = oLBs.length;
    for (int j=0; j<jMax; j++) {
      LinkBin oLB = oLBs[j];
      //
      HashSet oSet = new HashSet();
      if (oLB.oOrig!=null) {
        int iMax = oLB.oOrig.length();
        for (int i=0; i<iMax; i++) {
          String sValue = oLB.oOrig.getString(i);
          if (sValue!=null) {
            oSet.add(sValue);
          }
        }
      }
      Link[] oLinks = (Link[]) oLB.oLst.toArray( new Link[ oLB.oLst.size() ]);
      ArrayList oLst = new ArrayList();
      int iMax = oLinks.length;
      for (int i=0; i<iMax; i++) {
        Link oL = oLinks[i];
        if (oSet.contains(oL.sValue)) {
          oSet.remove(oL.sValue);  // remainder of oSet has the links to remove
        } else {
          ACT.Link oAL = new ACT.Link();
          oAL.nParent = nXid;
          oAL.nChild = oL.nKid;
          oAL.nWhy = (short) oL.nLinkType;
          oAL.sWho = oL.sWho;
          oLst.add(oAL);
        }
      }
      if (oSet.size()>0) {
        Iterator oI = oSet.iterator();
        while (oI.hasNext()) {
            String sValue = (String) oI.next();
            // A value such as "42.3" gives child 42 and link type 3.
            String[] sParts = sValue.split("\\.");  // values look like kid.linktype
            ACT.Link oAL = new ACT.Link();
            oAL.bRemove = true;
            oAL.nParent = nXid;
            oAL.nChild = Integer.parseInt(sParts[0]);
            oAL.nWhy = Short.parseShort(sParts[1]);
            oLst.add(oAL);
        }
      }
      if (oLst.size()>0) {
        // The parent class is the form's own model. The kid model and relation ID are read from
        // the field's Parms under the names Kid and RelID, and a missing field, Parms or model
        // throws.
        GdoItemModel oParIM = oLB.oAWA.oIM;
        ItemField oIF = ItemField.findItemField(oParIM,oLB.sFldName);
        if (oIF==null) {
          throw CU.e("No ItemField for "+oLB.sFldName);
        }
        Index oIX = oIF.getParms();
        if (oIX==null) {
          throw CU.e("No Parms for field "+oLB.sFldName);
        }
        //
        GdoItemModel oKidIM = (GdoItemModel) oR.fetch(GdoItemModel.class,oIX.find("Kid"));
        if (oKidIM==null) {
          throw CU.e("No ItemModel for "+oIX.find("Kid"));
        }
        //
        ACT.LinkReq oLR = new ACT.LinkReq();
        oLR.oParClass = Class.forName(oParIM.getItemClass());
        oLR.oKidClass = Class.forName(oKidIM.getItemClass());
        oLR.nRelID = xlateLinkType(oIX.find("RelID"));
        oLR.oLinks = (ACT.Link[]) oLst.toArray(new ACT.Link[oLst.size()]);
        //
        oR.modifyLinks(oLR);
        int iMax1 = oLR.oLinks.length;
        for (int i=0; i<iMax1; i++) {
          ACT.Link oAL = oLR.oLinks[i];
          if (oAL.sMsg==null) {
            oMsgSB.append("No msg for "+ oAL.nParent +"."+ oAL.nChild +"."+ oAL.nWhy );
          } else {
            oMsgSB.append(oAL.sMsg);
          }
          oMsgSB.append("<br>");
        }
      }
    }
    if (oMsgSB.length()==0) {
      oMsgSB.append("No links were updated");
    }
    return oMsgSB.toString();
  }


  /**
   * Builds the option list for a joined select. par and par.fld name the parent model and field,
   * whose Parms give the kid model, the relation and the fields used for name and title. Every kid
   * item is listed with value "kidID.relID", and those already linked from record sXid are marked
   * selected. This is the same value format that addField and updateLinks parse back.
   */
  private JSONArray fetchJoin(B3Req oR, String sXid, JSONObject oJParms) throws Exception {
    String sParent = getStr(oJParms,"par",null);  // parent model
    if (sParent==null) {
      throw CU.e("need parent (par) specification");
    }
    String sParFld = getStr(oJParms,"par.fld",null);  // parent field
    if (sParFld==null) {
      throw CU.e("need parent field (par.fld) specification");
    }
    //
    GdoItemModel oParIM = (GdoItemModel) oR.fetch(GdoItemModel.class,sParent);
    if (oParIM==null) {
      throw CU.e("No ItemModel for "+sParent);
    }
    ItemField oIF = ItemField.findItemField(oParIM,sParFld);
    if (oIF==null) {
      throw CU.e("No ItemField for "+sParFld);
    }
    Index oIX = oIF.getParms();
    if (oIX==null) {
      throw CU.e("No Parms for field "+sParFld);
    }
    //
    GdoItemModel oKidIM = (GdoItemModel) oR.fetch(GdoItemModel.class,oIX.find("Kid"));
    if (oKidIM==null) {
      throw CU.e("No ItemModel for "+oIX.find("Kid"));
    }
    //
    ACT.Status oS = oR.getACT().viewItems(Class.forName(oKidIM.getItemClass()));
    if (!oS.isGOOD()) {
      throw CU.e("Bad ACT Status!"+oS.emitStatus());
    }
    Item[] oItems = oS.oItems;
    //
    ACT.LinkReq oLR = new ACT.LinkReq();
    oLR.oParClass = Class.forName(oParIM.getItemClass());
    oLR.oKidClass = Class.forName(oKidIM.getItemClass());
    oLR.nRelID = xlateLinkType(oIX.find("RelID"));
    // Only links whose parent is sXid are loaded, and each becomes a "child.relation" string, such
    // as "9.4", for the selected check below.
    oLR.oLinks = oR.getLinks( oLR, new int[] { Integer.parseInt(sXid) }, null );
    HashSet oKids = new HashSet();
    int iMax = oLR.oLinks.length;
    for (int i=0; i<iMax; i++) {
      oKids.add( oLR.oLinks[i].nChild+"." + oLR.nRelID);
    }
    //
    JSONArray oJA = new JSONArray();
    ItemField oNamIF = ItemField.findItemField(oKidIM,oIX.find("KidName"));
    if (oNamIF==null) {
      throw CU.e("No "+oKidIM.getItemName()+" field called "+oIX.find("KidName"));
    }
    ItemField oTitIF = ItemField.findItemField(oKidIM,oIX.find("KidTitle"));
    if (oTitIF==null) {
      throw CU.e("No "+oKidIM.getItemName()+" field called "+oIX.find("KidTitle"));
    }
    //
    int iMax1 = oItems.length;
    for (int i=0; i<iMax1; i++) {
      Item oItem = oItems[i];
      JSONObject oJ = new JSONObject();
      String sValue = oItem.getGekID() + "." + oLR.nRelID;
      oJ.put("value", sValue );
      oJ.put("name", oNamIF.getValue(4,oKidIM,oItem));
      oJ.put("title", oTitIF.getValue(4,oKidIM,oItem));
      if (oKids.contains(sValue)) {
        oJ.put("selected",true);
      }
      oJA.put(oJ);
    }
    return oJA;
  }


  /**
   * The model's Unique setting is a comma list of field names, such as "Email,Dept", and each
   * field gets one equality filter with the item's current value. A result counts as unique when
   * nothing matches, or when the only match has the item's own GekID, as in an update. Only
   * Integer and String values are handled; other types throw. Otherwise the message lists each
   * field and value.
   */
  private String ensureUnique(B3Req oR, AjaxWorkArea oAWA, Item oItem) throws Exception {
    String[] sFlds = oAWA.oIM.getUnique().split(",");
    StringBuffer oSB = new StringBuffer();
    //
    ArrayList oLst = new ArrayList();
    int iMax = sFlds.length;
    for (int i=0; i<iMax; i++) {
      String sFld = sFlds[i];
      ItemField oIF = ItemField.findItemField(oAWA.oIM,sFld);
      Object oValue = oIF.getItemValue(oAWA.oIM,oItem);
      String sValue = null;
      if (oValue instanceof Integer) {
        sValue = ((Integer) oValue).intValue() + "";
      } else if (oValue instanceof String) {
        sValue = (String) oValue;
      } else {
        throw CU.e("Cannot handle class="+oValue.getClass());
      }
      ACT.Filter oF = new ACT.Filter(sFld,ACT.FOP.koEQ,sValue);
      oLst.add(oF);
    }
    ACT.Filter[] oFs = (ACT.Filter[])oLst.toArray(new ACT.Filter[oLst.size()]);
    ACT.Status oS = oR.getACT().viewSelectedItems(oItem.getClass(),oFs);
    if (oS.oItems.length==0 || (oS.oItems.length==1 && oS.oItems[0].getGekID()==oItem.getGekID())) { // itself on update
      return null;
    }
    //
    oSB = new StringBuffer();
    oSB.append("Values of");
    iMax = sFlds.length;
    for (int i=0; i<iMax; i++) {
      String sFld = sFlds[i];
      ItemField oIF = ItemField.findItemField(oAWA.oIM,sFld);
      oSB.append(" "+sFld+"="+oIF.getValue(4,oAWA.oIM,oItem));
    }
    oSB.append(" exists already");
    return oSB.toString();
  }

  // ------------------------- Small internal stuff ----------------------

  String encryptPassword(Req oR, String sStr) {
    String sSrc = sStr + oR.getApp().getParm("PasswordObfuscator") + sStr;
    return CU.getAdlerString(sSrc);
  }

  /**
   * JSONObject.isNull is true for a missing key and for a JSON null, so both give the default. Any
   * other value comes back as its toString, so 5 gives "5" and true gives "true".
   */
  public String getStr(JSONObject oJO, String sKey, String sDef) throws Exception {
    if (oJO.isNull(sKey)) {
      return sDef;
    }
    return oJO.get(sKey).toString(); // any value as text, as org.json's getString once gave it
  }

  /**
   * Runs the same original-versus-submitted comparison as updateLinks but stops at the first add
   * or remove it finds. An empty list is false at once. A value submitted twice counts as a
   * change, because its original is removed on the first match.
   */
  private boolean hasUpdates(ArrayList oLinkLst) throws Exception {
    if (oLinkLst.size()==0) {
      return false;
    }
    LinkBin[] oLBs = (LinkBin[]) oLinkLst.toArray(new LinkBin[oLinkLst.size()]);
    int jMax = oLBs.length;
    for (int j=0; j<jMax; j++) {
      LinkBin oLB = oLBs[j];
      HashSet oSet = new HashSet();
      if (oLB.oOrig!=null) {
        int iMax = oLB.oOrig.length();
        for (int i=0; i<iMax; i++) {
          String sValue = oLB.oOrig.getString(i);
          if (sValue!=null) {
            oSet.add(sValue);
          }
        }
      }
      Link[] oLinks = (Link[]) oLB.oLst.toArray( new Link[ oLB.oLst.size() ]);
      int iMax = oLinks.length;
      for (int i=0; i<iMax; i++) {
        Link oL = oLinks[i];
        if (!oSet.contains(oL.sValue)) {
          return true;
        }
        oSet.remove(oL.sValue);
      }
      if (oSet.size()>0) {
        return true;
      }
    }
    return false;
  }


  /**
   * The token maps form names to entries whose targ holds a column. The field's own name is tried
   * first; otherwise the form name whose targ equals the field name is returned, or null. For
   * example, {"email":{"targ":"Email"}} maps field Email to "email". optString gives "" for a
   * missing targ, which matches no field name.
   */
  private String getFldName(ItemField oIF, JSONObject oTok) throws Exception {
    JSONObject oJO = oTok.optJSONObject(oIF.getName());
    if (oJO!=null) {
      String sTarg = oJO.optString("targ");
      if (sTarg!=null && sTarg.equals(oIF.getName())) {
        return oIF.getName();
      }
    }
    String[] sNames = JSONObject.getNames(oTok);
    //
    int iMax = sNames.length;
    for (int i=0; i<iMax; i++) {
      oJO = oTok.optJSONObject(sNames[i]);
      if (oJO!=null) {
        String sTarg = oJO.optString("targ");
        if (sTarg!=null && sTarg.equals(oIF.getName())) {
          return sNames[i];
        }
      }
    }
    return null;
  }



  /**
   * Turns one "name/type" element, such as "Email/text", into pending work for the request. The
   * token entry for the name gives the widget type, defaulting to -1, which reaches the "not
   * implemented" reply. The type text is used only in that message. Returning a string reports an
   * error; null means the element was handled or ignored. An element without "/" or without a
   * token entry throws.
   */
  private String addField(B3Req oR, AjaxWorkArea oAWA, String sFld_Type, Ajax oAjax, JSONObject oExec, JSONObject oTok) throws Exception {
    int nIX = sFld_Type.indexOf("/");
    String sName = sFld_Type.substring(0,nIX);
    String sType = sFld_Type.substring(nIX+1);
    JSONObject oJOF = oTok.getJSONObject(sName);
    int nWigType = Integer.parseInt( getStr(oJOF, "wigtype","-1"));
    String sValue = getStr(oAjax.getInput(),sName,null);
    Object oOrigVal = null;
    String sOrigVal = null;
    if (oAjax.getInput().has(sName+".orig")) {
      oOrigVal = oAjax.getInput().get(sName+".orig");
      if (oOrigVal instanceof String) {
        sOrigVal = (String) oOrigVal;
      }
    }
    // additional cut for hidden fields
    if (oAjax.getInput().has(sName+".hidden")) {
      String sHidden = (String) oAjax.getInput().get(sName+".hidden");
      if ("true".equals(sHidden)) {
        return null;
      }
    }
    // easy case, common code up top
    if (sValue==null && oOrigVal==null) {  // nothing to deal with, obviously
      return null;
    }
    // A field sent only with its original value is treated as changed to the literal text "NULL".
    if (sValue==null) {
     sValue = "NULL";
    }
    // handle with differing updates
    switch (nWigType) {
      case B3.kwText :
      case B3.kwTextArea :
        // On create every value is kept; on update a value is kept only when it differs from the
        // original, so untouched fields are not rewritten.
        if (oAWA.bCreate || sValue==null || !sValue.equals(sOrigVal)) {
          return makeFld(oR,oAWA,sName,sValue,oTok,oJOF);
        }
        return null;
      case B3.kwSubmit :
      case B3.kwButton :
        return null;
      case B3.kwHidden : // "{NULL}" clears the value
        oR.log4j("Saw sValue "+sValue+" bCreate="+oAWA.bCreate+" only="+getStr(oJOF,"only",null));
        // "{NULL}" becomes a real null so the column is cleared. A hidden field marked
        // only:"insert" is ignored on updates.
        if (sValue.equals("{NULL}"))  {
          sValue = null;
        }
        if (!oAWA.bCreate && "insert".equals(getStr(oJOF,"only",null))) { // not on update
          return null;
        }
        if (oAWA.bCreate || sValue==null || !sValue.equals(sOrigVal)) {
          return makeFld(oR,oAWA,sName,sValue,oTok,oJOF);
        }
        return null;
      case B3.kwSelect : // list of links, or a plain value when not joined
        // A joined select becomes link work instead of a column value. The selection may be one
        // string or a JSON array of "kid.linktype" strings, each becoming a Link with the token's
        // Who, defaulting to "Unidentified". Originals sent as name.orig are kept in the LinkBin
        // for the later comparison.
        if ("true".equals(getStr(oJOF,"join",null))) { // map to LinkReq
          Object o = null;
          if (oAjax.getInput().has(sName)) {
            o = oAjax.getInput().get(sName);
          }
          String[] sItems = null;
          if (o==null) {
            sItems = new String[0];
          } else if (o instanceof String) {
            sItems = new String[] { (String) o };
          } else if (o instanceof JSONArray) {
            JSONArray oJA = (JSONArray) o;
            sItems = new String[ oJA.length() ];
            int iMax = oJA.length();
            for (int i=0; i<iMax; i++) {
              sItems[i] = oJA.getString(i);
            }
          } else {
            return "Unexpected object type "+o.getClass().getName();
          }
          //
          LinkBin oLB = new LinkBin(oAWA,sName);
          oAWA.oLinks.add(oLB);
          //
          if (oAjax.getInput().has(sName+".orig")) {
            Object o2 = oOrigVal;
            if (o2==null) {
              oLB.oOrig = new JSONArray();
            }
            else if (o2 instanceof String) {
              oLB.oOrig = new JSONArray();
              oLB.oOrig.put( (String) o2 );
            } else if (o2 instanceof JSONArray) {
              oLB.oOrig = (JSONArray) o2;
            } else {
              throw CU.e("Whats this "+ o2.getClass().getName());
            }
          }
          //
          int iMax = sItems.length;
          for (int i=0; i<iMax; i++) {
            oR.log4j("Dealing with "+sItems[i]);
            String[] sParts = sItems[i].split("\\.");
            oLB.add( new Link(Link.kInsert,0,
                  Integer.parseInt(sParts[0]),
                  Integer.parseInt(sParts[1]),
                  getStr(oTok,"Who","Unidentified"),
                  sItems[i]  ) );
          }
          return null;
        }
        if (oAWA.bCreate || sValue==null || !sValue.equals(sOrigVal)) {
          return makeFld(oR,oAWA,sName,sValue,oTok,oJOF);
        }
        return null;
      // A checkbox without fldtarg fills its own column. With fldtarg, the first value creates a
      // Fld for the target field, and later values are appended using the target's fldsep,
      // defaulting to "|", so "a" then "b" gives "a|b". Appending needs targtype on the target
      // entry, and the result depends on element order.
      case B3.kwCheckBox : // append to the value of another field
      {
        String sFld = getStr(oJOF,"fldtarg",null);
        if (sFld==null) {
          return makeFld(oR,oAWA,sName,sValue,oTok,oJOF);
        }
        Fld oFld = findFld(oAWA,sFld);
        JSONObject oJOF2 = oTok.getJSONObject(sFld);
        if (oFld==null) {
          return makeFld(oR,oAWA,sFld,sValue,oTok,oJOF2);
        }
        String sTargType = getStr(oJOF2,"targtype",null);
        if (sTargType==null) {
          return "Expected targtype parm in Fld "+sFld+" have "+oJOF2;
        }
        oFld.sValue = oFld.sValue + getStr(oJOF2,"fldsep","|") + sValue;
        return null;
      }
      case B3.kwUpload :
        return makeFld(oR,oAWA,sName,sValue,oTok,oJOF);
      case B3.kwPassword : // password, stored encrypted
        // The plain submitted value is compared with the original, but the encrypted value is what
        // gets stored.
        if (oAWA.bCreate || sValue==null || !sValue.equals(sOrigVal)) {
          return makeFld(oR,oAWA,sName,encryptPassword(oR,sValue),oTok,oJOF);
        }
        return null;
      default :
        return "Update for Widget type "+nWigType+"("+sType+") not implemented for Fld="+sName;
    }
  }

  /**
   * Queues a column write. The token entry must name a targ column; a targ of "{SKIP}" drops the
   * value, and skip:"true" drops it on create only. Values are queued in element order, and
   * updateItemFld later writes them in that order.
   */
  private String makeFld(B3Req oR, AjaxWorkArea oAWA, String sName, String sValue, JSONObject oTok, JSONObject oJOF) throws Exception {
    String sCol = getStr(oJOF,"targ",null); // where to go in the database
    if (sCol==null) {
      return "No target column specified for "+sName;
    }
    if ("{SKIP}".equals(sCol)) {
      return null;
    }
    if (oAWA.bCreate && "true".equals(getStr(oJOF,"skip",null))) {
      return null;
    }
    oAWA.oLst.add( new Fld(sName,sCol,sValue) );
    return null;
  }

  /**
   * Returns the first queued field with the given form name, or null when none is queued yet.
   */
  private Fld findFld(AjaxWorkArea oAWA, String sFldName) {
    int iMax = oAWA.oLst.size();
    for (int i=0; i<iMax; i++) {
      Fld oFld = (Fld) oAWA.oLst.get(i);
      if (oFld.sName.equals(sFldName)) {
        return oFld;
      }
    }
    return null;
  }


  private String updateItemFld(B3Req oR, AjaxWorkArea oAWA, Fld oFld) throws Exception {
    // The Fld's column name selects the model field, and saveValue is told mode 2 on create and
    // mode 3 on update. Its return value, an error text or null, is passed straight back to the
    // callers.
    ItemField oIF = ItemField.findItemField(oAWA.oIM,oFld.sCol);
    return oIF.saveValue(oAWA.bCreate? 2 : 3,oAWA.oIM,oAWA.oItem,oFld.sValue);
  }


  /**
   * Object kept in the session under "TwoPartAjax"; methAjax takes it out and removes it on the
   * next request to the form page.
   */
  static public class TwoPartAjax {
    boolean bSaveMode = false;
    String sSQL;
    String sItem;
    String[] sParms;
    ArrayList oLinks;
    ArrayList oFiles = new ArrayList();
  }


  /**
   * Per-request state shared by addField, makeFld, updateItemFld and ensureUnique. bCreate
   * switches those methods to their create rules, oLst holds the queued column writes in element
   * order, and oLinks holds one LinkBin per joined select.
   */
  static public class AjaxWorkArea {
    boolean bCreate = false;
    String sItemClass;
    GdoItemModel oIM;
    Item oItem;
    ArrayList<Fld> oLst = new ArrayList();
    ArrayList<LinkBin> oLinks = new ArrayList();
    ArrayList oFiles = new ArrayList();
  }


  /**
   * The link changes of one joined select field. oOrig holds the originals sent by the form, and
   * oLst holds the submitted Links. The owning work area gives updateLinks the parent model.
   */
  static public class LinkBin {
    AjaxWorkArea oAWA;
    String sFldName;
    JSONArray oOrig;
    ArrayList oLst = new ArrayList();
    public LinkBin(AjaxWorkArea oAWA, String sFldName) {
      this.oAWA = oAWA;
      this.sFldName = sFldName;
    }
    public void add(Link oLink) {
      oLst.add(oLink);
    }
  }


  /**
   * One submitted link choice; updateLinks reads nKid, nLinkType and sWho when it adds a link.
   */
  static public class Link {
    public static final int kInsert = 1;
    public static final int kDelete = 2;
    int nOp;
    int nPar;
    int nKid;
    int nLinkType;
    String sWho;
    String sValue;   // use to match with the "already existing" 
    public Link(int nOp, int nPar, int nKid, int nLinkType, String sWho, String sValue) {
      this.nOp = nOp;
      this.nPar = nPar;
      this.nKid = nKid;
      this.nLinkType = nLinkType;
      this.sWho = sWho;
      this.sValue = sValue;
    }
  }


  /**
   * One pending column write: sName is the form element, sCol the model field it is saved to, and
   * sValue the text to store.
   */
  static public class Fld {
    String sName;
    String sCol;
    String sValue;
    public Fld(String sName,String sCol,String sValue) {
      this.sName = sName;
      this.sCol = sCol;
      this.sValue = sValue;
    }
  }

  static public class Join {
    JSONObject oJO;
    JSONArray oJA;
    String sFldName;
    public Join(String sFldName, JSONObject oJO) {
      this.sFldName = sFldName;
      this.oJO = oJO;
    }
  }

  // -------------- Email Sending ------------------------------
  public String basicSendMail(Req oR,String sEmail, String sSubject, String sHtmText, String sTxtText) throws Exception {
    MailEng.GemsMail oGM = new MailEng.GemsMail(oR,sHtmText,sTxtText,null);
    oGM.sendEmailNow(sEmail,sSubject);
    //
    return "GemsMail has been sent";
  }

}
