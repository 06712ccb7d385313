/*
 * Drives the servlet through B3Harness browsers to check sign-in. It covers failed logins and
 * temporary-password logins, the reset that makes a password permanent, logout, new accounts and
 * mailed password reminders, re-login from cookies alone, and act-as rights granted by the
 * SuperUser address parm. The class setup starts the servlet, bootstraps an empty datastore and
 * loads the model rows once, so every test in the class shares one datastore and one local mail
 * service.
 */
package com.cyroro.gems.bbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyroro.gems.bbb.run.B3Harness;
import com.google.appengine.api.mail.MailServicePb.MailMessage;
import com.google.appengine.tools.development.testing.LocalMailServiceTestConfig;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

// ==========================================================================
// From an empty datastore to logged-in users: the bootstrap through load.boot,
// log in by the password rules, set a new password, log out, auto re-login.
// ==========================================================================
public class SessionTest
{
   /**
    * The order is needed: bootstrap sends its requests to the started servlet and ends with a
    * restart of its caches, and loadModels then posts the model rows into the booted datastore.
    */
   @BeforeClass
   public static void setUp() throws Exception
   {
      B3Harness.start() ;
      B3Harness.bootstrap() ;
      B3Harness.loadModels() ;
   }

   /**
    * Sends the login button click with both text fields as request parameters on the given
    * browser, so that browser's session carries the result; the returned page HTML is what the
    * tests inspect.
    */
   static String login(B3Harness oB, String sUser, String sPassword) throws Exception
   {
      return oB.get("/r/login.login?butClick=b3-login", "txtUserID", sUser, "txtPassword", sPassword) ;
   }

   @Test
   public void passwordRulesResetAndLogout() throws Exception
   {
      B3Harness oB = new B3Harness() ;
      // A wrong password and an unknown userid are each checked by the message text in the
      // returned page.
      assertTrue(login(oB, "admin", "nope").contains("Userid admin password match failure")) ;
      assertTrue(login(oB, "nobody", "x").contains("Userid nobody not found")) ;
      // "#secret" is a temporary password: accepted, and the user is asked to reset it
      String sHome = login(oB, "admin", "secret") ;
      // The home page after a temporary-password login carries the ResetPassword mode that the
      // ajax call below answers.
      assertTrue(sHome, sHome.contains("<title>B3 - Home</title>") && sHome.contains("mode=ResetPassword")) ;
      // ResetPassword reads the new password from the Password key beside EXEC; the session stays
      // logged in afterwards, as the Logout link on the next page shows.
      JSONObject oR = oB.ajax("home", new JSONObject().put("ajaxMeth", "ResetPassword"), "Password", "n3w-pass") ;
      assertEquals(oR.toString(), "GOOD", oR.getString("status")) ;
      assertTrue(oB.get("/r/load.home").contains("Logout")) ;
      assertTrue(oB.get("/r/login.home").contains("load.login")) ;            // logged out
      assertTrue(oB.get("/r/load.home").contains("load.login")) ;             // and stays so

      // A second browser without a session shows that the reset was stored: the old temporary
      // password now fails and the new one reaches the home page.
      B3Harness oOther = new B3Harness() ;
      assertTrue(login(oOther, "admin", "secret").contains("password match failure")) ;
      assertTrue(login(oOther, "admin", "n3w-pass").contains("<title>B3 - Home</title>")) ;
      assertTrue(login(new B3Harness(), "anon", "anything").contains("<title>B3 - Home</title>")) ;   // ".." takes any
   }

   // the password a RetrievePassword reply shows (its mail, as the development server adds it)
   static String mailed(JSONObject oR) throws Exception
   {
      // Captures the text between the bold tags after the "Your password is:" label; (?s) lets .*
      // cross the newlines of the mail body, and if the label is absent replaceAll returns the
      // whole message unchanged.
      return oR.getString("status-message").replaceAll("(?s).*Your password is: <b>([^<]*)</b>.*", "$1") ;
   }

