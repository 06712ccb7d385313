// Stand-in for be.devijver.wikipedia, written for this project from its callers
// (com.cyroro.gems.bbb.wiki.WikiHandlerStd); not a copy of the original library.

package be.devijver.wikipedia;

import be.devijver.wikipedia.parser.ast.AttributeList;

import java.util.ArrayList;
import java.util.List;

/**
 * A small line-based wiki-markup parser that reports what it finds to a {@link Visitor}.
 * Blocks: headings (= .. ======), paragraphs (blank-line separated), ordered (#) and
 * unordered (*) lists nested by repeated marks, indent (:), literal lines (leading space),
 * &lt;pre&gt; (may span lines) and tables ({| |+ |- | ! |} with || and !! on one line).
 * Inline: ''' bold, '' italics, [[Dest]], [[Dest|caption]], [url caption], [url], &lt;nowiki&gt;.
 */
public class Parser
{
   private Visitor oV;
   private StringBuilder oPara;     // text of the open paragraph, null when none is open
   private String sListMarks;       // one '#' or '*' per open list level, outermost first
   private boolean bLiteral;
   private boolean bTable;
   private boolean bRow;
   private char cCell;              // open cell: 'd' data, 'h' header, 'c' caption, 0 none
   private StringBuilder oCell;     // text of the open cell

   public Parser()
   {
   }

   public void withVisitor(String sText, Visitor oVisitor)
   {
      oV = oVisitor;
      oPara = null;
      sListMarks = "";
      bLiteral = false;
      bTable = false;
      bRow = false;
      cCell = 0;
      oCell = null;
      String sAll = (sText == null) ? "" : sText.replace("\r\n", "\n").replace('\r', '\n');
      String[] aLines = sAll.split("\n", -1);
      oV.startDocument();
      int i = 0;
      while (i < aLines.length) {
         i = line(aLines, i);
      }
      closeBlocks();
      closeTable();
      oV.endDocument();
   }

   // handles line i (and more for <pre>); returns the index of the next line to handle
   private int line(String[] aLines, int i)
   {
      String sLine = aLines[i];
      String sTrim = sLine.trim();
      if (oPara != null && openNowiki(oPara.toString())) {
         oPara.append('\n').append(sLine);
      } else if (bTable) {
         tableLine(sTrim);
      } else if (sTrim.length() == 0) {
         closeBlocks();
      } else if (sTrim.startsWith("{|")) {
         closeBlocks();
         bTable = true;
         oV.startTable(new AttributeList(sTrim.substring(2)));
      } else if (at(sLine, 0, "<pre>")) {
         closeBlocks();
         return pre(aLines, i);
      } else if (sLine.charAt(0) == '=' && heading(sTrim)) {
         // heading() has reported it
      } else if (sLine.charAt(0) == '*' || sLine.charAt(0) == '#') {
         listLine(sLine);
      } else if (sLine.charAt(0) == ':') {
         closeBlocks();
         int nLev = run(sLine, 0, ':');
         for (int k = 0; k < nLev; k++) {
            oV.startIndent();
         }
         inline(sLine.substring(nLev).trim());
         for (int k = 0; k < nLev; k++) {
            oV.endIndent();
         }
      } else if (sLine.charAt(0) == ' ') {
         closeParagraph();
         closeLists(0);
         if (!bLiteral) {
            oV.startLiteral();
            bLiteral = true;
         }
         oV.handleString(sLine.substring(1));
      } else {
         closeLists(0);
         closeLiteral();
         if (oPara == null) {
            oPara = new StringBuilder(sLine);
         } else {
            oPara.append('\n').append(sLine);
         }
      }
      return i + 1;
   }

   private boolean heading(String sTrim)
   {
      int nLead = run(sTrim, 0, '=');
      int nTrail = 0;
      while (nTrail < sTrim.length() - nLead && sTrim.charAt(sTrim.length() - 1 - nTrail) == '=') {
         nTrail++;
      }
      int nLev = Math.min(Math.min(nLead, nTrail), 6);
      String sHead = (nLev == 0) ? "" : sTrim.substring(nLev, sTrim.length() - nLev).trim();
      if (sHead.length() == 0) {
         return false;
      }
      closeBlocks();
      switch (nLev) {
         case 1: oV.startHeading1(); inline(sHead); oV.endHeading1(); break;
         case 2: oV.startHeading2(); inline(sHead); oV.endHeading2(); break;
         case 3: oV.startHeading3(); inline(sHead); oV.endHeading3(); break;
         case 4: oV.startHeading4(); inline(sHead); oV.endHeading4(); break;
         case 5: oV.startHeading5(); inline(sHead); oV.endHeading5(); break;
         default: oV.startHeading6(); inline(sHead); oV.endHeading6(); break;
      }
      return true;
   }

