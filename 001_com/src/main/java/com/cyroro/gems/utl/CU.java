/*
 * Static helpers for a larger program: splitting and joining text, padding and replacing strings,
 * formatting timestamps, building maps from public static final constants by reflection, Java
 * serialization to and from byte arrays, and reading text files. Most overloads add a default and
 * pass on to one worker: padLeft and padRight go through padString, the comma forms go through the
 * char-delimiter splitter, and the key, value and object maps share makeMap or makeObjectMap. The
 * class keeps shared state only in the three static fields behind getISOTimeStamp, which that
 * method changes under a lock. No method needs to be called before another.
 */
package com.cyroro.gems.utl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;

public final class CU {


    /**
     * Builds a plain Exception carrying sMsg and returns it without throwing, so callers write
     * throw CU.e(...).
     */
    public static Exception e(String sMsg) { return new Exception(sMsg); }

    /*+**************************************************************************
     *   Method:  getAdlerString()
     *
     * Description:  Generate a adler checksum string.
     *
     *      Inputs:  sSrc - string to checksum.
     *
     *     Returns:
     *+*/
    static public String getAdlerString(String sSrc) {

        // getBytes() uses the platform default charset, so non-ASCII text can checksum differently
        // on machines with different defaults.
        byte[] oBytes = sSrc.getBytes();

        Adler32 oHashCode = new Adler32();
        oHashCode.update(oBytes);

        // getValue() is the unsigned 32-bit Adler-32 sum held in a long, so the result is a
        // decimal string from 0 up to 4294967295.
        return ""+oHashCode.getValue();
    }


    /**
     * Parses a decimal int; a null or unparsable input returns -1, so a caller cannot tell a
     * failure from a real "-1".
     */
    public static int atoi(String sInt) {
		try {
			if (sInt == null) { return -1; }
			return Integer.valueOf(sInt).intValue();
		} catch (Exception Ex) { 
			return -1; 
		} 
    }


    /*+**************************************************************************
     *   Method:  getRandom()
     *
     * Description:
     *
     *      Inputs:  nMin - starting range.
     *               nMax - ending range.
     *
     *     Returns:
     *+*/
    public static int getRandom(int nMin, int nMax) {
        // With nMax > nMin the result lies in [nMin, nMax): for (1, 7), random() in [0,1) times 6
        // plus 1 floors to 1..6. Equal bounds always give nMin.
        return (int) Math.floor((Math.random() * (nMax - nMin)) + nMin);
    }


    /**
     * Counts the tokens in a first pass so the array can be sized, then parses them in a second.
     * StringTokenizer treats each char of sDelims as a delimiter and skips empty fields, so "1,,2"
     * gives [1, 2]; a non-numeric token throws NumberFormatException.
     */
    static public int[] makeIntArray(String sToks, String sDelims) {

        StringTokenizer oTok = new StringTokenizer(sToks, sDelims);
        int n = 0;
        while (oTok.hasMoreTokens()) {
            n++; oTok.nextToken();
        }

        int[] nAns = new int[n];
        oTok = new StringTokenizer(sToks, sDelims);
        n = 0;
        while (oTok.hasMoreTokens()) {
            nAns[n++] = Integer.valueOf(oTok.nextToken()).intValue();
        }

        return nAns;
    }


    /**
     * Integer.toHexString gives no leading zeros, so the string is left-filled to 8 digits: 255
     * becomes "000000FF", and a negative value keeps its two's-complement form, -1 giving
     * "FFFFFFFF".
     */
    public static String asHex(int n) {
        String s = Integer.toHexString(n);
        if (s.length() < 8) {
             s = "00000000".substring(0, 8-s.length()) + s;
        }
        return s.toUpperCase();
    }


    /**
     * Joins the elements' text with sSep between them (none before the first); a null array gives
     * "NULL" and a null element gives "null".
     */
    public static String strArray(Object[] oObjs, String sSep) {

        if (oObjs == null)
        return "NULL";

        StringBuffer oSB = new StringBuffer();
        int iMax = oObjs.length;
        for (int i = 0; i < iMax; i++) {
            if (i > 0)
            oSB.append(sSep);
            oSB.append(""+oObjs[i]);
        }

        return oSB.toString();
    }

