/*
 * Parses and documents command-line flags described by Parm entries.
 */
package com.cyroro.gems.jspcomp;

// ============================================================================
public class Parms
{

  // ------------------------------------------------------------------------
  public static void printHelp(String sTitle, Parm[] oParms)
  {
    if (sTitle != null)
    {
      System.out.println(sTitle);
    }
    int iMax = oParms.length;
    for (int i = 0; i < iMax; i++)
    {
      Parm oParm = oParms[i];
      String sStr = oParm.sParm + " ";
      if (oParm.sExtra != null)
      {
        sStr += oParm.sExtra;
      }
      // Flag and value label are padded or cut to 16 columns so descriptions line up: '-i
      // filename' gets five spaces.
      sStr = (sStr + "                             ").substring(0, 16);
      sStr += oParm.sDesc;
      System.out.println(sStr);
    }
  }

  // ------------------------------------------------------------------------
  public static void examine(String[] sArgs, Parm[] oParms) throws Exception
  {
    for (int nParm = 0; nParm < sArgs.length; nParm++)
    {
      boolean bFound = false;
      String sParm = sArgs[nParm];
      boolean bOff = false;
      
      // A leading dot disables a flag: '.i x' is matched as -i and still consumes x, but no setter
      // runs.
      if (sParm.charAt(0) == '.')
      {
        bOff = true; // NOP this parm
        sParm = "-" + sParm.substring(1);
      }
      for (int i = 0, iMax = oParms.length; i < iMax; i++)
      {
        Parm oParm = oParms[i];
        if (!oParm.sParm.equals(sParm))
          continue;

        // found it
        String sNext = null;
        if (oParm.sExtra != null)
        {
          // Flags with a value label take the next argument, and one left at the end is an error.
          if (++nParm >= sArgs.length)
            throw new Exception("Expect " + oParm.sExtra + " parm after " + oParm.sParm);

          // get the next token
          sNext = sArgs[nParm];
        }

        if (!bOff)
        {
          // Setters assign, so when a flag repeats, the last one wins.
          oParm.oSet.set(sNext);
        }
        bFound = true;
        break;
      }
      if (!bFound)
      {
        // Any argument matching no flag stops parsing with an error.
        throw new Exception("Parm " + sArgs[nParm] + " not known, use -h to see parm requirements");
      }
    }
  }
}
