/*
 * Turns a parsed Eng.Block tree into live objects by reflection. build picks one top-level def by
 * Type and Name, and make creates its class through the public no-argument constructor. make then
 * passes each Item to apply, which finds the matching public "set"+Key method and lets convert
 * shape the value to that method's parameter type. Nested blocks and @ references make child
 * objects first, and the finished child is then passed to the parent's setter. The Gen keeps the
 * token table, the root used to resolve @ references, and the set of defs being built so that
 * reference cycles are caught.
 */
package com.cyroro.ace;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;

// ==========================================================================
// Gen: builds objects from an Eng.Block tree.  Each Item calls "set"+Key,
//      found by reflection and converted by the setter's parameter type;
//      items run in source order; children are built before their parent
//      setter gets them.
// ==========================================================================
public class Gen
{
   /**
    * Prefix tried when a Type is not found under its name as written, so a def can say just the
    * simple class name of a class in that package.
    */
   static final String    sPkg  = "com.cyroro.gems.run." ;

   /**
    * Shared by !TOK values, which may be any object checked against the parameter type, and by
    * ${TOK} substitution, which accepts String values only.
    */
   HashMap<String,Object> oToks ;
   Eng.Block              oRoot ;
   /**
    * Defs whose make is still running; an entry left behind by a thrown error does no harm,
    * because build creates a fresh Gen for every call.
    */
   HashSet<Eng.Block>     oBusy = new HashSet<Eng.Block>() ;

   Gen(HashMap<String,Object> oToks, Eng.Block oRoot)
   {
      this.oToks = oToks ;
      this.oRoot = oRoot ;
   }

   /**
    * Returns the first root def whose Type and Name both match; no expected class is passed in, so
    * the class comes only from the def's Type.
    */
   public static Object build(HashMap<String,Object> oToks, Eng.Block oBlk, String sType, String sCustList) throws Exception
   {
      Gen oGen = new Gen(oToks, oBlk) ;
      int iMax = oBlk.oDefs.size() ;
      for (int i = 0 ; i < iMax ; i++)
      {
         Eng.Block oDef = oBlk.oDefs.get(i) ;
         if (oDef.sType.equals(sType) && oDef.sName.equals(sCustList))
            return oGen.make(oDef, null, sType + " " + sCustList) ;
      }
      // The root's nLine is the last line of the text, which is why the message says end of text.
      throw Eng.err(oBlk.nLine, "no " + sType + " def named " + sCustList + " (end of text)") ;
   }

   Object make(Eng.Block oDef, Class<?> oExpect, String sWho) throws Exception
   {
      Class<?> oCls = classFor(oDef, oExpect, sWho) ;
      String sWhere = oCls.getSimpleName() + (oDef.sName == null ? "" : " " + oDef.sName) ;
      // A def reached again while it is still being built is a cycle: A has item @B, B has item
      // @A, so the nested make(A) finds A already in oBusy.
      if (!oBusy.add(oDef))
         throw Eng.err(oDef.nLine, sWhere + " refers to itself") ;
      Object oObj ;
      try
      {
         // getConstructor finds public constructors only, so a class without a public no-argument
         // constructor fails here.
         oObj = oCls.getConstructor().newInstance() ;
      }
      catch (Exception e)
      {
         throw Eng.err(oDef.nLine, sWhere + ": cannot create " + oCls.getName() + ": " + e) ;
      }
      // The def's name goes in before any item is applied, so an explicit Name = x item in the
      // body runs afterwards and replaces it; the call is skipped when setName takes anything but
      // a String.
      Method oM = findSetter(oCls, "setName", 1) ;
      if (oDef.sName != null && oM != null && oM.getParameterTypes()[0] == String.class)
         call(oM, oObj, new Object[] { oDef.sName }, oDef.nLine, sWhere) ;
      int iMax = oDef.oItems.size() ;
      for (int i = 0 ; i < iMax ; i++)
         apply(oObj, oDef.oItems.get(i), sWhere) ;
      oBusy.remove(oDef) ;
      return oObj ;
   }