    public static String strArray(Object[] oObjs) {
       return strArray(oObjs, ",");
    }


    public static String strList(ArrayList<?> oLst, String sSep) {

        if (oLst == null)
        return "NULL";

        // Copies the list into an array so the joining rules of strArray apply unchanged.
        Object[] oObjs = oLst.toArray(new Object[oLst.size()]);

        return strArray(oObjs, sSep);

    }

    public static String strList(ArrayList oLst) {
       return strList(oLst, ",");
    }


    /**
     * Writes each entry as key=value joined by sSep, in the map's own iteration order. The
     * separator test works because every written entry adds at least "=" to the buffer.
     */
    public static String strKeyMap(Map oMap, String sSep) {

        if (oMap == null)
        return "NULL";

        StringBuffer oSB = new StringBuffer();
        for (Iterator oI = oMap.entrySet().iterator(); oI.hasNext();) {
            Map.Entry oE = (Map.Entry)oI.next();

            if (oSB.length() > 0)
            oSB.append(sSep);

            oSB.append(oE.getKey());
            oSB.append("=");
            oSB.append(""+oE.getValue());
        }

        return oSB.toString();

    }


    /**
     * Joins only the values, not the keys, in the map's iteration order.
     */
    public static String strMap(Map oMap, String sSep) {

        if (oMap == null)
        return "NULL";

        Object[] oObjs = new Object[oMap.size()];

        int i = 0;
        for (Iterator oI = oMap.entrySet().iterator(); oI.hasNext();) {
            Map.Entry oE = (Map.Entry)oI.next();
            oObjs[i++] = oE.getValue();
        }

        return strArray(oObjs, sSep);

    }

    public static String strMap(Map oMap) {
       return strMap(oMap, ",");
    }


    /**
     * Looks only at the first character: "true", "Yes"-style strings starting with lowercase y,
     * "1" and "T…" are true; uppercase 'Y', "false", empty and null are false.
     */
    public static boolean isTrue(String sStr) {

        if (sStr == null)
        return false;

        if (sStr.length() == 0)
        return false;

        char c = sStr.charAt(0);
        if (c == 't')
        return true;
        if (c == 'T')
        return true;
        if (c == '1')
        return true;
        if (c == 'y')
        return true;

        return false;
    }


    public static String getCurTS() {

        // MMM prints the month as text in the default locale, so the result is not fixed-width
        // across locales.
        return getToday("yyyy-MMM-dd HH:mm:ss");

    }


    /**
     * A fresh SimpleDateFormat is made on each call, so no formatter is shared between threads.
     * Uses the default time zone and locale.
     */
    public static String getToday(String sPattern) {

        if (sPattern == null) {
           sPattern = "dd MMM yyyy";
        }

        SimpleDateFormat oDF = new SimpleDateFormat(sPattern);

        Calendar oCal = Calendar.getInstance();

        return oDF.format(oCal.getTime());
    }


    /**
     * Unlike the String-delimiter form, empty fields are kept and become -1 through atoi: "1,,3"
     * gives [1, -1, 3].
     */
    public static int[] makeIntArray(String sToks, char cDelim) {

        String[] sVals = CU.makeTokenArray(sToks, cDelim);

        int[] nRets = new int[sVals.length];

        for (int i = 0, nLen = sVals.length;
                            i < nLen; i++) {
            nRets[i] = atoi(sVals[i]);
        }

        return nRets;
    }


