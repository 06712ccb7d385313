/*
 * Rewrites a Java servlet source produced from a JSP into a Gems page class. main fills the static
 * gs settings from the command line through oParms, then performTask streams the input line by
 * line with a two-state machine. Everything up to and including the line assigning _jspx_out is
 * dropped and replaced by the generated header; later lines are copied with leading out.write or
 * out.print calls redirected; the Throwable catch line ends the copy and triggers the footer. The
 * class name comes from the output file name, and header and footer stamp the same timestamp taken
 * at the start of the run.
 */
package com.cyroro.gems.jspcomp;

import com.cyroro.gems.utl.CU;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// ======================================================================================================    
public class FixJspFile 
{
  // ----------------------------------------------------------------------------------
  public static void log(String sMsg
      ) 
  {
    System.out.println(sMsg);
  }
  
  /**
   * ksInitial skips input until the header trigger line; ksCopy copies and rewrites body lines
   * until the catch line.
   */
  static final int ksInitial=1;
  static final int ksCopy=2;
  

  int nState =ksInitial;
  BufferedReader oInp;
  BufferedWriter oOut;

  /**
   * Overwritten in performTask from the output file name before any header line is built.
   */
  String sClass = "?noclass?";
  String gsCurTS =null;
  boolean bCanCacheResult;
  
  /**
   * oM1 marks where the JSP body starts and oM2 where it ends; both need leading whitespace and
   * match only at line start.
   */
  Matcher oM1  = Pattern.compile("^[\\s]+_jspx_out = out;").matcher("");
  Matcher oM2  = Pattern.compile("^[\\s]+[}] catch [(]Throwable t[)] [{]").matcher("");
  /**
   * Captures the base name of a .java path, the last run of characters with no dot or slash before
   * the extension, so gen/a.b/Foo.java gives Foo.
   */
  Matcher oM3  = Pattern.compile("([^.\\\\/]+)[.]java$").matcher("");
  // Out.write exists in two forms. We have to be fancier again
  Matcher oM4 = Pattern.compile("^([\\s]+)(out\\.(write|print)[(])").matcher("");
  
  // ---------------------------------------------------------------------------------------------
  public void performTask() throws Exception
  {
    // Taken once so the header and footer markers carry the same timestamp.
    gsCurTS = CU.getCurTS();
    File oFile = new File(gsOutFile);
    String sPath = oFile.getAbsolutePath().substring(0,oFile.getAbsolutePath().length()-oFile.getName().length());
    oFile = new File(sPath);
    if (!oFile.isDirectory())
      oFile.mkdirs();
    oFile = new File(gsOutFile);
    log( "FixJspFile->"+oFile.getName()+" Pkg:"+gsPackage+" ts="+gsCurTS);

    oInp = new BufferedReader(new FileReader(gsInpFile),8192);
    oOut = new BufferedWriter(new FileWriter(gsOutFile),8192);
    
    // the class name is the name of the output .java file
    oM3.reset(gsOutFile);
    // The output name must end in .java, else no class name can be derived and the run stops.
    if (!oM3.find())
      throw CU.e("Bad match on "+gsOutFile);
    sClass = oM3.group(1);
    
    String sRec;
    boolean bDone=false;
    while(true)
    {
      // The footer is written and both streams closed only on this path; bDone is set when the
      // catch line is seen, and the continue skips writing that line.
      if (bDone)
      {
        // now wrap it up
        wrtLines(getFtrLines());
        oInp.close();
        oOut.close();
        break;
      }
      sRec =oInp.readLine();
      // Input that ends before the catch line is treated as an error rather than closing the class
      // early.
      if (sRec == null)
        throw CU.e("Unexpected EOF");
      switch(nState)
      {
        case ksInitial:
          oM1.reset(sRec);
          // The matching line itself is not copied; the header replaces it and everything before
          // it.
          if (oM1.find())
          {
            wrtLines(getHdrLines());
            nState=ksCopy;
          }
          break;
        case ksCopy:
          oM2.reset(sRec);
          if (oM2.find())
            { bDone = true; continue; }       // we are done here
          // modify out.write and out.print when they start a line
          if (oM4.reset(sRec).find())
          {
            String sRep = "oR.gemsWrite(";
            // write maps to the request's gemsWrite and print to the writer's print, keeping the
            // indentation and the rest of the line: '    out.print(x);' becomes '
            // oR.getGemsWriter().print(x);'. Calls that do not start a line are left alone.
            if (oM4.group(3).equals("print"))
              sRep = "oR.getGemsWriter().print(";
            sRec = oM4.group(1) + sRep+sRec.substring(oM4.group(1).length()+
                                                      oM4.group(2).length());
          }
          // Lines end in CR LF whatever the platform.
          oOut.write(sRec+"\r\n");
          break;
        default:
          throw CU.e("Unexpected state "+nState);
      }
    }
  }
  
