/*
 * Reads build details (time stamp, build system, builder) from the main attributes of a jar's
 * manifest, finding the jar by name among the entries of the java.class.path system property. The
 * manifest is loaded on first request and cached. While no manifest is found, each getter returns
 * its fixed default text. main runs the three getters against one jar name and prints the results.
 */
package com.cyroro.gems.utl;

import java.io.File;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class ReadManifest {

    String sJar;
    Manifest oMan;

    public ReadManifest( String sJar ) {
        this.sJar = sJar;
    }
    public String getTimeStamp() throws Exception {
        loadManifest();
        return getValue( "Time-Stamp", "no-time-stamp" );
    }
    public String getBuildSystem() throws Exception {
        loadManifest();
        return getValue( "Build-System", "no-build-system" );
    }
    public String getBuiltBy() throws Exception {
        loadManifest();
        return getValue( "Built-By", "no-built-by" );
    }
    private String getValue( String sKey, String sDef ) throws Exception {
        // oMan stays null when no class path entry matched or the jar had no manifest;
        // loadManifest then searches again on each getter call.
        if ( oMan == null ) return sDef;
        Attributes oAttrs = oMan.getMainAttributes();
        String sStr = oAttrs.getValue( sKey );
        if ( sStr != null ) {
            return sStr;
        }
        return sDef;
    }
    private void loadManifest() throws Exception {
        if ( oMan != null ) return;
        Properties oP = System.getProperties();
        String [] sJars = oP.getProperty( "java.class.path", "" ).split( File.pathSeparator );
        for ( int i = 0, iMax = sJars.length; i < iMax; i++ ) {
            // Only an entry ending in a path separator followed by the name matches, so a bare
            // name with no directory is skipped; the first match wins.
            if ( sJars[i].endsWith( File.separator + sJar ) ) {
                JarFile oJar = new JarFile( sJars[i] );
                oMan = oJar.getManifest();
                break;
            }
        }
    }
    public static void main( String [] args ) {
        System.out.println( "Running OK" );
        try {
            ReadManifest oRM = new ReadManifest( "gemscore.jar" );
            System.out.println( "TimeStamp " + oRM.getTimeStamp() );
            System.out.println( "BuildSystem " + oRM.getBuildSystem() );
            System.out.println( "BuiltBy " + oRM.getBuiltBy() );
        } catch ( Exception e ) {
            System.out.println( "Error:" + e );
        }
    }
}