    /**
     * Splits on a single char and keeps empty fields. The first loop counts delimiters; the array
     * has one more slot than that, since n delimiters make n+1 fields. "a,b," gives ["a","b",""],
     * ",a" gives ["","a"], and an empty input gives an empty array rather than [""].
     */
    public static String[] makeTokenArray(String sToks, char cDelim) {

        int nCommas    = 0;
        int nPos       = 0;
        int nSelectPos = 0;

        if (sToks.length() == 0)
        return (new String[0]);

        while (nPos < sToks.length()) {

           // When the last delimiter sits at the final index, nSelectPos becomes the length and
           // the next indexOf returns -1, which ends the loop.
           nPos = sToks.indexOf(cDelim, nSelectPos);

           if (nPos < 0) {
               break;
           }

           nSelectPos = nPos + 1;

           nCommas++;

        }

        nCommas     = nCommas + 1;
        String[] sR = new String[nCommas];

        nPos       = 0;
        nSelectPos = 0;
        nCommas    = 0;

        while (nPos < sToks.length()) {

           nPos = sToks.indexOf(cDelim, nSelectPos);

           if (nPos < 0) {
               break;
           }

           // Each field is the text between the previous delimiter (or the start) and this one, so
           // adjacent delimiters yield "".
           sR[nCommas++] = sToks.substring(nSelectPos, nPos);

           nSelectPos = nPos+1;
        }

        /*
        So now, nSelectPos has the position AFTER the last
        comma, or at the END of the string.
        */

        sR[nCommas] = "";
        // The slot after the last delimiter holds the rest of the string, or stays "" when the
        // string ends with the delimiter.
        if (nSelectPos < sToks.length()) {
            sR[nCommas] = sToks.substring(nSelectPos);
        }

        return sR;
    }

    /**
     * StringTokenizer form: each char of sDelims separates and empty fields are dropped, so
     * ",a,,b," gives ["a","b"]. Counting first sizes the array exactly.
     */
    public static String[] makeTokenArray(String sToks, String sDelims) {

        StringTokenizer oTok = new StringTokenizer(sToks, sDelims);
        int n = 0;
        while (oTok.hasMoreTokens()) {
            n++; oTok.nextToken();
        }

        String[] sAns = new String[n];
        oTok = new StringTokenizer(sToks, sDelims);
        n = 0;
        while (oTok.hasMoreTokens()) {
            sAns[n++] = oTok.nextToken();
        }

        return sAns;
    }

    static public String[] makeTokenArray(String sToks) {

        return CU.makeTokenArray(sToks, ',');

    }

    public static String trimRight(String s) {
        return trimRight(s, ' ');
    }

    /**
     * Removes only trailing copies of c; a string made wholly of c leaves i at -1 and returns "".
     */
    public static String trimRight(String s, char c) {

        if (s == null)
        return null;

        if (s.length() == 0)
        return s;

        int i = s.length() - 1;
        while (i >= 0) {
            if (s.charAt(i) != c)
            break;
            i--;
        }

        return s.substring(0, i+1);
    }

    /**
     * Drops the first nChars characters; asking for more than the length throws.
     * stripStart("abcdef", 2) gives "cdef".
     */
    public static String stripStart(String sIn, int nChars) throws Exception {

        int nLen = sIn.length();

        if (nLen < nChars) {
            throw CU.e("sIn <"+sIn+"> length is less than "
                  +"nChars strip off <"+nChars+">");
        }

        if (nLen == nChars)
        return "";

        return sIn.substring(nChars);

    }

    /**
     * Drops the last nChars characters with the same length check; stripEnd("abcdef", 2) gives
     * "abcd".
     */
    public static String stripEnd(String sIn, int nChars) throws Exception {

        int nLen = sIn.length();

        if (nLen < nChars) {
            throw CU.e("sIn <"+sIn+"> length is less than "
                  +"nChars strip off <"+nChars+">");
        }

        if (nLen == nChars)
        return "";

        return sIn.substring(0, nLen-nChars);

    }

    public static String[] split(String sToks) {

        return split(sToks, ',');

    }

