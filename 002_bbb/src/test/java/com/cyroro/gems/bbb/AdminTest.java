/*
 * Exercises the admin screens' ajax actions as the administrator, against a harness set up once
 * for the class. setUp starts and prepares the server, then logs the shared oAdmin session in.
 * Each test makes records either directly through ACT or through these actions. It looks their ids
 * up by key with id, passes them as strings in the ajax parameters, and checks the rendered HTML
 * or JSON that comes back. Nothing here clears records between tests, so records made in one test
 * stay in the store for the tests that run after it.
 */
package com.cyroro.gems.bbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyroro.act.ACT;
import com.cyroro.act.Item;
import com.cyroro.gems.bbb.gdo.GdoSysFlags;
import com.cyroro.gems.bbb.gdo.GdoSysGroups;
import com.cyroro.gems.bbb.gdo.GdoSysLocks;
import com.cyroro.gems.bbb.gdo.GdoSysRoles;
import com.cyroro.gems.bbb.gdo.GdoSysUsers;
import com.cyroro.gems.bbb.run.B3Harness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

// ==========================================================================
// The admin screens' server actions, as the administrator: flags, groups,
// roles, permissions (Permit before and after), inverted permissions, locks.
// ==========================================================================
public class AdminTest
{
   /**
    * Shared by every test; after setUp it carries the administrator login, so its requests run
    * with admin rights, unlike the fresh harnesses made for visitors.
    */
   static B3Harness oAdmin = new B3Harness() ;

   /**
    * Runs once for the class; the login is the last step, so oAdmin's session exists before any
    * test uses it.
    */
   @BeforeClass
   public static void setUp() throws Exception
   {
      B3Harness.start() ;
      B3Harness.bootstrap() ;
      B3Harness.loadModels() ;
      // butClick names the login button being pressed; the user id and password travel as form
      // parameters.
      oAdmin.get("/r/login.login?butClick=b3-login", "txtUserID", "admin", "txtPassword", "secret") ;
   }

   /**
    * Finds the stored item of class oCls by its key value and returns its GekID; the tests turn it
    * into a string for the ajax parameters.
    */
   static int id(Class oCls, String sKey) throws Exception
   {
      return ACT.getACT().viewItemByKey(oCls, sKey).oItem.getGekID() ;
   }

   /**
    * Builds the exec object from ajaxMeth plus oKVs taken as key, value pairs. For example,
    * call("X", "a", 1, "b", "c") sends {"ajaxMeth":"X","a":1,"b":"c"}. An odd count makes oKVs[i +
    * 1] run past the end of the array.
    */
   static JSONObject call(String sMeth, Object... oKVs) throws Exception
   {
      JSONObject oExec = new JSONObject().put("ajaxMeth", sMeth) ;
      for (int i = 0 ; i < oKVs.length ; i += 2)
         oExec.put((String) oKVs[i], oKVs[i + 1]) ;
      // Sent to the snip page through the admin session.
      JSONObject oR = oAdmin.ajax("snip", oExec) ;
      // The message holds the method and the whole reply, so a failed status shows what the server
      // said.
      assertEquals(sMeth + ": " + oR, "GOOD", oR.getString("status")) ;
      return oR ;
   }

   /**
    * The rendered results snippet sits under RESULT.HTML in the reply.
    */
   static String html(JSONObject oR) throws Exception
   {
      return oR.getJSONObject("RESULT").getString("HTML") ;
   }

