/*
 * Turns ACE source text into an Eng.Block tree in two passes. lex splits the text into a list of
 * tokens, each tagged with its line, and ends the list with a '$' end marker. The
 * recursive-descent methods then walk that list through a shared cursor nIX: parseText reads the
 * defs, body reads a brace block, item builds one Item, and value reads one value. peek and next
 * never move past the end marker, so a truncated text ends in an "expected ... but found end of
 * text" error rather than an index error.
 */
package com.cyroro.ace.apar;

import com.cyroro.ace.Eng;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

// ==========================================================================
// AceParse: reads ACE text into an Eng.Block tree.
//   text  := def*                       "//" outside quotes: comment to end of line
//   def   := Type Name body
//   body  := '{' item* '}'
//   item  := Key '=' value ';'  |  Key '{' (key '=' value ';')* '}'
//   value := word | "text" | !TOK | @Def | [Type [Name]] body | '[' value (',' value)* ']'
// ==========================================================================
public class AceParse
{
   /**
    * Each of these characters becomes a one-character token whose kind is the character itself.
    */
   static final String sPunct = "{}[]=;," ;

   static class Tok
   {
      char    cKind ;   // 'w' word, 'q' quoted, a punctuation char, '$' end
      String  sText ;
      int     nLine ;
   }

   ArrayList<Tok> oToks = new ArrayList<Tok>() ;
   /**
    * Index of the next unread token in oToks.
    */
   int            nIX ;

   public static Eng.Block parseFile(String sPath) throws Exception
   {
      // new String(byte[]) decodes the file with the platform's default charset.
      return parseString(new String(Files.readAllBytes(Paths.get(sPath)))) ;
   }

   public static Eng.Block parseString(String sText) throws Exception
   {
      AceParse oP = new AceParse() ;
      oP.lex(sText) ;
      return oP.parseText() ;
   }

   void add(char cKind, String sText, int nLine)
   {
      Tok oT = new Tok() ;
      oT.cKind = cKind ;
      oT.sText = sText ;
      oT.nLine = nLine ;
      oToks.add(oT) ;
   }

   void lex(String sText) throws Exception
   {
      int nLine = 1 ;
      int i = 0 ;
      int iMax = sText.length() ;
      while (i < iMax)
      {
         char c = sText.charAt(i) ;
         if (c == '\n')
         {
            // Only '\n' advances the line count; '\r' is skipped as ordinary whitespace.
            nLine++ ;
            i++ ;
         }
         else if (Character.isWhitespace(c))
            i++ ;
         else if (sText.startsWith("//", i))
         {
            while (i < iMax && sText.charAt(i) != '\n')
               i++ ;
         }
         else if (sPunct.indexOf(c) >= 0)
         {
            add(c, "" + c, nLine) ;
            i++ ;
         }
         else if (c == '"')
         {
            StringBuilder oSB = new StringBuilder() ;
            i++ ;
            while (true)
            {
               // Quoted text cannot span lines; hitting a line end or the end of text first is an
               // error.
               if (i >= iMax || sText.charAt(i) == '\n' || sText.charAt(i) == '\r')
                  throw Eng.err(nLine, "unterminated string") ;
               c = sText.charAt(i++) ;
               if (c == '"')
                  break ;
               // Only \" and \\ are escapes; any other backslash stays in the text, so "a\n" keeps
               // both the backslash and the n.
               if (c == '\\' && i < iMax && (sText.charAt(i) == '"' || sText.charAt(i) == '\\'))
                  c = sText.charAt(i++) ;
               oSB.append(c) ;
            }
            add('q', oSB.toString(), nLine) ;
         }
         else
         {
            int nStart = i ;
            // A word runs up to whitespace, punctuation, a quote or "//", so a//b lexes as the
            // word a followed by a comment; '!' and '@' stay inside the word.
            while (i < iMax && !Character.isWhitespace(c = sText.charAt(i))
                   && sPunct.indexOf(c) < 0 && c != '"' && !sText.startsWith("//", i))
               i++ ;
            add('w', sText.substring(nStart, i), nLine) ;
         }
      }
      // The end marker takes the last line seen, and parseText copies that line into the root's
      // nLine.
      add('$', "end of text", nLine) ;
   }

   Tok peek(int n)
   {
      // Clamping to the last token makes any peek past the end return the '$' marker.
      return oToks.get(Math.min(nIX + n, oToks.size() - 1)) ;
   }

   Tok next()
   {
      Tok oT = peek(0) ;
      // The cursor never moves past '$', so the loops in body keep seeing it and fail in expect.
      if (oT.cKind != '$')
         nIX++ ;
      return oT ;
   }

   Tok expect(char cKind, String sWhat) throws Exception
   {
      Tok oT = next() ;
      if (oT.cKind != cKind)
         throw Eng.err(oT.nLine, "expected " + sWhat + " but found " + show(oT)) ;
      return oT ;
   }