   private void listLine(String sLine)
   {
      closeParagraph();
      closeLiteral();
      int nLev = 0;
      while (nLev < sLine.length() && (sLine.charAt(nLev) == '*' || sLine.charAt(nLev) == '#')) {
         nLev++;
      }
      String sMarks = sLine.substring(0, nLev);
      int nSame = 0;
      while (nSame < nLev && nSame < sListMarks.length() && sListMarks.charAt(nSame) == sMarks.charAt(nSame)) {
         nSame++;
      }
      closeLists(nSame);
      if (nSame == nLev) {
         listItem(sMarks.charAt(nLev - 1), false);
         listItem(sMarks.charAt(nLev - 1), true);
      }
      for (int k = nSame; k < nLev; k++) {
         list(sMarks.charAt(k), true);
         listItem(sMarks.charAt(k), true);
      }
      sListMarks = sMarks;
      inline(sLine.substring(nLev).trim());
   }

   private void list(char cMark, boolean bStart)
   {
      if (cMark == '#') {
         if (bStart) oV.startOrderedList(); else oV.endOrderedList();
      } else {
         if (bStart) oV.startUnorderedList(); else oV.endUnorderedList();
      }
   }

   private void listItem(char cMark, boolean bStart)
   {
      if (cMark == '#') {
         if (bStart) oV.startOrderedListItem(); else oV.endOrderedListItem();
      } else {
         if (bStart) oV.startUnorderedListItem(); else oV.endUnorderedListItem();
      }
   }

   // closes open list levels deeper than nDepth
   private void closeLists(int nDepth)
   {
      for (int k = sListMarks.length() - 1; k >= nDepth; k--) {
         listItem(sListMarks.charAt(k), false);
         list(sListMarks.charAt(k), false);
      }
      if (sListMarks.length() > nDepth) {
         sListMarks = sListMarks.substring(0, nDepth);
      }
   }

   private void closeParagraph()
   {
      if (oPara != null) {
         String sPara = oPara.toString();
         oPara = null;
         oV.startParagraph();
         inline(sPara);
         oV.endParagraph();
      }
   }

   private void closeLiteral()
   {
      if (bLiteral) {
         oV.endLiteral();
         bLiteral = false;
      }
   }

   private void closeBlocks()
   {
      closeParagraph();
      closeLists(0);
      closeLiteral();
   }

   // <pre> at the start of line i, up to </pre> (outside <nowiki>) or the end of the text
   private int pre(String[] aLines, int i)
   {
      StringBuilder oSB = new StringBuilder(aLines[i]);
      for (int k = i + 1; k < aLines.length; k++) {
         oSB.append('\n').append(aLines[k]);
      }
      String sRest = oSB.toString();
      int j = 5;
      int nEnd = -1;
      while (j < sRest.length() && nEnd < 0) {
         if (at(sRest, j, "<nowiki>")) {
            int nClose = find(sRest, "</nowiki>", j + 8);
            j = (nClose < 0) ? sRest.length() : nClose + 9;
         } else if (at(sRest, j, "</pre>")) {
            nEnd = j;
         } else {
            j++;
         }
      }
      String sBody = sRest.substring(5, (nEnd < 0) ? sRest.length() : nEnd);
      oV.startPre();
      j = 0;
      while (j < sBody.length()) {
         int nOpen = find(sBody, "<nowiki>", j);
         String sPlain = sBody.substring(j, (nOpen < 0) ? sBody.length() : nOpen);
         if (sPlain.trim().length() > 0) {
            oV.handleString(sPlain);
         }
         if (nOpen < 0) {
            break;
         }
         int nClose = find(sBody, "</nowiki>", nOpen + 8);
         oV.handleNowiki(sBody.substring(nOpen + 8, (nClose < 0) ? sBody.length() : nClose));
         j = (nClose < 0) ? sBody.length() : nClose + 9;
      }
      oV.endPre();
      if (nEnd < 0) {
         return aLines.length;
      }
      // continue with whatever follows </pre> on its line
      int nLine = i;
      for (int k = 0; k < nEnd; k++) {
         if (sRest.charAt(k) == '\n') {
            nLine++;
         }
      }
      int nLineEnd = sRest.indexOf('\n', nEnd);
      String sAfter = sRest.substring(nEnd + 6, (nLineEnd < 0) ? sRest.length() : nLineEnd);
      if (sAfter.trim().length() == 0) {
         return nLine + 1;
      }
      aLines[nLine] = sAfter.trim();
      return nLine;
   }

