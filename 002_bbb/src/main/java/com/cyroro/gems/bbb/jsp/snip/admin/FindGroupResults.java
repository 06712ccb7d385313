/*
 * Renders the Selected Groups table from the GdoSysGroups records passed as the array in oEC.oObj.
 * One emitter turns each record into a row with the group name, a shortened title and an Edit User
 * Groups link. That link's onClick calls BBB.populateManyMany with the group id, a label and the
 * message-area id taken from oEC.sStr. An empty array yields an alert instead of the table.
 */
package com.cyroro.gems.bbb.jsp.snip.admin;

import com.cyroro.gems.bbb.gdo.GdoSysGroups;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Emitter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class FindGroupResults implements GemsJSP
{
  //==================== BEGIN Framework methods =====================

  String  sCacheKey;
  /**
   * Never set true and sCacheKey is never assigned, so output is reported as not cacheable.
   */
  boolean bCanCacheResult=false;
 
  public boolean canCacheResult() {return bCanCacheResult;}
  public String  getCacheKey()    {return sCacheKey;}

  /**
   * Replaces &, <, >, double and single quote with entities; a null becomes the text null.
   */
  private static String htmlEsc(Object o)
  {
    String s = String.valueOf(o);
    StringBuffer oSB = new StringBuffer(s.length()+16);
    for(int i=0; i<s.length(); i++)
    {
      char c = s.charAt(i);
      switch(c)
      {
        case '&':  oSB.append("&amp;");  break;
        case '<':  oSB.append("&lt;");   break;
        case '>':  oSB.append("&gt;");   break;
        case '"':  oSB.append("&quot;"); break;
        case '\'': oSB.append("&#39;");  break;
        default:   oSB.append(c);
      }
    }
    return oSB.toString();
  }

  /**
   * Backslash-escapes quotes, backslash, CR and LF so the value fits in a JavaScript string
   * literal.
   */
  private static String jsEsc(Object o)
  {
    String s = String.valueOf(o);
    StringBuffer oSB = new StringBuffer(s.length()+16);
    for(int i=0; i<s.length(); i++)
    {
      char c = s.charAt(i);
      switch(c)
      {
        case '\\': oSB.append("\\\\"); break;
        case '"':  oSB.append("\\\""); break;
        case '\'': oSB.append("\\'");  break;
        case '\r': oSB.append("\\r");  break;
        case '\n': oSB.append("\\n");  break;
        default:   oSB.append(c);
      }
    }
    return oSB.toString();
  }
  
  public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) 
     throws Exception
  {
    B3Req oR  = (B3Req)oRP;         //Type request to B3Req
    GemsWriter oW = oOut;
    // The request must hold the writer before gemsWrite and getGemsWriter are used below.
    oR.setGemsWriter(oOut);
    oW.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.admin.FindGroupResults ts=2010-Mar-08 16:32:04 -->\r\n");
    //
    //Write generated code
    //
    oR.gemsWrite("\r\n\r\n");
    oR.gemsWrite("<h4>Selected Groups");
    oR.gemsWrite("</h4>\r\n\r\n");
    
    // Every element must be a GdoSysGroups, since the emitter casts each one to that type.
    final Object[] oRecs = (Object[])oEC.oObj;
    Emitter oEmit = new Emitter() {
      
      public String emit(Object oObj,EmitContext oEC) throws Exception
      {
        B3Req oR = (B3Req)oEC.oR;
        
        GdoSysGroups oSG =        (GdoSysGroups)oObj;
        String sMsgArea   = oEC.sStr;
        String sTitle = oSG.getTitle();
              
        // Four arguments: the clicked element, the group id, a label and the message area. The
        // group name is HTML-escaped for the label's markup and then JS-escaped for the
        // double-quoted literal.
        String sParmStr ="this,"+oSG.getGekID()  +",\"Selected "+jsEsc(htmlEsc(oSG.getGroupName()))+" <span class=faint>xid="+oSG.getGekID()+"</span>\""+",\""+jsEsc(sMsgArea)+"\"";
        String sTitle2 = sTitle;
        // Titles longer than 32 characters keep their first 28 plus three dots; for example, a
        // 50-character title shows as 31 characters.
        if(sTitle2.length()>32) sTitle2=sTitle2.substring(0,32-4)+"...";
        StringBuffer oSB = new StringBuffer(1024);
        
        oSB.append("\r\n<tr>");
        oSB.append("<td>").append(htmlEsc(oSG.getGroupName())    ).append("</td>");
        oSB.append("<td>").append(htmlEsc(sTitle2)               ).append("</td>");
        // HTML-escaped again because the argument list sits inside a single-quoted onClick
        // attribute.
        oSB.append("<td>").append("<a href=#?u="+oSG.getGekID()+" onClick='return BBB.populateManyMany("+htmlEsc(sParmStr)+");'>");
        oSB.append("Edit User Groups"                            ).append("</a>").append("</td>");
        oSB.append("</tr>");
        
        return(oSB.toString());
      }
    };
  
    // With no records, only the alert is written and the method returns before the table.
    if(oRecs.length == 0)
    {
      oR.gemsWrite("<div class=standard><span class=alert>No groups found</span></div>");
      return;
    }
    
    oR.gemsWrite("\r\n");
    oR.gemsWrite("<table class=standard>\r\n  ");
    oR.gemsWrite("<tr>");
    oR.gemsWrite("<td class=head>GroupName");
    oR.gemsWrite("</td>");
    oR.gemsWrite("<td class=head>Title");
    oR.gemsWrite("</td>");
    oR.gemsWrite("<td class=head>Action");
    oR.gemsWrite("</td>");
    oR.gemsWrite("</tr>\r\n  ");
    // The same context goes to emitArray, so each emit call reads the request and message-area id
    // from it.
    oR.getGemsWriter().print(oR.emitArray(oRecs,oEmit, oEC));
    oR.gemsWrite("\r\n");
    oR.gemsWrite("</table>\r\n");
    oR.gemsWrite("<br>");
    oR.gemsWrite("<br>\r\n");
    oR.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.admin.FindGroupResults ts=2010-Mar-08 16:32:04 -->\r\n");
    return;
  }
//==================== END Framework methods ========================
}