   @Test
   public void newAccountThenRetrievedPassword() throws Exception
   {
      B3Harness oB = new B3Harness() ;
      // The NewAccount snippet is loaded only so that formInput can take its item form token and
      // field list for the ajax calls below.
      String sForm = oB.get("/r/load.snip?snip=std.NewAccount") ;
      // An empty Userid is refused with FAIL and a message naming the required field.
      JSONObject oR = oB.ajax("snip", new JSONObject().put("ajaxMeth", "CreateNewAccount"),
         B3Harness.formInput(sForm, "Userid", "", "Email", "x@example.com")) ;
      assertEquals("FAIL", oR.getString("status")) ;
      assertTrue(oR.toString(), oR.getString("status-message").startsWith("Field Userid required a value")) ;
      oR = oB.ajax("snip", new JSONObject().put("ajaxMeth", "CreateNewAccount"),
         B3Harness.formInput(sForm, "Userid", "carol", "Email", "carol@example.com", "FirstName", "Carol")) ;
      assertEquals(oR.toString(), "GOOD", oR.getString("status")) ;
      // get(0) is the first mail the local mail service has recorded in this JVM; the account mail
      // goes to the new user's address.
      MailMessage oMail = LocalMailServiceTestConfig.getLocalMailService().getSentMessages().get(0) ;
      assertEquals("Your new account", oMail.getSubject()) ;
      assertEquals("carol@example.com", oMail.getTo(0)) ;
      // Everything after "Password is " in the status message is taken as the temporary password;
      // logging in with it asks for a reset, as admin's boot password does.
      String sTemp = oR.getString("status-message").replaceAll("(?s).*Password is ", "") ;
      assertTrue(login(oB, "carol", sTemp).contains("mode=ResetPassword")) ;

      // Retrieval by userid mails the address on file and names it in the reply; this is the
      // second recorded mail.
      oR = oB.ajax("snip", new JSONObject().put("ajaxMeth", "RetrievePassword").put("userid", "admin").put("snip", "std.RetrievePasswordMail")) ;
      assertEquals(oR.toString(), "GOOD", oR.getString("status")) ;
      assertEquals("Your retrieved password", LocalMailServiceTestConfig.getLocalMailService().getSentMessages().get(1).getSubject()) ;
      assertTrue(oR.getString("status-message").startsWith("A reminder email has been sent to admin@example.com")) ;
      // A retrieved password is temporary as well: a fresh browser logging in with it is asked to
      // reset it.
      assertTrue(login(new B3Harness(), "admin", mailed(oR)).contains("mode=ResetPassword")) ;
      oR = oB.ajax("snip", new JSONObject().put("ajaxMeth", "RetrievePassword").put("userid", "carol").put("snip", "std.RetrievePasswordMail")) ;
      assertTrue(login(new B3Harness(), "carol", mailed(oR)).contains("mode=ResetPassword")) ;     // asked again while still temporary
      // Retrieval by an email that no user has names that email in the message.
      oR = oB.ajax("snip", new JSONObject().put("ajaxMeth", "RetrievePassword").put("email", "who@nowhere").put("snip", "std.RetrievePasswordMail")) ;
      assertEquals("Email who@nowhere not on file", oR.getString("status-message")) ;
      // a user with no email on file: the mail that cannot go is reported, not shown as sent
      assertTrue(oB.get("/r/load.boot?op=ent.create&cls=com.cyroro.gems.bbb.gdo.GdoSysUsers&Userid=dora&FirstName=Dora&Password=..").contains("<b>GOOD</b>")) ;
      oR = oB.ajax("snip", new JSONObject().put("ajaxMeth", "RetrievePassword").put("userid", "dora").put("snip", "std.RetrievePasswordMail")) ;
      assertEquals(oR.toString(), "QUIT", oR.getString("status")) ;
   }

   @Test
   public void autoReloginByCookie() throws Exception
   {
      B3Harness oB = new B3Harness() ;
      login(oB, "anon", "x") ;
      B3Harness oReturning = oB.withCookiesOnly() ;
      assertTrue(oReturning.get("/r/load.home").contains("Guest Visitor <a href='login.home'>Logout")) ;
      JSONObject oR = oReturning.ajax("home", new JSONObject().put("ajaxMeth", "ActAs").put("uid", "1000000002")) ;
      assertEquals(oR.toString(), "GOOD", oR.getString("status")) ;          // may act, as after a login
   }

   @Test
   public void superUserOnlyFromAnAddressOfTheSuperUserParm() throws Exception
   {
      java.util.HashMap<String,String> oParms = com.cyroro.gems.bbb.run.B3Router.getSite().findCust("GEMS").getApps()[0].getParmBase() ;
      JSONObject oActAsAdmin = new JSONObject().put("ajaxMeth", "ActAs").put("uid", "1000000001") ;
      try
      { oParms.put("SuperUser", "127.0.0.10; 10.0.0.1") ;
        B3Harness oB = new B3Harness() ;
        login(oB, "anon", "x") ;
        assertEquals("FAIL", oB.ajax("home", oActAsAdmin).getString("status")) ;   // not one of those: holds only its roles
        oParms.put("SuperUser", "10.0.0.1, 127.0.0.1") ;
        login(oB, "anon", "x") ;
        assertEquals("GOOD", oB.ajax("home", oActAsAdmin).getString("status")) ;
      }
      finally
      { oParms.remove("SuperUser") ;
      }
   }
}
