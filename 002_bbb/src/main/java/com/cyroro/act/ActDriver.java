/*
 * Builds the HTML pages of an administration console over ACT. Each public operation reads request
 * parameters through the abstract getReqParm, calls ACT, and returns an ACT.Status whose oObj
 * holds the page body; emitStatus then writes that body after the status text. Item fields are
 * found by reflection: each declared non-static field whose name does not match the Gek pattern
 * counts when the class has a public getter and setter named after it. Operations that change data
 * first check canUpdate. Link operations load the link control record named by lid, build ACT.Link
 * objects from parameters or lines of text, and send them to modifyLinks as one batch.
 */
package com.cyroro.act;

import com.cyroro.gems.utl.CU;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/***********************************************************************************************************************
 *	ActDriver  the operations of the ACT bootstrap page (load.boot?op=...), each answering an ACT.Status whose oObj
 *	holds the HTML to show: the control record, the items of any GEK class (request parameter cls, fields by their
 *	names) and the link tables (lid).  The handler supplies the request, the ACT, the right to update and the text
 *	form of field values that are neither text nor numbers (getObject, getObjectAsStr, getObjValue).
 ***********************************************************************************************************************
 */
public abstract class ActDriver
{
	/**
	 * Cell openers for header and plain cells; row closes each cell with </td>.
	 */
	private static final String ksHead = "<td class=head>", ksTD = "<td>";

	/**
	 * Callers treat a null result as an absent parameter: itemClass fails on it, setFields skips
	 * the field, and allocLinkTable reads a checkbox as ticked only when its parameter is present.
	 */
	public abstract String getReqParm(String sKey) throws Exception;
	/**
	 * Used where a missing parameter has a usable default, such as RelID ("0") and the links text
	 * ("").
	 */
	public abstract String getReqParm(String sKey, String sDef) throws Exception;
	public abstract ACT getACT() throws Exception;
	public abstract boolean canUpdate() throws Exception;
	/**
	 * A non-null result makes a field that is neither text nor a primitive editable in itemForm.
	 */
	public abstract Object getObject(Class oIC, String sName, Object oObjVal) throws Exception;
	/**
	 * Gives the displayed text of such a field; setFields also compares the submitted text against
	 * it to detect a change.
	 */
	public abstract String getObjectAsStr(Class oIC, String sName, Object oObjVal) throws Exception;
	/**
	 * Turns submitted text into a value of type oSetCls; a null result leaves the field unchanged
	 * (see setFields).
	 */
	public abstract Object getObjValue(Class oIC, String sName, String sValue, Class oSetCls) throws Exception;
	/**
	 * Entries are trimmed and blank ones skipped by itemClasses.
	 */
	public abstract String[] getItemSet() throws Exception;

	//==================================================================================================================
	//	Output
	//==================================================================================================================