  // ---------------------------------------------------------------------------------------------
  String [] getHdrLines() throws Exception
  {
    
    String sImports="";
    // -imp takes entries separated by ';', each emitted as its own import, so a;b gives import a;
    // and import b;. Without -imp this slot is an empty line.
    if (gsImports != null)
    {
      StringBuffer oSB = new StringBuffer();
      String[] sLines = gsImports.split(";");
      for(int i=0,iMax=sLines.length; i<iMax; i++)
      {
        oSB.append("import "+sLines[i]+"; //custom\r\n");
      }
      sImports=oSB.toString();
    }
    
    // The generated gen casts the generic request to the -req class as oR and binds the local name
    // out to the Gems writer, so copied JSP code that uses out, or the rewritten oR calls,
    // compiles against them.
    String[] sHeader = {
    "package "+gsPackage+";",
    "import com.cyroro.gems.run.*;",
    "import com.cyroro.gems.jsp.*;",
    "import javax.servlet.*;",
    "import javax.servlet.http.*;",
    "import java.util.*;",
    sImports,
    "public class "+sClass+" implements GemsJSP {",
    "  String sCacheKey;",
    "  public boolean canCacheResult() {return "+bCanCacheResult+";}",
    "  public String getCacheKey() { return sCacheKey; }",
    "  public void gen(Req oRP,Page oP,GemsWriter oOut,EmitContext oEC) throws Exception {",
    "    " + gsReqClass + " oR = (" + gsReqClass + ")oRP;",
    "    GemsWriter out = oOut;", 
    "    oR.setGemsWriter(oOut);", 

    "    out.write(\"\\r\\n<!-- Start GemsWriter output from "+gsPackage+"."+sClass+" ts="+gsCurTS+" -->\\r\\n\");"
                  , "    // ------ Start of JSP Code ----- ",
    };
      
    return sHeader;
  }
  
  // ---------------------------------------------------------------------------------------------
  String [] getFtrLines() throws Exception
  {
    // Emits a closing marker matching the header's opening one, then closes the gen method and the
    // class opened by the header.
    String [] sFooter = {
    "    oR.gemsWrite(\"\\r\\n<!-- End GemsWriter output from "+gsPackage+"."+sClass+" ts="+gsCurTS+" -->\\r\\n\");"
    , "    // ------------ end of generated code",
    "  }", 
    "} // eop"
    };

    return sFooter;
  }

  // ---------------------------------------------------------------------------------------------
  void wrtLines(String[] sLines) throws Exception
  {
    for(int i=0,iMax=sLines.length; i<iMax; i++)
    {
      oOut.write(sLines[i]+"\r\n");
    }
  }

  // ================================================================================================
  // GenJava Command Line Implementation
  // ================================================================================================
  static boolean gbHelp = false;
  /**
   * Filled by the oParms setters during Parms.examine and read by performTask, so parsing must
   * come first; input and output have no default.
   */
  static String gsInpFile = null;  // input
  static String gsOutFile = null;
  static String gsPackage = "com.cyroro.gems.demo";   // default package
  static String gsReqClass = "Req";
  static String gsImports =null;
  
  static int asInt(String s) { return Integer.parseInt(s); }

  // ------------------------------------------------------------------------------------------------
  static Parm [] oParms =
  {
    new Parm( new PS() { public void set(String sN) { gbHelp = true; }}, 
              "-h", null, "Generate this Help Information that you are now reading.\n"+
              "                Prefix with . to NOP"),
    new Parm( new PS() { public void set(String sN) { gsInpFile= sN; }}, 
              "-i", "filename", "Input JSP file"),
    new Parm( new PS() { public void set(String sN) { gsOutFile= sN; }}, 
              "-o", "filename", "Output Gems compatible JSP file"),
    new Parm( new PS() { public void set(String sN) { gsReqClass= sN; }}, 
              "-req", "class", "Request class"),
    new Parm( new PS() { public void set(String sN) { gsPackage= sN; }}, 
              "-pkg", "class", "Base package"),

    new Parm( new PS() { public void set(String sN) { gsImports= sN; }},
              "-imp", "classlist", "; separated list of classes"),

  };
  
  // -------------------------------------------------------------------------------------------------------
  public static void main(String[] sArgs) 
  {
    try 
    {
      // Running with no arguments just prints the help.
      if (sArgs.length == 0)
      {
        Parms.printHelp("GenJava help", oParms);
        return;
      }

      // Load up all the parms
      Parms.examine(sArgs, oParms);  
  
      if (gbHelp)
      {
        Parms.printHelp("GenJava help", oParms);
        return;
      } 
  
      // A fresh instance per run, so the state machine starts in ksInitial.
      FixJspFile oT = new FixJspFile();
      oT.performTask();
    } 
    catch (Exception e) 
    {
      // Errors are reported on the console and main returns normally.
      log( "ERROR:"+e);
      e.printStackTrace();
    }
  }
}