   /**
    * An untyped inline block takes the setter's parameter type, but only when that type is a
    * concrete class; Object, an interface or an abstract class needs an explicit Type.
    */
   Class<?> classFor(Eng.Block oDef, Class<?> oExpect, String sWho) throws Exception
   {
      if (oDef.sType == null)
      {
         if (oExpect == null || oExpect == Object.class || oExpect.isInterface()
             || Modifier.isAbstract(oExpect.getModifiers()))
            throw Eng.err(oDef.nLine, sWho + ": object needs a Type") ;
         return oExpect ;
      }
      // Example: Type "Page" fails as written, then "com.cyroro.gems.run.Page" is tried; either
      // lookup also tries the nested-class forms.
      Class<?> oCls = findClass(oDef.sType) ;
      if (oCls == null)
         oCls = findClass(sPkg + oDef.sType) ;
      if (oCls == null)
         throw Eng.err(oDef.nLine, sWho + ": unknown Type " + oDef.sType) ;
      // A typed block must still fit the setter's parameter, so a subclass of the expected class
      // passes and an unrelated class is refused.
      if (oExpect != null && !oExpect.isAssignableFrom(oCls))
         throw Eng.err(oDef.nLine, sWho + ": wrong type: " + oDef.sType + " is not a " + oExpect.getName()) ;
      return oCls ;
   }

   static Class<?> findClass(String sName)   // "a.B.C" tries a.B.C, a.B$C, a$B$C
   {
      while (true)
      {
         try
         {
            return Class.forName(sName) ;
         }
         catch (ClassNotFoundException e)
         {
         }
         // Each miss turns the last remaining '.' into '$', so a name with n dots gets n+1
         // attempts; a name with no dot gets one attempt and then null.
         int nIX = sName.lastIndexOf('.') ;
         if (nIX < 0)
            return null ;
         sName = sName.substring(0, nIX) + "$" + sName.substring(nIX + 1) ;
      }
   }

   /**
    * getMethods lists public methods, inherited ones included. The first one with the right name
    * and argument count wins, and the order of that array is not specified when overloads share a
    * count.
    */
   static Method findSetter(Class<?> oCls, String sName, int nArgs)
   {
      Method[] oMs = oCls.getMethods() ;
      int iMax = oMs.length ;
      for (int i = 0 ; i < iMax ; i++)
      {
         if (oMs[i].getName().equals(sName) && oMs[i].getParameterTypes().length == nArgs)
            return oMs[i] ;
      }
      return null ;
   }

   void apply(Object oObj, Eng.Item oIt, String sWhere) throws Exception
   {
      String sWho = sWhere + ", key " + oIt.sKey ;
      // A pair item (Key { k = v ; }) needs a two-argument setter; for example, setKey("k",
      // converted v).
      int nArgs = oIt.sPair == null ? 1 : 2 ;
      Method oM = findSetter(oObj.getClass(), "set" + oIt.sKey, nArgs) ;
      if (oM == null)
         throw Eng.err(oIt.nLine, sWho + ": unknown key (no set" + oIt.sKey + " with "
                       + nArgs + " argument" + (nArgs == 1 ? "" : "s") + " in " + oObj.getClass().getName() + ")") ;
      Class<?>[] oPTs = oM.getParameterTypes() ;
      Object[] oArgs ;
      if (nArgs == 1)
         oArgs = new Object[] { convert(oIt.oVal, oPTs[0], sWho) } ;
      else
      {
         if (oPTs[0] != String.class)
            throw Eng.err(oIt.nLine, sWho + ": set" + oIt.sKey + " does not take a String key") ;
         oArgs = new Object[] { oIt.sPair, convert(oIt.oVal, oPTs[1], sWho) } ;
      }
      call(oM, oObj, oArgs, oIt.nLine, sWho) ;
   }

   static void call(Method oM, Object oObj, Object[] oArgs, int nLine, String sWho) throws Exception
   {
      try
      {
         oM.invoke(oObj, oArgs) ;
      }
      catch (Exception e)
      {
         // Unwrapping InvocationTargetException puts the setter's own exception in the message,
         // and initCause keeps it for stack traces.
         Throwable oT = e instanceof InvocationTargetException ? e.getCause() : e ;
         Exception oE = Eng.err(nLine, sWho + ": " + oM.getName() + " failed: " + oT) ;
         oE.initCause(oT) ;
         throw oE ;
      }
   }

