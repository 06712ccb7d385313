/*
 * Tests ACT and ActDriver against App Engine's in-memory local datastore, using the real Gdo
 * classes. Before each test the datastore is fresh, the control record is formatted, and the four
 * classes in sItems are assigned as GEKs. The tests cover create and read by key, refusal of
 * duplicates and stale updates, LIKE selects with ordering, link tables, re-priming the GEK table,
 * and the ActHandler and ActDriver request paths.
 */
package com.cyroro.act;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyroro.gems.bbb.act.ActHandler;
import com.cyroro.gems.bbb.gdo.GdoSysGroups;
import com.cyroro.gems.bbb.gdo.GdoSysJunk;
import com.cyroro.gems.bbb.gdo.GdoSysRoles;
import com.cyroro.gems.bbb.gdo.GdoSysUsers;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.run.Path;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/***********************************************************************************************************************
 *	ActTest  ACT and ActDriver on App Engine's local datastore, with the real Gdo classes
 ***********************************************************************************************************************
 */
public class ActTest
{
	private final LocalServiceTestHelper oHelper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig());
	/**
	 * Order matters: each class's GEK index is its position here plus one, so GdoSysRoles is index
	 * 3, and index 0 resolves to ACT.Variable.
	 */
	private static final String[] sItems = { GdoSysUsers.class.getName(), GdoSysGroups.class.getName(), GdoSysRoles.class.getName(), GdoSysJunk.class.getName() };
	private ACT oACT;

	@Before
	public void setUp() throws Exception
	{
		// The local service helper must be set up before ACT touches the datastore; formatting
		// runs once per test, since a second format fails.
		oHelper.setUp();
		oACT = ACT.getACT();
		assertTrue(oACT.formatControlRecord().isGOOD());
		assertTrue(oACT.assignControlRecordGEKs(sItems).isGOOD());
	}

	@After
	public void tearDown() { oHelper.tearDown(); }

	private static GdoSysRoles role(String sName)
	{
		GdoSysRoles oRole = new GdoSysRoles();
		oRole.setRoleName(sName);
		oRole.setTitle(sName + " role");
		return oRole;
	}

	private static GdoSysUsers user(String sUserid, String sFirst)
	{
		GdoSysUsers oUser = new GdoSysUsers();
		oUser.setUserid(sUserid);
		oUser.setFirstName(sFirst);
		return oUser;
	}

	private static ACT.Link link(int nParent, int nChild, boolean bRemove)
	{
		ACT.Link oL = new ACT.Link();
		oL.nParent = nParent; oL.nChild = nChild; oL.bRemove = bRemove;
		return oL;
	}

	//==================================================================================================================
	@Test
	public void createThenReadByKey() throws Exception
	{
		assertTrue(oACT.createRecord(role("user")).isGOOD());
		ACT.Status oS = oACT.viewItemByKey(GdoSysRoles.class, "user");
		assertTrue(oS.isGOOD());
		// The first role gets 960001; with the range 960001..969999 shown later, pref*(max+1)+1
		// works out as 96*10000+1.
		assertEquals(960001, oS.oItem.getGekID());
		assertEquals("user role", ((GdoSysRoles) oS.oItem).getTitle());
		assertEquals("user", oACT.viewItem(GdoSysRoles.class, 960001).oItem.getGekKeyValue());
		assertTrue(oACT.viewItemByKey(GdoSysRoles.class, "nobody").isFAIL());
		assertTrue(oACT.createRecord(user("admin", "Ada")).isGOOD());
		assertEquals(1000000001, oACT.viewItemByKey(GdoSysUsers.class, "admin").oItem.getGekID());
	}

	@Test
	public void duplicateKeyRefused() throws Exception
	{
		assertTrue(oACT.createRecord(role("user")).isGOOD());
		ACT.Status oS = oACT.createRecord(role("user"));
		assertFalse(oS.isGOOD());
		// A second create with the same key comes back as a failed Status carrying a
		// DuplicateKeyException, and only one row exists afterwards.
		assertTrue(oS.oTrap instanceof ACT.DuplicateKeyException);
		assertEquals(1, oACT.viewItems(GdoSysRoles.class).oItems.length);
	}

	@Test
	public void staleUpdateRefused() throws Exception
	{
		oACT.createRecord(role("user"));
		// Two copies are read at the same raw update timestamp; updating A moves the stored
		// timestamp, so B's later update with the old timestamp is refused as stale and A's title
		// stays.
		GdoSysRoles oA = (GdoSysRoles) oACT.readItemForUpdate(GdoSysRoles.class, 960001).oItem;
		GdoSysRoles oB = (GdoSysRoles) oACT.readItemForUpdate(GdoSysRoles.class, 960001).oItem;
		long mUTS = oA.getGekRawUTS();
		oA.setTitle("first");
		assertTrue(oACT.updateItem(oA, mUTS).isGOOD());
		assertTrue(oA.getGekRawUTS() != mUTS);
		oB.setTitle("second");
		ACT.Status oS = oACT.updateItem(oB, oB.getGekRawUTS());
		assertFalse(oS.isGOOD());
		assertTrue(oS.oTrap instanceof ACT.StaleItemException);
		assertEquals("first", ((GdoSysRoles) oACT.viewItem(GdoSysRoles.class, 960001).oItem).getTitle());
	}

	@Test
	public void likeSelectWithOrder() throws Exception
	{
		// "al%" matches both "Alice" and "albert", so the match ignores case; the descending order
		// puts Alice before albert, which only holds when case is ignored ("ali" sorts after
		// "alb").
		for (String sId : new String[] { "bob", "Alice", "albert", "carol" }) oACT.createRecord(user(sId, "F" + sId));
		Item[] oItems = oACT.viewSelectedItems(GdoSysUsers.class, new String[][] { { "Userid", "al%" } }, "Userid desc").oItems;
		assertEquals(2, oItems.length);
		assertEquals("Alice", oItems[0].getGekKeyValue());
		assertEquals("albert", oItems[1].getGekKeyValue());
		oItems = oACT.viewSelectedItems(GdoSysUsers.class, new ACT.Filter[] { new ACT.Filter("FirstName", ACT.FOP.koEQ, "Fcarol") }).oItems;
		assertEquals("carol", oItems[0].getGekKeyValue());
	}

	@Test
	public void linksAddedListedInParentOrderAndRemoved() throws Exception
	{
		// Users are the parent and groups the kid under relation 1001; no links exist until the
		// link control record is allocated.
		ACT.LinkReq oLR = new ACT.LinkReq(GdoSysUsers.class, GdoSysGroups.class, (short) 1001);
		assertNull(oACT.getLinks(oLR));
		assertTrue(oACT.allocLinkControlRecord(oLR, false, false, false).isGOOD());
		long mLinkID = oACT.makeLinkID(oLR);
		// The links are given unsorted, and the listing below comes back ordered by parent, then
		// child, printed as parent>child/relation.
		assertTrue(oACT.modifyLinks(mLinkID, new ACT.Link[] { link(2, 5, false), link(1, 6, false), link(1, 5, false) }).isGOOD());
		ACT.LinkControlRecord oLCR = (ACT.LinkControlRecord) oACT.loadLinkControlRecord(mLinkID).oObj;
		assertEquals(mLinkID, ACT.getLCRID(oLCR));
		ACT.Link[] oLinks = oACT.getLinks(oLCR);
		assertEquals("[1>5/1001, 1>6/1001, 2>5/1001]", Arrays.toString(oLinks));
		// Asking for the parents of child 6 finds only the link 1>6.
		assertEquals(1, oACT.getParentLinks(oLCR, new int[] { 6 }, null).length);
		// A remove request reports its outcome in the Link's sMsg.
		ACT.Link oDel = link(1, 5, true);
		oACT.modifyLinks(mLinkID, new ACT.Link[] { oDel });
		assertTrue(oDel.sMsg.startsWith("Removed"));
		oLCR = (ACT.LinkControlRecord) oACT.loadLinkControlRecord(mLinkID).oObj;
		assertEquals("[1>6/1001, 2>5/1001]", Arrays.toString(oACT.getLinks(oLCR, new int[] { 1, 2 }, new int[] { 1001 })));
	}

	@Test
	public void controlRecordFormatAndPriming() throws Exception
	{
		assertTrue(oACT.formatControlRecord().isFAIL());
		assertArrayEquals(sItems, ACT.getGEKs().sClasses);
		assertEquals(GdoSysRoles.class, ACT.getGekClass(3));
		assertEquals(ACT.Variable.class, ACT.getGekClass(0));
		// Nulling the static GEK table and resetting the class index to -1 stands for a JVM that
		// never loaded them; getACT must rebuild index 3 from the stored control record.
		Field oF = ACT.class.getDeclaredField("oGEKs");          // a warm start: the JVM never primed
		oF.setAccessible(true);
		oF.set(null, null);
		new GdoSysRoles().setGekIndex(-1);
		ACT.getACT();
		assertEquals(3, new GdoSysRoles().getGekIndex());
		// Assigning an already assigned class again succeeds and keeps its index.
		assertTrue(oACT.assignControlRecordGEKs(new String[] { GdoSysRoles.class.getName() }).isGOOD());
		assertEquals(3, new GdoSysRoles().getGekIndex());
	}

	//==================================================================================================================
	@Test
	public void viewControlRecordThroughActHandler() throws Exception
	{
		// The property is set only while the B3Req is built, then cleared so it doesn't leak into
		// other tests.
		System.setProperty("sys.prime", "true");                // a virgin B3Req needs no Permit
		B3Req oR = new B3Req();
		System.clearProperty("sys.prime");
		HashMap<String, String> oParms = new HashMap<String, String>();
		oParms.put("op", "view.cr");
		// The request carries only op=view.cr, with a path callback that does nothing.
		oR.init(null, null, null, new Path((oSite, oPath, sPath) -> { }, null, "", oParms), 0, null);
		oACT.createRecord(role("user"));
		String sHTML = new ActHandler().handle(oR);
		assertTrue(sHTML, sHTML.contains("<td>3</td><td>" + GdoSysRoles.class.getName() + "</td>"));
		assertTrue(sHTML, sHTML.contains("<td>960001..969999</td><td>1</td>"));
	}

	/** ActDriver with its hooks on a parameter map */
	static class Driver extends ActDriver
	{
		/**
		 * Request parameters for the driver hooks; set() replaces them all for each step.
		 */
		HashMap<String, String> oParms = new HashMap<String, String>();
		public String getReqParm(String sKey) { return oParms.get(sKey); }
		/**
		 * The default is used only when the key is absent, so a key set to "" (such as Owner)
		 * stays empty.
		 */
		public String getReqParm(String sKey, String sDef) { return oParms.containsKey(sKey) ? oParms.get(sKey) : sDef; }
		public ACT getACT() { return ACT.getACT(); }
		public boolean canUpdate() { return true; }
		public Object getObject(Class oIC, String sName, Object oObjVal) { return null; }
		public String getObjectAsStr(Class oIC, String sName, Object oObjVal) { return "" + oObjVal; }
		public Object getObjValue(Class oIC, String sName, String sValue, Class oSetCls) { return null; }
		public String[] getItemSet() { return sItems; }

		/**
		 * Arguments alternate key, value; an odd count throws on the missing value.
		 */
		Driver set(String... sKV) { oParms.clear(); for (int i = 0; i < sKV.length; i += 2) oParms.put(sKV[i], sKV[i + 1]); return this; }
	}

	@Test
	public void bootstrapThroughActDriver() throws Exception
	{
		Driver oD = new Driver();
		String sRoles = GdoSysRoles.class.getName(), sUsers = GdoSysUsers.class.getName(), sGroups = GdoSysGroups.class.getName();
		assertTrue(oD.set("cls", sRoles, "RoleName", "user", "Title", "Users", "Owner", "").entityCreate().isGOOD());
		assertTrue(oD.set("cls", sUsers, "Userid", "admin", "Password", "#secret").entityCreate().isGOOD());
		assertTrue(oD.set("cls", sGroups, "GroupName", "Admins").entityCreate().isGOOD());
		String sHTML = oD.emitStatus(oD.set("cls", sRoles).entityList());
		assertTrue(sHTML, sHTML.contains("<td>960001</td><td>user</td><td>Users</td>"));
		assertTrue(oD.set("par", sUsers, "kid", sGroups, "RelID", "1001").allocLinkTable().isGOOD());
		// The link ID is rebuilt from the same parent, kid and relation that allocLinkTable was
		// given.
		String sLid = "" + oACT.makeLinkID(new ACT.LinkReq(GdoSysUsers.class, GdoSysGroups.class, (short) 1001));
		// Parent and kid are given by key value; the listing shows them resolved to the admin
		// user's ID 1000000001 and the Admins group's ID 950001.
		assertTrue(oD.set("lid", sLid, "par", "admin", "kid", "Admins").insertLinkEntry().isGOOD());
		sHTML = oD.emitStatus(oD.set("lid", sLid).viewLinks());
		assertTrue(sHTML, sHTML.contains("<td>1000000001</td><td>950001</td><td>1001</td>"));
	}
}
