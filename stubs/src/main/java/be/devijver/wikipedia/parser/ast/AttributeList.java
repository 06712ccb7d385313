// Stand-in for be.devijver.wikipedia, written for this project from its callers
// (com.cyroro.gems.bbb.wiki.WikiHandlerStd); not a copy of the original library.

package be.devijver.wikipedia.parser.ast;

/**
 * The raw attribute text of a table line, e.g. class="x" in {| class="x".
 */
public class AttributeList
{
   private final String sText;

   public AttributeList(String sText)
   {
      this.sText = (sText == null) ? "" : sText.trim();
   }

   public String getText()
   {
      return sText;
   }

   public boolean isEmpty()
   {
      return sText.length() == 0;
   }

   @Override
   public String toString()
   {
      return sText;
   }
}