   Object convert(Eng.Val oV, Class<?> oPT, String sWho) throws Exception
   {
      int nLine = oV.nLine ;
      // A token is checked before anything else, so it is used as is for any parameter type.
      // boolean.class is swapped for Boolean because isInstance on a primitive class never matches
      // a boxed value.
      if (oV.cKind == '!')
      {
         Object oTok = oToks.get(oV.sText) ;
         if (oTok == null)
            throw Eng.err(nLine, sWho + ": unknown token " + oV.sText) ;
         if (!(oPT == boolean.class ? Boolean.class : oPT).isInstance(oTok))
            throw Eng.err(nLine, sWho + ": wrong type: token " + oV.sText + " is not a " + oPT.getName()) ;
         return oTok ;
      }
      // && binds tighter than ||, so a String parameter takes any text value, while an Object
      // parameter takes one only when the value is plain text; an Object parameter with any other
      // value falls through to the object cases below.
      if (oPT == String.class || oPT == Object.class && oV.cKind == 's')
         return text(oV, sWho) ;
      if (oPT == boolean.class || oPT == Boolean.class)
      {
         String sVal = text(oV, sWho) ;
         // Only the exact words true or false are accepted, and this is checked after ${TOK}
         // substitution.
         if (sVal.equals("true") || sVal.equals("false"))
            return Boolean.valueOf(sVal) ;
         throw Eng.err(nLine, sWho + ": wrong type: expected true or false, found " + sVal) ;
      }
      if (oPT.isArray())
      {
         if (oV.cKind != '[')
            throw Eng.err(nLine, sWho + ": wrong type: expected a list [ ... ] of " + oPT.getComponentType().getName()) ;
         int iMax = oV.oList.size() ;
         // Each element is converted with the component type, and arrays of arrays recurse. The
         // parser never yields an empty list, since '[' must be followed by a value.
         Object oArr = Array.newInstance(oPT.getComponentType(), iMax) ;
         for (int i = 0 ; i < iMax ; i++)
            Array.set(oArr, i, convert(oV.oList.get(i), oPT.getComponentType(), sWho)) ;
         return oArr ;
      }
      // A primitive other than boolean reaches this point with no conversion, because text is
      // never parsed into a number.
      if (oPT.isPrimitive())
         throw Eng.err(nLine, sWho + ": wrong type: cannot set a " + oPT.getName()) ;
      if (oV.cKind == '{')
         return make(oV.oBlk, oPT, sWho) ;
      // Each @ reference calls make again, so two references to the same def get two separate
      // objects.
      if (oV.cKind == '@')
         return make(findDef(oV.sText, nLine, sWho), oPT, sWho) ;
      throw Eng.err(nLine, sWho + ": wrong type: expected an object of type " + oPT.getName()) ;
   }

   /**
    * Matches on name only, whatever the def's Type; make checks later that the found def fits the
    * parameter type.
    */
   Eng.Block findDef(String sName, int nLine, String sWho) throws Exception
   {
      int iMax = oRoot.oDefs.size() ;
      for (int i = 0 ; i < iMax ; i++)
      {
         if (oRoot.oDefs.get(i).sName.equals(sName))
            return oRoot.oDefs.get(i) ;
      }
      throw Eng.err(nLine, sWho + ": unresolved reference @" + sName) ;
   }

   String text(Eng.Val oV, String sWho) throws Exception   // a text value with ${TOK} replaced
   {
      if (oV.cKind != 's')
         throw Eng.err(oV.nLine, sWho + ": wrong type: expected a word or \"text\"") ;
      String sText = oV.sText ;
      StringBuilder oSB = new StringBuilder() ;
      int nFrom = 0 ;
      int nIX ;
      // Example: "a${X}b" with X = "1" gives nIX 1 and nEnd 4, appends "a" then "1", sets nFrom to
      // 5, and the tail adds "b" for "a1b". The inserted text is not scanned again.
      while ((nIX = sText.indexOf("${", nFrom)) >= 0)
      {
         int nEnd = sText.indexOf('}', nIX) ;
         if (nEnd < 0)
            throw Eng.err(oV.nLine, sWho + ": unclosed ${ in " + sText) ;
         Object oTok = oToks.get(sText.substring(nIX + 2, nEnd)) ;
         if (!(oTok instanceof String))
            throw Eng.err(oV.nLine, sWho + ": unknown token " + sText.substring(nIX, nEnd + 1)) ;
         oSB.append(sText, nFrom, nIX).append(oTok) ;
         nFrom = nEnd + 1 ;
      }
      return oSB.append(sText.substring(nFrom)).toString() ;
   }
}