    /**
     * Same algorithm and results as makeTokenArray(String, char): empty fields kept, one more
     * field than delimiters, empty input gives an empty array.
     */
    public static String[] split(String sToks, char cDelim) {

        int nCommas    = 0;
        int nPos       = 0;
        int nSelectPos = 0;

        if (sToks.length() == 0)
        return (new String[0]);

        while (nPos < sToks.length()) {

           nPos = sToks.indexOf(cDelim, nSelectPos);

           if (nPos < 0) {
               break;
           }

           nSelectPos = nPos + 1;

           nCommas++;

        }

        nCommas     = nCommas + 1;
        String[] sR = new String[nCommas];

        nPos       = 0;
        nSelectPos = 0;
        nCommas    = 0;

        while (nPos < sToks.length()) {

           nPos = sToks.indexOf(cDelim, nSelectPos);

           if (nPos < 0) {
               break;
           }

           sR[nCommas++] = sToks.substring(nSelectPos, nPos);

           nSelectPos = nPos+1;
        }

        /*
        So now, nSelectPos has the position AFTER the last
        comma, or at the END of the string.
        */

        sR[nCommas] = "";
        if (nSelectPos < sToks.length()) {
            sR[nCommas] = sToks.substring(nSelectPos);
        }

        return sR;
    }


    /**
     * Replaces only the first occurrence of sOld; if there is none the input is returned as is.
     */
    public static String REPL(String sIn, String sOld, String sNew) {

        int nL = sOld.length();
        int n;

        if ((n = sIn.indexOf(sOld)) == -1) {
            return sIn;
        }

        return sIn.substring(0, n) + sNew + sIn.substring(n+nL);
    }


    /**
     * Replaces every occurrence. REPL is applied to the tail from nPos, so it hits exactly the
     * occurrence found there.
     */
    public static String REPLALL(  String sIn, String sOld, String sNew) {

        int nPos = sIn.indexOf(sOld);
        String sOut = sIn;
        int nLen;

        if (nPos == -1) {
            return sIn;
        }

        nLen = sNew.length();

        while (nPos >= 0) {
            sOut = sOut.substring(0, nPos)
                         + REPL(sOut.substring(nPos),sOld,sNew);
            // Searching resumes past the inserted text (nPos plus sNew's length) so a replacement
            // that contains sOld is not rescanned: REPLALL("aa", "a", "ab") gives "abab".
            nPos = sOut.indexOf(sOld, nPos+nLen);
        }

        return sOut;
    }

    /**
     * Captures the text printStackTrace would print, including causes, into a string.
     */
    public static String getStackAsString(Exception e) {
        StringWriter oOut = new StringWriter();
        PrintWriter oPrt = new PrintWriter(oOut);
        e.printStackTrace(oPrt);

        return oOut.toString();
    }


    public static String[] getStackAsStrings(Exception e) {
        String sCRLF = System.getProperty("line.separator");

        // The separator is used as a StringTokenizer char set, so with "\r\n" each char splits and
        // blank lines drop out; each element is one trace line.
        return CU.makeTokenArray(getStackAsString(e), sCRLF);
    }


    /**
     * Takes the part of the thread's name from index 7 onward, which for a default name
     * "Thread-12" is "12"; a name shorter than 7 characters throws
     * StringIndexOutOfBoundsException.
     */
    public static String makeThreadName(Thread oT,
                                     String sPref, int nLen) {

        int nIX = 7;
        String sNum = "000000000000000"+oT.getName().substring(nIX);

        // Zero-pads the number and keeps its last (nLen minus prefix length) digits so the whole
        // name is nLen long: prefix "W", nLen 5 and "Thread-12" give "W0012".
        return sPref + sNum.substring(sNum.length()-nLen+sPref.length());
    }


    /**
     * Parses "k=v;k=v" text. A field with no "=" or a leading "=" is skipped, key and value are
     * trimmed, and a later duplicate key overwrites: "a=1; b = 2;c" gives {a=1, b=2}. Null input
     * gives an empty map.
     */
    public static HashMap loadProperties(String sProps) {

        HashMap<String, String> oMap = new HashMap<String, String>();
        if (sProps == null)return oMap;

        String[] sFlds = sProps.split(";");
        int iMax = sFlds.length;
        for (int i = 0; i < iMax; i++) {

            int nIX = sFlds[i].indexOf("=");
            if (nIX > 0) {
                String sKey  = sFlds[i].substring(0, nIX);
                String sData = sFlds[i].substring(nIX+1);

                oMap.put(sKey.trim(), sData.trim());
            }
        }

        return oMap;
    }


    public static Properties makePropertyMap(String sStr) {
        return makePropertyMap(sStr, ";", false);
    }

