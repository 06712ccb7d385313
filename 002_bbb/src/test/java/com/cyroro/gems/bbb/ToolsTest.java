/*
 * Exercises the servlet's developer tools through B3Harness browsers. It saves a test definition
 * and runs the test page in its Local and Update modes, and checks acting as another user under
 * flag and role links. It also checks how names with brackets and quotes are escaped across lists,
 * forms, menus and mail, along with layouts for view pages, snippet reload through mint, the ajax
 * log relay, and the debug panel that the logwhen parm switches on. Items and links are posted
 * through helpers of ItemsTest and BatchTest. Tests that change the app's parm map restore it in a
 * finally block, because later requests read the same map.
 */
package com.cyroro.gems.bbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyroro.gems.bbb.gdo.GdoSysFlags;
import com.cyroro.gems.bbb.run.B3Harness;
import com.cyroro.gems.bbb.run.B3Router;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

// ==========================================================================
// Tests and tools: the test menu and test page with its modes, act-as, the
// debug panel; layout views; re-mint; the ajax log relay and a missing json.
// ==========================================================================
public class ToolsTest
{
   @BeforeClass
   public static void setUp() throws Exception
   {
      // Same one-time setup as SessionTest: the servlet starts, the boot operations run on the
      // empty datastore, then the model rows are loaded.
      B3Harness.start() ;
      B3Harness.bootstrap() ;
      B3Harness.loadModels() ;
   }

   /**
    * Logs a fresh browser in with the password secret and discards the page, so callers rely only
    * on the session the login leaves; this suits admin, whose boot password is #secret, and anon,
    * whose .. password takes any.
    */
   static B3Harness login(String sUser) throws Exception
   {
      B3Harness oB = new B3Harness() ;
      oB.get("/r/login.login?butClick=b3-login", "txtUserID", sUser, "txtPassword", "secret") ;
      return oB ;
   }

   @Test
   public void testPageSavesUpdatesAndPingsInTheModeKept() throws Exception
   {
      B3Harness oB = login("admin") ;
      // Saves a GdoSysTests item whose Parms point the Generic handler at the GdoSysUsers Userid
      // field, which is why the test page later shows a Userid input.
      JSONObject oR = ItemsTest.call(oB, "itemnew", "Save", oB.get("/r/load.itemnew?gid=" + ItemsTest.model("GdoSysTests")),
         "TestName", "Userid field", "Parms", "use=GdoSysUsers.Userid", "Handler", "com.cyroro.gems.bbb.test.Generic") ;
      assertEquals(oR.toString(), "GOOD", oR.getString("status")) ;
      // Takes the gid from the test's link on the tests list; the greedy leading .* selects the
      // last such link that still has the text Userid field somewhere after it.
      String sGid = oB.get("/r/load.tests").replaceAll("(?s).*<a href='test.testpage\\?gid=([0-9]+)'.*Userid field.*", "$1") ;
      String sPage = oB.get("/r/test.testpage?gid=" + sGid) ;
      // A new session shows the test page in Local mode, with the input the Parms named.
      assertTrue(sPage, sPage.contains("class='current-mode'>Local<") && sPage.contains("name=Userid")) ;
      // Ping answers FAIL with the TestPing text after "Ping:".
      oR = oB.ajax("testpage", new JSONObject().put("ajaxMeth", "Ping"), "TestPing", "fail on purpose") ;
      assertEquals("FAIL Ping:fail on purpose", oR.getString("status") + " " + oR.getString("status-message")) ;

      // The mode is held in a session variable, so setting it to Update changes how the page
      // renders next time.
      oB.ajax("testpage", new JSONObject().put("ajaxMeth", "SetSessionVariable").put("key", "mode").put("value", "Update")) ;
      sPage = oB.get("/r/test.testpage?gid=" + sGid) ;
      assertTrue(sPage.contains("class='current-mode'>Update<")) ;
      assertEquals("GOOD", ItemsTest.call(oB, "testpage", "Save", sPage, "TestName", "Userid field", "Userid", "first").getString("status")) ;
      // Select takes the page's item form token, element 1 of formInput's result, and returns the
      // stored rows; the first row's GekID is the xid that Update needs.
      JSONObject oSel = new JSONObject().put("ajaxMeth", "Select").put("token", B3Harness.formInput(sPage)[1]) ;
      String sXid = oB.ajax("testpage", oSel).getJSONArray("RESULT").getJSONObject(0).getString("GekID") ;
      // Update sends the old value under Userid.orig beside the new one, and the stored TestOutput
      // then reads second.
      oR = ItemsTest.call(oB, "testpage", "Update", sPage, "xid", sXid, "Userid", "second", "Userid.orig", "first") ;
      assertEquals(oR.toString(), "GOOD", oR.getString("status")) ;
      assertEquals("second", oB.ajax("testpage", oSel).getJSONArray("RESULT").getJSONObject(0).getString("TestOutput")) ;
   }