   @Test
   public void flagsMarkAUserWhoMayThenBeActedAs() throws Exception
   {
      // Each row is a flag's name, class and value, written in that order by the setters below.
      for (Object [] oF : new Object[][] { { "Powers", 0, 1 }, { "CanAct", 1, 4 } })
      { GdoSysFlags oGSF = new GdoSysFlags() ;
        oGSF.setFlagName((String) oF[0]) ; oGSF.setFlagClass((Integer) oF[1]) ; oGSF.setFlagValue((Integer) oF[2]) ;
        ACT.getACT().createRecord(oGSF) ;
      }
      // The maintenance page must render without any exception text in it.
      String sFlags = oAdmin.get("/r/load.snip?snip=admin.FlagsMaintenance") ;
      assertFalse(sFlags, sFlags.contains("exception")) ;
      String sFlag = "" + id(GdoSysFlags.class, "CanAct"), sAnon = "" + id(GdoSysUsers.class, "anon") ;
      // Searches GdoSysUsers with the pattern "an%" for users who may take the CanAct flag; anon
      // must come back with its addAssociation button.
      assertTrue(html(call("FindFlagRecords", "name", "an%", "table", "GdoSysUsers", "choice", sFlag,
                           "snip", "admin.FlagsMaintenanceResults")).contains("addAssociation(this," + sAnon)) ;
      // Linking anon to the CanAct flag is what puts anon in the ActAs list; removing the same
      // link below takes anon off again.
      call("AddLink", "LinkID", "FlagsMaintenance", "ParID", sAnon, "KidID", sFlag, "LinkType", "1003", "LinkWho", "1") ;
      String sActAs = oAdmin.get("/r/load.snip?snip=test.ActAs") ;
      assertTrue(sActAs, sActAs.contains("BBB.actAs(this," + sAnon + ")")) ;
      call("RemoveLink", "LinkID", "FlagsMaintenance", "ParID", sAnon, "KidID", sFlag, "LinkType", "1003") ;
      assertFalse(oAdmin.get("/r/load.snip?snip=test.ActAs").contains("BBB.actAs(this," + sAnon + ")")) ;
   }

   @Test
   public void groupsAndRolesFoundAndLinksUpdated() throws Exception
   {
      GdoSysGroups oEditors = new GdoSysGroups() ;
      oEditors.setGroupName("Editors") ;
      ACT.getACT().createRecord(oEditors) ;
      // oEditors has its GekID once createRecord has stored it, so no lookup is needed for it.
      String sAnon = "" + id(GdoSysUsers.class, "anon"), sAdmins = "" + id(GdoSysGroups.class, "Admins"), sEditors = "" + oEditors.getGekID() ;
      // The pattern "%" matches every user, so anon is listed.
      assertTrue(html(call("FindUsers", "userid", "%", "snip", "admin.FindUsersResults")).contains("populateManyMany(this," + sAnon)) ;
      assertTrue(html(call("FindGroups", "name", "Adm%", "snip", "admin.FindGroupResults")).contains("Admins")) ;
      // Before the update, anon belongs to no group, so no link is marked selected.
      JSONArray oLinks = call("GetCurrentLinks", "xid", sAnon, "par", "GdoSysUsers", "par.fld", "UserGroups").getJSONObject("RESULT").getJSONArray("oJA") ;
      assertFalse(oLinks.toString().contains("\"selected\":true")) ;

      // The form is fetched so that formInput can fill in its own inputs before it is posted back.
      String sForm = oAdmin.get("/r/load.snip?snip=admin.GroupsMaintenance") ;
      // Each UserGroups entry is a group id joined by a dot to a suffix. Both Admins and Editors
      // are sent for anon.
      JSONObject oR = oAdmin.ajax("snip", new JSONObject().put("ajaxMeth", "Update"),
         B3Harness.formInput(sForm, "xid", sAnon, "UserGroups", new JSONArray().put(sAdmins + ".1001").put(sEditors + ".1001"))) ;
      assertEquals(oR.toString(), "GOOD", oR.getString("status")) ;
      oLinks = call("GetCurrentLinks", "xid", sAnon, "par", "GdoSysUsers", "par.fld", "UserGroups").getJSONObject("RESULT").getJSONArray("oJA") ;
      // Counts the selected links. With two markers, split gives three pieces, so length - 1 is 2,
      // provided text follows the last marker.
      assertEquals(oLinks.toString(), 2, oLinks.toString().split("\"selected\":true").length - 1) ;
      // The Admins group already has a selected GroupRoles link.
      assertTrue(call("GetCurrentLinks", "xid", sAdmins, "par", "GdoSysGroups", "par.fld", "GroupRoles").toString().contains("\"selected\":true")) ;
   }