    /**
     * sSep is a regular expression because String.split is used. The key is not trimmed and the
     * value only when bTrim is set; splitting is at the first "=", so "a=b=c" maps a to "b=c".
     */
    public static Properties makePropertyMap(String sStr, String sSep, boolean bTrim) {

        Properties  oMap = new Properties();
        if (sStr == null)return oMap;

        String[] sProps = sStr.split(sSep);
        int iMax = sProps.length;
        for (int i = 0; i < iMax; i++) {
            String sProp = sProps[i];

            int nIX = sProp.indexOf("=");
            // For a field without "=", nIX is -1 and this yields the whole field, but the nIX > 0
            // test below then discards it.
            String sData = sProp.substring(nIX+1);
            if (bTrim) {
                sData = sData.trim();
            }
            if (nIX > 0) {oMap.put(sProp.substring(0,nIX), sData);}
        }

        return oMap;
    }


    /**
     * Maps each matching constant's name, without sPref, to its value; any reflection failure is
     * swallowed and yields an empty map.
     */
    static public HashMap makeKeyMap(Class oCls, String sPref) {

        try {
            return makeMap(oCls, sPref, true);
        } catch (Exception ex) {
            return new HashMap();
        }

    }


    /**
     * Reverse of makeKeyMap: maps each constant's value as text to its name without sPref, and
     * lets exceptions through.
     */
    static public HashMap makeValueMap(Class oCls, String sPref) throws Exception {

        return makeMap(oCls, sPref, false);

    }

    /**
     * Splits each entry with StringTokenizer over sDelim's chars and keeps it only when exactly
     * two tokens result: with "=", "a=b" and "a==b" map a to b, while "a=b=c" and "a" are skipped.
     */
    static public HashMap makeMap(String[] oVals, String sDelim) {

        HashMap<String, String> oMap = new HashMap<String, String>();
        int iMax = oVals.length;
        for (int i = 0; i < iMax; i++) {
            String[] oData = CU.makeTokenArray(oVals[i], sDelim);

            if (oData.length == 2) {
                oMap.put(oData[0], oData[1]);
            }
        }

        return oMap;
    }


    static public int getValue(HashMap oMap, String sKey) throws Exception {

        return getValue(oMap, sKey, true);

    }

    static public int getValue(HashMap oMap, String sKey, boolean bThrowErr) throws Exception {

        // The value must be an Integer or the cast throws ClassCastException; maps from makeKeyMap
        // over int constants hold boxed Integers and fit.
        Integer oInt = (Integer)oMap.get(sKey);
        if (oInt == null) {
            // A missing key throws when bThrowErr is set and otherwise gives -1.
            if (bThrowErr)
                throw CU.e("No key <"+sKey+">");
            else
                return -1;
        }

        return oInt.intValue();

    }

    static HashMap makeMap(Class oCls,
                           String sPref, boolean bKey) throws Exception {

        HashMap<String, Object> oMap = new HashMap<String, Object>();

        // getFields returns only public fields, inherited ones included.
        Field[] oFlds = oCls.getFields();
        int iMax = oFlds.length;
        for (int i = 0; i < iMax; i++) {
            Field oFld = oFlds[i];

            int nMod = oFld.getModifiers();

            // Only static final fields count, so they can be read with a null instance.
            if (!Modifier.isStatic(nMod) || !Modifier.isFinal(nMod))continue;

            String sName = oFld.getName();

            if (!sName.startsWith(sPref))continue;

            // The key is the field name with the prefix cut off: with prefix "ST_", a field ST_OK
            // = 0 yields key "OK".
            String sKey = sName.substring(sPref.length());

            if (bKey) {
                Object oVal = oFld.get(null);
                oMap.put(sKey, oVal);
            } else {
                // For the reverse map a String constant is used as is and any other field is read
                // through getInt, so a type getInt cannot widen, such as long, throws. Two
                // constants with equal values leave only one entry, depending on getFields order.
                if (oFld.getType() == String.class) {
                    String sVal = (String)oFld.get(null);
                    oMap.put(sVal, sKey);
                } else {
                    String sVal = ""+oFld.getInt(null);
                    oMap.put(sVal, sKey);
                }
            }
        }

        return oMap;
    }

