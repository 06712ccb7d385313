// Stand-in for be.devijver.wikipedia, written for this project from its callers
// (com.cyroro.gems.bbb.wiki.WikiHandlerStd); not a copy of the original library.

package be.devijver.wikipedia;

import be.devijver.wikipedia.parser.ast.AttributeList;

/**
 * Receives the structure of a wiki document from {@link Parser}, in document order.
 */
public interface Visitor
{
   void startDocument();
   void endDocument();

   void startHeading1();
   void endHeading1();
   void startHeading2();
   void endHeading2();
   void startHeading3();
   void endHeading3();
   void startHeading4();
   void endHeading4();
   void startHeading5();
   void endHeading5();
   void startHeading6();
   void endHeading6();

   void startParagraph();
   void endParagraph();
   void startLiteral();
   void endLiteral();
   void startPre();
   void endPre();
   void startIndent();
   void endIndent();

   void startBold();
   void endBold();
   void startItalics();
   void endItalics();

   void startOrderedList();
   void endOrderedList();
   void startOrderedListItem();
   void endOrderedListItem();
   void startUnorderedList();
   void endUnorderedList();
   void startUnorderedListItem();
   void endUnorderedListItem();

   void handleString(String s);
   void handleNowiki(String sNowiki);

   void startNormalLinkWithCaption(String sUrl);
   void endNormalLinkWithCaption();
   void handleNormalLinkWithoutCaption(String sUrl);
   void startSmartLinkWithCaption(String sDest);
   void endSmartLinkWithCaption();
   void handleSmartLinkWithoutCaption(String sDest);

   void startTable(AttributeList oTableOptions);
   void endTable();
   void startCaption(AttributeList oCaptionOptions);
   void endCaption();
   void startTableRecord(AttributeList oRowOptions);
   void endTableRecord();
   void startTableData(AttributeList oOptions);
   void endTableData();
   void startTableHeader(AttributeList oOptions);
   void endTableHeader();
}
