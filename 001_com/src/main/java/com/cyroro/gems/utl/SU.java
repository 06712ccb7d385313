/*
 * Static string, array and reflection helpers for building exceptions, turning stack traces into
 * text or lines, joining arrays, replacing text, repeating characters, splitting, case changes,
 * filtering property keys, and mapping a class's static final constants. The stack-trace helpers
 * chain through the tokenizer split and joinArray. makeJavaName and getClassNode use the
 * char-delimiter split, which keeps empty pieces.
 */
package com.cyroro.gems.utl;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

public final class SU {

    public static Exception e( String sMsg ) { return new Exception( sMsg ); }
    public static String [] asStrings( ArrayList<String> oLst ) {
    	return oLst.toArray( new String[ oLst.size() ] );
    }

    public static String getStackAsString(Exception e) {
        StringWriter oOut = new StringWriter();
        PrintWriter oPrt = new PrintWriter( oOut );
        e.printStackTrace( oPrt );
        return oOut.toString();
    }
    public static String [] getStackAsStrings(Exception e) {
        String sCRLF = System.getProperty( "line.separator" );
        // The tokenizer split treats each character of the separator as a delimiter and drops
        // empty tokens, so blank lines in the trace vanish.
        return split( getStackAsString( e ), sCRLF );
    }
    public static String [] getStackAsStrings( Exception e, String [] sHdr ) {
        return joinArray( sHdr, getStackAsStrings( e ) );
    }
    public static String [] joinArray( String [] s1, String [] s2 ) {
        // With one array null the other is returned itself, not a copy; both null gives null.
        if ( s1 == null ) return s2;
        if ( s2 == null ) return s1;
        String [] oNews = new String[ s1.length + s2.length ];
        System.arraycopy( s1, 0, oNews, 0, s1.length );
        System.arraycopy( s2, 0, oNews, s1.length, s2.length );
        return oNews;
    }
    /**
     * Replaces only the first occurrence: REPL("a-b-c", "-", "+") gives "a+b-c". An empty sOld is
     * found at 0, so sNew is put in front.
     */
    public static String REPL( String sIn, String sOld, String sNew ){
        final int nL = sOld.length();
        int n;
        if ( ( n = sIn.indexOf( sOld ) ) == -1 )
            return sIn;
        return sIn.substring( 0, n ) + sNew + sIn.substring( n + nL );
    }
    public static String DUP( int nRepl ) {
        return DUP( ' ', nRepl );
    }
    /**
     * A count of zero or less gives an empty string.
     */
    public static String DUP( char cChar, int nRepl ) {
        String s = "";
        if ( nRepl > 0 ) {
            StringBuffer oSBuf = new StringBuffer( nRepl );
            for ( int i = 0; i < nRepl; i++ )
                oSBuf.append( cChar );
            s = oSBuf.toString();
        }
        return s;
    }
    /**
     * Import string to string array into sAns.
     */
    public static String [] split( String sToks, String sDelims )
    {
        // Counts the tokens in a first pass to size the array exactly, then fills it with a fresh
        // tokenizer; split("a,,b", ",") gives {"a", "b"}.
        StringTokenizer oTok = new StringTokenizer( sToks, sDelims );
        int n = 0;
        while ( oTok.hasMoreTokens() ) {
            n++;
            oTok.nextToken();
        }
        String [] sAns = new String[ n ];
        oTok = new StringTokenizer( sToks, sDelims );
        n = 0;
        while ( oTok.hasMoreTokens() )
            sAns[ n++ ] = oTok.nextToken();
        return sAns;
    }

