package com.cyroro.ace;

import java.util.ArrayList;

// ==========================================================================
// Eng: the parsed ACE tree.  The root Block holds the top-level defs; a def
//      is a Block (Type, Name, Items); an Item is one "set"+Key call.
// ==========================================================================
public class Eng
{
   public static class Block   // Type Name { items }  (root: defs only)
   {
      public String           sType ;   // null when taken from the setter
      public String           sName ;   // null when unnamed
      public int              nLine ;   // root: last line of the text
      public ArrayList<Item>  oItems = new ArrayList<Item>()  ;
      public ArrayList<Block> oDefs  = new ArrayList<Block>() ;
   }

   public static class Item    // Key = value ;  or one pair of Key { k = v ; }
   {
      public String           sKey ;
      public String           sPair ;   // pair key of a two-argument setter
      public Val              oVal ;
      public int              nLine ;
   }

   public static class Val     // one value
   {
      public char             cKind ;   // 's' text, '!' token, '@' def ref, '{' object, '[' list
      public String           sText ;
      public Block            oBlk ;
      public ArrayList<Val>   oList = new ArrayList<Val>() ;
      public int              nLine ;
   }

   public static Exception err(int nLine, String sMsg)
   {
      return new Exception("ACE line " + nLine + ": " + sMsg) ;
   }
}