   @Test
   public void actAsAnotherUserThenAsOneself() throws Exception
   {
      // flag 4 (can act) on admin and anon, and the GdoSysUsers model for role admin only
      GdoSysFlags oF = new GdoSysFlags() ;
      // Stores a can.act flag with value 4 through gdo.store. It is then linked under relation
      // 1003, Variable to GdoSysFlags in the boot operations, to admin and anon. Relation 0,
      // Variable to GdoSysRoles, gives the GdoSysUsers model to role admin alone.
      oF.setFlagName("can.act") ; oF.setFlagValue(4) ;
      BatchTest.post("gdo.store", BatchTest.bytes(new com.cyroro.act.Item[] { oF })) ;
      BatchTest.links("Variable/com.cyroro.gems.bbb.gdo.GdoSysFlags/1003", "$.GdoSysUsers=admin/can.act", "$.GdoSysUsers=anon/can.act") ;
      BatchTest.links("Variable/com.cyroro.gems.bbb.gdo.GdoSysRoles/0", "$.GdoItemModel=GdoSysUsers/admin/7031") ;

      B3Harness oB = login("admin") ;
      String sActAs = oB.get("/r/load.snip?snip=test.ActAs") ;
      // The act-as menu lists admin as self and the guest by name, each with its uid inside the
      // BBB.actAs call.
      assertTrue(sActAs, sActAs.contains("BBB.actAs(this,1000000001);'>--&nbsp;self&nbsp;--") && sActAs.contains("BBB.actAs(this,1000000002);'>Guest")) ;
      assertTrue(oB.get("/r/load.maint").contains("<td>GdoSysUsers</td>")) ;
      // While acting as the guest, admin has only the guest's access: the maint page refuses
      // GdoSysUsers until admin acts as itself again.
      JSONObject oR = oB.ajax("snip", new JSONObject().put("ajaxMeth", "ActAs").put("uid", "1000000002")) ;
      assertEquals(oR.toString(), "Acting as Guest Visitor", oR.getString("status-message")) ;
      assertTrue(oB.get("/r/load.maint").contains("cannot access GdoSysUsers")) ;
      assertTrue(oB.get("/r/load.snip?snip=test.ActAs").contains("<i>Guest Visitor</i>")) ;
      oR = oB.ajax("snip", new JSONObject().put("ajaxMeth", "ActAs").put("uid", "1000000001")) ;
      assertEquals("Acting as yourself again", oR.getString("status-message")) ;
      assertTrue(oB.get("/r/load.maint").contains("<td>GdoSysUsers</td>")) ;

      // anon carries the same flag, yet its request to act as the admin is refused.
      oR = login("anon").ajax("snip", new JSONObject().put("ajaxMeth", "ActAs").put("uid", "1000000001")) ;
      assertEquals("FAIL You may not act as Site Admin", oR.getString("status") + " " + oR.getString("status-message")) ;

      // a user whose names hold quotes and brackets: shown as written in the item list and form and the act-as menu
      int nModel = ItemsTest.model("GdoSysUsers") ;
      // The names hold angle brackets, double quotes and an apostrophe. Brackets and double quotes
      // come back as entities and the apostrophe stays as written. First and last name are joined
      // by a no-break space in lists and by &nbsp; in the menu.
      oR = ItemsTest.call(oB, "itemnew", "Save", oB.get("/r/load.itemnew?gid=" + nModel), "Userid", "ann", "Email", "ann@example.com",
                          "FirstName", "Ann <Annie>", "LastName", "Lee", "AltName", "The \"A\" team's", "Password", "pw1") ;
      assertEquals(oR.toString(), "GOOD", oR.getString("status")) ;
      // ann is linked to the can.act flag as well before the menu is checked again.
      BatchTest.links("Variable/com.cyroro.gems.bbb.gdo.GdoSysFlags/1003", "$.GdoSysUsers=ann/can.act") ;
      String sList = oB.get("/r/load.items?gid=" + nModel) ;
      assertTrue(sList, sList.contains(">Ann &lt;Annie&gt;</span>") && sList.contains(">Ann &lt;Annie&gt;\u00a0Lee</span>")) ;
      // ann's GekID is read straight from the ACT store by her Userid key; it builds the edit URL
      // and serves as her act-as uid.
      String sAnn = "" + com.cyroro.act.ACT.getACT().viewItemByKey(com.cyroro.gems.bbb.gdo.GdoSysUsers.class, "ann").oItem.getGekID() ;
      String sEdit = oB.get("/r/load.itemedit?gid=" + nModel + "&xid=" + sAnn) ;
      assertTrue(sEdit, sEdit.contains("value=\"The &quot;A&quot; team's\"") && sEdit.contains(">Ann &lt;Annie&gt;\u00a0Lee</span>")) ;
      assertTrue(oB.get("/r/load.snip?snip=test.ActAs").contains("BBB.actAs(this," + sAnn + ");'>Ann &lt;Annie&gt;&nbsp;Lee</a>")) ;
      assertEquals("Acting as Ann &lt;Annie&gt; Lee", oB.ajax("snip", new JSONObject().put("ajaxMeth", "ActAs").put("uid", sAnn)).getString("status-message")) ;
      assertTrue(oB.get("/r/load.snip?snip=test.ActAs").contains("<i>Ann &lt;Annie&gt; Lee</i>")) ;
      B3Harness oAnn = new B3Harness() ;
      // ann's own login shows her escaped name beside Logout; her password retrieval mail, the
      // last one recorded, greets her with the same escaped name.
      assertTrue(oAnn.get("/r/login.login?butClick=b3-login", "txtUserID", "ann", "txtPassword", "pw1").contains(">Ann &lt;Annie&gt; Lee <a href='login.home'>Logout")) ;
      oAnn.ajax("snip", new JSONObject().put("ajaxMeth", "RetrievePassword").put("userid", "ann").put("snip", "std.RetrievePasswordMail")) ;
      java.util.List<com.google.appengine.api.mail.MailServicePb.MailMessage> oMails =
         com.google.appengine.tools.development.testing.LocalMailServiceTestConfig.getLocalMailService().getSentMessages() ;
      assertTrue(oMails.get(oMails.size() - 1).getHtmlBody().contains("Hello  Ann &lt;Annie&gt; Lee:")) ;
   }

