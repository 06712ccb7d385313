/*
 * Geocodes an address by sending it with a key to a Google Maps geocoding service over HTTP,
 * parsing the JSON reply into Geo objects, and computes great-circle distances between points.
 * lookup URL-encodes the address, doGoogleFetch fetches the reply text through HTTPClient, and
 * jsonParse reads the status and placemarks. One placemark becomes a filled Geo, several become an
 * ambiguous Geo holding one child per placemark, and a non-200 status becomes a Geo carrying only
 * that code. asTub flattens a result, children included, into a Tub.
 */
package com.cyroro.gems.utl;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class Geo {

    /**
     * Holds kcAmbiguous, kcFailure or a non-200 service status; a Geo built by makeSingleGeo
     * leaves it at 0.
     */
    public int nCode;
    public String sAddress;
    public String sCountry;
    public String sCity;
    public String sStreet;
    public String sProv;
    public double dLat;
    public double dLng;
    /**
     * Set only on a kcAmbiguous result, one child per returned placemark.
     */
    Geo [] oGeos;

    public final static int kcAmbiguous = 1001;
    public final static int kcFailure = 1002;

    private Geo() {
    }
    private Geo( int nCode ) {
        this.nCode = nCode;
    }
    public int getCode() { return nCode; }
    public Geo [] getGeos() { return oGeos; }

    /**
     * Children come from makeSingleGeo and never have oGeos of their own, so the recursion goes
     * only one level deep.
     */
    public Tub asTub() throws Exception {
        Tub oTub = new Tub();
        oTub.addNotNull( "Code", nCode + "" );
        oTub.addNotNull( "Address", sAddress );
        oTub.addNotNull( "Country", sCountry );
        oTub.addNotNull( "City", sCity );
        oTub.addNotNull( "Street", sStreet );
        oTub.addNotNull( "Prov", sProv );
        oTub.addNotNull( "Lat", dLat + "" );
        oTub.addNotNull( "Lng", dLng + "" );
        if ( oGeos != null ) {
            Tub [] oTubs = new Tub[ oGeos.length ];
            for ( int i = 0, iMax = oTubs.length; i < iMax; i++ ) {
                oTubs[i] = oGeos[i].asTub();
            }
            oTub.add( "Geos", oTubs );
            return oTub;
        }
        return oTub;
    }

    static public Geo lookup( String sGKey, String sAddr ) throws Exception {
        sAddr = URLEncoder.encode( sAddr, "UTF-8" );
        String sURL = "http://maps.google.com/maps/geo?q=" + sAddr + "&output=json&key=" + sGKey;
        String sText = doGoogleFetch( sURL );
        // doGoogleFetch returns null only when the reply body is empty; a non-200 HTTP response
        // throws instead.
        if ( sText == null ) return new Geo( kcFailure );
        return jsonParse( sText );
    }

    static String doGoogleFetch( String sURL ) throws Exception {
        HTTPClient oHC = new HTTPClient( new URL( sURL ) );
        oHC.setRequestMethod( "GET" );
        try {
            int nRC = oHC.getResponseCode();
            if ( nRC != HttpURLConnection.HTTP_OK ) {
                throw CU.e( "Unexpected HTTP response:" + nRC );
            }
            return oHC.getTextContent();
        } finally {
            oHC.disconnect();
        }
    }
    static Geo jsonParse( String sText ) throws Exception {
        // Cut the JSON object out of any surrounding text
        int nIX = sText.indexOf( "{" );
        int nEnd = sText.length();
        while ( sText.charAt( nEnd-1 ) != '}' ) nEnd--;
        String sJText = sText.substring( nIX, nEnd );
        JSONObject oJO = new JSONObject( sJText );
        JSONObject oStat = oJO.getJSONObject( "Status" );
        int nCode = oStat.getInt( "code" );
        // The service status in the JSON is compared with 200, apart from the HTTP status already
        // checked in doGoogleFetch.
        if ( nCode != HttpURLConnection.HTTP_OK ) {
            return new Geo( nCode );
        }
        JSONArray oPMs = oJO.getJSONArray( "Placemark" );
        if ( oPMs.length() > 1 ) {
            Geo oGeo = new Geo( kcAmbiguous );
            oGeo.oGeos = new Geo[ oPMs.length() ];
            for ( int i = 0, iMax = oGeo.oGeos.length; i < iMax; i++ ) {
                JSONObject oPM = oPMs.getJSONObject( i );
                oGeo.oGeos[i] = makeSingleGeo( oPM );
            }
            return oGeo;
        }
        // Exactly one placemark is expected here; an empty Placemark array makes getJSONObject(0)
        // throw.
        JSONObject oPM = oPMs.getJSONObject( 0 );
        return makeSingleGeo( oPM );
    }
    private static Geo makeSingleGeo( JSONObject oPM ) throws Exception {
        Geo oGeo = new Geo();
        oGeo.sAddress = oPM.getString( "address" );
        JSONObject oAD = oPM.getJSONObject( "AddressDetails" );
        JSONObject oCY = oAD.getJSONObject( "Country" );
        oGeo.sCountry = oCY.getString( "CountryNameCode" );
        JSONObject oAA = oCY.getJSONObject( "AdministrativeArea" );
        oGeo.sProv = oAA.getString( "AdministrativeAreaName" );
        JSONObject oLC = oAA.optJSONObject( "Locality" );      // none for a region
        oGeo.sCity = oLC == null ? null : oLC.getString( "LocalityName" );
        JSONObject oTH = oLC == null ? null : oLC.optJSONObject( "Thoroughfare" );   // none for a city
        oGeo.sStreet = oTH == null ? null : oTH.getString( "ThoroughfareName" );
        JSONObject oPT = oPM.getJSONObject( "Point" );
        JSONArray oLL = oPT.getJSONArray( "coordinates" );
        // The coordinates array is ordered longitude, latitude, so index 1 is latitude and index 0
        // longitude.
        oGeo.dLat = oLL.getDouble( 1 );
        oGeo.dLng = oLL.getDouble( 0 );
        return oGeo;
    }
    // Great-circle distance in feet
    public static long distance( double dG1Lat, double dG1Lng, double dG2Lat, double dG2Lng ) {
        // Uses the spherical law of cosines with degrees turned into radians by dividing by
        // 57.2958 and 3958.75 as the Earth radius in miles. For the same point, acos(1) is 0, so
        // the result is 0 feet.
        double dMiles = 3958.75 * Math.acos(
                Math.sin( dG1Lat / 57.2958) * Math.sin( dG2Lat / 57.2958)
                     + Math.cos( dG1Lat / 57.2958) * Math.cos( dG2Lat / 57.2958) * Math.cos( dG2Lng / 57.2958 - dG1Lng / 57.2958)
            );
        // Miles times 5280 gives feet; the cast to long drops the fraction, and a NaN from acos
        // casts to 0.
        dMiles = dMiles * 5280;
        return (long) dMiles;
    }
    public static long distance( Geo oG1, Geo oG2 ) {
        return distance( oG1.dLat, oG1.dLng, oG2.dLat, oG2.dLng );
    }

    /**
     * Parses the four texts with Double.parseDouble, which throws on malformed or null input.
     */
    public static long distance( String sG1Lat, String sG1Lng, String sG2Lat, String sG2Lng ) {
        double dG1Lat = Double.parseDouble( sG1Lat );
        double dG1Lng = Double.parseDouble( sG1Lng );
        double dG2Lat = Double.parseDouble( sG2Lat );
        double dG2Lng = Double.parseDouble( sG2Lng );
        return distance( dG1Lat, dG1Lng, dG2Lat, dG2Lng );
    }

    /**
     * Distances up to 1000 feet are shown in feet. Longer ones are shown in miles to two decimals,
     * since the dividend has scale 2 and rounding mode 0 rounds up. For example, 1001 feet gives
     * 0.189... rounded up to "0.19mi", and 7920 feet gives "1.50mi".
     */
    public static String asPic( long mGeo ) {
        if ( mGeo <= 1000 ) {
            return mGeo + "ft";
        }
        BigDecimal oBD = new BigDecimal( mGeo + ".00" );
        oBD = oBD.divide( new BigDecimal( "5280" ), 0 );
        return oBD + "mi";
    }
}