    static public HashMap makeObjectKeyMap(Class oCls, String sPref) throws Exception {

        return makeObjectMap(oCls, sPref, true);

    }


    static public HashMap makeObjectValueMap(Class oCls, String sPref) throws Exception {

        return makeObjectMap(oCls, sPref, false);

    }

    /**
     * Like makeMap but the value is kept as an Object, so the reverse map is keyed by, say,
     * Integer 0 rather than "0".
     */
    static HashMap makeObjectMap(Class oCls,
                                 String sPref, boolean bKey) throws Exception {

        HashMap<Object, Object> oMap = new HashMap<Object, Object>();

        Field[] oFlds = oCls.getFields();
        int iMax = oFlds.length;
        for (int i = 0; i < iMax; i++) {
            Field oFld = oFlds[i];

            int nMod = oFld.getModifiers();

            if (!Modifier.isStatic(nMod) || !Modifier.isFinal(nMod))continue;

            String sName = oFld.getName();

            if (!sName.startsWith(sPref))continue;

            String sKey = sName.substring(sPref.length());

            Object oVal = oFld.get(null);
            if (bKey) {
                oMap.put(sKey, oVal);
            } else {
                oMap.put(oVal, sKey);
            }
        }

        return oMap;
    }

    /*+**************************************************************************
     *   Method:  makeObjectList()
     *
     * Description:  Returns an array list of key/value strings.
     *
     *      Inputs:
     *
     *     Returns:
     *+*/
    public static ArrayList makeObjectList(Class oCls, String sPref) throws Exception {

        ArrayList oLst = new ArrayList();

        Field[] oFlds = oCls.getFields();
        int iMax = oFlds.length;
        for (int i = 0; i < iMax; i++) {
            Field oFld = oFlds[i];

            int nMod = oFld.getModifiers();

            if (!Modifier.isStatic(nMod) || !Modifier.isFinal(nMod))continue;

            String sName = oFld.getName();

            if (!sName.startsWith(sPref))continue;

            String sKey = sName.substring(sPref.length());

            Object oVal = oFld.get(null);
            // Each entry is name-without-prefix, a slash, then the value's text, such as "OK/0".
            oLst.add(sKey+"/"+oVal);
        }

        return oLst;
    }


    static public byte[] serializeObject(java.io.Serializable oObj) throws Exception {

        // 4096 is only the starting capacity; the buffer grows as the object graph needs.
        ByteArrayOutputStream oBOS = new ByteArrayOutputStream(4096);
        ObjectOutputStream    oOOS = new ObjectOutputStream(oBOS);

        oOOS.writeObject(oObj);

        byte[] oBytes = oBOS.toByteArray();

        oBOS.close();

        return oBytes;
    }


    static public Object deserializeObject(byte[] oBytes) throws Exception {

        // Reads one object back from bytes made by serializeObject; no class restriction is
        // applied here.
        ByteArrayInputStream oBIS = new ByteArrayInputStream(oBytes);
        ObjectInputStream oOIS = new ObjectInputStream(oBIS);

        Object oObj = oOIS.readObject();

        oBIS.close();

        return oObj;
    }

    // deserializeObject for bytes from a client: a class that is not one of oTypes, a subtype or an
    // array of them (or of primitives) is refused before any object of it is made
    static public Object deserializeObject(byte[] oBytes, final Class<?>... oTypes) throws Exception {

        ObjectInputStream oOIS = new ObjectInputStream(new ByteArrayInputStream(oBytes)) {
            protected Class<?> resolveClass(ObjectStreamClass oDesc) throws IOException, ClassNotFoundException {
                // The class is resolved first, then array types are unwrapped to their component,
                // so String[][] is checked as String.
                Class<?> oCls = super.resolveClass(oDesc), oBase = oCls;
                while (oBase.isArray()) oBase = oBase.getComponentType();
                // The primitive test sits inside the loop, so with no oTypes given every class is
                // refused, primitive arrays included.
                for (Class<?> oType : oTypes) if (oBase.isPrimitive() || oType.isAssignableFrom(oBase)) return oCls;
                throw new InvalidClassException(oDesc.getName(), "not accepted here");
            }
        };

        return oOIS.readObject();
    }

