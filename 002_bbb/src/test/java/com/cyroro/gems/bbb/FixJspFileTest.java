/*
 * Writes Jasper-style servlet source to target/fixjsp and runs FixJspFile on it. The first test
 * compiles the generated snippet into the test classes and renders it through load.snip with a
 * request parameter. The second passes only an output file name and checks that the class takes
 * its name from that file.
 */
package com.cyroro.gems.bbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyroro.gems.bbb.run.B3Harness;
import com.cyroro.gems.jspcomp.FixJspFile;

import java.io.File;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Test;

// ==========================================================================
// The GEMS tool FixJspFile: a Jasper-compiled JSP servlet turned into a
// snippet class, compiled, then rendered by load.snip as the app calls it.
// ==========================================================================
public class FixJspFileTest
{
   @Test
   public void jasperOutputBecomesASnippetTheAppRenders() throws Exception
   {
      B3Harness.start() ;
      // The folder is made under target, and mkdirs does nothing if it already exists.
      File oDir = new File("target/fixjsp") ;
      oDir.mkdirs() ;
      // A minimal _jspService: out.write and out.print calls inside a try block, as FixJspFile
      // reads them.
      Files.write(new File(oDir, "hello_jsp.java").toPath(), ("public final class hello_jsp {\n"
         + "  public void _jspService(HttpServletRequest request, HttpServletResponse response) {\n"
         + "    try {\n      _jspx_out = out;\n\n"
         + "      out.write(\"<p>Hello, \");\n"
         + "      out.print( oR.getReqParm(\"name\") );\n"
         + "      out.write(\"</p>\\r\\n\");\n"
         + "    } catch (Throwable t) {\n      out.clearBuffer();\n    }\n  }\n}\n").getBytes("UTF-8")) ;
      // The output file goes in a demo subfolder of the working folder.
      String sOut = new File(oDir, "demo/Hello.java").getPath() ;
      // Deletes any class left from an earlier run, so the page rendered is the one compiled
      // below.
      new File("target/test-classes/com/cyroro/gems/bbb/jsp/snip/demo/Hello.class").delete() ;
      // The options are input file, output file, package of the snippet and request class.
      FixJspFile.main(new String[] { "-i", oDir + "/hello_jsp.java", "-o", sOut,
         "-pkg", "com.cyroro.gems.bbb.jsp.snip.demo", "-req", "com.cyroro.gems.bbb.run.B3Req" }) ;

      // compiled into the test classes, on the class path the app loads snippets from
      String sCP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")) ;
      // Uses the surefire class path when the test runs under Maven, otherwise the JVM's; the
      // compiler's run returns 0 on success.
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
         "-cp", sCP, "-d", "target/test-classes", sOut)) ;
      // Rendered by its full class name, with name=World as the request parameter.
      String sHtml = new B3Harness().get("/r/load.snip?snip=com.cyroro.gems.bbb.jsp.snip.demo.Hello", "name", "World") ;
      assertTrue(sHtml, sHtml.contains("<p>Hello, World</p>")) ;
   }

   @Test
   public void bareOutputNameNamesTheClass() throws Exception
   {
      File oDir = new File("target/fixjsp") ;
      oDir.mkdirs() ;
      // Only the try block lines are given, with no class around them.
      Files.write(new File(oDir, "bare_jsp.java").toPath(), ("    try {\n      _jspx_out = out;\n"
         + "      out.write(\"<p>Bare</p>\");\n    } catch (Throwable t) {\n").getBytes("UTF-8")) ;
      File oOut = new File("Bare.java") ;                  // in the current folder
      oOut.deleteOnExit() ;
      try
      {
         // Without -pkg or -req the class is named from the output file Bare.java, and each
         // out.write becomes oR.gemsWrite.
         FixJspFile.main(new String[] { "-i", oDir + "/bare_jsp.java", "-o", "Bare.java" }) ;
         String sJava = new String(Files.readAllBytes(oOut.toPath()), "UTF-8") ;
         assertTrue(sJava, sJava.contains("public class Bare implements GemsJSP {") && sJava.contains("oR.gemsWrite(\"<p>Bare</p>\");")) ;
      }
      finally
      {
         // Deleted in finally as well, so a failed assertion leaves no file behind.
         oOut.delete() ;
      }
   }
}