   static String show(Tok oT)
   {
      if (oT.cKind == '$')
         return oT.sText ;
      if (oT.cKind == 'q')
         return "\"" + oT.sText + "\"" ;
      return "'" + oT.sText + "'" ;
   }

   Eng.Block parseText() throws Exception
   {
      Eng.Block oRoot = new Eng.Block() ;
      while (peek(0).cKind != '$')
      {
         Tok oType = expect('w', "a def Type") ;
         Tok oName = expect('w', "a def Name after " + oType.sText) ;
         int iMax = oRoot.oDefs.size() ;
         for (int i = 0 ; i < iMax ; i++)
         {
            Eng.Block oOld = oRoot.oDefs.get(i) ;
            // Names must be unique across all defs, whatever their Type, because a Gen @ reference
            // looks a def up by name alone.
            if (oOld.sName.equals(oName.sText))
               throw Eng.err(oName.nLine, "duplicate def " + oName.sText + " (first at line " + oOld.nLine + ")") ;
         }
         oRoot.oDefs.add(body(oType.sText, oName.sText, oType.nLine)) ;
      }
      oRoot.nLine = peek(0).nLine ;
      return oRoot ;
   }

   Eng.Block body(String sType, String sName, int nLine) throws Exception
   {
      Eng.Block oBlk = new Eng.Block() ;
      oBlk.sType = sType ;
      oBlk.sName = sName ;
      oBlk.nLine = nLine ;
      expect('{', "'{'") ;
      while (peek(0).cKind != '}')
      {
         Tok oKey = expect('w', "a Key or '}'") ;
         if (peek(0).cKind == '{')
         {
            next() ;
            while (peek(0).cKind != '}')
            {
               // A pair key may be a word or quoted text; every pair becomes its own Item under
               // the shared Key, in source order.
               Tok oPair = next() ;
               if (oPair.cKind != 'w' && oPair.cKind != 'q')
                  throw Eng.err(oPair.nLine, "expected a " + oKey.sText + " key or '}' but found " + show(oPair)) ;
               expect('=', "'=' after " + oPair.sText) ;
               oBlk.oItems.add(item(oKey.sText, oPair.sText, oPair.nLine)) ;
               expect(';', "';'") ;
            }
            // Consumes the '}' of the pair group; no ';' follows a group.
            next() ;
         }
         else
         {
            expect('=', "'=' or '{' after " + oKey.sText) ;
            oBlk.oItems.add(item(oKey.sText, null, oKey.nLine)) ;
            expect(';', "';'") ;
         }
      }
      next() ;
      return oBlk ;
   }

   Eng.Item item(String sKey, String sPair, int nLine) throws Exception
   {
      Eng.Item oIt = new Eng.Item() ;
      oIt.sKey = sKey ;
      oIt.sPair = sPair ;
      oIt.nLine = nLine ;
      oIt.oVal = value() ;
      return oIt ;
   }

   Eng.Val value() throws Exception
   {
      Tok oT = next() ;
      Eng.Val oV = new Eng.Val() ;
      oV.nLine = oT.nLine ;
      oV.sText = oT.sText ;
      oV.cKind = 's' ;
      if (oT.cKind == '[')
      {
         oV.cKind = '[' ;
         oV.oList.add(value()) ;
         while (peek(0).cKind == ',')
         {
            next() ;
            oV.oList.add(value()) ;
         }
         expect(']', "',' or ']'") ;
      }
      else if (oT.cKind == '{')
      {
         // Steps back onto the '{' so that body's expect('{') consumes it.
         nIX-- ;
         oV.cKind = '{' ;
         oV.oBlk = body(null, null, oT.nLine) ;
      }
      else if (oT.cKind == 'w' && (oT.sText.startsWith("!") || oT.sText.startsWith("@")))
      {
         if (oT.sText.length() == 1)
            throw Eng.err(oT.nLine, "expected a name after " + oT.sText) ;
         // Only '@' loses its prefix; a '!' value keeps the whole word, so Gen looks the token up
         // by a name that still starts with '!'.
         oV.cKind = oT.sText.charAt(0) ;
         if (oV.cKind == '@')
            oV.sText = oT.sText.substring(1) ;
      }
      else if (oT.cKind == 'w' && peek(0).cKind == '{')
      {
         oV.cKind = '{' ;
         oV.oBlk = body(oT.sText, null, oT.nLine) ;
      }
      else if (oT.cKind == 'w' && peek(0).cKind == 'w' && peek(1).cKind == '{')
      {
         oV.cKind = '{' ;
         oV.oBlk = body(oT.sText, next().sText, oT.nLine) ;
      }
      else if (oT.cKind != 'w' && oT.cKind != 'q')
         throw Eng.err(oT.nLine, "expected a value but found " + show(oT)) ;
      return oV ;
   }
}
