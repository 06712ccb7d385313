package com.cyroro.act;

import com.cyroro.gems.utl.CU;
import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.datastore.Transaction;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/***********************************************************************************************************************
 *	ACT  Application Control Technology: keeps the Items (Gdo classes) on the App Engine datastore.
 *	One instance per JVM (getACT).  Datastore layout, all kinds being class names:
 *	  ACT "ControlRecord"       FormatTS, Geks = class names; a class's GEK index is its position + 1 (0 is Variable)
 *	  ACT "Seq.<class>"         Seq = last sequence number given out in the class's ID range
 *	  ACT$LinkControlRecord id  one link table (id = makeLinkID): Par, Kid, RelID, RelIDs, CreateTS, Who, Links
 *	  <class> id                one Item, as written by its populateEntity
 ***********************************************************************************************************************
 */
public class ACT
{
	static final String ksCR = "ControlRecord";
	static final long kmBaseTS = 946684800000L;                 // offset timestamps count seconds from 2000-01-01 UTC

	private static final ACT oACT = new ACT();
	private static volatile GdoEntityKind oGEKs;                // GEK table, null until primed
	private UpdateListener oUL;
	private final ThreadLocal<ReadListener> oRL = new ThreadLocal<ReadListener>();

	private ACT() { }

	//==================================================================================================================
	//	Nested types
	//==================================================================================================================

	/** Outcome of an ACT operation: GOOD, or FAIL (soft failure, not found); hard errors are thrown */
	public static class Status
	{
		public static final int kGOOD = 0, kFAIL = 1;
		public int nStatus = kGOOD;
		public String[] sMsgs = new String[0];
		public Item oItem;
		public Item[] oItems;
		public Join[] oJoins;
		public Object oObj;
		public Throwable oTrap;

		public boolean isGOOD() { return nStatus == kGOOD; }
		public boolean isFAIL() { return nStatus == kFAIL; }

		Status set(int nStatus, String... sMsgs) { this.nStatus = nStatus; this.sMsgs = sMsgs; return this; }

		Status fail(Throwable oTrap) { this.oTrap = oTrap; return set(kFAIL, oTrap.getClass().getSimpleName() + ": " + oTrap.getMessage()); }

		/** HTML rendering of the status and its messages */
		public String emitStatus()
		{
			StringBuilder oSB = new StringBuilder("<div class=").append(isGOOD() ? "msg-area" : "alert").append("><b>")
				.append(isGOOD() ? "GOOD" : isFAIL() ? "FAIL" : "STATUS " + nStatus).append("</b>");
			for (String sMsg : sMsgs) oSB.append("<br>").append(esc(sMsg));
			return oSB.append("</div>").toString();
		}
	}

	/** One link of a link table; identity is (nParent, nChild, nWhy, sStrKey) */
	public static class Link implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public int nParent;
		public int nChild;
		public short nWhy;
		public String sWho;                                     // creator, or the signed GEK index of a Variable side
		public String sStrKey;
		public int nCreateTS;                                   // offset seconds, when the table stores CreateTS
		public boolean bRemove;                                 // modifyLinks: remove rather than add
		public String sMsg;                                     // modifyLinks: what was done with this link

		Link copy()
		{
			Link oL = new Link();
			oL.nParent = nParent; oL.nChild = nChild; oL.nWhy = nWhy;
			oL.sWho = sWho; oL.sStrKey = sStrKey; oL.nCreateTS = nCreateTS;
			return oL;
		}

		boolean same(Link oL)
		{
			return nParent == oL.nParent && nChild == oL.nChild && nWhy == oL.nWhy
				&& (sStrKey == null ? oL.sStrKey == null : sStrKey.equals(oL.sStrKey));
		}

