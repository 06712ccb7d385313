/*
 * Tests StdMethods dispatch by name: "open" runs methOpen, guarded by the app's lock, the lockOpen
 * field and any authOpen test. The security string of the request decides access. It also tests
 * that methCall picks the callPING method of the receiving subclass, not of another one.
 */
package com.cyroro.gems.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyroro.gems.utl.Tub;

import org.junit.Test;

// ==========================================================================
// BaseMethods dispatch: the app's lock, a method's lock field and its auth
// test decide who may run the method; call.<page> runs the call<OP> of the
// app's own methods class.
// ==========================================================================
public class BaseMethodsTest
{
   /**
    * lockOpen is empty, so any user may run methOpen. lockNotes needs the token notes.edit.
    * authClosed refuses every request whatever its tokens.
    */
   public static class DemoMethods extends StdMethods
   {
      public String lockOpen = "";
      public String methOpen(Req oR, Page oP) { return "open"; }
      public String lockNotes = "notes.edit";
      public String methNotes(Req oR, Page oP) { return "notes"; }
      public IAuthT authClosed = (oR, oLink) -> false;
      public String methClosed(Req oR, Page oP) { return "closed"; }
   }

   // A request of a user whose security string is sSecurity
   static Req req(final App oTheApp, final String sSecurity)
   {
      // Only the app, a null user and the security string are overridden. The expected outcomes
      // rest on that string alone.
      return new Req() {
         public App getApp() { return oTheApp; }
         public User getUser() { return null; }
         public String getUserSecurity() { return sSecurity; }
      } ;
   }

   @Test
   public void locksAndAuthTestsDecideTheDispatch() throws Exception
   {
      App oApp = new App() ;
      oApp.setName("Demo") ;
      DemoMethods oM = new DemoMethods() ;
      oM.makeMethods(oApp) ;
      Page oP = new Page() ;

      assertEquals("open", oM.dispatch(req(oApp, "/any.user/"), oP, "open")) ;
      assertTrue(oM.dispatch(req(oApp, "/any.user/"), oP, "notes").contains("Security Violation")) ;
      assertEquals("notes", oM.dispatch(req(oApp, "/any.user/notes.edit/"), oP, "notes")) ;
      assertTrue(oM.dispatch(req(oApp, "/any.user/notes.edit/"), oP, "closed").contains("Security Violation")) ;

      // Once the app is locked, even an open method is refused. The exception is a security string
      // holding "useapp." plus the app name set above, Demo.
      oApp.setLocked(true) ;
      assertTrue(oM.dispatch(req(oApp, "/any.user/"), oP, "open").contains("Security Violation")) ;
      assertEquals("open", oM.dispatch(req(oApp, "/useapp.Demo/"), oP, "open")) ;
   }

   /**
    * The two classes share the op name ping but return different text. A wrong class choice would
    * show in the result.
    */
   public static class NoteMethods extends StdMethods
   {
      public String callPing(Req oR, String sOK, String sFail, Tub oTub) { return "notes" ; }
   }

   public static class WikiMethods extends StdMethods
   {
      public String callPing(Req oR, String sOK, String sFail, Tub oTub) { return "wiki" ; }
   }

   @Test
   public void callRunsTheOpOfItsOwnClass() throws Exception
   {
      final Tub oTub = new Tub() ;
      oTub.add("OP", "ping") ;
      Req oR = new Req() {
         // The "Tub" parameter returns the serialized Tub holding OP=ping. Any other parameter
         // returns its own key as value.
         public String getReqParm(String sKey) { return sKey.equals("Tub") ? oTub.toString() : sKey ; }
      } ;
      assertEquals("notes", new NoteMethods().methCall(oR, null)) ;
      assertEquals("wiki", new WikiMethods().methCall(oR, null)) ;
   }
}
