/*
 * Renders a table of every GdoSysTests record returned by the request's ACT viewItems call. Each
 * row shows a Run link, the test name, description, tags and the formatted update time. If the
 * query status is not GOOD, only the status text is written and gen returns. Rows come from an
 * anonymous Emitter that is handed to emitArray together with the items.
 */
package com.cyroro.gems.bbb.jsp.snip.b3;

import com.cyroro.act.ACT;
import com.cyroro.act.ActDriver;
import com.cyroro.act.Item;
import com.cyroro.gems.bbb.gdo.GdoSysTests;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Emitter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class B3TestMenu implements GemsJSP
{
  /**
   * Neither this nor bCanCacheResult is changed here, so getCacheKey returns null and
   * canCacheResult returns false.
   */
  String sCacheKey; 
  boolean bCanCacheResult = false;

  public boolean canCacheResult()
  { 
    return bCanCacheResult;
  }

  public String getCacheKey()
  {
    return sCacheKey;
  }

  public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception
  {
    B3Req  oR = (B3Req) oRP; 
    GemsWriter out = oOut; 
    oR.setGemsWriter(oOut); 
    out.write("\r\n\u003C!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.b3.B3TestMenu ts=2010-Mar-08 16:32:04 --\u003E\r\n");
 
 oR.gemsWrite("\r\n\r\n\r\n");

    ACT.Status     oS    = oR.getACT().viewItems(GdoSysTests.class);

    // A failed query writes its status in place of the table and ends gen early.
    if (!oS.isGOOD())
    {
      oR.gemsWrite(oS.emitStatus());
      return;
    }

    Item[]    oItems = oS.oItems;
    
    Emitter   oEmit  = new Emitter()
    {
      public String emit(Object oObj,EmitContext oEC) throws Exception
      {
        B3Req oR = (B3Req) oEC.oR;
        GdoSysTests  oST = (GdoSysTests) oObj;
        StringBuffer oSB = new StringBuffer();  
        oSB.append("<tr>");
        // The Run link passes the test's GekID as gid to test.testpage, and the handler name
        // appears only as the link's title text.
        oSB.append("<td><a href='test.testpage?gid="+oST.getGekID()+"' title='handler="+oST.getHandler()+"'>Run</a></td>");
        oSB.append("<td>"+oST.getTestName()+"</td>");
        oSB.append("<td>"+oST.getDesc()+"</td>");
        oSB.append("<td>"+oST.getTags()+"</td>");
        oSB.append("<td>"+ActDriver.picTS(oST.getGekUpdateTS())+"</td>");
        oSB.append("</tr>\r\n");
        return oSB.toString();
      }      
    };
    
    oR.gemsWrite("\r\n");
    oR.gemsWrite("<h3>B3 Test Menu V2.1");
    oR.gemsWrite("</h3>\r\n");
    oR.gemsWrite("<p>\r\n");
    oR.gemsWrite("Available ");
    oR.gemsWrite("<span class=b3>B3");
    oR.gemsWrite("</span> tests are:\r\n");
    oR.gemsWrite("</p>\r\n");
    oR.gemsWrite("<div class=standard>\r\n");
 
 oR.gemsWrite("  ");
    oR.gemsWrite("<table class=standard>\r\n");
 
 oR.gemsWrite("    ");
    oR.gemsWrite("<tr>\r\n");
 
 oR.gemsWrite("      ");
    oR.gemsWrite("<td class=head>Action");
    oR.gemsWrite("</td>\r\n");
 
 oR.gemsWrite("      ");
    oR.gemsWrite("<td class=head>Test");
    oR.gemsWrite("</td>\r\n");
 
 oR.gemsWrite("      ");
    oR.gemsWrite("<td class=head>Description");
    oR.gemsWrite("</td>\r\n");
 
 oR.gemsWrite("      ");
    oR.gemsWrite("<td class=head>Tags");
    oR.gemsWrite("</td>\r\n");
 
 oR.gemsWrite("      ");
    oR.gemsWrite("<td class=head>Date");
    oR.gemsWrite("</td>\r\n");
 
 oR.gemsWrite("    ");
    oR.gemsWrite("</tr>\r\n");
 
 oR.gemsWrite("    ");
 
 // The rows are printed between the header row and the table close, so the cell order in emit must
 // match the five header cells: Action, Test, Description, Tags, Date.
 oR.getGemsWriter().print(oR.emitArray(oItems, oEmit, oR.getEmitContext()));
 
 oR.gemsWrite("\r\n");
 
 oR.gemsWrite("  ");
    oR.gemsWrite("</table>\r\n");
    oR.gemsWrite("</div>\r\n");
 oR.gemsWrite("\r\n");
 oR.gemsWrite("\r\n\u003C!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.b3.B3TestMenu ts=2010-Mar-08 16:32:04 --\u003E\r\n");
 
  }
}
