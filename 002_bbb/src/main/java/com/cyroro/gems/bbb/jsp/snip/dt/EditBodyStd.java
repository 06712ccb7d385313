package com.cyroro.gems.bbb.jsp.snip.dt;

import com.cyroro.bbb.bdo.HunkEmit;
import com.cyroro.gems.bbb.B3;
import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.htm.WigAlert;
import com.cyroro.gems.bbb.htm.WigLabel;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

/**
 * Renders one editable field from the HunkEmit in the emit context. A hidden widget is emitted
 * bare. Any other widget gets a table row with a label cell, the field with its help and format
 * selector, and a message cell.
 */
public class EditBodyStd implements com.cyroro.gems.jsp.GemsJSP
{
   String sCacheKey;
   boolean bCanCacheResult=false;

   @Override
   public boolean canCacheResult()
   {  return(bCanCacheResult);
   }

   public String getCacheKey()
   {  return(sCacheKey);
   }
public void gen(final Req _rp, final Page _pb, final GemsWriter out, final com.cyroro.gems.run.EmitContext _ec) throws Exception
   {
   final B3Req _r = (B3Req) _rp;
   final com.cyroro.gems.jsp.GemsWriter oJavaJSPGemsWriter = out;  _r.setGemsWriter(out);
   out.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.dt.EditBodyStd ts=2010-Mar-08 16:32:04 -->\r\n");

   
   
   _r.gemsWrite("\r\n\r\n");

      // The emit context must carry a HunkEmit; any other object fails the cast.
      HunkEmit oHE  = (HunkEmit) _ec.oObj;
      Widget oWig   = oHE.oWig;  
      // A null sValue leaves whatever value the widget already holds.
      if( oHE.sValue != null ) oWig.setValue( oHE.sValue );
      
      // remake runs after the value is set and before any of the widget's markup is written.
      oWig.remake( _r );

      String sName = oHE.oIF.getName();
      
      
   
   _r.gemsWrite("\r\n");

      // Hidden widgets get no row, label, help or alert, only their own markup.
      if( oWig.getType() == B3.kwHidden )
      {

   _r.gemsWrite("\r\n   ");
   _r.getGemsWriter().print(
      ""+_r.addWidget(oWig));
   _r.gemsWrite("\r\n");
      }
      else
      {         

   _r.gemsWrite("\r\n  ");
   _r.gemsWrite("<tr>"); // str literal for write()
   _r.gemsWrite("\r\n    ");
   _r.gemsWrite("<td class='align-top td-label'>\r\n      "); // str literal for write()
   // The label id is Lab plus the widget id minus its first three characters, e.g. an id of
   // abcName gives #LabName. Ids shorter than three characters make substring throw. The required
   // flag is copied onto the label.
   _r.getGemsWriter().print(
      ""+_r.addWidget(WigLabel.class,"id=#Lab"+oWig.getID().substring(3)+(oWig.isRequired()?";required=true":""), sName, null, null));
   _r.gemsWrite("\r\n    ");
   _r.gemsWrite("</td>"); // str literal for write()
   _r.gemsWrite("<td class=td-fld>\r\n      "); // str literal for write()
   _r.getGemsWriter().print(
      ""+_r.addWidget(oWig));
   _r.gemsWrite("<br>\r\n      "); // str literal for write()
   _r.gemsWrite("<table class=no-border width=100%>\r\n        "); // str literal for write()
   _r.gemsWrite("<tr width=100%>"); // str literal for write()
   _r.gemsWrite("<td>\r\n          "); // str literal for write()
   _r.gemsWrite("<span class=faint>"); // str literal for write()
   _r.getGemsWriter().print(
      ""+oWig.getHelp());
   _r.gemsWrite("</span>\r\n        "); // str literal for write()
   _r.gemsWrite("</td>"); // str literal for write()
   _r.gemsWrite("<td class=align-right width=150px>\r\n          ");
   // Nests the dt.EditBodyFormatStd snippet, which adds the BodyFmt select next to the help text.
   _r.getGemsWriter().print(
      _r.insertSnippet("dt.EditBodyFormatStd"));
   _r.gemsWrite("\r\n        ");
   _r.gemsWrite("</td>"); // str literal for write()
   _r.gemsWrite("</tr>\r\n      "); // str literal for write()
   _r.gemsWrite("</table>\r\n    "); // str literal for write()
   _r.gemsWrite("</td>"); // str literal for write()
   _r.gemsWrite("<td class=edit-msg>\r\n       "); // str literal for write()
   // The alert id is # plus the full widget id, tying the message cell to this field.
   _r.getGemsWriter().print(
      "&nbsp;"+_r.addWidget(WigAlert.class,"id=#"+oWig.getID()+";class=edit-msg hidden", "Edit msg here"));
   _r.gemsWrite("\r\n    ");
   _r.gemsWrite("</td>\r\n  "); // str literal for write()
   _r.gemsWrite("</tr>\r\n"); // str literal for write()
      }
   
   _r.gemsWrite("\r\n\r\n");
   _r.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.dt.EditBodyStd ts=2010-Mar-08 16:32:04 -->\r\n");
   }
}
