/*
 * Posts serialized payloads to post.boot with a req parameter and checks the text replies, then
 * covers the update, call and wrap page methods. post checks that a reply ends with the end
 * marker. payload joins a reply's paychunk lines and turns them back into an object, so obtain
 * requests give arrays the test can inspect. links is also called from AdminTest to add links.
 */
package com.cyroro.gems.bbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyroro.act.Item;
import com.cyroro.gems.bbb.gdo.GdoSysGroups;
import com.cyroro.gems.bbb.run.B3Harness;
import com.cyroro.gems.bbb.run.B3Router;
import com.cyroro.gems.run.App;
import com.cyroro.gems.run.DBIO;
import com.cyroro.gems.utl.CU;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;

import javax.servlet.ServletException;

import org.junit.BeforeClass;
import org.junit.Test;

// ==========================================================================
// The batch exchange post.<page> (req=echo, gdo.store, gdo.obtain, gdo.obtain.ix,
// links.add, links.obtain) and the framework methods update, call and wrap.
// ==========================================================================
public class BatchTest
{
   /**
    * Only start and bootstrap; the models are not loaded for this class.
    */
   @BeforeClass
   public static void setUp() throws Exception
   {
      B3Harness.start() ;
      B3Harness.bootstrap() ;
   }

   /**
    * Serializes the object with CU into the bytes sent as a payload.
    */
   static byte [] bytes(java.io.Serializable oObj) throws Exception
   {
      return CU.serializeObject(oObj) ;
   }

   // a batch request as LoadModels sends it; each reply ends with the marker
   static String post(String sReq, byte [] oPayload) throws Exception
   {
      // A fresh harness, so no login; the payload parameter gives the byte count of the posted
      // body.
      String sReply = new B3Harness().post("/r/post.boot?req=" + sReq + "&payload=" + oPayload.length, oPayload) ;
      assertTrue(sReply, sReply.endsWith("\r\n**GIO.EOF.MARKER**\r\n")) ;
      return sReply ;
   }

   // links.add of link lines under a link request ("$" is the gdo package)
   static String links(String sLinkReq, String... sLinks) throws Exception
   {
      // Replaces every "$" with the gdo package, so "$.GdoSysUsers" becomes
      // "com.cyroro.gems.bbb.gdo.GdoSysUsers".
      String [] sFull = new String[sLinks.length] ;
      for (int i = 0 ; i < sLinks.length ; i++)
         sFull[i] = sLinks[i].replace("$", "com.cyroro.gems.bbb.gdo") ;
      // The payload is a String[][]: the first row holds only the link request, the second holds
      // the link lines.
      return post("links.add", bytes(new String[][] { { sLinkReq }, sFull })) ;
   }

   // the object of a reply's paychunk lines
   static Object payload(String sReply) throws Exception
   {
      // Each paychunk line loses its 9-character "paychunk=" prefix, and the pieces are joined in
      // order. The result is URL-decoded, Base64-decoded and deserialized.
      StringBuilder oSB = new StringBuilder() ;
      for (String sLine : sReply.split("\r\n"))
         if (sLine.startsWith("paychunk="))
            oSB.append(sLine.substring(9)) ;
      return CU.deserializeObject(Base64.getDecoder().decode(URLDecoder.decode(oSB.toString(), "UTF-8"))) ;
   }

