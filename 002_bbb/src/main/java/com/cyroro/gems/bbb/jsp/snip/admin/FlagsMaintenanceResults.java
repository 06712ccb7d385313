/*
 * Renders the results table for a flag-candidate search from an array of ACT.Join records carried
 * in oEC.oObj. An anonymous Emitter turns each join into one row: the parent's key value, a title
 * from its Title or Desc field, and a link to add or remove the association. emitArray applies
 * that emitter to the whole array. The emitter reads the flag record, the item model and the
 * message-area ID from oEC, so the caller must fill oObjs[0], oObjs[1] and sStr before gen runs.
 * The end comment carries the elapsed time and is written even when nothing is found.
 */
package com.cyroro.gems.bbb.jsp.snip.admin;

import com.cyroro.act.ACT;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.gdo.GdoSysFlags;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Emitter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.server.Router;

/** FlagsMaintenanceResults.java 
 *  given:
 *   B3Req        oR
 *   GemsWriter   oOut
 */

public class FlagsMaintenanceResults implements GemsJSP {
 
   /**
    * Never assigned in the shown code, so getCacheKey returns null.
    */
   String sCacheKey;
   /**
    * Stays false; it is also echoed as CanCache in both marker comments.
    */
   boolean bCanCacheResult = false;
   
   @Override
   public boolean canCacheResult () { return bCanCacheResult; }
   public String  getCacheKey () { return sCacheKey; } 