   private void tableLine(String sTrim)
   {
      if (sTrim.startsWith("|}")) {
         closeTable();
      } else if (sTrim.startsWith("|+")) {
         closeCell();
         openCell('c', sTrim.substring(2));
      } else if (sTrim.startsWith("|-")) {
         closeCell();
         closeRow();
         oV.startTableRecord(new AttributeList(sTrim.substring(1 + run(sTrim, 1, '-'))));
         bRow = true;
      } else if (sTrim.startsWith("|") || sTrim.startsWith("!")) {
         closeCell();
         if (!bRow) {
            oV.startTableRecord(new AttributeList(""));
            bRow = true;
         }
         char cKind = (sTrim.charAt(0) == '!') ? 'h' : 'd';
         List<String> oCells = splitCells(sTrim.substring(1), cKind == 'h');
         for (int n = 0; n < oCells.size(); n++) {
            closeCell();
            openCell(cKind, oCells.get(n));
         }
      } else if (oCell != null) {
         if (sTrim.length() > 0) {
            oCell.append('\n').append(sTrim);
         }
      } else if (sTrim.length() > 0) {
         inline(sTrim);
      }
   }

   // a cell is "text" or "attributes | text"
   private void openCell(char cKind, String sRaw)
   {
      int nBar = findOutside(sRaw, "|", 0);
      AttributeList oAttrs = new AttributeList((nBar < 0) ? "" : sRaw.substring(0, nBar));
      String sText = (nBar < 0) ? sRaw : sRaw.substring(nBar + 1);
      if (cKind == 'c') {
         oV.startCaption(oAttrs);
      } else if (cKind == 'h') {
         oV.startTableHeader(oAttrs);
      } else {
         oV.startTableData(oAttrs);
      }
      cCell = cKind;
      oCell = new StringBuilder(sText.trim());
   }

   private void closeCell()
   {
      if (cCell == 0) {
         return;
      }
      inline(oCell.toString().trim());
      if (cCell == 'c') {
         oV.endCaption();
      } else if (cCell == 'h') {
         oV.endTableHeader();
      } else {
         oV.endTableData();
      }
      cCell = 0;
      oCell = null;
   }

   private void closeRow()
   {
      if (bRow) {
         oV.endTableRecord();
         bRow = false;
      }
   }

   private void closeTable()
   {
      if (bTable) {
         closeCell();
         closeRow();
         oV.endTable();
         bTable = false;
      }
   }

   // splits a cell line at || (and !! for header lines), not inside [[..]] or <nowiki>
   private static List<String> splitCells(String sLine, boolean bHeader)
   {
      List<String> oCells = new ArrayList<String>();
      int nFrom = 0;
      while (true) {
         int nBar = findOutside(sLine, "||", nFrom);
         int nBang = bHeader ? findOutside(sLine, "!!", nFrom) : -1;
         int nCut = (nBar < 0) ? nBang : (nBang < 0) ? nBar : Math.min(nBar, nBang);
         if (nCut < 0) {
            oCells.add(sLine.substring(nFrom));
            return oCells;
         }
         oCells.add(sLine.substring(nFrom, nCut));
         nFrom = nCut + 2;
      }
   }

   // index of sWhat at or after nFrom that is not inside [[..]] or <nowiki>..</nowiki>
   private static int findOutside(String s, String sWhat, int nFrom)
   {
      int j = nFrom;
      while (j < s.length()) {
         if (s.startsWith("[[", j) && s.indexOf("]]", j + 2) >= 0) {
            j = s.indexOf("]]", j + 2) + 2;
         } else if (at(s, j, "<nowiki>")) {
            int nClose = find(s, "</nowiki>", j + 8);
            j = (nClose < 0) ? s.length() : nClose + 9;
         } else if (s.startsWith(sWhat, j)) {
            return j;
         } else {
            j++;
         }
      }
      return -1;
   }

