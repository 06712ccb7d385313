package com.cyroro.gems.logger;

import java.io.FileWriter;
import java.io.OutputStream;
import java.io.Writer;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

// ======================================================================================
// Log line writer for Cust GEMS parm SocketLogger: port 0 appends the lines to the
// file named by sTarget, otherwise the lines go to a TCP socket at sTarget:nPort.
// Thread safe; an I/O failure drops the line and the next line tries again.
public class GemsSocketLogger
{
  String        sTarget ;
  int           nPort   ;
  Socket        oSock   ;
  SimpleDateFormat oFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS") ;

  public GemsSocketLogger(String sTarget, int nPort)
  {
    this.sTarget = sTarget ;
    this.nPort = nPort ;
  }

  public synchronized void log(String sMsg)
  {
    String sLine = oFmt.format(new Date()) + " " + sMsg + "\r\n" ;
    try
    { if (nPort == 0)
      { Writer oW = new FileWriter(sTarget, true) ;
        try     { oW.write(sLine) ; }
        finally { oW.close() ; }
        return ;
      }
      if (oSock == null)
        oSock = new Socket(sTarget, nPort) ;
      OutputStream oOut = oSock.getOutputStream() ;
      oOut.write(sLine.getBytes("UTF-8")) ;
      oOut.flush() ;
    }
    catch (Exception e)
    { System.err.println("GemsSocketLogger " + sTarget + ":" + nPort + " failed " + e) ;
      try { if (oSock != null) oSock.close() ; } catch (Exception x) { }
      oSock = null ;
    }
  }
}