   @Test
   public void permissionOnALockTakesEffectAndLocksAreRemoved() throws Exception
   {
      // A fresh harness has no login; before any lock exists, the visitor reaches the tests page.
      B3Harness oVisitor = new B3Harness() ;
      assertFalse(oVisitor.get("/r/load.tests").contains("security settings prevent access")) ;
      // The lock name's prefix sets its type: "snip." guards a snippet, while "other." locks are
      // listed with locktype other.
      call("CreateLock", "lockname", "snip.b3.B3TestMenu", "lockdesc", "The test menu") ;
      call("CreateLock", "lockname", "other.reports", "lockdesc", "Reports") ;
      assertTrue(html(call("LoadLocksResults", "snip", "admin.LoadLocksResults", "locktype", "other")).contains("reports")) ;
      String sLock = "" + id(GdoSysLocks.class, "snip.b3.B3TestMenu") ;
      // FindEntities on locks shows the name without its "snip." prefix.
      assertTrue(html(call("FindEntities", "entity-type", "lock", "value-lock", "%", "snip", "admin.FindEntityResults")).contains("b3.B3TestMenu")) ;

      // One permission row: the lock is the parent and the admin role the kid. GekIndex comes from
      // a fresh GdoSysLocks instance.
      JSONObject oUpd = new JSONObject().put("Op", "add").put("ParID", sLock).put("KidID", "" + id(GdoSysRoles.class, "admin"))
                                        .put("LinkType", "7016").put("GekIndex", "" + new GdoSysLocks().getGekIndex()) ;
      call("UpdatePermissionLinks", "LinkID", "Form-Permissions-Matrix", "updates", new JSONArray().put(oUpd)) ;
      assertTrue(call("GetEntityPermissions", "xid", sLock, "type", "lock").toString().contains("" + id(GdoSysRoles.class, "admin"))) ;
      // With the lock granted only to the admin role, the visitor is now refused while the
      // administrator still gets in.
      assertTrue(oVisitor.get("/r/load.tests").contains("security settings prevent access")) ;
      assertFalse(oAdmin.get("/r/load.tests").contains("security settings prevent access")) ;
      assertTrue(html(call("FindInspectObjects", "object-type", "user", "userid", "%", "snip", "admin.InvertPermissionsResults")).contains("admin")) ;

      // RemoveLock takes the lock's GekID, found here by scanning every lock for its key value.
      for (Item oL : ACT.getACT().viewItems(GdoSysLocks.class).oItems)
         if (oL.getGekKeyValue().equals("other.reports"))
            call("RemoveLock", "lid", "" + oL.getGekID()) ;
      assertFalse(html(call("LoadLocksResults", "snip", "admin.LoadLocksResults", "locktype", "other")).contains("reports")) ;

      call("CreateLock", "lockname", "other.bob's", "lockdesc", "Drafts <new> & \"old\"") ;          // shown as typed, removable
      String sOther = html(call("LoadLocksResults", "snip", "admin.LoadLocksResults", "locktype", "other")) ;
      // The description is escaped character by character, and the name is shown split into its
      // type prefix and the rest.
      assertTrue(sOther, sOther.contains("<td>Drafts &lt;new&gt; &amp; &quot;old&quot;</td><td>other.</td><td>bob&#39;s</td>")) ;
      // The remove button carries the escaped name without its prefix, and the lock's id.
      assertTrue(sOther, sOther.contains("onClick='return BBB.removeLock(this,\"bob&#39;s\",\"" + id(GdoSysLocks.class, "other.bob's") + "\");'")) ;
   }

   // the permission link of lock sLock to role admin, added or removed
   static JSONObject permLink(String sOp, String sLock) throws Exception
   {
      // Same row shape as the one built in the previous test, for either Op.
      return new JSONObject().put("Op", sOp).put("ParID", "" + id(GdoSysLocks.class, sLock)).put("KidID", "" + id(GdoSysRoles.class, "admin"))
                             .put("LinkType", "7016").put("GekIndex", "" + new GdoSysLocks().getGekIndex()) ;
   }

