/*
 * A GaeEngine subclass records the sFrom handed to sendMail in place of sending. With no
 * GemsMailFROM set, each of two queued GemsMail must reach sendMail with its own sender.
 */
package com.cyroro.gems.mail;

import static org.junit.Assert.assertEquals;

import com.cyroro.gems.run.Req;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

// ==========================================================================
// The mail engine with no GemsMailFROM: each queued mail goes from its own
// sender.
// ==========================================================================
public class MailEngTest
{
   @Test
   public void queuedMailsKeepTheirSenders() throws Exception
   {
      final ArrayList<String> oFroms = new ArrayList<String>() ;
      MailEng.GaeEngine oEng = new MailEng.GaeEngine() {
         public void sendMail(Req oR, String sTo, String sFrom, String sSubj, String sHtml, String sPlain) { oFroms.add(sFrom) ; }
      } ;
      // The fourth GemsMail argument is expected to come back unchanged as sFrom.
      oEng.sendMailMessage(new MailEng.GemsMail(null, null, "Hello", "ann@example.com")) ;
      oEng.sendMailMessage(new MailEng.GemsMail(null, null, "Hello", "bob@example.com")) ;
      assertEquals(Arrays.asList("ann@example.com", "bob@example.com"), oFroms) ;
   }
}