    /**
     * Returns the file's lines without their terminators, read in the default charset; any
     * failure, including a missing file, gives null.
     */
    public static String[] loadFileAsStrings(String sFileName) {

        try {
            BufferedReader oR = new BufferedReader(new FileReader(sFileName));

            ArrayList<String> oLst = new ArrayList<String>();

            while (true) {

                String sL = oR.readLine();

                if (sL == null)break;

                oLst.add(sL);
            }

            oR.close();

            return oLst.toArray(new String[oLst.size()]);

        } catch (Exception ex) {
            return null;
        }
    }


    /*+**************************************************************************
     *   Method:  loadFileAsString()
     *
     * Description:  Same as loadFileAsStrings except returns one delimated string.
     *
     *      Inputs:
     *
     *     Returns:
     *+*/
    public static String loadFileAsString(String sFileName) {

        try {
            BufferedReader oR = new BufferedReader(new FileReader(sFileName));

            StringBuffer oSB = new StringBuffer();

            while (true) {

                String sL = oR.readLine();

                if (sL == null)break;

                oSB.append(sL);
                // Every line, the last included, ends in "\r\n" whatever terminators the file had;
                // an empty file gives "".
                oSB.append("\r\n");
            }

            oR.close();

            return oSB.toString();

        } catch (Exception ex) {
            return null;
        }
    }

    /*+**************************************************************************
     *   Method:  getCommentMap()
     *
     * Description:
     *
     *      Inputs:  sFileName - source to scan
     *               sPref     - variable name prefix.
     *
     *     Returns:
     *+*/
    public static HashMap getCommentMap(String sFileName, String sPref) throws Exception {

        HashMap oMap = new HashMap();

        // sPref is inserted into the pattern unquoted, so regex characters in it act as regex. A
        // line matches when it has only spaces before "public static final", an int or String
        // constant whose name starts with sPref, and at least one space between ";" and "//";
        // group 2 is the full name, group 3 the comment.
        Matcher oM = Pattern.compile("^ *public +static +final +(int|String) +("+sPref+"[^ ]+) += +[^;]+; +//(.+)$").matcher("");

        String[] sLines = loadFileAsStrings(sFileName);

        // An unreadable file gives an empty map rather than an error.
        if( sLines == null )return oMap;

        int iMax = sLines.length;
        for (int i = 0; i < iMax; i++) {

            // One Matcher is reused by reset for each line; matches() needs the whole line to fit
            // the pattern.
            if (oM.reset(sLines[i]).matches()) {

                oMap.put(oM.group(2), oM.group(3).trim());
            }
        }

        return oMap;
    }


    /**
     * Lock and last-stamp state shared by all callers of getISOTimeStamp, so stamps made in the
     * same millisecond get distinct suffixes.
     */
    static Object oLockTS  = new Object();
    static String sPrevTS  = "";
    static int    nDup     = 1;

    /**
     * Builds yyyy-MM-dd-HH.mm.ss.SSS followed by a three-digit counter: the first call in a
     * millisecond ends in 001, a second in the same millisecond ends in 002. Past 999 the counter
     * grows to four digits, since padLeft never truncates.
     */
    public static String getISOTimeStamp() throws Exception {

        String sISOTS;
        String sSuf = "001";

        synchronized(oLockTS) {

            Calendar oCal = Calendar.getInstance();

            int iHH = oCal.get(Calendar.HOUR_OF_DAY);
            int iMm = oCal.get(Calendar.MINUTE);
            int iSS = oCal.get(Calendar.SECOND);
            int iMs = oCal.get(Calendar.MILLISECOND);

            // Adding 1000 and dropping the first digit zero-pads milliseconds to three digits: 7
            // becomes "1007" then "007".
            String sMs = (iMs+1000)+"";
                   sMs = sMs.substring(1);

            String s4Y = padLeft(""+oCal.get(Calendar.YEAR), 4);
            // Calendar.MONTH counts from 0, hence the +1.
            String sM  = padLeft(""+(oCal.get(Calendar.MONTH)+1), 2);
            String sD  = padLeft(""+oCal.get(Calendar.DAY_OF_MONTH), 2);

            sISOTS = s4Y+"-"+sM+"-"+sD+"-"+padLeft(""+iHH, 2, '0')+"."+
                                           padLeft(""+iMm, 2, '0')+"."+
                                           padLeft(""+iSS, 2, '0')+"."+
                                           sMs;

            // The compare and update run inside the lock so two threads cannot both take the same
            // stamp with suffix 001.
            if (sISOTS.equals(sPrevTS)) {
                nDup++;
                sSuf = padLeft(""+nDup, 3, '0');
            } else {
                sPrevTS = sISOTS;
                nDup = 1;
            }
        }

        return sISOTS+sSuf;
    }

