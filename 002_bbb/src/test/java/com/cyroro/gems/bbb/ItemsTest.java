/*
 * Drives the generic item pages of the Gdo types by model id. A new-item form is fetched, filled
 * with formInput and posted back to its page as an ajax method. Then the list, the edit form,
 * updates and removal are checked. A user's password is checked to be stored differently from what
 * was typed, yet still usable at login. Wiki pages are saved from their form and rendered, with
 * headings, lists, tables and links, and with text escaped.
 */
package com.cyroro.gems.bbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyroro.act.ACT;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.gdo.GdoSysUsers;
import com.cyroro.gems.bbb.run.B3Harness;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

// ==========================================================================
// Items of the Gdo types through their model: new (ajaxSave), edit form from
// the Edit Hunks, update (ajaxUpdate), remove (ajaxRemoveItem); the wiki.
// ==========================================================================
public class ItemsTest
{
   /**
    * The models are loaded here because model looks them up by name.
    */
   @BeforeClass
   public static void setUp() throws Exception
   {
      B3Harness.start() ;
      B3Harness.loadModels() ;
   }

   /**
    * Returns the GekID of the GdoItemModel whose key is the given item name; the pages take it as
    * gid.
    */
   static int model(String sName) throws Exception
   {
      return ACT.getACT().viewItemByKey(GdoItemModel.class, sName).oItem.getGekID() ;
   }

   /**
    * Fills the fetched form sForm with the sKVs pairs and posts it to sPage as the ajax method
    * sMeth.
    */
   static JSONObject call(B3Harness oB, String sPage, String sMeth, String sForm, String... sKVs) throws Exception
   {
      return oB.ajax(sPage, new JSONObject().put("ajaxMeth", sMeth), B3Harness.formInput(sForm, sKVs)) ;
   }

   @Test
   public void groupSavedEditedUpdatedAndRemoved() throws Exception
   {
      B3Harness oB = new B3Harness() ;
      int nModel = model("GdoSysGroups") ;
      String sNew = oB.get("/r/load.itemnew?gid=" + nModel) ;
      // Saves a new group from the new-item form.
      JSONObject oR = call(oB, "itemnew", "Save", sNew, "GroupName", "Editors", "Title", "The editors") ;
      assertEquals(oR.toString(), "GOOD", oR.getString("status")) ;
      // A second save with the same GroupName is refused with a message naming the value.
      oR = call(oB, "itemnew", "Save", sNew, "GroupName", "Editors", "Title", "Again") ;
      assertEquals("Values of GroupName=Editors exists already", oR.getString("status-message")) ;

      int nXid = ACT.getACT().viewItemByKey(com.cyroro.gems.bbb.gdo.GdoSysGroups.class, "Editors").oItem.getGekID() ;
      assertTrue(oB.get("/r/load.items?gid=" + nModel).contains("Editors")) ;
      String sEdit = oB.get("/r/load.itemedit?gid=" + nModel + "&xid=" + nXid) ;
      // The edit form is built as table rows holding a GroupName input with the stored value.
      assertTrue(sEdit, sEdit.matches("(?s).*<tr id=TR[0-9]+ >\\s*<td.*<input[^>]*name=GroupName[^>]*value='Editors'.*")) ;
      // Title.orig carries the value the form showed; here it differs from the new Title and the
      // update is GOOD.
      oR = call(oB, "itemedit", "Update", sEdit, "xid", "" + nXid, "Title", "Content editors", "Title.orig", "The editors") ;
      assertEquals(oR.toString(), "GOOD", oR.getString("status")) ;
      assertTrue(oB.get("/r/load.items?gid=" + nModel).contains("Content editors")) ;
      // With the new Title equal to Title.orig, the reply is WARN rather than GOOD.
      oR = call(oB, "itemedit", "Update", sEdit, "xid", "" + nXid, "Title", "Content editors", "Title.orig", "Content editors") ;
      assertEquals("WARN", oR.getString("status")) ;

      // RemoveItem needs only the model id and the item id, with no form.
      oR = oB.ajax("items", new JSONObject().put("ajaxMeth", "RemoveItem").put("ModelID", "" + nModel).put("GekID", "" + nXid)) ;
      assertEquals(oR.toString(), "GOOD", oR.getString("status")) ;
      assertFalse(oB.get("/r/load.items?gid=" + nModel).contains("Content editors")) ;
   }

