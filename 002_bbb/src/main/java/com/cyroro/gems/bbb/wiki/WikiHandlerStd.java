package com.cyroro.gems.bbb.wiki;

import be.devijver.wikipedia.Parser;
import be.devijver.wikipedia.SmartLinkResolver;
import be.devijver.wikipedia.Visitor;
import be.devijver.wikipedia.html.HtmlVisitor;
import be.devijver.wikipedia.parser.ast.AttributeList;

import com.cyroro.act.ACT;
import com.cyroro.act.Item;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.gdo.GdoSysWiki;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.utl.CU;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class WikiHandlerStd implements WikiHandler {

	/**
	 * Item model of the wiki pages. It is loaded on first use by the public entry points, and
	 * fetchItem and getItem dereference it, so it must be set before they run.
	 */
	GdoItemModel oIM;
	/**
	 * Handles for the Body, Title and Tags fields. loadModel assigns them on every call.
	 */
	ItemField oBIF;
	ItemField oTIF;
	ItemField oTAG;

	/**
	 * Visitor that writes a page as HTML into a StringWriter. It overrides links, headings, pre
	 * and literal blocks, and leaves the other markup to HtmlVisitor.
	 */
	public static class Custom extends HtmlVisitor {
		B3Req oR;
		WikiHandlerStd oWHS;
		StringWriter oW;
		/**
		 * These flags are set between startPre/endPre and startLiteral/endLiteral, and they decide
		 * how handleString ends each piece of text.
		 */
		boolean bInPre = false;
		boolean bInLit = false;
		
		boolean bCanEdit = false;
		int nToDoCount = 0;
		int nHdrCount = 0; // unlike todo, header count is unique through out the document to allow for page references

		public Custom(B3Req oR, WikiHandlerStd oWHS, Writer oW, boolean bCanEdit, SmartLinkResolver oSLR) {
			super(oW, oSLR);
			this.oR  = oR;
			this.oWHS = oWHS;
			this.oW = (StringWriter)oW; // kept as StringWriter so its buffer can be trimmed directly
			this.bCanEdit = bCanEdit;
		}

		public void startDocument() { /* NO OP */ }
		public void endDocument() { /* NO OP */ }

		@Override
		public void handleString(String s) {
			// Text inside a pre block gets no line break, so its whitespace stays exact. Literal
			// text gets an HTML comment with its length, and plain text ends with CRLF.
			if (s.length() == 0) return;
			if (!bInPre) {
				if (bInLit) {
					wrt(CU.escHtml(s) + "<!-- len=" + s.length() + " -->\n");
				} else {
					wrt(CU.escHtml(s) + "\r\n");
				}
			} else {
				wrt(CU.escHtml(s));
			}
		}

		// links may refer ~to items defined in Wiki OR perhaps other items in GEKKO!
		@Override
		public void startSmartLinkWithCaption(String sStr) {
			Item oItem = getItem(sStr);
			wrt(makeLink(sStr, oItem));
		}
		@Override
		public void endSmartLinkWithCaption() {
			wrt("\r\n</A>");
		}
		@Override
		public void handleSmartLinkWithoutCaption(String sStr) {
			Item oItem = getItem(sStr);
			wrt(makeLink(sStr, oItem));
			wrt(CU.escHtml(sStr));
			wrt("</a>");
		}
		// NORMAL Link stuff
		@Override
		public void startNormalLinkWithCaption(String sStr) {
			String sHref = xlateHref(sStr);
			wrt("<a target=_blank href='" + sHref + "'>");
		}
		@Override
		public void endNormalLinkWithCaption() {
			wrt("\r\n</a>");
		}
		@Override
		public void handleNormalLinkWithoutCaption(String sStr) {
			// A link starting with '%' becomes a numeric character reference, with no anchor. The
			// newline that handleString wrote before it is dropped so the character joins the text
			// before it.
			if (sStr.charAt(0) == '%') {
				StringBuffer oSB = oW.getBuffer();
				int nLen = oSB.length();
				if (nLen > 0) {
					if (oSB.charAt(nLen-1) == '\n') {
						oSB.setLength(nLen-1);
					}
				}
				// Two hex digits give at most 255, so 1000 plus the value is always four digits,
				// and dropping the first digit leaves three zero-padded decimal digits. For "%41":
				// 0x41 = 65, 1065 becomes "065", and the output is "&#065;".
				wrt("&#" + (1000+Integer.parseInt(sStr.substring(1, 3), 16)+"").substring(1) + ";"); // emit the hex escape as a zero-padded decimal character reference
			} else {
				wrt("<a target=_blank href='"+xlateHref(sStr)+"'>");
				wrt(CU.escHtml(sStr));
				wrt("</a>");
			}
		}
		@Override
		public void startPre() {
			wrt("\r\n<PRE>");
			bInPre = true;
		}
		@Override
		public void endPre() {
			wrt("\r\n</PRE>");
			bInPre = false;
		}
		@Override
		public void startLiteral() {
			wrt("\r\n<Pre>");
			bInLit = true;
		}
		@Override
		public void endLiteral() {
			wrt("\r\n</Pre>");
			bInLit = false;
		}
		
		/**
		 * Write errors are swallowed, so an append failure only leaves the output short.
		 */
		void wrt(String sStr) {
			try {
				oW.append(sStr);
			} catch (Exception oE) {
			}
		}
		String makeLink(String sStr, Item oItem) {
			if (oItem != null) {
				return oWHS.emitExistsLink(oItem, null);
			} else {
				nToDoCount++;
				return oWHS.emitToDoLink(sStr, nToDoCount, bCanEdit);
			}
		}
		Item getItem(String sKey) {
			try {
				return oR.fetch(Class.forName(oWHS.oIM.getItemClass()), sKey.replace(' ', '_'));
			} catch (Exception oE) {
				oR.log4j("Exception "+oE);
				return null;
			}
		}
		
		@Override
		public void startHeading1() {
			// The named anchor is written before the heading tag that HtmlVisitor opens.
			startHeading(1);
			super.startHeading1();
		}
		@Override
		public void startHeading2() {
			startHeading(2);
			super.startHeading2();
		}
		@Override
		public void startHeading3() { 
			startHeading(3);
			super.startHeading3();
		}
		@Override
		public void startHeading4() { 
			startHeading(4);
			super.startHeading4();
		}
		@Override
		public void startHeading5() { 
			startHeading(5);
			super.startHeading5();
		}
		@Override
		public void startHeading6() { 
			startHeading(6);
			super.startHeading6();
		}
		void startHeading(int nLev) { 
			// The count runs across all levels. For example, a level-1 heading then a level-2
			// heading give hdr-1-0 and hdr-2-1, and emitChapter rebuilds these same names from
			// each heading's list index.
			wrt("<a name=hdr-"+nLev+"-"+nHdrCount+">"); 
			nHdrCount++; 
		}
		
		String xlateHref(String sStr) {
			// hook for href translation: the href as an attribute value; a scheme other than http(s), ftp or mailto (a script) links nowhere
			if (sStr.trim().matches("(?s)[^/?#]*:.*") && !sStr.matches("(?i)(https?|ftp|mailto):.*")) return "#";
			return CU.escHtml(sStr);
		}
	}

	/**
	 * Visitor in which every callback does nothing. The collecting visitors extend it and override
	 * only the events they need.
	 */
	public static class VoidCustom implements Visitor {
		WikiHandlerStd oWHS;
		B3Req oR;
		boolean bCanEdit = false;
		
		public VoidCustom(B3Req oR, WikiHandlerStd oWHS, boolean bCanEdit) {
			this.oR  = oR;
			this.oWHS = oWHS;
			this.bCanEdit = bCanEdit;   
		}
		
		@Override
		public void endBold() { /* NO OP */ }
		@Override
		public void endCaption() { /* NO OP */ }
		@Override
		public void endDocument() { /* NO OP */ }
		@Override
		public void endHeading1() { /* NO OP */ }
		@Override
		public void endHeading2() { /* NO OP */ }
		@Override
		public void endHeading3() { /* NO OP */ }
		@Override
		public void endHeading4() { /* NO OP */ }
		@Override
		public void endHeading5() { /* NO OP */ }
		@Override
		public void endHeading6() { /* NO OP */ }
		@Override
		public void endIndent() { /* NO OP */ }
		@Override
		public void endItalics() { /* NO OP */ }
		@Override
		public void endLiteral() { /* NO OP */ }
		@Override
		public void endNormalLinkWithCaption() { /* NO OP */ }
		@Override
		public void endOrderedList() { /* NO OP */ }
		@Override
		public void endOrderedListItem() { /* NO OP */ }
		@Override
		public void endParagraph() { /* NO OP */ }
		@Override
		public void endPre() { /* NO OP */ }
		@Override
		public void endSmartLinkWithCaption() { /* NO OP */ }
		@Override
		public void endTable() { /* NO OP */ }
		@Override
		public void endTableData() { /* NO OP */ }
		@Override
		public void endTableHeader() { /* NO OP */ }
		@Override
		public void endTableRecord() { /* NO OP */ }
		@Override
		public void endUnorderedList() { /* NO OP */ }
		@Override
		public void endUnorderedListItem() { /* NO OP */ }
		@Override
		public void handleNormalLinkWithoutCaption(String sStr) { /* NO OP */ }
		@Override
		public void handleNowiki(String nowiki) { /* NO OP */ }
		@Override
		public void handleSmartLinkWithoutCaption(String sStr) { /* NO OP */ }
		@Override
		public void handleString(String s) { /* NO OP */ }
		@Override
		public void startBold() { /* NO OP */ }
		@Override
		public void startCaption(AttributeList captionOptions) { /* NO OP */ }
		@Override
		public void startDocument() { /* NO OP */ }
		@Override
		public void startHeading1() { /* NO OP */ }
		@Override
		public void startHeading2() { /* NO OP */ }
		@Override
		public void startHeading3() { /* NO OP */ }
		@Override
		public void startHeading4() { /* NO OP */ }
		@Override
		public void startHeading5() { /* NO OP */ }
		@Override
		public void startHeading6() { /* NO OP */ }
		@Override
		public void startIndent() { /* NO OP */ }
		@Override
		public void startItalics() { /* NO OP */ }
		@Override
		public void startLiteral() { /* NO OP */ }
		@Override
		public void startNormalLinkWithCaption(String sStr) { /* NO OP */ }
		@Override
		public void startOrderedList() { /* NO OP */ }
		@Override
		public void startOrderedListItem() { /* NO OP */ }
		@Override
		public void startParagraph() { /* NO OP */ }
		@Override
		public void startPre() { /* NO OP */ }
		@Override
		public void startSmartLinkWithCaption(String sStr) { /* NO OP */ }
		@Override
		public void startTable(AttributeList tableOptions) { /* NO OP */ }
		@Override
		public void startTableData(AttributeList options) { /* NO OP */ }
		@Override
		public void startTableHeader(AttributeList options) { /* NO OP */ }
		@Override
		public void startTableRecord(AttributeList rowOptions) { /* NO OP */ }
		@Override
		public void startUnorderedList() { /* NO OP */ }
		@Override
		public void startUnorderedListItem() { /* NO OP */ }
	}
	/**
	 * Records each heading's level and text in order into oLst. When oChaps is set, it also
	 * gathers the pages this page links to that are tagged as its chapters.
	 */
	public static class TOCCustom extends VoidCustom {
		class Header {
			int nLev;
			String sLine = "";
			public Header(int nLev) {
				this.nLev = nLev;
			}
		}
		/**
		 * Header entries in document order; a heading's index here is the n in its hdr-level-n
		 * anchor.
		 */
		ArrayList oLst = new ArrayList();
		/**
		 * This list stays null for a single chapter's scan, so addChapter does nothing there and
		 * the TOC is only one level deep.
		 */
		ArrayList oChaps = null;
		/**
		 * Set only while inside a heading; handleString uses it to know whether text belongs to a
		 * heading.
		 */
		Header oHdr;
		
		public TOCCustom(B3Req oR, WikiHandlerStd oWHS, boolean bCanEdit) {
			super(oR, oWHS, bCanEdit);
		}

		@Override
		public void startHeading1() { startHeading(1); }
		@Override
		public void startHeading2() { startHeading(2); }
		@Override
		public void startHeading3() { startHeading(3); }
		@Override
		public void startHeading4() { startHeading(4); }
		@Override
		public void startHeading5() { startHeading(5); }
		@Override
		public void startHeading6() { startHeading(6); }
		@Override
		public void endHeading1() { endHeading(); }
		@Override
		public void endHeading2() { endHeading(); }
		@Override
		public void endHeading3() { endHeading(); }
		@Override
		public void endHeading4() { endHeading(); }
		@Override
		public void endHeading5() { endHeading(); }
		@Override
		public void endHeading6() { endHeading(); }

		void startHeading(int nLev) { 
			oHdr = new Header(nLev);
			oLst.add(oHdr);
		}
		void endHeading() { 
			oHdr = null; 
		}
		@Override
		public void handleString(String s) {
			if (oHdr == null) return;
			// A heading may come in several string events, so each one is appended.
			oHdr.sLine += s;
		}
		
		// links may refer ~to items defined in Wiki OR perhaps other items in GEKKO!
		@Override
		public void startSmartLinkWithCaption(String sStr) {
			String sKey = sStr.replace(' ', '_');
			Item oItem = oWHS.fetchItem(oR, sKey);
			if (oItem != null) {
				addChapter(oItem, sKey);
			}
		}
		@Override
		public void handleSmartLinkWithoutCaption(String sStr) {
			if (sStr.charAt(0) == '%') {
				// Why did you come here?!? We should not have caught this
				return;
			}
			String sKey = sStr.replace(' ', '_');
			Item oItem = oWHS.fetchItem(oR, sKey);
			if (oItem != null) {
				addChapter(oItem, sKey);
			}
		}
		void addChapter(Item oItem, String sKey) {
			// The trailing space lets a tag that is exactly ":key" match. With key "Intro", the
			// tag ":Intro draft" matches, but ":Introduction" does not, because the character
			// after ":Intro" is not a space.
			if (oChaps == null) return; // we are building a single chapter
			try {
				// see if tag starts with ":"+sKey+" "
				String sTag = (oWHS.oTAG.getValue(5, oWHS.oIM, oItem)) + " ";
				boolean bLoaded = false;
				if (sTag.startsWith(":" + sKey + " ")) {
					// add this to set if not already or dup
					int iMax = oChaps.size();
					// Pages are compared by GekID, so a chapter linked many times is listed once,
					// at the place of its first link.
					for (int i=0; i < iMax; i++) {
						Item oI = (Item)oChaps.get(i);
						if (oI.getGekID() == oItem.getGekID()) {
							bLoaded = true;
							break;
						}
					}
					if (!bLoaded) {
						oChaps.add(oItem);
					}
				}
			} catch (Exception oE) {
			}
		}
	}
	/**
	 * Gathers, across all pages, the link targets that have no page. Each target maps to the links
	 * back to the pages that use it.
	 */
	public static class ToDoCustom extends VoidCustom {
		HashMap oMap;
		Item oItem;
		int nCount;
		/**
		 * A TreeMap, so emit lists the missing targets sorted by key.
		 */
		TreeMap oToDo = new TreeMap();
		
		public ToDoCustom(B3Req oR, WikiHandlerStd oWHS, boolean bCanEdit, HashMap oMap) {
			super(oR, oWHS, bCanEdit);
			this.oMap = oMap;
		}

		// links may refer ~to items defined in Wiki OR perhaps other items in GEKKO!
		@Override
		public void startSmartLinkWithCaption(String sStr) {
			String sKey = sStr.replace(' ', '_');
			Item oItem = (Item)oMap.get(sKey);
			if (oItem == null) {
				addToDo(sKey);
			} 
		}
		@Override
		public void handleSmartLinkWithoutCaption(String sStr) {
			if (sStr.charAt(0) == '%') {
				// Why did you come here?!? We should not have caught this
				return;
			}
			String sKey = sStr.replace(' ', '_');
			Item oItem = (Item)oMap.get(sKey);
			if (oItem == null) {
				addToDo(sKey);
			} 
		}
		void addToDo(String sKey) {
			ArrayList oLst = (ArrayList)oToDo.get(sKey);
			if (oLst == null) {
				oLst = new ArrayList();
				oToDo.put(sKey, oLst);
			}
			nCount++;
			String sRef = "todo"+nCount;
			// Uses the oItem field (the page being scanned), not the missing target, so the link
			// points back to where the target is used.
			String sLink = oWHS.emitExistsLink(oItem, sRef) + CU.escHtml(oItem.getGekKeyValue()) + "</a>"; 
			oLst.add(sLink);
		}
		String emit() {
			StringBuffer oSB = new StringBuffer();
			oSB.append("\r\n<div id=wiki><p>Number wikilinks not yet created:" + oToDo.size() + "</p>");
			oSB.append("\r\n<table class=standard>");
			oSB.append("\r\n<tr><td class=head>ToDo</td><td class=head>Used In</td></tr>");
			// Iterator using Map.Entry
			Iterator oI = oToDo.entrySet().iterator();

			while (oI.hasNext()) {
				Map.Entry oE = (Map.Entry) oI.next();
				String sKey = (String)oE.getKey();
				ArrayList oLst = (ArrayList)oE.getValue();
			   oSB.append("\r\n<tr><td>");
			   oSB.append(oWHS.emitToDoLink(sKey, 0, bCanEdit) + CU.escHtml(sKey) + "</a>");
			   oSB.append("</td><td>");
			   int iMax = oLst.size();
			   for (int i=0; i < iMax; i++) {
				   if (i > 0) {
					   oSB.append("<br>");
				   }
				   oSB.append(oLst.get(i));
			   }
			   oSB.append("</td></tr>");
			}
			oSB.append("\r\n</table></div>");		
			return oSB + "";
		}
	}
	@Override
	public String getBody(B3Req oR) throws Exception {
		// The model is loaded on first use, and this also fills the field handles used below.
		if (oIM == null) {
			oIM = loadModel(oR);
		}
		// A null wiki word lets getItem take the page from the request parameters.
		Item oItem = getItem(oR, null);
		String sStr = oBIF.getValue(5, oIM, oItem);
		return parse(oR, sStr);
	}
	@Override
	public String getHeader(B3Req oR) throws Exception {
		if (oIM == null) {
			oIM = loadModel(oR);
		}
		Item oItem = getItem(oR, null);
		String sPage = oItem.getGekKeyValue();
		String sTitle = oTIF.getValue(5, oIM, oItem);
		return CU.escHtml(sPage + " - " + sTitle);
	}
	
	@Override
	public void prime(B3Req oR) throws Exception {
		if (oIM == null) {
			oIM = loadModel(oR);
		}
		getItem(oR, null);
	}
	@Override
	public void prime(B3Req oR, String sWikiWord) throws Exception {
		if (oIM == null) {
			oIM = loadModel(oR);
		}
		getItem(oR, sWikiWord);
	}
	@Override
	public String emitSpecial(B3Req oR) throws Exception {
		// A missing op becomes the text "null", which matches no branch and reaches the fallback
		// message.
		String sOp = oR.getReqParm("op", "null");
		if (sOp.equals("TODO")) {
			return generateToDo(oR);
		} else if (sOp.equals("PAGELIST")) {
			return generatePageList(oR);
		} else if (sOp.equals("TOC")) {
			return generateTOC(oR);
		}
		return "emit special op="+CU.escHtml(oR.getReqParm("op"))+" not implemented";
	}
	String generateTOC(B3Req oR) throws Exception {
		if (oIM == null) {
			oIM = loadModel(oR);
		}
		Item oItem = getItem(oR, null);
		String sStr = oBIF.getValue(5, oIM, oItem);

		// alright, parse and find matching TAGS
		TOCCustom oTOC = new TOCCustom(oR, this, oR.getCanEdit());
		oTOC.oChaps = new ArrayList();
		new Parser().withVisitor(sStr, oTOC);
		
		StringBuffer oSB = new StringBuffer();
		oSB.append("<h1>Table of Contents</h1>\r\n");
		oSB.append(emitChapter(oTOC, oItem));
		
		int iMax = oTOC.oChaps.size();
		for (int i=0; i < iMax; i++) {
			oItem = (Item)oTOC.oChaps.get(i);
			// A new visitor per chapter keeps each chapter's heading list and index numbering
			// separate. Its chapter list stays null, so nested chapters are not followed.
			TOCCustom oTOC2 = new TOCCustom(oR, this, oR.getCanEdit());
			sStr = oBIF.getValue(5, oIM, oItem);
			new Parser().withVisitor(sStr, oTOC2);
			oSB.append("<br>");
			oSB.append(emitChapter(oTOC2, oItem));
		}
		
		return oSB + "";
	}
	String emitChapter(TOCCustom oTOC, Item oItem) throws Exception {
		StringBuffer oSB = new StringBuffer();
		oSB.append(emitExistsLink(oItem, null));
		oSB.append(CU.escHtml(oItem.getGekKeyValue().replace('_', ' ')));
		// The item's key is shown with underscores turned back into spaces, and its title follows.
		oSB.append(" - " + CU.escHtml(oTIF.getValue(5, oIM, oItem)));
		oSB.append("</a><br>\r\n");
		int iMax = oTOC.oLst.size();
		for (int i=0; i < iMax; i++) {
			TOCCustom.Header oHdr = (TOCCustom.Header)oTOC.oLst.get(i);
			// should be an anchor from hdr-oHdr.nLev - i
			oSB.append(emitExistsLink(oItem, "hdr-"+oHdr.nLev+"-"+i));
			oSB.append("&nbsp;&nbsp;&nbsp;&nbsp;" + CU.escHtml(oHdr.sLine.trim()) + "</a><br>\r\n");
		}
		return oSB + "";
	}

	String generateToDo(B3Req oR) throws Exception {
		ACT.Status oS = oR.getACT().viewItems(GdoSysWiki.class);
		if (!oS.isGOOD()) {
			return "page fetch failed "+oS.emitStatus();
		}
		// The local model is used for reading values. The call also sets the field handles that
		// oBIF uses below.
		GdoItemModel oIM = loadModel(oR);
		// we want a hash of each items key
		HashMap oMap = new HashMap();
		int iMax = oS.oItems.length;
		for (int i=0; i < iMax; i++) {
			Item oItem = oS.oItems[i];
			// If two pages share a key, the later one wins.
			oMap.put(oItem.getGekKeyValue(), oItem);
		}
		
		// now: traverse these items to collect ToDos...
		ToDoCustom oTDC = new ToDoCustom(oR, this, oR.getCanEdit(), oMap);
		iMax = oS.oItems.length;
		for (int i=0; i < iMax; i++) {
			Item oItem = oS.oItems[i];
			oTDC.oItem = oItem;
			oTDC.nCount = 0;
			String sText = oBIF.getValue(5, oIM, oItem);
			new Parser().withVisitor(sText, oTDC);
		}
		return oTDC.emit();
	}
	// build a list of pages
	String generatePageList(B3Req oR) throws Exception {
		boolean bCanEdit = oR.getCanEdit();
		ACT.Status oS = oR.getACT().viewItems(GdoSysWiki.class);
		if (!oS.isGOOD()) {
			return "page fetch failed "+oS.emitStatus();
		}
		GdoItemModel oIM = loadModel(oR);
		// we want a hash of each items key
		TreeMap oMap = new TreeMap();
		int iMax = oS.oItems.length;
		for (int i=0; i < iMax; i++) {
			Item oItem = oS.oItems[i];
			oMap.put(oItem.getGekKeyValue(), oItem);
		}

		StringBuffer oSB = new StringBuffer();
		oSB.append("\r\n<div id=wiki><p>Number wikilinks created:" + oMap.size() + "</p>");
		oSB.append("\r\n<table class=standard>");
		oSB.append("\r\n<tr><td class=head>Action</td><td class=head>Link</td><td class=head>Title</td><td class=head>TAGS</td></tr>");
		Iterator oI = oMap.entrySet().iterator();
		while (oI.hasNext()) {
			Map.Entry oE = (Map.Entry) oI.next();
		   Item oItem = (Item)oE.getValue();
		   oSB.append("\r\n<tr><td>");
		   // The edit link uses the numeric GekID, which getItem reads back from the ww parameter.
		   oSB.append("<a href='load.wikiedit?ww="+oItem.getGekID()+"'"+canUpdate(bCanEdit)+">edit</a>");
		   oSB.append("</td><td>");
		   oSB.append(emitExistsLink(oItem, null) + CU.escHtml(oItem.getGekKeyValue()) + "</a>");
		   oSB.append("</td><td>");
		   oSB.append(CU.escHtml(oTIF.getValue(5, oIM, oItem)));
		   oSB.append("</td><td>");
		   oSB.append(CU.escHtml(oTAG.getValue(5, oIM, oItem)));
		   oSB.append("</td></tr>");
		}
		oSB.append("\r\n</table></div>");		
		return oSB + "";
	}
	GdoItemModel loadModel(B3Req oR) throws Exception {
		// The model is looked up by the fixed name "GdoSysWiki". The three handles are then
		// reassigned, and every Body, Title and Tags read depends on them.
		GdoItemModel oIM = (GdoItemModel)oR.fetch(GdoItemModel.class, "GdoSysWiki");
		oBIF = ItemField.findItemField(oIM, "Body");
		oTIF = ItemField.findItemField(oIM, "Title");
		oTAG = ItemField.findItemField(oIM, "Tags");
		return oIM;
	}
	String parse(B3Req oR, String sText) throws Exception {
		StringWriter oSW = new StringWriter();
		// A null link resolver is passed, and smart links are resolved by Custom itself.
		Visitor oVis = new Custom(oR, this, oSW, oR.getCanEdit(), null);
		new Parser().withVisitor(sText, oVis);

		oSW.flush();
		return oSW + "";
	}
	/**
	 * Like getItem, but it gives null on any failure instead of throwing. The TOC scan relies on
	 * this to skip links to missing pages.
	 */
	Item fetchItem(B3Req oR, String sWikiWord) {
		try {
			return oR.fetch(Class.forName(oIM.getItemClass()), sWikiWord);
		} catch (Exception oE) {
			return null;
		}
	}
	Item getItem(B3Req oR, String sWikiWord) throws Exception {
		// The page is chosen in this order: a numeric ww id; then the given wiki word; then the WW
		// parameter with spaces turned into underscores; and finally the home page, found from
		// sequence 1.
		String sGekID = oR.getReqParm("ww");
		Item oPage = null;
		if (sGekID == null) {
			// for wiki, we expect a WW
			if (sWikiWord == null) {
				sWikiWord = oR.getReqParm("WW");
				if (sWikiWord != null) {
					sWikiWord = sWikiWord.replace(' ', '_');
				}
			}
			if (sWikiWord != null) {
				oPage = oR.fetch(Class.forName(oIM.getItemClass()), sWikiWord);
			} else {
				// if we have no WW, see if the home page exists (one based since this should be a sequence)
				Item oItem = (Item)Class.forName(oIM.getItemClass()).newInstance(); 
				int nGekID = ACT.formatSeq(oItem, 1);
				oPage = oR.fetch(oItem.getClass(), nGekID);
			}
		} else {
			// A ww value that is not a number throws NumberFormatException to the caller.
			oPage = oR.fetch(Class.forName(oIM.getItemClass()), Integer.parseInt(sGekID));
		}
		// The chosen page, even a null one, and the model are stored on the request for later use.
		oR.setWikiPage(oPage);
		oR.setWikiModel(oIM);
		return oPage;
	}
	
	String emitExistsLink(Item oItem, String sRef) {
		if (sRef == null) {
			sRef = "";
		} else {
			sRef = "#"+sRef;
		}
		String sTitle = "";
		// add TITLE for popup
		if (oTIF != null) {
			try {
				String sT = oTIF.getValue(5, oIM, oItem);
				if (sT != null) {
					// The attribute is single-quoted, so apostrophes in the title are replaced
					// with spaces.
					sTitle = " title='" + sT.replace('\'', ' ') + "'";
				}
			} catch (Exception oE) {			
			}
		}
		// Only the opening tag is returned. The caller adds the link text and the closing tag.
		return "<A"+sTitle+" class=wikilink href='load.syswiki?ww="+oItem.getGekID()+sRef+"'>";
	}
	// emit a ToDo link based on credentials
	String emitToDoLink(String sStr, int nCount, boolean bCanUpdate) {
		// The named opening anchor points to the page-creation action for the target, with spaces
		// turned into underscores. The edit class or click handler comes from canUpdate.
		return "<a name=todo"+nCount+" href='load.wikinew?WW="+CU.escHtml(sStr.replace(' ', '_'))+"' " + canUpdate(bCanUpdate) +">";
	}
	// Based on whether current user can update, emit
	//  (a) a class value that will highlight with the right color
	//  (b) an onClick value that will generate a userMessage
	String canUpdate(boolean bCanUpdate) {
		if (bCanUpdate) {
			return "class=wikiedit";
		} 
		return "class=no-wikiedit onClick='return BBB.noWikiUpdate();'";
	}
}
