// Stand-in for be.devijver.wikipedia, written for this project from its callers
// (com.cyroro.gems.bbb.wiki.WikiHandlerStd); not a copy of the original library.

package be.devijver.wikipedia.html;

import be.devijver.wikipedia.SmartLinkResolver;
import be.devijver.wikipedia.Visitor;
import be.devijver.wikipedia.parser.ast.AttributeList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * Writes the visited document as HTML straight to a Writer.
 * Plain text and nowiki text are HTML-escaped; table attributes are written as given.
 */
public class HtmlVisitor implements Visitor
{
   private final Writer oWriter;
   private final SmartLinkResolver oResolver;
   private boolean bLiteral = false;

   public HtmlVisitor(Writer oWriter, SmartLinkResolver oResolver)
   {
      this.oWriter = oWriter;
      this.oResolver = oResolver;
   }

   public void startDocument() { }
   public void endDocument() { }

   public void startHeading1() { write("<h1>"); }
   public void endHeading1() { write("</h1>\n"); }
   public void startHeading2() { write("<h2>"); }
   public void endHeading2() { write("</h2>\n"); }
   public void startHeading3() { write("<h3>"); }
   public void endHeading3() { write("</h3>\n"); }
   public void startHeading4() { write("<h4>"); }
   public void endHeading4() { write("</h4>\n"); }
   public void startHeading5() { write("<h5>"); }
   public void endHeading5() { write("</h5>\n"); }
   public void startHeading6() { write("<h6>"); }
   public void endHeading6() { write("</h6>\n"); }

   public void startParagraph() { write("<p>"); }
   public void endParagraph() { write("</p>\n"); }

   public void startLiteral()
   {
      write("<pre>");
      bLiteral = true;
   }

   public void endLiteral()
   {
      write("</pre>\n");
      bLiteral = false;
   }

   public void startPre() { write("<pre>"); }
   public void endPre() { write("</pre>\n"); }
   public void startIndent() { write("<dl><dd>"); }
   public void endIndent() { write("</dd></dl>\n"); }

   public void startBold() { write("<b>"); }
   public void endBold() { write("</b>"); }
   public void startItalics() { write("<i>"); }
   public void endItalics() { write("</i>"); }

   public void startOrderedList() { write("<ol>\n"); }
   public void endOrderedList() { write("</ol>\n"); }
   public void startOrderedListItem() { write("<li>"); }
   public void endOrderedListItem() { write("</li>\n"); }
   public void startUnorderedList() { write("<ul>\n"); }
   public void endUnorderedList() { write("</ul>\n"); }
   public void startUnorderedListItem() { write("<li>"); }
   public void endUnorderedListItem() { write("</li>\n"); }

   public void handleString(String s)
   {
      write(escape(s));
      if (bLiteral) {
         write("\n");
      }
   }

   public void handleNowiki(String sNowiki)
   {
      write(escape(sNowiki));
   }

   public void startNormalLinkWithCaption(String sUrl)
   {
      write("<a href=\"" + escape(sUrl) + "\">");
   }

   public void endNormalLinkWithCaption()
   {
      write("</a>");
   }

   public void handleNormalLinkWithoutCaption(String sUrl)
   {
      write("<a href=\"" + escape(sUrl) + "\">" + escape(sUrl) + "</a>");
   }

   public void startSmartLinkWithCaption(String sDest)
   {
      write("<a href=\"" + escape(resolve(sDest)) + "\">");
   }

   public void endSmartLinkWithCaption()
   {
      write("</a>");
   }

   public void handleSmartLinkWithoutCaption(String sDest)
   {
      write("<a href=\"" + escape(resolve(sDest)) + "\">" + escape(sDest) + "</a>");
   }

   public void startTable(AttributeList oTableOptions) { write(tag("table", oTableOptions) + "\n"); }
   public void endTable() { write("</table>\n"); }
   public void startCaption(AttributeList oCaptionOptions) { write(tag("caption", oCaptionOptions)); }
   public void endCaption() { write("</caption>\n"); }
   public void startTableRecord(AttributeList oRowOptions) { write(tag("tr", oRowOptions) + "\n"); }
   public void endTableRecord() { write("</tr>\n"); }
   public void startTableData(AttributeList oOptions) { write(tag("td", oOptions)); }
   public void endTableData() { write("</td>\n"); }
   public void startTableHeader(AttributeList oOptions) { write(tag("th", oOptions)); }
   public void endTableHeader() { write("</th>\n"); }

   private String resolve(String sDest)
   {
      if (oResolver == null) {
         return sDest;
      }
      String sHref = oResolver.resolve(sDest);
      return (sHref == null) ? sDest : sHref;
   }

   private String tag(String sName, AttributeList oAttrs)
   {
      if (oAttrs == null || oAttrs.isEmpty()) {
         return "<" + sName + ">";
      }
      return "<" + sName + " " + oAttrs.getText() + ">";
   }

   private void write(String sStr)
   {
      try {
         oWriter.write(sStr);
      } catch (IOException oE) {
         throw new UncheckedIOException(oE);
      }
   }

   private static String escape(String sStr)
   {
      if (sStr == null) {
         return "";
      }
      StringBuilder oSB = new StringBuilder(sStr.length() + 16);
      for (int i = 0; i < sStr.length(); i++) {
         char c = sStr.charAt(i);
         switch (c) {
            case '<': oSB.append("&lt;"); break;
            case '>': oSB.append("&gt;"); break;
            case '&': oSB.append("&amp;"); break;
            case '"': oSB.append("&quot;"); break;
            default: oSB.append(c);
         }
      }
      return oSB.toString();
   }
}