   @Test
   public void userPasswordIsStoredEncryptedAndRequiredFieldsRefused() throws Exception
   {
      B3Harness oB = new B3Harness() ;
      String sNew = oB.get("/r/load.itemnew?gid=" + model("GdoSysUsers")) ;
      // An empty Userid is refused, and the message begins by naming the field.
      JSONObject oR = call(oB, "itemnew", "Save", sNew, "Userid", "", "Email", "e@example.com") ;
      assertTrue(oR.toString(), oR.getString("status-message").startsWith("Field Userid required a value")) ;
      oR = call(oB, "itemnew", "Save", sNew, "Userid", "bob", "Email", "bob@example.com", "Password", "pw1") ;
      assertEquals(oR.toString(), "GOOD", oR.getString("status")) ;
      String sStored = ((GdoSysUsers) ACT.getACT().viewItemByKey(GdoSysUsers.class, "bob").oItem).getPassword() ;
      // The stored password is not the text typed in.
      assertFalse(sStored.equals("pw1")) ;
      // A fresh session logs in with the typed password, and the reply shows Logout.
      assertTrue(new B3Harness().get("/r/login.login?butClick=b3-login", "txtUserID", "bob", "txtPassword", "pw1").contains("Logout")) ;
   }

   @Test
   public void wikiPageCreatedFromItsFormAndRendered() throws Exception
   {
      B3Harness oB = new B3Harness() ;
      // WW names the page word that the form is opened for.
      String sNew = oB.get("/r/load.wikinew?WW=Home_Page") ;
      // The body holds a heading, a bulleted list, a table, a piped link to this page and a link
      // to a missing page.
      JSONObject oR = call(oB, "wikinew", "Save", sNew, "WikiWord", "Home_Page", "Title", "Home", "Tags", "",
                           "Body", "== Start ==\n* one\n* two\n{|\n! Head\n|-\n| cell\n|}\nSee [[Home Page|here]] and [[Next Page]].") ;
      assertEquals(oR.toString(), "GOOD", oR.getString("status")) ;
      // Whitespace before tags is removed so the contains checks match across line breaks.
      String sHtml = oB.get("/r/load.syswiki").replaceAll("\\s+<", "<") ;
      assertTrue(sHtml, sHtml.contains("Home_Page - Home") && sHtml.contains("<h2>Start</h2>")) ;
      assertTrue(sHtml, sHtml.contains("<ul><li>one</li><li>two</li></ul>")) ;
      assertTrue(sHtml, sHtml.contains("<table><tr><th>Head</th></tr><tr><td>cell</td></tr></table>")) ;
      // A link to an existing page goes to load.syswiki by id and shows the text after the pipe.
      assertTrue(sHtml, sHtml.matches("(?s).*class=wikilink href='load.syswiki\\?ww=7000001'>here</A>.*")) ;
      // A missing page links to wikinew, with its spaces turned into underscores.
      assertTrue(sHtml, sHtml.contains("href='load.wikinew?WW=Next_Page'")) ;
      assertTrue(oB.get("/r/load.wikiutil?op=TODO").contains("Next_Page")) ;

      // text, titles, headings and links are shown as written
      oR = call(oB, "wikinew", "Save", oB.get("/r/load.wikinew?WW=Tips"), "WikiWord", "Tips", "Title", "Tips <draft>", "Tags", "",
                "Body", "== 1 < 2 ==\nUse a<b here. See [[Bob's Page]] and [http://example.com/it's the site].") ;
      assertEquals(oR.toString(), "GOOD", oR.getString("status")) ;
      sHtml = oB.get("/r/load.syswiki?WW=Tips") ;
      // The title and body text are shown with < and > escaped.
      assertTrue(sHtml, sHtml.contains("Tips - Tips &lt;draft&gt;") && sHtml.contains("Use a&lt;b here.")) ;
      assertTrue(sHtml, sHtml.contains("href='load.wikinew?WW=Bob&#39;s_Page'") && sHtml.contains(">Bob&#39;s Page</a>")) ;
      // The external link's address ends at the first space, and its apostrophe is escaped.
      assertTrue(sHtml, sHtml.contains("href='http://example.com/it&#39;s'>")) ;
      // The contents list shows the heading escaped.
      assertTrue(oB.get("/r/load.wikiutil?op=TOC&WW=Tips").contains("&nbsp;1 &lt; 2</a>")) ;
      assertTrue(oB.get("/r/load.wikiutil?op=PAGELIST").contains("<td>Tips &lt;draft&gt;</td>")) ;
   }
}
