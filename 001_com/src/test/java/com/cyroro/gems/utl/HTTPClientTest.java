/*
 * A one-shot local server sends a 200 response with no Content-Length. The body is split into two
 * writes 200 ms apart and ended by closing the socket. HTTPClient must return the whole body, not
 * just the first packet.
 */
package com.cyroro.gems.utl;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.Test;

// ==========================================================================
// HTTPClient: the whole body of a response, however long and in however many
// packets it comes.
// ==========================================================================
public class HTTPClientTest
{
   @Test
   public void textContentIsTheWholeBody() throws Exception
   {
      // Port 0 lets the system pick a free port, which the URL below reads back with getLocalPort.
      final ServerSocket oSS = new ServerSocket(0) ;
      final StringBuilder oBody = new StringBuilder() ;
      for (int i = 0 ; i < 1000 ; i++)
         oBody.append("line ").append(i).append('\n') ;
      Thread oT = new Thread(() -> {
         try (Socket oS = oSS.accept())
         { OutputStream oOut = oS.getOutputStream() ;
           // Only the first 100 of about 9,000 body characters go with the headers. The sleep
           // makes the rest arrive in a separate packet.
           oOut.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\n" + oBody.substring(0, 100)).getBytes("UTF-8")) ;
           oOut.flush() ;
           Thread.sleep(200) ;
           oOut.write(oBody.substring(100).getBytes("UTF-8")) ;
         }
         catch (Exception e) { e.printStackTrace() ; }
      }) ;
      oT.start() ;
      HTTPClient oHC = new HTTPClient(new URL("http://127.0.0.1:" + oSS.getLocalPort() + "/notes.txt")) ;
      assertEquals(200, oHC.getResponseCode()) ;
      assertEquals(oBody.toString(), oHC.getTextContent()) ;
      oHC.disconnect() ;
      // Joining after disconnect lets the server thread finish closing its socket before the
      // server socket is closed.
      oT.join() ;
      oSS.close() ;
   }
}