		public String toString() { return nParent + ">" + nChild + "/" + nWhy + (sStrKey == null ? "" : "/" + sStrKey); }
	}

	/** Names a link table by parent class, kid class and relation ID; carries links to modify */
	public static class LinkReq
	{
		public Class oParClass;
		public Class oKidClass;
		public short nRelID;
		public Link[] oLinks;

		public LinkReq() { }

		public LinkReq(Class oParClass, Class oKidClass, short nRelID)
		{
			this.oParClass = oParClass; this.oKidClass = oKidClass; this.nRelID = nRelID;
		}
	}

	/** A link table: its definition and its links sorted by parent, child, why */
	public static class LinkControlRecord implements Serializable
	{
		private static final long serialVersionUID = 1L;
		long mLinkID;
		String sParClass, sKidClass;
		short nRelID;
		boolean bRelIDs, bCreateTS, bWho;
		Link[] oLinks;

		LinkControlRecord(Entity oE)
		{
			mLinkID = oE.getKey().getId();
			sParClass = (String) oE.getProperty("Par");
			sKidClass = (String) oE.getProperty("Kid");
			nRelID = ((Long) oE.getProperty("RelID")).shortValue();
			bRelIDs = (Boolean) oE.getProperty("RelIDs");
			bCreateTS = (Boolean) oE.getProperty("CreateTS");
			bWho = (Boolean) oE.getProperty("Who");
			oLinks = (Link[]) deserializeFromBlob((Blob) oE.getProperty("Links"));
		}

		/** The stored form of a requested link: one RelID unless the table keeps several (RelIDs, or RelID 0) */
		Link stored(Link oReq)
		{
			Link oL = oReq.copy();
			if (!bRelIDs && nRelID != 0) oL.nWhy = nRelID;
			if (!bWho) oL.sWho = null;
			oL.nCreateTS = bCreateTS ? getOffsetTS(new Date()) : 0;
			return oL;
		}
	}

	public static class LostLinkControlRecord extends Exception
	{
		private static final long serialVersionUID = 1L;
		public LostLinkControlRecord(String sMsg) { super(sMsg); }
	}

	public static class DuplicateKeyException extends Exception
	{
		private static final long serialVersionUID = 1L;
		public DuplicateKeyException(String sMsg) { super(sMsg); }
	}

	public static class StaleItemException extends Exception
	{
		private static final long serialVersionUID = 1L;
		public StaleItemException(String sMsg) { super(sMsg); }
	}

	/** One row of a left join: parent, its link (or null) and the link's kid (or null) */
	public static class Join
	{
		public String sType;
		public Link oLink;
		public Item oParent;
		public Item oChild;
		public Object oObj;
	}

	public enum FOP { koEQ }

	/** Equality filter on a stored property */
	public static class Filter
	{
		String sField;
		FOP oOp;
		Object oValue;

		public Filter(String sField, FOP oOp, Object oValue) { this.sField = sField; this.oOp = oOp; this.oValue = oValue; }
	}

	/** Stands for "any Item" on one side of a link table (GEK index 0); the link's sWho tells the class */
	public static class Variable { }

	/** Told about reads, to record what minted output depends on */
	public interface ReadListener
	{
		void reference(Class oCls);
		void reference(LinkControlRecord oLCR);
	}

	/** Told about changes, to drop cached copies */
	public interface UpdateListener
	{
		void invalidate(Item oItem);
		void invalidate(Class oCls);
		void invalidate(LinkControlRecord oLCR);
	}

	public static class SortLinksByChild implements Comparator<Link>
	{
		public int compare(Link o1, Link o2) { return o1.nChild != o2.nChild ? Integer.compare(o1.nChild, o2.nChild) : oLinkOrder.compare(o1, o2); }
	}

	static final Comparator<Link> oLinkOrder = new Comparator<Link>()
	{
		public int compare(Link o1, Link o2)
		{
			if (o1.nParent != o2.nParent) return Integer.compare(o1.nParent, o2.nParent);
			if (o1.nChild != o2.nChild) return Integer.compare(o1.nChild, o2.nChild);
			return o1.nWhy - o2.nWhy;
		}
	};

	/** The GEK table of the control record: class names, GEK index = position + 1 */
	public static class GdoEntityKind implements Serializable
	{
		private static final long serialVersionUID = 1L;
		final String[] sClasses;

		GdoEntityKind(String[] sClasses) { this.sClasses = sClasses; }
	}

	//==================================================================================================================
	//	Instance and listeners
	//==================================================================================================================

	/** The JVM's ACT; primes the GEK indexes on first use when a warm start skipped primeGEKs */
	public static ACT getACT()
	{
		if (oGEKs == null)
		{
			try { primeGEKs(); } catch (Exception e) { /* no datastore here yet: primed on a later call */ }
		}
		return oACT;
	}

	public void register(UpdateListener oUL) { this.oUL = oUL; }

	/** Sets this thread's read listener; returns the previous one (maybe null) */
	public ReadListener register(ReadListener oNew)
	{
		ReadListener oOld = oRL.get();
		oRL.set(oNew);
		return oOld;
	}

	private void reference(Class oCls) { if (oRL.get() != null) oRL.get().reference(oCls); }

	private void reference(LinkControlRecord oLCR) { if (oRL.get() != null) oRL.get().reference(oLCR); }

	//==================================================================================================================
	//	Control record and GEK indexes
	//==================================================================================================================

	private static DatastoreService ds() { return DatastoreServiceFactory.getDatastoreService(); }

	static Entity get(Transaction oTx, Key oKey)
	{
		try { return ds().get(oTx, oKey); } catch (EntityNotFoundException e) { return null; }
	}

	static Key crKey(String sName) { return KeyFactory.createKey(ACT.class.getName(), sName); }

	/** The control record entity, null on a virgin datastore */
	static Entity getControlRecord() { return get(null, crKey(ksCR)); }

	/** Creates the control record with an empty GEK table; refused when one exists, as links keep GEK indexes */
	public Status formatControlRecord() throws Exception
	{
		Entity oCR = getControlRecord();
		if (oCR != null) return new Status().set(Status.kFAIL, "Control record exists, formatted " + oCR.getProperty("FormatTS"));
		oCR = new Entity(crKey(ksCR));
		oCR.setUnindexedProperty("FormatTS", new Date());
		ds().put(oCR);
		oGEKs = new GdoEntityKind(new String[0]);
		return new Status().set(Status.kGOOD, "Control record formatted");
	}

	/** Appends the classes not yet in the GEK table; indexes already given never change */
	public Status assignControlRecordGEKs(String[] sNames) throws Exception
	{
		Entity oCR = getControlRecord();
		if (oCR == null) return new Status().set(Status.kFAIL, "No control record: format it first");
		ArrayList<String> oLst = new ArrayList<String>(Arrays.asList(gekTable(oCR)));
		ArrayList<String> oMsgs = new ArrayList<String>();
		for (String sName : sNames)
		{
			sName = sName.trim();
			if (sName.length() == 0 || oLst.contains(sName)) continue;
			Class.forName(sName).asSubclass(Item.class);
			oLst.add(sName);
			oMsgs.add("GEK " + oLst.size() + " = " + sName);
		}
		oCR.setUnindexedProperty("Geks", oLst);
		ds().put(oCR);
		primeGEKs();
		if (oMsgs.isEmpty()) oMsgs.add("No new GEKs");
		return new Status().set(Status.kGOOD, oMsgs.toArray(new String[0]));
	}

	static String[] gekTable(Entity oCR)
	{
		List<String> oLst = (List<String>) oCR.getProperty("Geks");
		return oLst == null ? new String[0] : oLst.toArray(new String[0]);
	}

	/** Loads the GEK table and sets each class's index; false when there is no control record (virgin system) */
	public static boolean primeGEKs() throws Exception
	{
		Entity oCR = getControlRecord();
		if (oCR == null) return false;
		String[] sClasses = gekTable(oCR);
		for (int i = 0, iMax = sClasses.length; i < iMax; i++)
			((Item) Class.forName(sClasses[i]).newInstance()).setGekIndex(i + 1);
		oGEKs = new GdoEntityKind(sClasses);
		return true;
	}

	public static GdoEntityKind getGEKs() throws Exception
	{
		if (oGEKs == null && !primeGEKs()) throw CU.e("No ACT control record: format it (op=format.cr)");
		return oGEKs;
	}

	/** The class of a GEK index; the sign is ignored (a negative sWho marks an instance-level permission) */
	public static Class getGekClass(int nGekIndex) throws Exception
	{
		nGekIndex = Math.abs(nGekIndex);
		if (nGekIndex == 0) return Variable.class;
		String[] sClasses = getGEKs().sClasses;
		if (nGekIndex > sClasses.length) throw CU.e("No GEK " + nGekIndex);
		return Class.forName(sClasses[nGekIndex - 1]);
	}

	static int gekIndexOf(Class oCls) throws Exception
	{
		if (oCls == Variable.class) return 0;
		int nIX = Arrays.asList(getGEKs().sClasses).indexOf(oCls.getName());
		if (nIX < 0) throw CU.e("No GEK for " + oCls.getName() + ": assign GEKs (op=fmt.geks)");
		return nIX + 1;
	}

	//==================================================================================================================
	//	IDs and timestamps
	//==================================================================================================================

	/** The full ID of sequence nSeq (1..max) in the item's range; a full ID in range is returned as is */
	public static int formatSeq(Item oItem, int nSeq) throws Exception
	{
		int nMax = oItem.getGekMaxId();
		int nBase = oItem.getGekIdPref() * (nMax + 1);
		if (nSeq > nBase && nSeq <= nBase + nMax) return nSeq;
		if (nSeq < 1 || nSeq > nMax) throw CU.e(oItem.getClass().getSimpleName() + " sequence " + nSeq + " out of range 1.." + nMax);
		return nBase + nSeq;
	}

	/** Next ID of the item's class, from its counter entity */
	private static int allocID(Item oItem) throws Exception
	{
		Transaction oTx = ds().beginTransaction();
		try
		{
			Key oKey = crKey("Seq." + oItem.getClass().getName());
			Entity oSeq = get(oTx, oKey);
			if (oSeq == null) oSeq = new Entity(oKey);
			long nSeq = (oSeq.hasProperty("Seq") ? (Long) oSeq.getProperty("Seq") : 0) + 1;
			oSeq.setUnindexedProperty("Seq", nSeq);
			ds().put(oTx, oSeq);
			oTx.commit();
			return formatSeq(oItem, (int) nSeq);
		}
		finally { if (oTx.isActive()) oTx.rollback(); }
	}

	/** Puts oE unless its key exists; false when it does */
	private static boolean putNew(Entity oE)
	{
		Transaction oTx = ds().beginTransaction();
		try
		{
			if (get(oTx, oE.getKey()) != null) return false;
			ds().put(oTx, oE);
			oTx.commit();
			return true;
		}
		finally { if (oTx.isActive()) oTx.rollback(); }
	}

	public static int getOffsetTS(Date oDate) { return oDate == null ? 0 : (int) ((oDate.getTime() - kmBaseTS) / 1000); }

	public static Date getDateTS(int nTS) { return new Date(kmBaseTS + nTS * 1000L); }

	//==================================================================================================================
	//	Create, update, delete
	//==================================================================================================================

	/** Stores a new item (GekID 0: next ID of its range; else formatGekSeq); a key value in use gives DuplicateKeyException */
	public Status createRecord(Item oItem) throws Exception
	{
		Status oS = new Status();
		String sKind = oItem.getClass().getName();
		if (oItem.getGekKeyField() != null && findByKey(sKind, oItem.getGekKeyField(), oItem.getGekKeyValue()) != null)
			return oS.fail(new DuplicateKeyException(sKind + " " + oItem.getGekKeyField() + "=" + oItem.getGekKeyValue() + " exists"));
		boolean bAuto = oItem.getGekID() == 0;
		for (;;)
		{
			oItem.setGekID(bAuto ? allocID(oItem) : oItem.formatGekSeq());
			if (putNew(oItem.populateEntity())) break;
			if (!bAuto) return oS.set(Status.kFAIL, pic(oItem) + ": ID in use");
		}
		invalidate(oItem);
		return oS.set(Status.kGOOD, "Created " + pic(oItem));
	}

	/** Stores a changed item when the stored GekUpdateTS is still mUTS, stamping a new one, in one transaction */
	public Status updateItem(Item oItem, long mUTS) throws Exception
	{
		Status oS = new Status();
		if (oItem.isGekReadOnly()) return oS.set(Status.kFAIL, pic(oItem) + " is read only");
		String sKind = oItem.getClass().getName();
		Transaction oTx = ds().beginTransaction();
		try
		{
			Entity oOld = get(oTx, KeyFactory.createKey(sKind, oItem.getGekID()));
			if (oOld == null) return oS.set(Status.kFAIL, pic(oItem) + " not found");
			long mOld = (Long) oOld.getProperty("GekUpdateTS");
			if (mOld != mUTS) return oS.fail(new StaleItemException(pic(oItem) + " was updated by someone else"));
			String sField = oItem.getGekKeyField();
			if (sField != null && !oItem.getGekKeyValue().equals(String.valueOf(oOld.getProperty(sField)))
				&& findByKey(sKind, sField, oItem.getGekKeyValue()) != null)
				return oS.fail(new DuplicateKeyException(sKind + " " + sField + "=" + oItem.getGekKeyValue() + " exists"));
			oItem.setGekUpdateTS(new Date(Math.max(System.currentTimeMillis(), mOld + 1)));
			ds().put(oTx, oItem.populateEntity());
			oTx.commit();
		}
		catch (ConcurrentModificationException e) { return oS.fail(new StaleItemException(pic(oItem) + " is being updated by someone else")); }
		finally { if (oTx.isActive()) oTx.rollback(); }
		invalidate(oItem);
		return oS.set(Status.kGOOD, "Updated " + pic(oItem));
	}

	public Status readItemForUpdate(Class oCls, int nGekID) throws Exception { return viewItem(oCls, nGekID); }

	public Status removeItem(Class oCls, int nGekID) throws Exception
	{
		Status oS = viewItem(oCls, nGekID);
		if (!oS.isGOOD()) return oS;
		ds().delete(KeyFactory.createKey(oCls.getName(), nGekID));
		invalidate(oS.oItem);
		return oS.set(Status.kGOOD, "Removed " + pic(oS.oItem));
	}

	/** Deletes every item of a class and restarts its sequence (op ent.reset) */
	Status resetItems(Class oCls) throws Exception
	{
		ArrayList<Key> oKeys = new ArrayList<Key>();
		for (Entity oE : ds().prepare(new Query(oCls.getName()).setKeysOnly()).asIterable()) oKeys.add(oE.getKey());
		ds().delete(oKeys);
		ds().delete(crKey("Seq." + oCls.getName()));
		if (oUL != null) oUL.invalidate(oCls);
		return new Status().set(Status.kGOOD, "Removed " + oKeys.size() + " " + oCls.getSimpleName() + " item(s), sequence restarted");
	}

	private void invalidate(Item oItem) { if (oUL != null) oUL.invalidate(oItem); }

	private static String pic(Item oItem) { return oItem.getClass().getSimpleName() + "[" + oItem.getGekID() + "] " + oItem.getGekKeyValue(); }

	//==================================================================================================================
	//	Reads
	//==================================================================================================================

	private static Item newItem(Class oCls) throws Exception { return (Item) oCls.newInstance(); }

	private static Entity findByKey(String sKind, String sField, String sValue)
	{
		Query oQ = new Query(sKind).setFilter(new Query.FilterPredicate(sField, Query.FilterOperator.EQUAL, sValue));
		List<Entity> oLst = ds().prepare(oQ).asList(FetchOptions.Builder.withLimit(1));
		return oLst.isEmpty() ? null : oLst.get(0);
	}

	/** Reads one item by ID; FAIL when there is none */
	public Status viewItem(Class oCls, int nGekID) throws Exception
	{
		reference(oCls);
		Status oS = new Status();
		Entity oE = nGekID > 0 ? get(null, KeyFactory.createKey(oCls.getName(), nGekID)) : null;
		if (oE == null) return oS.set(Status.kFAIL, oCls.getSimpleName() + "[" + nGekID + "] not found");
		oS.oItem = newItem(oCls).populateItem(oE);
		return oS.set(Status.kGOOD, "Read " + pic(oS.oItem));
	}

	/** Reads one item by the value of its key field; FAIL (oItem null) when there is none */
	public Status viewItemByKey(Class oCls, String sKey) throws Exception
	{
		reference(oCls);
		Status oS = new Status();
		Item oItem = newItem(oCls);
		Entity oE = oItem.getGekKeyField() == null ? null : findByKey(oCls.getName(), oItem.getGekKeyField(), sKey);
		if (oE == null) return oS.set(Status.kFAIL, oCls.getSimpleName() + " " + sKey + " not found");
		oS.oItem = oItem.populateItem(oE);
		return oS.set(Status.kGOOD, "Read " + pic(oS.oItem));
	}

	/** Reads the items of a list of IDs (Long), in list order, skipping those not found */
	public Status viewItemsByIDList(Class oCls, ArrayList oIDs) throws Exception
	{
		reference(oCls);
		ArrayList<Key> oKeys = new ArrayList<Key>();
		for (Object oID : oIDs) oKeys.add(KeyFactory.createKey(oCls.getName(), ((Number) oID).longValue()));
		Map<Key, Entity> oMap = ds().get(oKeys);
		ArrayList<Entity> oLst = new ArrayList<Entity>();
		for (Key oKey : oKeys) if (oMap.containsKey(oKey)) oLst.add(oMap.get(oKey));
		return items(oCls, oLst);
	}

	public Status viewItems(Class oCls) throws Exception { return select(oCls, null, null, null); }

	public Status viewItemsByKey(Class oCls, String sField, String sValue) throws Exception
	{
		return select(oCls, null, new Filter[] { new Filter(sField, FOP.koEQ, sValue) }, null);
	}

	public Status viewSelectedItems(Class oCls, String[][] sLikes, String sOrderBy) throws Exception { return select(oCls, sLikes, null, sOrderBy); }

	public Status viewSelectedItems(Class oCls, String[][] sLikes) throws Exception { return select(oCls, sLikes, null, null); }

	public Status viewSelectedItems(Class oCls, String sOrderBy) throws Exception { return select(oCls, null, null, sOrderBy); }

	public Status viewSelectedItems(Class oCls, Filter[] oFilters) throws Exception { return select(oCls, null, oFilters, null); }

	/**
	 * Reads the items of a class in ID order, keeps those matching every {field, SQL LIKE pattern} (case blind) and every
	 * equality filter (compared as text, ints being stored as Long), then sorts them by "Field asc|desc".  The datastore
	 * cannot run LIKE, so this is done in memory.
	 */
	private Status select(Class oCls, String[][] sLikes, Filter[] oFilters, String sOrderBy) throws Exception
	{
		reference(oCls);
		int iMax = sLikes == null ? 0 : sLikes.length;
		Pattern[] oPats = new Pattern[iMax];
		for (int i = 0; i < iMax; i++) oPats[i] = likePattern(sLikes[i][1]);
		ArrayList<Entity> oLst = new ArrayList<Entity>();
		next:
		for (Entity oE : ds().prepare(new Query(oCls.getName())).asIterable())
		{
			for (int i = 0; i < iMax; i++)
			{
				Object oV = oE.getProperty(sLikes[i][0]);
				if (oV == null || !oPats[i].matcher(oV.toString()).matches()) continue next;
			}
			for (int i = 0; oFilters != null && i < oFilters.length; i++)
				if (!String.valueOf(oE.getProperty(oFilters[i].sField)).equals(String.valueOf(oFilters[i].oValue))) continue next;
			oLst.add(oE);
		}
		if (sOrderBy != null)
		{
			String[] sParts = sOrderBy.trim().split("\\s+");
			final String sField = sParts[0];
			final int nDir = sParts.length > 1 && sParts[1].equalsIgnoreCase("desc") ? -1 : 1;
			Collections.sort(oLst, new Comparator<Entity>()
			{
				public int compare(Entity o1, Entity o2) { return nDir * compareValues(o1.getProperty(sField), o2.getProperty(sField)); }
			});
		}
		return items(oCls, oLst);
	}

	static Pattern likePattern(String sLike)
	{
		StringBuilder oSB = new StringBuilder();
		for (char c : sLike.toCharArray()) oSB.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		return Pattern.compile(oSB.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	private static int compareValues(Object o1, Object o2)
	{
		if (o1 == null || o2 == null) return o1 == null ? (o2 == null ? 0 : -1) : 1;
		if (o1 instanceof String && o2 instanceof String) return String.CASE_INSENSITIVE_ORDER.compare((String) o1, (String) o2);
		if (o1 instanceof Comparable && o1.getClass() == o2.getClass()) return ((Comparable) o1).compareTo(o2);
		return o1.toString().compareTo(o2.toString());
	}

	private static Status items(Class oCls, List<Entity> oLst) throws Exception
	{
		Status oS = new Status();
		oS.oItems = new Item[oLst.size()];
		for (int i = 0, iMax = oLst.size(); i < iMax; i++) oS.oItems[i] = newItem(oCls).populateItem(oLst.get(i));
		return oS.set(Status.kGOOD, "Selected " + oLst.size() + " " + oCls.getSimpleName() + " item(s)");
	}

	//==================================================================================================================
	//	Link tables
	//==================================================================================================================

	/** The link table ID: parent GEK index, kid GEK index and RelID, packed as 32/16/16 bits */
	public long makeLinkID(LinkReq oLR) throws Exception
	{
		return ((long) gekIndexOf(oLR.oParClass) << 32) + ((long) gekIndexOf(oLR.oKidClass) << 16) + (oLR.nRelID & 0xFFFF);
	}

	public static long getLCRID(LinkControlRecord oLCR) { return oLCR.mLinkID; }

	public static String picLCR(LinkControlRecord oLCR) { return picLCR(oLCR.mLinkID); }

	public static String picLCR(long mLinkID)
	{
		return "LCR." + gekName((int) (mLinkID >> 32)) + ">" + gekName((int) (mLinkID >> 16) & 0xFFFF) + "/" + (short) mLinkID;
	}

	private static String gekName(int nGekIndex)
	{
		GdoEntityKind oG = oGEKs;
		if (nGekIndex == 0) return "Variable";
		if (oG == null || nGekIndex > oG.sClasses.length) return "#" + nGekIndex;
		return oG.sClasses[nGekIndex - 1].substring(oG.sClasses[nGekIndex - 1].lastIndexOf('.') + 1);
	}

	private static Key lcrKey(long mLinkID) { return KeyFactory.createKey(LinkControlRecord.class.getName(), mLinkID); }

	private static LinkControlRecord lcr(Transaction oTx, long mLinkID)
	{
		Entity oE = get(oTx, lcrKey(mLinkID));
		return oE == null ? null : new LinkControlRecord(oE);
	}

	/** Creates an empty link table (op lnk.alloc); a Variable side always keeps sWho, which names its class */
	Status allocLinkControlRecord(LinkReq oLR, boolean bRelIDs, boolean bCreateTS, boolean bWho) throws Exception
	{
		long mLinkID = makeLinkID(oLR);
		Entity oE = new Entity(lcrKey(mLinkID));
		oE.setUnindexedProperty("Par", oLR.oParClass.getName());
		oE.setUnindexedProperty("Kid", oLR.oKidClass.getName());
		oE.setUnindexedProperty("RelID", (long) oLR.nRelID);
		oE.setUnindexedProperty("RelIDs", bRelIDs);
		oE.setUnindexedProperty("CreateTS", bCreateTS);
		oE.setUnindexedProperty("Who", bWho || oLR.oParClass == Variable.class || oLR.oKidClass == Variable.class);
		oE.setUnindexedProperty("Links", serializeToBlob(new Link[0]));
		if (!putNew(oE)) return new Status().set(Status.kFAIL, "Link table " + picLCR(mLinkID) + " exists");
		return new Status().set(Status.kGOOD, "Link table " + picLCR(mLinkID) + " allocated");
	}

	/** All link tables (op lnk.view) */
	LinkControlRecord[] getLinkControlRecords()
	{
		ArrayList<LinkControlRecord> oLst = new ArrayList<LinkControlRecord>();
		for (Entity oE : ds().prepare(new Query(LinkControlRecord.class.getName())).asIterable()) oLst.add(new LinkControlRecord(oE));
		return oLst.toArray(new LinkControlRecord[0]);
	}

	/** Puts the link table in oObj; FAIL when there is none */
	public Status loadLinkControlRecord(long mLinkID) throws Exception
	{
		Status oS = new Status();
		LinkControlRecord oLCR = lcr(null, mLinkID);
		if (oLCR == null) return oS.set(Status.kFAIL, "No link table " + picLCR(mLinkID));
		reference(oLCR);
		oS.oObj = oLCR;
		return oS.set(Status.kGOOD, "Loaded link table " + picLCR(mLinkID));
	}

	/** Copies of the links of the request's table, null when there is no such table */
	public Link[] getLinks(LinkReq oLR) throws Exception
	{
		LinkControlRecord oLCR = lcr(null, makeLinkID(oLR));
		return oLCR == null ? null : getLinks(oLCR);
	}

	public Link[] getLinks(LinkControlRecord oLCR) { return getLinks(oLCR, null, null); }

	/** Copies of the links, sorted by parent, whose parent is in nParIDs and nWhy in nLinkTypes (null: any) */
	public Link[] getLinks(LinkControlRecord oLCR, int[] nParIDs, int[] nLinkTypes) { return links(oLCR, nParIDs, false, nLinkTypes); }

	/** Copies of the links, sorted by parent, whose child is in nKidIDs and nWhy in nLinkTypes (null: any) */
	public Link[] getParentLinks(LinkControlRecord oLCR, int[] nKidIDs, int[] nLinkTypes) { return links(oLCR, nKidIDs, true, nLinkTypes); }

	private Link[] links(LinkControlRecord oLCR, int[] nIDs, boolean bKid, int[] nLinkTypes)
	{
		reference(oLCR);
		ArrayList<Link> oLst = new ArrayList<Link>();
		for (Link oL : oLCR.oLinks)
			if (has(nIDs, bKid ? oL.nChild : oL.nParent) && has(nLinkTypes, oL.nWhy)) oLst.add(oL.copy());
		return oLst.toArray(new Link[0]);
	}

	private static boolean has(int[] nVals, int nVal)
	{
		if (nVals == null) return true;
		for (int n : nVals) if (n == nVal) return true;
		return false;
	}

	/** Adds, or removes when bRemove, each link in one transaction; sets each link's sMsg */
	public Status modifyLinks(long mLinkID, Link[] oReqs) throws Exception
	{
		Status oS = new Status();
		int nAdded = 0, nRemoved = 0;
		LinkControlRecord oLCR;
		Transaction oTx = ds().beginTransaction();
		try
		{
			Entity oE = get(oTx, lcrKey(mLinkID));
			if (oE == null) return oS.set(Status.kFAIL, "No link table " + picLCR(mLinkID));
			oLCR = new LinkControlRecord(oE);
			ArrayList<Link> oLst = new ArrayList<Link>(Arrays.asList(oLCR.oLinks));
			for (Link oReq : oReqs)
			{
				Link oL = oLCR.stored(oReq);
				int nAt = -1;
				for (int i = 0, iMax = oLst.size(); i < iMax && nAt < 0; i++) if (oLst.get(i).same(oL)) nAt = i;
				if (oReq.bRemove && nAt >= 0) { oLst.remove(nAt); nRemoved++; oReq.sMsg = "Removed link " + oL; }
				else if (oReq.bRemove) oReq.sMsg = "No link " + oL;
				else if (nAt >= 0) oReq.sMsg = "Link " + oL + " exists";
				else { oLst.add(oL); nAdded++; oReq.sMsg = "Added link " + oL; }
			}
			Collections.sort(oLst, oLinkOrder);
			oLCR.oLinks = oLst.toArray(new Link[0]);
			oE.setUnindexedProperty("Links", serializeToBlob(oLCR.oLinks));
			ds().put(oTx, oE);
			oTx.commit();
		}
		finally { if (oTx.isActive()) oTx.rollback(); }
		if (oUL != null) oUL.invalidate(oLCR);
		return oS.set(Status.kGOOD, picLCR(mLinkID) + ": " + nAdded + " added, " + nRemoved + " removed");
	}

	/**
	 * One Join per parent and matching link (nWhy < 0: any), or one with no link and kid when none matches.
	 * With oKids null the kids are read from the link table's kid class.
	 */
	public Status leftJoin(LinkReq oLR, Item[] oPars, Item[] oKids, int nWhy) throws Exception
	{
		Status oS = new Status();
		LinkControlRecord oLCR = lcr(null, makeLinkID(oLR));
		if (oLCR == null) return oS.set(Status.kFAIL, "No link table " + picLCR(makeLinkID(oLR)));
		Link[] oLinks = getLinks(oLCR, null, nWhy < 0 ? null : new int[] { nWhy });
		if (oKids == null)
		{
			ArrayList<Long> oIDs = new ArrayList<Long>();
			for (Link oL : oLinks) oIDs.add((long) oL.nChild);
			oKids = viewItemsByIDList(oLR.oKidClass, oIDs).oItems;
		}
		HashMap<Integer, Item> oKidMap = new HashMap<Integer, Item>();
		for (Item oKid : oKids) oKidMap.put(oKid.getGekID(), oKid);
		ArrayList<Join> oLst = new ArrayList<Join>();
		for (Item oPar : oPars)
		{
			int nFirst = oLst.size();
			for (Link oL : oLinks)
				if (oL.nParent == oPar.getGekID() && oKidMap.containsKey(oL.nChild)) oLst.add(join(oPar, oL, oKidMap.get(oL.nChild)));
			if (oLst.size() == nFirst) oLst.add(join(oPar, null, null));
		}
		oS.oJoins = oLst.toArray(new Join[0]);
		return oS.set(Status.kGOOD, "Joined " + oPars.length + " item(s) into " + oS.oJoins.length + " row(s)");
	}

	public Status leftJoin(LinkReq oLR, Item[] oPars, Item[] oKids) throws Exception { return leftJoin(oLR, oPars, oKids, -1); }

	private static Join join(Item oPar, Link oL, Item oKid)
	{
		Join oJ = new Join();
		oJ.oParent = oPar; oJ.oLink = oL; oJ.oChild = oKid;
		return oJ;
	}

	//==================================================================================================================
	//	Helpers
	//==================================================================================================================

	public static Blob serializeToBlob(Object oObj)
	{
		try { return oObj == null ? null : new Blob(CU.serializeObject((Serializable) oObj)); }
		catch (Exception e) { throw new RuntimeException("serializeToBlob " + oObj.getClass().getName(), e); }
	}

	public static Object deserializeFromBlob(Blob oBlob)
	{
		try { return oBlob == null ? null : CU.deserializeObject(oBlob.getBytes()); }
		catch (Exception e) { throw new RuntimeException("deserializeFromBlob", e); }
	}

	/** The item's fields by reflection (its toString calls here), passwords masked */
	public static String itemToString(Item oItem)
	{
		StringBuilder oSB = new StringBuilder(oItem.getClass().getSimpleName()).append('{');
		for (Field oF : oItem.getClass().getDeclaredFields())
		{
			if (Modifier.isStatic(oF.getModifiers())) continue;
			oF.setAccessible(true);
			Object oV;
			try { oV = oF.getName().equals("Password") ? "***" : oF.get(oItem); } catch (IllegalAccessException e) { oV = "?"; }
			oSB.append(oSB.charAt(oSB.length() - 1) == '{' ? "" : ", ").append(oF.getName()).append('=').append(oV);
		}
		return oSB.append('}').toString();
	}

	static String esc(String sStr)
	{
		if (sStr == null) return "";
		return sStr.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}
}