   /**
    * Replaces the five HTML-special characters with entities, so values can go in element text and
    * in single-quoted title attributes; e.g. a<b's becomes a&lt;b&#39;s. String.valueOf turns null
    * into the text "null".
    */
   private static String htmlEscape (Object oVal) {
       String       s = String.valueOf(oVal);
       StringBuilder oSB = new StringBuilder(s.length() + 16);
       for (int i = 0; i < s.length(); i++) {
           char c = s.charAt(i);
           switch (c) {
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
      
   public void gen (Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception {
       B3Req           oR = (B3Req) oRP;
       GemsWriter    out = oOut;
       // Must precede every gemsWrite and getGemsWriter call below, since they write through the
       // writer stored on oR.
       oR.setGemsWriter(oOut); 
      
       out.write(
            "\r\n"+
            "<!-- S.G.O com.cyroro.gems.bbb.jsp.snip.admin.FlagsMaintenanceResults ts=2010-Mar-21 15:42:51 CanCache="+bCanCacheResult+" -->"+"\r\n"
            );

       // Start time for the duration reported in the closing comment in the finally block.
       long mClockIn = System.currentTimeMillis();
       try {              
                           
              oR.gemsWrite(
                           "\r\n"
                           );
                    // The caller supplies the joins here; a value of another type fails this cast,
                    // and a null would fail at oJoins.length below.
                    ACT.Join[] oJoins = (ACT.Join[]) oEC.oObj;
                    Emitter      oEmit = new Emitter() {
                        @Override
                        public  String  emit (Object oObj, EmitContext oEC) throws Exception {
                            // The request comes from oEC.oR rather than from the outer oR, so the
                            // emitter depends only on the context it is given.
                            B3Req             oR = (B3Req) oEC.oR;
                            ACT.Join        oJoin = (ACT.Join) oObj;
                            // Index 0 must hold the flag record and index 1 the item model used
                            // for the title lookup.
                            GdoSysFlags      oGSF = (GdoSysFlags)   oEC.oObjs[0];
                            GdoItemModel     oIM  = (GdoItemModel)  oEC.oObjs[1];
                            String       sMsgArea = oEC.sStr;  
                            // A Title field is tried first and Desc second; if neither exists, the
                            // parent's key value set below stays as the title.
                            ItemField     oTitle  = ItemField.findItemField(oIM, "Title", true);                                 
                            if (oTitle==null) 
                              oTitle  = ItemField.findItemField(oIM, "Desc", true);
                            String          sTitle  = oJoin.oParent.getGekKeyValue();  // fallback when no title field exists
                            if (oTitle != null) 
                                sTitle = oTitle.getValue(5, oIM, oJoin.oParent);  
                            // A null title value is shown as no-title.
                            if (sTitle==null)
                                sTitle  = "no-title";
                            String          sTitle2 = sTitle;
                            // Titles over 32 characters are cut to 28 plus an ellipsis. A
                            // 40-character title therefore shows as 31 characters, while the
                            // cell's title attribute keeps the full text.
                            if (sTitle2.length()>32)  // truncate a long title!
                                sTitle2 = sTitle2.substring(0, 28)+"...";
                                
                            // "this, parent GekID, flag GekID, parent GekIndex, 1003, the msg Join field ID"
                            String          sParmStr = "this," 
                                                     + oJoin.oParent.getGekID() + "," 
                                                     + oGSF.getGekID() + ","  
                                                     + oJoin.oParent.getGekIndex() + ","
                                                     + 1003 + "," 
                                                     + "\""+sMsgArea+"\"";
                            StringBuffer       oSB = new StringBuffer(1024);
                            oSB.append("\r\n<tr>");  
                                oSB.append("<td");
                                   // Hovering the name cell shows the flag name.
                                   oSB.append(" title='"+htmlEscape(oGSF.getFlagName()));oSB.append("'");
                                oSB.append(">");
                                    oSB.append(htmlEscape(oJoin.oParent.getGekKeyValue()));                               
                                oSB.append("</td>");
                                oSB.append("<td");
                                    oSB.append(" title='"+htmlEscape(sTitle));oSB.append("'");
                                oSB.append(">");
                                    oSB.append(htmlEscape(sTitle2));                            
                                oSB.append("</td>");
                                oSB.append("<td>");
                                    // A null oLink gets an add link and a non-null one gets a
                                    // remove link; both pass the same sParmStr. Users who cannot
                                    // edit get BBB.demoMessage in either case.
                                    if (oJoin.oLink==null) {
                                        if (oR.getCanEdit())
                                          oSB.append("<a href=# onClick='return BBB.addAssociation("+sParmStr+");'>");
                                        else      
                                          oSB.append("<a href=# onClick='return BBB.demoMessage();'>");
                                        oSB.append("Add New Association");
                                        oSB.append("</a>");                         
                                    } else {
                                        if (oR.getCanEdit())
                                          oSB.append("<a href=# onClick='return BBB.delAssociation("+sParmStr+");'>");
                                        else      
                                          oSB.append("<a href=# onClick='return BBB.demoMessage();'>");
                                        oSB.append("REMOVE EXISTNG");
                                        oSB.append("</a>");};
                                oSB.append("</td>");
                            oSB.append("</tr>");   
                            return(oSB.toString());
                        }};
                    
                            // With no joins, an alert replaces the table and gen returns early;
                            // the finally block still writes the closing comment.
                            if (oJoins.length == 0) {
                                oR.gemsWrite("<div class=standard><span class=alert>No records found</span></div>");return;};  
                            
                    oR.gemsWrite(
                                "\r\n"+
                                    "<p />"+"\r\n"+
                                    "<h4>Find results</h4>"+"\r\n"+
                                    "<table class=standard>"+"\r\n"+
                                    "  <tr>"+
                                        "<td class=head>Name</td>"+
                                        "<td class=head>Title</td>"+
                                        "<td class=head>Action</td>"+
                                        "</tr>"+"\r\n"+
                                    "  "
                                );
                         // Every join is rendered by oEmit with this same oEC, so the emitter
                         // reads the same flag record, item model and message area for each row.
                         oR.getGemsWriter().print(oR.emitArray(oJoins, oEmit, oEC)); // emitArray()
                    oR.gemsWrite(
                                "\r\n"+
                                "</table>"+"\r\n\r\n"
                    );
        } finally {
            // Runs on normal completion, early return or exception, so the end marker and its
            // timing are written on every path out of the try.
            long mDuration = System.currentTimeMillis() - mClockIn;
            oR.gemsWrite("\r\n<!-- E.G.O com.cyroro.gems.bbb.jsp.snip.admin.FlagsMaintenanceResults ta=" +Router.execTime(mDuration)+" ts=2010-Mar-21 15:42:51 CanCache="+bCanCacheResult+" -->" );  
        }
   }
}