   @Test
   public void viewShowsTheConfiguredLayoutOrTheMissingLayoutPage() throws Exception
   {
      B3Harness oB = login("admin") ;
      // Without a bbb.layout.news config value, view.news renders a page naming the value to add.
      assertTrue(oB.get("/r/view.news").contains("No layout for view.news: add the GdoSysConfig value bbb.layout.news")) ;
      // The layout text gives each column's class in cols, split on the slash, and each column's
      // HTML in col1 and col2; snip:std.Login embeds the login snippet, whose txtUserID input the
      // regex looks for.
      JSONObject oR = ItemsTest.call(oB, "itemnew", "Save", oB.get("/r/load.itemnew?gid=" + ItemsTest.model("GdoSysConfig")),
         "ConfigName", "bbb.layout.news", "ValueType", "5", "TextValue", "cols=main/side\ncol1=<h2>News</h2>\ncol2=snip:std.Login") ;
      assertEquals(oR.toString(), "GOOD", oR.getString("status")) ;
      // The view is rendered by a new browser that has not logged in.
      String sHtml = new B3Harness().get("/r/view.news") ;
      assertTrue(sHtml, sHtml.matches("(?s).*<col class='layout-main'><col class='layout-side'>.*"
         + "<td valign=top><h2>News</h2></td>\\s*<td valign=top>.*name=\"txtUserID\".*</td>\\s*</tr></table>.*")) ;
   }

   @Test
   public void mintReloadsTheNamedSnippet() throws Exception
   {
      B3Harness oB = new B3Harness() ;
      // mint.jsp reports the reloaded snippet's length, which the regex requires to be at least
      // two digits with no leading zero; without jsp= it answers with a plain message.
      assertTrue(oB.get("/r/mint.jsp?jsp=std.Login").matches("JSP std.Login reloaded. Length=[1-9][0-9]+")) ;
      assertTrue(oB.get("/r/mint.jsp?jsp=std.NewAccount").matches("JSP std.NewAccount reloaded. Length=[1-9][0-9]+")) ;
      assertEquals("No jsp= parameter", oB.get("/r/mint.jsp")) ;
   }

   @Test
   public void ajaxLogMissingJsonAndTheDebugPanelOfLogwhen() throws Exception
   {
      B3Harness oB = new B3Harness() ;
      // System.nanoTime makes the line unique, so the log file check cannot match a line from an
      // earlier run.
      String sLine = "client line " + System.nanoTime() ;
      JSONObject oR = new JSONObject(oB.get("/r/ajax.log", "text", sLine)) ;
      assertEquals("GOOD OK", oR.getString("status") + " " + oR.getString("status-message")) ;
      // The relayed text is written to gems.log in the working folder, prefixed by bbb:.
      assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File("gems.log").toPath())).contains("bbb:" + sLine)) ;
      // An ajax request with no json parameter is answered with QUIT and a message naming the
      // parameter.
      oR = new JSONObject(oB.get("/r/ajax.home")) ;
      assertEquals("QUIT Missing ?json parameter", oR.getString("status") + " " + oR.getString("status-message")) ;

      HashMap<String,String> oParms = B3Router.getSite().findCust("GEMS").getApps()[0].getParmBase() ;
      // Before logwhen is set, the home page has no debug area.
      assertFalse(oB.get("/r/load.home").contains("bbb-debug-area")) ;
      oParms.put("logwhen", "ALL") ;
      try
      { String sHtml = oB.get("/r/load.home") ;
        // With logwhen ALL, the page carries a hidden server debug textarea whose text includes
        // the request path.
        assertTrue(sHtml, sHtml.matches("(?s).*<textarea name=a id=server-debug-textarea class='debug-panel hidden'[^>]*>[^<]*path=/r/load.home.*")) ;
        // Setting the session variable DebugHide-a to an empty value drops the hidden class from
        // the panel on the next render.
        oB.ajax("home", new JSONObject().put("ajaxMeth", "SetSessionVariable").put("key", "DebugHide-a").put("value", "")) ;
        assertTrue(oB.get("/r/load.home").contains("id=server-debug-textarea class='debug-panel '")) ;
      }
      finally
      { oParms.remove("logwhen") ;
      }
   }
}
