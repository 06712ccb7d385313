/*
 * Subclasses HttpURLConnection with a plain-socket HTTP client that only issues GET requests.
 * connect opens a socket to the URL's host and port and writes the request line, using HTTP/1.1
 * with Host and Connection: close unless setHTTP10 was called first. Header accessors lazily call
 * loadHeaders, which connects if needed and reads lines until a blank one. It keeps the lines in
 * order and also in a map keyed by lowercased name. The body is then read from the same socket
 * stream by getTextContent or getLines, so headers must be loaded before the body is read;
 * disconnect closes the socket and clears the cached state.
 */
package com.cyroro.gems.utl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class HTTPClient extends HttpURLConnection {

    Socket oSock;
    OutputStream oOut;
    /**
     * Every header line received, in order; index 0 is the status line.
     */
    ArrayList<String> oHdrs;
    /**
     * Header values keyed by lowercased name; a repeated header keeps only its last value.
     */
    HashMap<String,String> oKeys;
    boolean bHTTP10 = false;

    public HTTPClient( URL oURL ) {
        super( oURL );
    }

    /**
     * Does nothing unless a socket is open; after it runs, the next header call reconnects and
     * sends the request again.
     */
    public void disconnect() {
        if ( oSock != null ) {
            try {
                oSock.close();
            } catch ( IOException e ) {}
            oSock = null;
            oOut = null;
            oKeys = null;
            oHdrs = null;
        }
    }

    public boolean usingProxy() {
        return false;
    }
    public void setHTTP10() { bHTTP10 = true; }
    public void connect() throws IOException {
        // Returns at once if already connected, so repeated calls reuse the one socket and send
        // the request only once.
        if ( oSock != null ) return;
        InetAddress oIA = InetAddress.getByName( getURL().getHost() );
        int nPort;
        // getPort gives -1 when the URL names no port, so 80 is used; the Host line adds ":port"
        // only for other ports.
        if ( ( nPort = getURL().getPort() ) == -1 )
            nPort = 80;
        oSock = new Socket( oIA, nPort );
        oOut = oSock.getOutputStream();
        String sHost = getURL().getHost();
        String sHostRec = "Host: " + sHost;
        if ( nPort != 80 )
            sHostRec += ":" + nPort;
        String sReq = null;
        if ( !bHTTP10 )
            sReq =  "GET " + getURL().toString() + " HTTP/1.1\r\n" + sHostRec + "\r\n" + "Connection: close\r\n" + "\r\n";
        else
            sReq =  "GET " + getURL().toString() + " HTTP/1.0\r\n" + "\r\n";
        send( sReq );
    }
    /**
     * For the status line, such as "HTTP/1.1 200 OK", there is no colon, so the key is null.
     */
    public String getHeaderFieldKey( int n ) {
        loadHeaders();
        String sFld = getHeaderField( n );
        if ( sFld == null )
            return null;
        String [] sParts = getParts( sFld );
        return sParts[0];
    }
    public String [] getHeaders() {
        loadHeaders();
        return oHdrs.toArray( new String[ oHdrs.size() ] );
    }
    /**
     * Index 0 holds the status line, since loadHeaders stores every line before the blank one.
     */
    public String getHeaderField( int n ) {
        loadHeaders();
        if ( n < oHdrs.size() ) {
            return oHdrs.get( n );
        }
        return null;
    }
    /**
     * Keys are stored lowercased and the map is case-sensitive, so callers must pass lowercase
     * names such as "content-type".
     */
    public String getHeaderField( String sKey ) {
        loadHeaders();
        if ( sKey == null )
            return null;
        return oKeys.get( sKey );
    }
    public InputStream getInputStream() throws IOException {
        if ( oSock == null )
            throw new IOException( "Socket not open" );
        return oSock.getInputStream();
    }
    /**
     * Reads the rest of the stream in chunks of up to 8092 chars, decoded with the platform
     * default charset; returns null if the stream is already at its end.
     */
    public String getTextContent() throws IOException {
        InputStream oIS = getInputStream();
        BufferedReader oBR = new BufferedReader( new InputStreamReader( oIS ) );
        char [] oBuf = new char[8092];
        int nRead = oBR.read( oBuf, 0, oBuf.length );
        if ( nRead == -1 ) return null;
        StringBuffer oSB = new StringBuffer();
        do {
            for ( int i = 0, iMax=nRead; i < iMax; i++ ) {
                oSB.append( oBuf[i] );
            }
        } while ( ( nRead = oBR.read( oBuf, 0, oBuf.length ) ) != -1 );
        return oSB.toString();
    }
    public String [] getLines() throws IOException {
        ArrayList<String> oLst = new ArrayList();
        InputStream oIS = getInputStream();
        BufferedReader oBR = new BufferedReader( new InputStreamReader( oIS ) );
        while ( true ) {
            String sLine = oBR.readLine();
            if ( sLine != null ) {
                oLst.add( sLine );
                // Reading stops after a line containing </HTML> or </KML> in any case, or at end
                // of stream.
                if ( sLine.trim().toUpperCase().indexOf( "</HTML>" ) >= 0 ||
                     sLine.trim().toUpperCase().indexOf( "</KML>" ) >= 0 )
                    break;
            }
            else
                break;
        }
        // Closing the reader closes the socket's input stream, which closes the socket itself.
        oBR.close();
        return oLst.toArray( new String[ oLst.size() ] );
    }
    void send( String sMsg ) throws IOException {
        for ( int i = 0, iMax = sMsg.length(); i < iMax; i++ ) {
            // Writes only the low byte of each char, so the request text must stay within
            // single-byte characters.
            oOut.write( (byte) sMsg.charAt( i ) );
        }
    }
    // Reads one line, dropping CR and stopping at LF or end of stream
    String recv() throws IOException {
        StringBuffer oSB = new StringBuffer();
        InputStream oIS = getInputStream();
        while ( true ) {
            int c = oIS.read();
            if ( c < 0 || c == 10 )
                break;
            if ( c != 13 )
                oSB.append( (char) c );
        }
        return oSB.toString();
    }
    void loadHeaders() {
        try {
            if ( oHdrs != null )
                return;
            // oHdrs is set before connecting, so an IOException part way leaves whatever headers
            // were read, and later calls do not retry.
            oKeys = new HashMap();
            oHdrs = new ArrayList();
            connect();
            while ( true ) {
                String sHdr = recv();
                if ( sHdr.length() == 0 )
                    break;
                oHdrs.add( sHdr );
                String [] sParts = getParts( sHdr );
                if ( sParts[0] != null )
                    oKeys.put( sParts[0], sParts[1] );
            }
        } catch ( IOException e ) {}
    }
    String [] getParts( String sHdr ) {
        // A colon at position 0 or no colon gives a null key and the trimmed line as value;
        // "Content-Type: text/html" gives {"content-type", "text/html"}.
        int nSep = sHdr.indexOf( ':' );
        if ( nSep <= 0 )
            return new String[] { null, sHdr.trim() };
        String sKey = sHdr.substring( 0, nSep ).toLowerCase();
        String sFld = sHdr.substring( nSep+1 ).trim();
        return new String[] { sKey, sFld };
    }
    void L( String sMsg ) { System.out.println( sMsg ); }
}