	public static String picTS(Date oDate) { return oDate == null ? "" : new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss").format(oDate); }

	/**
	 * The message is escaped, so it is shown as text and not as markup.
	 */
	public String alert(String sMsg) { return "<div class=alert>" + ACT.esc(sMsg) + "</div>"; }

	/** The status, then the HTML an operation left in oObj */
	public String emitStatus(ACT.Status oS) { return oS.emitStatus() + (oS.oObj instanceof String ? (String) oS.oObj : ""); }

	/**
	 * Stores the page body in the status and returns the same status, so a call can wrap any
	 * producer of a status.
	 */
	private static ACT.Status html(ACT.Status oS, String sHTML) { oS.oObj = sHTML; return oS; }

	private static ACT.Status good(String sMsg) { return new ACT.Status().set(ACT.Status.kGOOD, sMsg); }

	private static ACT.Status denied() { return new ACT.Status().set(ACT.Status.kFAIL, "Update not allowed"); }

	/**
	 * Each cell goes in through StringBuilder.append(Object), so numbers and booleans appear as
	 * their toString text; row(ksTD, 1, "x") gives <tr><td>1</td><td>x</td></tr> followed by CRLF.
	 */
	private static String row(String sTD, Object... oCells)
	{
		StringBuilder oSB = new StringBuilder("<tr>");
		for (Object oCell : oCells) oSB.append(sTD).append(oCell).append("</td>");
		return oSB.append("</tr>\r\n").toString();
	}

	/**
	 * sQuery follows "?op=", so it starts with the operation name and extra parameters begin with
	 * &: link("ent.list&cls=a.B", "List", false) gives href='?op=ent.list&cls=a.B'. With bConfirm
	 * the browser asks "List?" and cancels on No. The trailing space separates links placed side
	 * by side.
	 */
	private static String link(String sQuery, String sText, boolean bConfirm)
	{
		return "<a href='?op=" + sQuery + "'" + (bConfirm ? " onclick='return confirm(\"" + sText + "?\")'" : "") + ">" + sText + "</a> ";
	}

	/**
	 * The value is written inside single quotes.
	 */
	private static String hidden(String sName, Object oValue) { return "<input type=hidden name=" + sName + " value='" + oValue + "'>"; }

	private static String input(String sName, String sValue) { return "<input type=text size=40 name=" + sName + " value='" + ACT.esc(sValue) + "'>"; }

	/**
	 * Posts back to the current URL with op as a hidden field, so the handler finds the operation
	 * the same way it does for a link query.
	 */
	private static String form(String sOp, String sHidden, String sBody, String sButton)
	{
		return "<form action='' method=post>" + hidden("op", sOp) + sHidden + sBody + "<input type=submit name=action value=" + sButton + "></form>";
	}

	//==================================================================================================================
	//	Control record
	//==================================================================================================================

	/** view.cr: the GEK table with each class's ID range and last sequence given out */
	public ACT.Status viewCurrentControlRecord() throws Exception
	{
		// A null control record means the datastore has not been formatted yet; nothing else here
		// can be shown without it.
		Entity oCR = ACT.getControlRecord();
		if (oCR == null) return new ACT.Status().set(ACT.Status.kFAIL, "No control record: use Initial.FORMAT (op=format.cr)");
		// The GEK number shown is the position in this array plus one.
		String[] sClasses = ACT.gekTable(oCR);
		StringBuilder oSB = new StringBuilder("<table class=standard>").append(row(ksHead, "GEK", "Class", "Description", "IDs", "Last seq"));
		for (int i = 0, iMax = sClasses.length; i < iMax; i++)
		{
			// Every listed class needs a public no-argument constructor; the instance supplies the
			// description and the ID bounds.
			Item oItem = (Item) Class.forName(sClasses[i]).newInstance();
			// A missing "Seq.<class>" record shows as 0, meaning no ID has been given out yet.
			Entity oSeq = ACT.get(null, ACT.crKey("Seq." + sClasses[i]));
			oSB.append(row(ksTD, i + 1, sClasses[i], ACT.esc(oItem.getGekDesc()),
				ACT.formatSeq(oItem, 1) + ".." + ACT.formatSeq(oItem, oItem.getGekMaxId()), oSeq == null ? 0 : oSeq.getProperty("Seq")));
		}
		// FormatTS is cast to Date; picTS shows null as empty.
		return html(good("Control record formatted " + picTS((Date) oCR.getProperty("FormatTS")) + ", " + sClasses.length + " GEK(s)"),
			oSB.append("</table>").toString());
	}

	//==================================================================================================================
	//	Items: fields are the getter/setter pairs named after the class's declared non-Gek fields
	//==================================================================================================================

	private Class itemClass() throws Exception
	{
		String sCls = getReqParm("cls");
		// Without cls no operation on items can go on, so the request fails here.
		if (sCls == null) throw CU.e("Parameter cls (item class) missing");
		// asSubclass throws ClassCastException when the named class is not an Item.
		return Class.forName(sCls).asSubclass(Item.class);
	}

	private ArrayList<Class> itemClasses() throws Exception
	{
		ArrayList<Class> oLst = new ArrayList<Class>();
		// Blank entries, such as those left by a trailing separator, are skipped.
		for (String sCls : getItemSet()) if (sCls.trim().length() > 0) oLst.add(Class.forName(sCls.trim()));
		return oLst;
	}

	/**
	 * Getter and setter names are the field name with get/set in front and are matched
	 * case-sensitively, so a field named Name pairs with getName and setName. Fields named Gek...,
	 * nGek... or bGek... are skipped, and only fields declared in the class itself count. Java
	 * does not fix the order of getDeclaredFields, so list columns and form rows follow whatever
	 * order it gives.
	 */
	private static ArrayList<Method[]> fields(Class oCls)
	{
		ArrayList<Method[]> oLst = new ArrayList<Method[]>();
		for (Field oF : oCls.getDeclaredFields())
		{
			// Static fields are not item state and are left out.
			if (Modifier.isStatic(oF.getModifiers()) || oF.getName().matches("[nb]?Gek.*")) continue;
			Method oGet = method(oCls, "get" + oF.getName(), 0), oSet = method(oCls, "set" + oF.getName(), 1);
			// A field lacking either accessor is neither shown nor set.
			if (oGet != null && oSet != null) oLst.add(new Method[] { oGet, oSet });
		}
		return oLst;
	}

	/**
	 * getMethods returns only public methods, inherited ones included; if several share the name
	 * and parameter count, the first one found is used.
	 */
	private static Method method(Class oCls, String sName, int nParms)
	{
		for (Method oM : oCls.getMethods()) if (oM.getName().equals(sName) && oM.getParameterTypes().length == nParms) return oM;
		return null;
	}

	/**
	 * Wrapper types such as Integer are not plain and go through the handler.
	 */
	private static boolean isPlain(Class oType) { return oType == String.class || oType.isPrimitive(); }

	/** A field's value as text: plain values directly, others through the handler */
	private String text(Class oCls, Method oGet, Item oItem) throws Exception
	{
		Object oVal = oGet.invoke(oItem);
		// For plain types a null value (only possible for String) shows as empty.
		if (isPlain(oGet.getReturnType())) return oVal == null ? "" : oVal.toString();
		// substring(3) strips "get", giving the field name the handler is keyed on.
		return getObjectAsStr(oCls, oGet.getName().substring(3), oVal);
	}

	/** Sets the fields the request gives: text (blank = null), numbers, or what the handler makes of changed text */
	private void setFields(Class oCls, Item oItem) throws Exception
	{
		// Only fields whose parameter appears in the request are touched; others keep their
		// current value.
		for (Method[] oM : fields(oCls))
		{
			String sName = oM[0].getName().substring(3), sVal = getReqParm(sName);
			Class oType = oM[1].getParameterTypes()[0];
			// A blank box for a non-String field is skipped, so an empty number box does not fail
			// to parse and leaves the value as it was.
			if (sVal == null || (oType != String.class && sVal.trim().length() == 0)) continue;
			// Unchanged text for a handler-converted field is skipped, so a redisplayed value is
			// not converted back and rewritten.
			if (!isPlain(oType) && sVal.equals(text(oCls, oM[0], oItem))) continue;
			// For a String, "" becomes null; primitives are parsed from trimmed text, so " 42 "
			// for an int gives 42.
			Object oVal = oType == String.class ? (sVal.length() == 0 ? null : sVal)
				: oType.isPrimitive() ? parse(oType, sVal.trim()) : getObjValue(oCls, sName, sVal, oType);
			// A null from the handler leaves the field alone, while a String field is set even to
			// null, which is how a cleared text box clears the field.
			if (oVal != null || oType == String.class) oM[1].invoke(oItem, oVal);
		}
	}

	private static Object parse(Class oType, String sVal)
	{
		// Boolean.valueOf gives true only for "true" in any case; any other text gives false.
		if (oType == boolean.class) return Boolean.valueOf(sVal);
		if (oType == float.class) return Float.valueOf(sVal);
		if (oType == double.class) return Double.valueOf(sVal);
		// Only the first character is kept; setFields never passes blank text for a non-String
		// type, so charAt(0) has a character.
		if (oType == char.class) return Character.valueOf(sVal.charAt(0));
		// Every integral type is parsed as a long and then narrowed by a cast, so out-of-range
		// input wraps: "300" for a byte gives 44. Text such as "1.5" throws NumberFormatException.
		long nVal = Long.parseLong(sVal);
		if (oType == int.class) return Integer.valueOf((int) nVal);
		if (oType == short.class) return Short.valueOf((short) nVal);
		if (oType == byte.class) return Byte.valueOf((byte) nVal);
		return Long.valueOf(nVal);
	}

	/** The item's fields as a form; a field neither text nor number is editable when the handler has an object for it */
	private String itemForm(Class oCls, Item oItem, String sOp, String sHidden) throws Exception
	{
		StringBuilder oSB = new StringBuilder("<table class=standard>");
		for (Method[] oM : fields(oCls))
		{
			String sName = oM[0].getName().substring(3), sText = text(oCls, oM[0], oItem);
			// The getter is called again to give the handler the raw value, not its text.
			boolean bEdit = isPlain(oM[1].getParameterTypes()[0]) || getObject(oCls, sName, oM[0].invoke(oItem)) != null;
			// A read-only field is shown as escaped text with no input, so its parameter is absent
			// on submit and setFields skips it.
			oSB.append(row(ksTD, sName, bEdit ? input(sName, sText) : ACT.esc(sText)));
		}
		// cls goes along as a hidden field so the target operation can find the class; sHidden
		// adds anything else the target needs.
		return form(sOp, hidden("cls", oCls.getName()) + sHidden, oSB.append("</table>").toString(), "Save");
	}

	private static ACT.Status withListLink(ACT.Status oS, Class oCls)
	{
		// Replaces any body the status already carried with a link back to the class's list.
		return html(oS, link("ent.list&cls=" + oCls.getName(), "List " + oCls.getSimpleName(), false));
	}

	/** ent.creform?cls= */
	public ACT.Status entityCreateForm() throws Exception
	{
		Class oCls = itemClass();
		// A fresh instance fills the form with the class's default values.
		return html(good("New " + oCls.getSimpleName()), itemForm(oCls, (Item) oCls.newInstance(), "ent.create", ""));
	}

	/** ent.create?cls=&Field=value... */
	public ACT.Status entityCreate() throws Exception
	{
		if (!canUpdate()) return denied();
		Class oCls = itemClass();
		Item oItem = (Item) oCls.newInstance();
		// The new item holds only the submitted fields before createRecord stores it.
		setFields(oCls, oItem);
		return withListLink(getACT().createRecord(oItem), oCls);
	}

	/** ent.view: the item classes (App parm ActItems) and what can be done with them */
	public ACT.Status entityView() throws Exception
	{
		StringBuilder oSB = new StringBuilder("<table class=standard>").append(row(ksHead, "Item", "GEK", "Description", "Actions"));
		ArrayList<Class> oClasses = itemClasses();
		for (Class oCls : oClasses)
		{
			// A throwaway instance supplies the GEK index and description.
			Item oItem = (Item) oCls.newInstance();
			String sRef = "&cls=" + oCls.getName();
			oSB.append(row(ksTD, oCls.getSimpleName(), oItem.getGekIndex(), ACT.esc(oItem.getGekDesc()),
				link("ent.list" + sRef, "List", false) + link("ent.creform" + sRef, "Create", false) + link("ent.reset" + sRef, "Reset", true)));
		}
		// Reset-all, like each per-class reset, asks for confirmation before the browser follows
		// the link.
		oSB.append("</table>").append(link("ent.reset.all", "Reset all items", true));
		return html(good(oClasses.size() + " item class(es)"), oSB.toString());
	}

	/** ent.list?cls= */
	public ACT.Status entityList() throws Exception
	{
		Class oCls = itemClass();
		// The items come from the returned status's oItems; that same status carries the page.
		ACT.Status oS = getACT().viewItems(oCls);
		ArrayList<Method[]> oFlds = fields(oCls);
		// The header uses the same oFlds list as the rows below, so columns stay aligned.
		StringBuilder oSB = new StringBuilder("<table class=standard><tr>").append(ksHead).append("ID</td>");
		for (Method[] oM : oFlds) oSB.append(ksHead).append(oM[0].getName().substring(3)).append("</td>");
		oSB.append(ksHead).append("Updated</td>").append(ksHead).append("Actions</td></tr>\r\n");
		for (Item oItem : oS.oItems)
		{
			// Edit and Delete links carry the class and the item ID.
			String sRef = "&cls=" + oCls.getName() + "&id=" + oItem.getGekID();
			oSB.append("<tr><td>").append(oItem.getGekID()).append("</td>");
			for (Method[] oM : oFlds) oSB.append(ksTD).append(ACT.esc(text(oCls, oM[0], oItem))).append("</td>");
			oSB.append(ksTD).append(picTS(oItem.getGekUpdateTS())).append("</td>").append(ksTD)
				.append(link("ent.edit" + sRef, "Edit", false)).append(link("ent.delete" + sRef, "Delete", true)).append("</td></tr>\r\n");
		}
		oSB.append("</table>").append(link("ent.creform&cls=" + oCls.getName(), "Create", false));
		return html(oS, oSB.toString());
	}

	/** ent.reset?cls=: removes all items of the class and restarts its IDs */
	public ACT.Status entityReset() throws Exception
	{
		if (!canUpdate()) return denied();
		// itemClass is resolved only after the permission check, so a denied request never touches
		// the class.
		return getACT().resetItems(itemClass());
	}

	/** ent.reset.all: ent.reset for every item class */
	public ACT.Status entityResetAll() throws Exception
	{
		if (!canUpdate()) return denied();
		ArrayList<String> oMsgs = new ArrayList<String>();
		// Keeps only the first message of each class's reset; the combined status is set GOOD with
		// one message per class.
		for (Class oCls : itemClasses()) oMsgs.add(getACT().resetItems(oCls).sMsgs[0]);
		return new ACT.Status().set(ACT.Status.kGOOD, oMsgs.toArray(new String[0]));
	}

	/** ent.edit?cls=&id= */
	public ACT.Status entityEdit() throws Exception
	{
		Class oCls = itemClass();
		// A missing or non-numeric id throws NumberFormatException.
		ACT.Status oS = getACT().readItemForUpdate(oCls, Integer.parseInt(getReqParm("id")));
		// A failed read returns its status, and its message, unchanged.
		if (!oS.isGOOD()) return oS;
		// The form carries the item ID and its raw update timestamp, which entityUpdate hands back
		// to updateItem with the edited item.
		return html(oS, itemForm(oCls, oS.oItem, "ent.update", hidden("id", oS.oItem.getGekID()) + hidden("uts", oS.oItem.getGekRawUTS())));
	}

	/** ent.update?cls=&id=&uts=&Field=value...: uts is the GekUpdateTS the form was made from */
	public ACT.Status entityUpdate() throws Exception
	{
		if (!canUpdate()) return denied();
		Class oCls = itemClass();
		// The item is read again, not rebuilt from the form, so fields missing from the request
		// keep their stored values.
		ACT.Status oS = getACT().readItemForUpdate(oCls, Integer.parseInt(getReqParm("id")));
		if (!oS.isGOOD()) return oS;
		setFields(oCls, oS.oItem);
		return withListLink(getACT().updateItem(oS.oItem, Long.parseLong(getReqParm("uts"))), oCls);
	}

	/** ent.delete?cls=&id= */
	public ACT.Status entityDelete() throws Exception
	{
		if (!canUpdate()) return denied();
		Class oCls = itemClass();
		return withListLink(getACT().removeItem(oCls, Integer.parseInt(getReqParm("id"))), oCls);
	}

	//==================================================================================================================
	//	Link tables
	//==================================================================================================================

	private static Class linkClass(String sCls) throws Exception { return "Variable".equals(sCls) ? ACT.Variable.class : Class.forName(sCls); }

	/** lnk.lnkform: the link table definition form (parameters par, kid, RelID, RelIDs, CreateTS, Who) */
	public ACT.Status formLinkTable() throws Exception
	{
		// Variable is the first option, so it is what both selects show by default; the same
		// option list fills both.
		StringBuilder oOpts = new StringBuilder("<option value=Variable>Variable</option>");
		for (Class oCls : itemClasses()) oOpts.append("<option value=").append(oCls.getName()).append('>').append(oCls.getSimpleName()).append("</option>");
		String sBody = "<table class=standard>" + row(ksHead, "Par.Entity", "Kid.Entity", "RelIDValue", "RelIDs", "CreateTS", "Who")
			+ row(ksTD, "<select name=par>" + oOpts + "</select>", "<select name=kid>" + oOpts + "</select>",
				"<input type=text value=0 name=RelID size=8 title='Relative ID or 0 if multiple'>",
				"<input type=checkbox name=RelIDs title='store each link&#39;s RelID (the Why column)'>",
				"<input type=checkbox name=CreateTS title='store the link&#39;s creation time'>",
				"<input type=checkbox name=Who title='store the link creator (always kept for Variable)'>") + "</table>";
		return html(good("Define a link table"), form("lnk.alloc", "", sBody, "Define"));
	}

	/** lnk.alloc?par=&kid=&RelID=[&RelIDs=on][&CreateTS=on][&Who=on]: par and kid are class names or Variable */
	public ACT.Status allocLinkTable() throws Exception
	{
		if (!canUpdate()) return denied();
		// RelID defaults to "0" and is trimmed; a value outside the short range throws
		// NumberFormatException.
		ACT.LinkReq oLR = new ACT.LinkReq(linkClass(getReqParm("par")), linkClass(getReqParm("kid")), Short.parseShort(getReqParm("RelID", "0").trim()));
		// A checkbox sends its parameter only when ticked, so presence is the flag.
		return html(getACT().allocLinkControlRecord(oLR, getReqParm("RelIDs") != null, getReqParm("CreateTS") != null, getReqParm("Who") != null),
			link("lnk.view", "View link tables", false));
	}

	/** lnk.view: every link table */
	public ACT.Status viewLinkTables() throws Exception
	{
		ACT.LinkControlRecord[] oLCRs = getACT().getLinkControlRecords();
		StringBuilder oSB = new StringBuilder("<table class=standard>")
			.append(row(ksHead, "Link table", "lid", "Parent", "Kid", "RelID", "RelIDs", "CreateTS", "Who", "Links", "Actions"));
		for (ACT.LinkControlRecord oLCR : oLCRs)
		{
			// Each row's List and Reset links carry the table's lid.
			String sRef = "&lid=" + oLCR.mLinkID;
			oSB.append(row(ksTD, ACT.esc(ACT.picLCR(oLCR)), oLCR.mLinkID, oLCR.sParClass, oLCR.sKidClass, oLCR.nRelID, oLCR.bRelIDs, oLCR.bCreateTS,
				oLCR.bWho, oLCR.oLinks.length, link("lnk.list" + sRef, "List", false) + link("lnk.reset" + sRef, "Reset", true)));
		}
		return html(good(oLCRs.length + " link table(s)"), oSB.append("</table>").toString());
	}

	private ACT.LinkControlRecord loadLCR(long mLinkID) throws Exception
	{
		ACT.Status oS = getACT().loadLinkControlRecord(mLinkID);
		// A failed load becomes an exception carrying the status's first message.
		if (!oS.isGOOD()) throw CU.e(oS.sMsgs[0]);
		return (ACT.LinkControlRecord) oS.oObj;
	}

	/** lnk.list?lid=: the links, with forms to insert one and add several */
	public ACT.Status viewLinks() throws Exception
	{
		long mLinkID = Long.parseLong(getReqParm("lid"));
		ACT.Link[] oLinks = getACT().getLinks(loadLCR(mLinkID));
		StringBuilder oSB = new StringBuilder("<table class=standard>").append(row(ksHead, "Parent", "Child", "Why", "Who", "StrKey", "Created", "Action"));
		for (ACT.Link oL : oLinks)
		{
			// The string key is URL-encoded because it is free text; the numeric parts go in as
			// they are.
			String sRef = "&lid=" + mLinkID + "&par=" + oL.nParent + "&kid=" + oL.nChild + "&why=" + oL.nWhy
				+ (oL.sStrKey == null ? "" : "&key=" + URLEncoder.encode(oL.sStrKey, "UTF-8"));
			// A create time of 0 shows as an empty cell.
			oSB.append(row(ksTD, oL.nParent, oL.nChild, oL.nWhy, ACT.esc(oL.sWho), ACT.esc(oL.sStrKey),
				oL.nCreateTS == 0 ? "" : picTS(ACT.getDateTS(oL.nCreateTS)), link("lnk.remove" + sRef, "Remove", true)));
		}
		oSB.append("</table>");
		// The insert form posts lid in a hidden field along with the five link parts.
		oSB.append(form("lnk.insert", hidden("lid", mLinkID), "<table class=standard>" + row(ksHead, "Parent", "Child", "Why", "Who", "StrKey")
			+ row(ksTD, input("par", ""), input("kid", ""), input("why", ""), input("who", ""), input("key", "")) + "</table>", "Insert"));
		// The add form takes many links at once, one per line, in the format addLinkEntries
		// splits.
		oSB.append(form("lnk.add", hidden("lid", mLinkID), "<br>Links, one a line: parent/child[/why[/who[/strkey]]], by ID or key value;"
			+ " who, for a Variable side, is the GEK index of the item's class<br>"
			+ "<textarea name=links rows=6 cols=60></textarea><br>", "Add"));
		return html(good(ACT.picLCR(mLinkID) + ": " + oLinks.length + " link(s)"), oSB.toString());
	}

	/** A link of the table from {parent, child, why, who, strkey}; parent and child are IDs or key values, why defaults to RelID */
	private ACT.Link makeLink(ACT.LinkControlRecord oLCR, String[] sParts) throws Exception
	{
		ACT.Link oL = new ACT.Link();
		oL.nParent = linkNode(oLCR.sParClass, sParts[0]);
		oL.nChild = linkNode(oLCR.sKidClass, part(sParts, 1));
		// With no why given, the table's RelID is used: "12/abc" gives parent 12, the child found
		// by key abc, and why = RelID.
		oL.nWhy = part(sParts, 2) == null ? oLCR.nRelID : Short.parseShort(part(sParts, 2));
		oL.sWho = part(sParts, 3);
		oL.sStrKey = part(sParts, 4);
		return oL;
	}

	/**
	 * An index past the end or a blank part gives null, so "5/7//bob" leaves why null (hence
	 * RelID) and sets who to bob.
	 */
	private static String part(String[] sParts, int i) { return i < sParts.length && sParts[i] != null && sParts[i].trim().length() > 0 ? sParts[i].trim() : null; }

	private int linkNode(String sCls, String sNode) throws Exception
	{
		// Parent and child cannot default, unlike the other parts.
		if (sNode == null) throw CU.e("Link parent and child are required");
		sNode = sNode.trim();
		// Text of digits with an optional minus is an ID as given; longer digit strings than an
		// int holds throw NumberFormatException.
		if (sNode.matches("-?\\d+")) return Integer.parseInt(sNode);
		// A Variable side has no item class to search, so a key cannot be resolved.
		if (linkClass(sCls) == ACT.Variable.class) throw CU.e("A Variable side takes an ID, not " + sNode);
		// Anything else is looked up as the key value of an item of the side's class, and that
		// item's GEK ID is used.
		ACT.Status oS = getACT().viewItemByKey(Class.forName(sCls), sNode);
		if (!oS.isGOOD()) throw CU.e(oS.sMsgs[0]);
		return oS.oItem.getGekID();
	}

	private ACT.Status modify(long mLinkID, ACT.Link[] oLinks) throws Exception
	{
		ACT.Status oS = getACT().modifyLinks(mLinkID, oLinks);
		StringBuilder oSB = new StringBuilder();
		// Shows each link's sMsg as it stands after the modifyLinks call, one per line.
		for (ACT.Link oL : oLinks) oSB.append(ACT.esc(oL.sMsg)).append("<br>");
		return html(oS, oSB + link("lnk.list&lid=" + mLinkID, "List links", false));
	}

	private ACT.Status linkEntry(boolean bRemove) throws Exception
	{
		if (!canUpdate()) return denied();
		long mLinkID = Long.parseLong(getReqParm("lid"));
		// Parameters map in order to parent, child, why, who and string key, just as one line of
		// the add form does.
		ACT.Link oL = makeLink(loadLCR(mLinkID), new String[] { getReqParm("par"), getReqParm("kid"), getReqParm("why"), getReqParm("who"), getReqParm("key") });
		// Insert and remove take the same path and differ only in this flag.
		oL.bRemove = bRemove;
		return modify(mLinkID, new ACT.Link[] { oL });
	}

	/** lnk.insert?lid=&par=&kid=[&why=][&who=][&key=] */
	public ACT.Status insertLinkEntry() throws Exception { return linkEntry(false); }

	/** lnk.remove?lid=&par=&kid=[&why=][&key=] */
	public ACT.Status removeLinkEntry() throws Exception { return linkEntry(true); }

	/** lnk.add?lid=&links=lines of parent/child[/why[/who[/strkey]]] */
	public ACT.Status addLinkEntries() throws Exception
	{
		if (!canUpdate()) return denied();
		long mLinkID = Long.parseLong(getReqParm("lid"));
		ACT.LinkControlRecord oLCR = loadLCR(mLinkID);
		ArrayList<ACT.Link> oLst = new ArrayList<ACT.Link>();
		// Splitting on runs of CR and LF handles CRLF line ends and drops blank lines; "3/4/2"
		// gives parent 3, child 4, why 2.
		for (String sLine : getReqParm("links", "").split("[\r\n]+")) if (sLine.trim().length() > 0) oLst.add(makeLink(oLCR, sLine.split("/")));
		return modify(mLinkID, oLst.toArray(new ACT.Link[0]));
	}

	/** lnk.reset?lid=: removes every link, keeping the table */
	public ACT.Status resetLinkTable() throws Exception
	{
		if (!canUpdate()) return denied();
		long mLinkID = Long.parseLong(getReqParm("lid"));
		// Every current link is read and flagged for removal, then sent to modifyLinks as one
		// batch; the link table record is kept.
		ACT.Link[] oLinks = getACT().getLinks(loadLCR(mLinkID));
		for (ACT.Link oL : oLinks) oL.bRemove = true;
		return modify(mLinkID, oLinks);
	}

	//==================================================================================================================
	//	Miscellaneous
	//==================================================================================================================

	/** pm.props: ACT uses the low-level datastore API, not a JDO PersistenceManager; this shows what it runs on */
	public ACT.Status pmfProperties() throws Exception
	{
		// Shows the class and type of the datastore service this code runs on.
		DatastoreService oDS = DatastoreServiceFactory.getDatastoreService();
		String sHTML = "<table class=standard>" + row(ksTD, "DatastoreService", oDS.getClass().getName())
			+ row(ksTD, "Datastore type", oDS.getDatastoreAttributes().getDatastoreType())
			+ row(ksTD, "Control record", ACT.getControlRecord() == null ? "none (virgin datastore)" : "present") + "</table>";
		return html(good("Datastore properties"), sHTML);
	}
}