   @Test
   public void lockedSnippetStaysLockedWhenAnEarlierLockLosesItsPermission() throws Exception
   {
      // The early lock is created before the snippet's lock, and both are granted to the admin
      // role in a single update.
      call("CreateLock", "lockname", "other.early", "lockdesc", "Early") ;
      call("CreateLock", "lockname", "snip.std.RetrievePassword", "lockdesc", "Retrieve password") ;
      call("UpdatePermissionLinks", "LinkID", "Form-Permissions-Matrix", "updates",
           new JSONArray().put(permLink("add", "other.early")).put(permLink("add", "snip.std.RetrievePassword"))) ;
      B3Harness oVisitor = new B3Harness() ;
      // The visitor is refused the snippet while its own lock carries a permission.
      assertTrue(oVisitor.get("/r/load.snip?snip=std.RetrievePassword").contains("security settings prevent access")) ;
      // Only the permission of the earlier lock is removed; the snippet's lock keeps its own
      // permission, so the visitor is still refused.
      call("UpdatePermissionLinks", "LinkID", "Form-Permissions-Matrix", "updates", new JSONArray().put(permLink("remove", "other.early"))) ;
      String sHtml = oVisitor.get("/r/load.snip?snip=std.RetrievePassword") ;
      assertTrue(sHtml, sHtml.contains("security settings prevent access")) ;
   }

   @Test
   public void invertedPermissionsByEntityListEveryUserOfTheLocksNamed() throws Exception
   {
      // A new role and group are made, and two users are joined to the group, which is then joined
      // to the role.
      GdoSysRoles oRole = new GdoSysRoles() ;
      oRole.setRoleName("inv") ; oRole.setTitle("Inverted") ;
      ACT.getACT().createRecord(oRole) ;
      GdoSysGroups oGrp = new GdoSysGroups() ;
      oGrp.setGroupName("Inv") ; oGrp.setTitle("Inverted") ;
      ACT.getACT().createRecord(oGrp) ;
      for (String sName : new String[] { "Ulla", "Vera" })
      { GdoSysUsers oU = new GdoSysUsers() ;
        oU.setUserid(sName.toLowerCase()) ; oU.setFirstName("Inv") ; oU.setLastName(sName) ; oU.setPassword("..") ;
        ACT.getACT().createRecord(oU) ;
      }
      // Link lines are key/key under a link request of parent class, kid class and link type.
      BatchTest.links("com.cyroro.gems.bbb.gdo.GdoSysUsers/com.cyroro.gems.bbb.gdo.GdoSysGroups/1001", "ulla/Inv", "vera/Inv") ;
      BatchTest.links("com.cyroro.gems.bbb.gdo.GdoSysGroups/com.cyroro.gems.bbb.gdo.GdoSysRoles/1002", "Inv/inv") ;
      JSONArray oUpds = new JSONArray() ;
      // Both locks are granted to the new role in one update.
      for (String sLock : new String[] { "other.inva", "other.invb" })
      { call("CreateLock", "lockname", sLock, "lockdesc", sLock) ;
        oUpds.put(new JSONObject().put("Op", "add").put("ParID", "" + id(GdoSysLocks.class, sLock)).put("KidID", "" + oRole.getGekID())
                                  .put("LinkType", "7016").put("GekIndex", "" + new GdoSysLocks().getGekIndex())) ;
      }
      call("UpdatePermissionLinks", "LinkID", "Form-Permissions-Matrix", "updates", oUpds) ;
      // The pattern "other.inva%" matches only the first lock. Both users are reached through
      // group and role, and the second lock must not appear.
      String sHtml = html(call("FindInspectObjects", "object-type", "entity", "entity-type", "lock", "value-lock", "other.inva%",
                               "snip", "admin.InvertPermissionsResults")) ;
      assertTrue(sHtml, sHtml.contains("UserID=ulla") && sHtml.contains("UserID=vera") && sHtml.contains("other.inva")) ;
      assertFalse(sHtml, sHtml.contains("other.invb")) ;
   }
}