    /**
     * Split string of comma delimited tokens into an array.
    */
    public static String[] split( String sToks ) { return split( sToks, ',' ); }
    /**
     * Unlike the tokenizer split, empty pieces are kept: "a,,b" gives {"a", "", "b"}, "a," gives
     * {"a", ""}, and "" gives an empty array.
     */
    public static String[] split( String sToks, char cDelim ) {
        int n, nRows, nAt = 0;
        if ( sToks.length() == 0 ) return new String[0];
        // One more piece than there are delimiters, empty pieces included
        for ( nRows = 1; nAt < sToks.length() && ( n = sToks.indexOf( cDelim, nAt ) ) >= 0; ++nRows ) nAt = n + 1;
        String [] sR = new String[ nRows ];
        for ( nRows = 0, nAt = 0; nAt < sToks.length() && ( n = sToks.indexOf( cDelim, nAt ) ) >= 0; ) {
            sR[ nRows ] = sToks.substring( nAt, n );
            nAt = n+1;
            nRows++;
        }
        // The last slot takes the text after the final delimiter, or stays "" when the string ends
        // with a delimiter.
        sR[ nRows ] = "";
        if ( nAt < sToks.length() ) sR[ nRows ] = sToks.substring( nAt );
        return sR;
    }
    /**
     * Capitalises the first letter of each dash-separated part: "order-item" gives "OrderItem". A
     * leading or doubled dash makes an empty part, and substring(0, 1) on it throws.
     */
    public static String makeJavaName(String sName) {
        String [] sParts = split( sName, '-' );
        StringBuffer oBuf = new StringBuffer();
        for ( int i = 0, iMax = sParts.length; i < iMax; i++ ) {
            String s = sParts[i];
            oBuf.append( s.substring( 0, 1 ).toUpperCase() );
            oBuf.append( s.substring( 1 ) );
        }
        return oBuf.toString();
    }
    /**
     * Returns the matching keys only, not their values, in the Properties key-set order.
     */
    public static String [] getSubset( Properties oP, String sPrefix ) {
    	ArrayList<String> oLst = new ArrayList(); 
        for ( Iterator oI = oP.keySet().iterator(); oI.hasNext(); ) {
            String sKey = (String) oI.next();
            if ( sKey.startsWith( sPrefix ) ) {
            	oLst.add( sKey );
            }
        }
        return SU.asStrings( oLst );
    }
    /**
     * Takes the last dotted part and, if it holds '$', the text after the first one:
     * "a.b.Outer$Inner" gives "Inner", "a.A$B$C" gives "B$C".
     */
    public static String getClassNode( String sFullClassName ) {
    	String [] sParts = SU.split( sFullClassName, '.' );
    	String sNode = sParts[ sParts.length-1 ];
    	int n = sNode.indexOf( '$' );
    	if ( n < 0 ) return sNode;
    	return sNode.substring( n + 1 );
    }
    /**
     * Throws when the text is shorter than nChars; stripStart("file.txt", 5) gives "txt" and
     * stripEnd("file.txt", 4) gives "file".
     */
    public static String stripStart( String sIn, int nChars ) throws Exception {
    	int nLen = sIn.length();
    	if ( nLen < nChars ) throw e( "sIn <" + sIn + "> length is less than nChars strip off <" + nChars + ">" );
    	if ( nLen == nChars ) return "";
    	return sIn.substring( nChars );
    }
    public static String stripEnd( String sIn, int nChars ) throws Exception {
    	int nLen = sIn.length();
    	if ( nLen < nChars ) throw e( "sIn <" + sIn + "> length is less than nChars strip off <" + nChars + ">" );
    	if ( nLen == nChars ) return "";
    	return sIn.substring( 0, nLen-nChars );
    }

    /**
     * Upper-cases the first letter and lower-cases the rest: "hELLO" gives "Hello".
     */
    public static String proper(String s) {
        if ( s == null ) return s;
        if ( s.length() == 0 ) return s;
        if ( s.length() == 1 ) return s.toUpperCase();
        return s.substring(0,1).toUpperCase() + s.substring(1).toLowerCase();
    }

    public static String normalize(String sFile) {
        return sFile.replace('/', File.separatorChar);
    }

    /**
     * Looks only at public static final fields whose names start with sPref, and strips that
     * prefix. For a field kcFailure = 1002 and prefix "kc", bKey true gives {"Failure" -> 1002};
     * false gives {"1002" -> "Failure"}. With equal values, a later field overwrites an earlier
     * one. A non-String field whose type getInt cannot read, or any reflection error, makes the
     * whole call return null.
     */
    public static HashMap makeMap( Class oCls, String sPref, boolean bKey ) {
    	try {
        	HashMap<String, Object> oMap = new HashMap<String, Object>();
        	Field [] oFlds = oCls.getFields();
        	for ( int i = 0, iMax = oFlds.length; i < iMax; i++ ) {
        		Field oFld = oFlds[i];
        		int nMod = oFld.getModifiers();
        		if ( !Modifier.isStatic( nMod ) ) continue;
        		if ( !Modifier.isFinal( nMod ) ) continue;
        		String sName = oFld.getName();
        		if ( sName.startsWith( sPref ) ) {
        			String sKey = sName.substring( sPref.length() );
        			if ( bKey ) {
        				Object oVal = oFld.get( null );
        				oMap.put( sKey, oVal );
        			}
        			else {
        				if ( oFld.getType() == String.class ) {
        					String sVal = (String) oFld.get( null );
        					oMap.put( sVal, sKey );
        				}
        				else {
        					String sVal = oFld.getInt( null ) + "";
        					oMap.put( sVal, sKey );
        				}
        			}
        		}
        	}
        	return oMap;
    	} catch ( Exception e ) {
    		return null;
    	}
    }

}
