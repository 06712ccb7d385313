/*
 * Stores a byte array as the whole content of a named file, replacing what was there, and reads a
 * file back whole into a byte array.
 */
package com.cyroro.gems.utl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class GemsPersistCache {
    public void write( String sFile, byte [] oRec ) throws Exception {
        FileOutputStream oFOS = new FileOutputStream( sFile );
        oFOS.write( oRec );
        oFOS.close();
    }
    public byte [] fetch( String sFile ) throws Exception {
        File oFile = new File( sFile );
        if ( !oFile.exists() ) {
            throw new Exception( "File " + sFile + " does not exist" );
        }
        // The file length is cast to int to size the buffer.
        byte [] oRec = new byte[ (int) oFile.length() ];
        FileInputStream oFIS = new FileInputStream( sFile );
        // A single read must fill the whole buffer; a short read raises an exception rather than
        // reading again.
        int nBytes = oFIS.read( oRec );
        if ( nBytes != oRec.length ) {
            throw new Exception( "Improper read. Expected=" + oRec.length + " bytes, read=" + nBytes + " bytes" );
        }
        oFIS.close();
        return oRec;
    }
}
