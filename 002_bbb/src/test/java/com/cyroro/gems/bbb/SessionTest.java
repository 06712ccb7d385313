package com.cyroro.gems.bbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyroro.gems.bbb.run.B3Harness;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

// ==========================================================================
// From an empty datastore to logged-in users: the bootstrap through load.boot,
// log in by the password rules, set a new password, log out, auto re-login.
// ==========================================================================
public class SessionTest
{
   @BeforeClass
   public static void setUp() throws Exception
   {
      B3Harness.start() ;
      B3Harness.bootstrap() ;
   }

   static String login(B3Harness oB, String sUser, String sPassword) throws Exception
   {
      return oB.get("/r/login.login?butClick=b3-login", "txtUserID", sUser, "txtPassword", sPassword) ;
   }

   @Test
   public void passwordRulesResetAndLogout() throws Exception
   {
      B3Harness oB = new B3Harness() ;
      assertTrue(login(oB, "admin", "nope").contains("Userid admin password match failure")) ;
      assertTrue(login(oB, "nobody", "x").contains("Userid nobody not found")) ;
      // "#secret" is a temporary password: accepted, and the user is asked to reset it
      String sHome = login(oB, "admin", "secret") ;
      assertTrue(sHome, sHome.contains("<title>B3 - Home</title>") && sHome.contains("mode=ResetPassword")) ;
      JSONObject oR = oB.ajax("home", new JSONObject().put("ajaxMeth", "ResetPassword"), "Password", "n3w-pass") ;
      assertEquals(oR.toString(), "GOOD", oR.getString("status")) ;
      assertTrue(oB.get("/r/load.home").contains("Logout")) ;
      assertTrue(oB.get("/r/login.home").contains("load.login")) ;            // logged out
      assertTrue(oB.get("/r/load.home").contains("load.login")) ;             // and stays so

      B3Harness oOther = new B3Harness() ;
      assertTrue(login(oOther, "admin", "secret").contains("password match failure")) ;
      assertTrue(login(oOther, "admin", "n3w-pass").contains("<title>B3 - Home</title>")) ;
      assertTrue(login(new B3Harness(), "anon", "anything").contains("<title>B3 - Home</title>")) ;   // ".." takes any
   }

   @Test
   public void autoReloginByCookie() throws Exception
   {
      B3Harness oB = new B3Harness() ;
      login(oB, "anon", "x") ;
      B3Harness oReturning = oB.withCookiesOnly() ;
      assertTrue(oReturning.get("/r/load.home").contains("Logout")) ;
   }
}