   private void inline(String s)
   {
      StringBuilder oText = new StringBuilder();
      List<Character> oOpen = new ArrayList<Character>(); // open 'b' / 'i', innermost last
      int j = 0;
      while (j < s.length()) {
         char c = s.charAt(j);
         if (c == '<' && at(s, j, "<nowiki>")) {
            int nClose = find(s, "</nowiki>", j + 8);
            flush(oText);
            oV.handleNowiki(s.substring(j + 8, (nClose < 0) ? s.length() : nClose));
            j = (nClose < 0) ? s.length() : nClose + 9;
         } else if (c == '\'' && s.startsWith("''", j)) {
            int nQ = run(s, j, '\'');
            j += nQ;
            if (nQ == 4 || nQ > 5) {
               int nExtra = (nQ == 4) ? 1 : nQ - 5;
               for (int k = 0; k < nExtra; k++) {
                  oText.append('\'');
               }
               nQ -= nExtra;
            }
            flush(oText);
            if (nQ == 2) {
               toggle('i', oOpen);
            } else if (nQ == 3) {
               toggle('b', oOpen);
            } else {
               char cFirst = oOpen.isEmpty() ? 'b' : oOpen.get(oOpen.size() - 1).charValue();
               toggle(cFirst, oOpen);
               toggle((cFirst == 'b') ? 'i' : 'b', oOpen);
            }
         } else if (c == '[' && s.startsWith("[[", j) && s.indexOf("]]", j + 2) > j + 2) {
            int nClose = s.indexOf("]]", j + 2);
            String sBody = s.substring(j + 2, nClose);
            int nBar = sBody.indexOf('|');
            String sDest = ((nBar < 0) ? sBody : sBody.substring(0, nBar)).trim();
            String sCaption = (nBar < 0) ? "" : sBody.substring(nBar + 1);
            flush(oText);
            if (sDest.length() == 0) {
               oText.append("[[").append(sBody).append("]]");
            } else if (sCaption.trim().length() == 0) {
               oV.handleSmartLinkWithoutCaption(sDest);
            } else {
               oV.startSmartLinkWithCaption(sDest);
               oV.handleString(sCaption);
               oV.endSmartLinkWithCaption();
            }
            j = nClose + 2;
         } else if (c == '[' && s.indexOf(']', j + 1) > j + 1 && s.charAt(j + 1) != '['
               && !Character.isWhitespace(s.charAt(j + 1))) {
            int nClose = s.indexOf(']', j + 1);
            String sBody = s.substring(j + 1, nClose);
            int nSpace = 0;
            while (nSpace < sBody.length() && !Character.isWhitespace(sBody.charAt(nSpace))) {
               nSpace++;
            }
            flush(oText);
            if (nSpace == sBody.length()) {
               oV.handleNormalLinkWithoutCaption(sBody);
            } else {
               oV.startNormalLinkWithCaption(sBody.substring(0, nSpace));
               oV.handleString(sBody.substring(nSpace + 1));
               oV.endNormalLinkWithCaption();
            }
            j = nClose + 1;
         } else {
            oText.append(c);
            j++;
         }
      }
      flush(oText);
      for (int k = oOpen.size() - 1; k >= 0; k--) {
         format(oOpen.get(k).charValue(), false);
      }
   }

   // opens bold/italics cKind, or closes it (closing and reopening anything opened inside it)
   private void toggle(char cKind, List<Character> oOpen)
   {
      int nAt = oOpen.indexOf(Character.valueOf(cKind));
      if (nAt < 0) {
         format(cKind, true);
         oOpen.add(Character.valueOf(cKind));
         return;
      }
      for (int k = oOpen.size() - 1; k >= nAt; k--) {
         format(oOpen.get(k).charValue(), false);
      }
      oOpen.remove(nAt);
      for (int k = nAt; k < oOpen.size(); k++) {
         format(oOpen.get(k).charValue(), true);
      }
   }

   private void format(char cKind, boolean bStart)
   {
      if (cKind == 'b') {
         if (bStart) oV.startBold(); else oV.endBold();
      } else {
         if (bStart) oV.startItalics(); else oV.endItalics();
      }
   }

   private void flush(StringBuilder oText)
   {
      if (oText.length() > 0) {
         oV.handleString(oText.toString());
         oText.setLength(0);
      }
   }

   // true if s has a <nowiki> that is not closed yet
   private static boolean openNowiki(String s)
   {
      int j = 0;
      while (true) {
         int nOpen = find(s, "<nowiki>", j);
         if (nOpen < 0) {
            return false;
         }
         int nClose = find(s, "</nowiki>", nOpen + 8);
         if (nClose < 0) {
            return true;
         }
         j = nClose + 9;
      }
   }

   // number of c in a row in s from nFrom
   private static int run(String s, int nFrom, char c)
   {
      int n = 0;
      while (nFrom + n < s.length() && s.charAt(nFrom + n) == c) {
         n++;
      }
      return n;
   }

   private static boolean at(String s, int j, String sTag)
   {
      return s.regionMatches(true, j, sTag, 0, sTag.length());
   }

   private static int find(String s, String sTag, int nFrom)
   {
      for (int j = nFrom; j + sTag.length() <= s.length(); j++) {
         if (at(s, j, sTag)) {
            return j;
         }
      }
      return -1;
   }
}
