/*
 * Renders the Selected Entities table for a permissions search. The caller supplies everything
 * through oEC.oObj, an array holding the result type in slot 0, the objects to list in slot 1, an
 * item model in slot 2, an item field in slot 3 and an ACT.Link array in slot 4; oEC.sStr holds a
 * message-area id. Two emitters share one row layout: one for listed Item objects, and one used
 * when the type is field, where each listed object is an ItemField of the model. Each row shows a
 * key, a shortened title and a link calling BBB.getEntityPermissions, labelled Update Existing
 * when a matching link exists and Assign Permissions otherwise.
 */
package com.cyroro.gems.bbb.jsp.snip.admin;

import com.cyroro.act.ACT;
import com.cyroro.act.Item;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Emitter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class FindEntityResults implements GemsJSP
{
  //==================== BEGIN Framework methods =====================

  String  sCacheKey;
  /**
   * Never set true and sCacheKey is never assigned, so the result is reported as not cacheable and
   * getCacheKey returns null.
   */
  boolean bCanCacheResult=false;
 
  public boolean canCacheResult() {return bCanCacheResult;}
  public String  getCacheKey()    {return sCacheKey;}

  /**
   * Replaces the five HTML-significant characters with entities so a value can sit in element text
   * or in a quoted attribute; a null becomes the text null through String.valueOf. For example,
   * a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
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
   * Backslash-escapes backslash, both quote characters, CR and LF so a value fits inside a
   * JavaScript string literal; other characters pass through unchanged. For example, it's\ becomes
   * it\'s\\.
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
    oR.setGemsWriter(oOut);
    oW.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.admin.FindEntityResults ts=2010-Mar-08 16:32:04 -->\r\n");
    oR.gemsWrite("\r\n");
    //
    //Write generated code
    //
    oR.gemsWrite("\r\n\r\n");
    oR.gemsWrite("<p />\r\n");
    oR.gemsWrite("<h4>Selected Entities");
    oR.gemsWrite("</h4>\r\n\r\n");
    
    // Slot 1 feeds the rows directly; slots 2 to 4 are read later inside the emitters from this
    // same context, so the caller's array layout must match.
    Object[] oObjs = (Object[])oEC.oObj;
    String sType = (String)oObjs[0];
    final Object[] oIterObjs = (Object[])oObjs[1];
    Emitter oStdEmit = new Emitter() {
    
      // Reports whether a link has nParent equal to nParID. The early false when a parent exceeds
      // nParID relies on oLinks being in ascending nParent order. With parents 3, 5 and 9, an id
      // of 5 returns true at the second link, while an id of 4 returns false as soon as 5 is
      // reached.
      boolean isUpdate(ACT.Link[] oLinks, int nParID)
      {
        int iMax = oLinks.length;
        for(int i=0; i<iMax; i++)
        {
           ACT.Link oL = oLinks[i];
           if(oL.nParent>nParID) return(false);
           if(nParID==oL.nParent) return(true);
        }
        
        return(false);
      }
       
      public String emit(Object oObj,EmitContext oEC) throws Exception
      {
        B3Req oR = (B3Req)oEC.oR;
    
        Item oItem = (Item)oObj;
        Object[] oObjs = (Object[])oEC.oObj;
        String    sType     = (String   )oObjs    [0];
        GdoItemModel oIM    = (GdoItemModel )oObjs[2];
        ItemField oIF       = (ItemField)oObjs    [3];
        ACT.Link[] oLinks   = (ACT.Link[])oObjs   [4];
        String    sMsgArea   = oEC.sStr;
        String sTitle=null;
        
        // For the ItemClass field, the value is a class name. That class is loaded and built
        // through its no-argument constructor only to read its description as the title, so a name
        // that cannot be resolved or instantiated throws out of emit.
        if(oIF.getName().equals("ItemClass"))
        {
          Item oI = (Item)Class.forName(oIF.getValue(5,oIM,oItem)).newInstance();
          sTitle = oI.getGekDesc();  
        }
        else
        {
          sTitle = oIF.getValue(5,oIM,oItem);
        }
        
        if(sTitle==null) sTitle="no-title";
              
        // Arguments, in order: the clicked element, the item id, a double-quoted label, the type,
        // the message area and a signed index. Label values are HTML-escaped first because the
        // label carries markup, then JS-escaped for the literal. The index is negated for the row
        // type, so index 7 becomes -7 for row and stays 7 otherwise.
        String sParmStr ="this,"+oItem.getGekID()+",\"Entity "+jsEsc(htmlEsc(oItem.getGekKeyValue()))+" <span class=faint>Xid="+oItem.getGekID()+" type="+jsEsc(htmlEsc(sType))+"</span>\""+",\""+jsEsc(sType)+"\""+",\""+jsEsc(sMsgArea)+"\""+","+oItem.getGekIndex()*(sType.equals("row")?-1:+1);
        String sTitle2 = sTitle;
        // Titles over 32 characters keep their first 28 plus three dots, so a 40-character title
        // shows as 31 characters.
        if(sTitle2.length()>32) sTitle2=sTitle2.substring(0,32-4)+"...";
        StringBuffer oSB = new StringBuffer(1024);
        oSB.append("\r\n<tr>");
        oSB.append("<td>").append(htmlEsc(oItem.getGekKeyValue())).append("</td>");
        oSB.append("<td>").append(htmlEsc(sTitle2))     .append("</td>");
        // The whole argument list is HTML-escaped once more because it sits in a single-quoted
        // onClick attribute; the browser decodes those entities before running the script.
        oSB.append("<td>").append("<a href=#?u="+oItem.getGekID()+" onClick='return BBB.getEntityPermissions("+htmlEsc(sParmStr)+");'>");
        if(isUpdate(oLinks,oItem.getGekID()))
        {
          oSB.append("Update Existing");
        }
        else
        {
          oSB.append("Assign Permissions");
        }          
        oSB.append("</a>").append("</td>");
        oSB.append("</tr>");
        return(oSB.toString());
      }
    };
      
    Emitter oFldEmit = new Emitter() {

      // Uses the same ordered scan as the item emitter, but a match also needs the link's sStrKey
      // to equal the field name.
      boolean isUpdate(ACT.Link[] oLinks, int nParID, String sFld)
      { 
        int iMax = oLinks.length;
        for(int i=0; i<iMax; i++)
        {
           ACT.Link oL = oLinks[i];
           if(oL.nParent>nParID)               return(false);
           if(nParID==oL.nParent && sFld.equals(oL.sStrKey)) return(true);
        }
        
        return(false);
      }

      public String emit(Object oObj,EmitContext oEC) throws Exception
      {
        B3Req oR = (B3Req)oEC.oR;
    
        ItemField oIF = (ItemField)oObj;
         
        Object[] oObjs = (Object[])oEC.oObj;
        GdoItemModel oIM = (GdoItemModel )oObjs[2];
        ACT.Link[] oLinks = (ACT.Link[])oObjs[4];
        String sMsgArea = oEC.sStr;
        
        String sTitle = oIF.getHelpUse();
        if(sTitle==null) sTitle="no-title";
                            
        // Built from the item model rather than from a listed object: the model's id, its item
        // name, and its index without negation. The field name is added as a sixth argument, and
        // the whole string is logged.
        String sParmStr ="this,"+oIM.getGekID()+",\"Entity "+jsEsc(htmlEsc(oIF.getName()))+" <span class=faint>Xid="+oIM.getGekID()+" type="+jsEsc(htmlEsc(oIM.getItemName()))+"</span>\""+",\""+jsEsc(oIM.getItemName())+"\""+",\""+jsEsc(sMsgArea)+"\""+","+oIM.getGekIndex()+",\""+jsEsc(oIF.getName())+"\"";
        oR.log4j("ParmStr"+sParmStr);
                
        String sTitle2 = sTitle;
        if(sTitle2.length()>32) sTitle2=sTitle2.substring(0,32-4)+"...";
        StringBuffer oSB = new StringBuffer(1024);
        oSB.append("\r\n<tr>");
        oSB.append("<td>").append(htmlEsc(oIF.getName()))        .append("</td>");
        oSB.append("<td>").append(htmlEsc(sTitle2))     .append("</td>");
        oSB.append("<td>").append("<a href=#?u="+oIM.getGekID()+" onClick='return BBB.getEntityPermissions("+htmlEsc(sParmStr)+");'>");
        if(isUpdate(oLinks,oIM.getGekID(),oIF.getName()))
        {
          oSB.append("Update Existing");
        }
        else
        {
          oSB.append("Assign Permissions");
        }          
        oSB.append("</a>").append("</td>");
        oSB.append("</tr>");
        
        return(oSB.toString());
      }
    };
    // An empty result writes only the alert and returns, so no table is produced.
    if(oIterObjs.length == 0)
    {
      oR.gemsWrite("<div class=standard><span class=alert>No entities found</span></div>");
      return;
    }
     
    // Any type other than field uses the item emitter, so a field search must put ItemField
    // objects in slot 1 and other searches must put Item objects there.
    Emitter oThisEmit = oStdEmit; 
    if(sType.equals("field")) oThisEmit=oFldEmit; 
      
    oR.gemsWrite("\r\n");
    oR.gemsWrite("<table class=standard>\r\n  ");
    oR.gemsWrite("<tr>");
    oR.gemsWrite("<td class=head>Entity");
    oR.gemsWrite("</td>");
    oR.gemsWrite("<td class=head>Title");
    oR.gemsWrite("</td>");
    oR.gemsWrite("<td class=head>Action");
    oR.gemsWrite("</td>");
    oR.gemsWrite("</tr>\r\n  ");
    // emitArray is handed this same context, which is where each emit call finds the request, the
    // slot array and the message-area id.
    oR.getGemsWriter().print(oR.emitArray(oIterObjs,oThisEmit, oEC));
    oR.gemsWrite("\r\n");
    oR.gemsWrite("</table>\r\n");
    oR.gemsWrite("<br>");
    oR.gemsWrite("<br>\r\n");
    oR.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.admin.FindEntityResults ts=2010-Mar-08 16:32:04 -->\r\n");
    return;
  }
//==================== END Framework methods ========================
}