   @Test
   public void storeObtainLinkEchoAndAStaleCopyRefused() throws Exception
   {
      // echo sends the posted bytes back on a payload= line.
      assertTrue(post("echo", new byte[] { 1, 2, 3 }).contains("payload=AQID\r\n")) ;
      GdoSysGroups oG = new GdoSysGroups() ;
      oG.setGroupName("Editors") ;
      // The store reply names the class, the new id in brackets and the key.
      assertTrue(post("gdo.store", bytes(new Item[] { oG })).matches("(?s).*Created GdoSysGroups\\[[0-9]+\\] Editors.*")) ;

      String sCls = "&cls=com.cyroro.gems.bbb.gdo.GdoSysGroups" ;
      // oItems[1] is taken as the group just stored; the test relies on it being second in the
      // obtained array.
      Item [] oItems = (Item []) payload(post("gdo.obtain" + sCls, new byte[0])) ;
      GdoSysGroups oCopy = (GdoSysGroups) oItems[1] ;
      assertEquals("Editors", oCopy.getGroupName()) ;
      oCopy.setTitle("Content editors") ;
      // Storing a changed copy updates the existing record.
      assertTrue(post("gdo.store", bytes(new Item[] { oCopy })).contains("Updated GdoSysGroups")) ;
      // The same copy stored again is older than the record now, so the store throws a
      // ServletException.
      try
      { post("gdo.store", bytes(new Item[] { oCopy })) ;    // older than the stored one now
        fail("stale copy stored") ;
      }
      catch (ServletException e)
      { assertTrue(e.getMessage(), e.getMessage().contains("was updated by someone else")) ;
      }
      // The index lines have the form id;number;key.
      String [] sIx = (String []) payload(post("gdo.obtain.ix" + sCls, new byte[0])) ;
      assertTrue(sIx[1], sIx[1].matches(oCopy.getGekID() + ";[0-9]+;Editors")) ;

      String sLinkReq = "com.cyroro.gems.bbb.gdo.GdoSysUsers/com.cyroro.gems.bbb.gdo.GdoSysGroups/1001" ;
      // The lines are counted in the reply, and an unknown key is reported by its line index and
      // key.
      assertTrue(links(sLinkReq, "anon/Editors").contains("added 1 link(s)")) ;
      assertTrue(links(sLinkReq, "nobody/Editors").contains("LinkLine 0 key=nobody not found")) ;
      String [] sLinks = (String []) payload(post("links.obtain&lnk=" + sLinkReq, new byte[0])) ;
      // links.obtain returns every link of the request, including the admin/Admins link already
      // present.
      assertEquals("[admin/Admins, anon/Editors]", Arrays.toString(sLinks)) ;
   }

   // a serializable class that is not an Item, and notes whether an object of it was read
   static class NotAnItem implements java.io.Serializable
   {
      /**
       * Static, so it can be read after the store call returns.
       */
      static boolean bRead ;
      /**
       * Set only if deserialization actually builds a NotAnItem.
       */
      private void readObject(java.io.ObjectInputStream oIn) throws Exception { oIn.defaultReadObject() ; bRead = true ; }
   }

   @Test
   public void storeReadsNoObjectOfAClassThatIsNotAnItem() throws Exception
   {
      try
      { post("gdo.store", bytes(new Object[] { new NotAnItem() })) ;
        fail("stored") ;
      }
      catch (ServletException e)
      { assertTrue(e.getMessage(), e.getMessage().contains("not accepted here")) ;
      }
      // The store refuses before the object is read, so bRead stays false.
      assertEquals(false, NotAnItem.bRead) ;
   }

   @Test
   public void updateRunsTheSqlOfItsAppParmOnTheDBDefConnection() throws Exception
   {
      // Loads the H2 driver for the in-memory database used below.
      Class.forName("org.h2.Driver") ;
      Connection oCon = DriverManager.getConnection("jdbc:h2:mem:b3", "sa", "") ;   // kept open: the database lives while it is
      // Both rows start as 'old', so the check can see which row the update changed.
      oCon.createStatement().execute("CREATE TABLE notes (id INT, txt VARCHAR(40)); INSERT INTO notes VALUES (1, 'old'), (2, 'old')") ;
      // The first app of the GEMS cust.
      App oApp = B3Router.getSite().findCust("GEMS").getApps()[0] ;
      oApp.setDBIO(new DBIO()) ;
      // Names the same in-memory database as the connection above, so update writes where the test
      // reads.
      oApp.setDBDef("org.h2.Driver;jdbc:h2:mem:b3;sa;") ;
      // The names before the slash fill the ? marks in order. With Text=new and Id=2, this runs
      // UPDATE notes SET txt='new' WHERE id=2.
      oApp.getParmBase().put("SetNote", "Text;Id/UPDATE notes SET txt=? WHERE id=?") ;
      B3Harness oB = new B3Harness() ;
      // update answers with the home page.
      assertTrue(oB.get("/r/update.home?txtSQL=SetNote&Text=new&Id=2").contains("<title>B3 - Home</title>")) ;
      // Read in id order: row 1 is still 'old' and row 2 is 'new'.
      ResultSet oRS = oCon.createStatement().executeQuery("SELECT txt FROM notes ORDER BY id") ;
      oRS.next() ;
      assertEquals("old", oRS.getString(1)) ;
      oRS.next() ;
      assertEquals("new", oRS.getString(1)) ;

      // With no method found, the XML reply names the fail method and a NoSuchMethodException.
      String sXml = oB.get("/r/call.home?fail=Failed&ok=Done&Tub=OP%3Dnone") ;
      assertTrue(sXml, sXml.contains("<method>Failed</method>") && sXml.contains("NoSuchMethodException")) ;
      try
      { oB.get("/r/wrap.home") ;
        fail("wrap answered") ;
      }
      catch (ServletException e)
      { assertTrue(e.getMessage(), e.getMessage().contains("not implemented")) ;
      }
   }
}