    //yyyyMMddHHmmss

    public static String getTimeStamp() {
        // 14 digits with no separators, in the default time zone.
        Date oDate = new Date();

        SimpleDateFormat oSDF = new SimpleDateFormat("yyyyMMddHHmmss");

        return oSDF.format(oDate);
    }


    public static String getFileTimeStamp() {
        Date oDate = new Date();

        SimpleDateFormat oSDF = new SimpleDateFormat("yyyyMMdd-HHmmss");

        return oSDF.format(oDate);
    }


    public static String getPrettyTimeStamp() {
        Date oDate = new Date();

        SimpleDateFormat oSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return oSDF.format(oDate);
    }

    public static String padLeft(String sSrc, int nLen) {

        return padLeft(sSrc, nLen, '0');
    }

    public static String padLeft(String sSrc, int nLen, char cPad) {

        return padString(sSrc, nLen, cPad, false);
    }

    public static String padRight(String sSrc, int nLen) {

        return padRight(sSrc, nLen, ' ');
    }

    public static String padRight(String sSrc, int nLen, char cPad) {

        return padString(sSrc, nLen, cPad, true);
    }

    /**
     * Pads with cPad up to nLen on the chosen side; a longer string is returned unchanged, not
     * cut. padLeft("7", 3) gives "007", padRight("ab", 4) gives "ab  ".
     */
    public static String padString(String sSrc, int nLen, char cPad, boolean bRight) {

        if (sSrc.length() < nLen) {

            String sPad = repl(cPad, nLen-sSrc.length());

            if (bRight) {
                sSrc = sSrc + sPad;
            } else {
                sSrc = sPad + sSrc;
            }
        }

        return sSrc;
    }


    /**
     * Repeats cChar nRepl times; zero or a negative count gives "".
     */
    public static String repl(char cChar, int nRepl) {

        String s = "";

        if (nRepl > 0) {
           StringBuffer oSBuf = new StringBuffer(nRepl);

           for (int i = 0; i < nRepl; i++) {
              oSBuf.append(cChar);
           }

           s = oSBuf.toString();
        }

        return s;
    }

    public static String nohtml(String sStr) {
        if (sStr == null)return null;
        // Only '<' is changed, to '{'; '>' and '&' are left as they are.
        return sStr.replace('<', '{');
    }

    // The text of oVal ("null" for null) with the HTML specials as entities, for element text and quoted attributes
    public static String escHtml(Object oVal) {
        // "&" is replaced first so the "&" inside entities added by later steps is not escaped
        // again.
        return String.valueOf(oVal).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&#39;").replace("\"", "&quot;");
    }

    /**
     * Holds one string given at construction and returns it from getStr; there is no setter.
     */
    public static class Str {

        String sStr;

        public Str( String sStr ) { this.sStr = sStr; }

        public String getStr() { return sStr; }
    }


    static public String proper(String s)
    {
        if (s == null) {return s;}
        if (s.length() == 0) {return s;}
        if (s.length() == 1) {return s.toUpperCase();}
        // Upper-cases the first character and lower-cases the rest in the default locale: "hELLO"
        // gives "Hello", and a single character is just upper-cased.
        return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }

}
