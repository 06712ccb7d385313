/*
 * Renders an editor for a date-range field stored as one decimal long, whose high 32 bits hold a
 * start epoch and low 32 bits a stop epoch. Both epochs are formatted with epochAsStdDate, and
 * then either a lone hidden widget or two table rows are written. The first row has the StartFld
 * label, the reused widget, hour and minute selects, and a merge hidden named after the field
 * holding "start/stop". The second row has the StopFld label, a text input and its own selects.
 * Each of these inputs calls BBB.dateMerge on change, and the output is bracketed by start and end
 * HTML comments.
 */
package com.cyroro.gems.bbb.jsp.snip.dt;

import com.cyroro.bbb.bdo.HunkEmit;
import com.cyroro.bbb.bdo.Index;
import com.cyroro.gems.bbb.B3;
import com.cyroro.gems.bbb.htm.Form;
import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.htm.WigAlert;
import com.cyroro.gems.bbb.htm.WigHidden;
import com.cyroro.gems.bbb.htm.WigLabel;
import com.cyroro.gems.bbb.htm.WigSelect;
import com.cyroro.gems.bbb.htm.WigText;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.sys.ResolveHoursMins;
import com.cyroro.gems.bbb.ut.DF;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.server.Router;
import com.cyroro.gems.utl.CU;

import java.util.Properties;

public class EditDateRange implements GemsJSP
{
   String sCacheKey;
   /**
    * Kept false, so canCacheResult tells callers not to reuse this output, which embeds per-item
    * values and IDs.
    */
   boolean bCanCacheResult=false;

   /** Can a JSP cache it's string buffer? If this is true, the
    *  JSP can possibly cache a string based on the result of getCacheKey().
    *  Please be VERY sure the content of the cached string will be the
    *  same for all uses, or errors will result.
    */
   public boolean canCacheResult() {return bCanCacheResult;}
   public  String getCacheKey() {return sCacheKey;}

   /**
    * The request must be a B3Req and the context object a HunkEmit, or the casts throw
    * ClassCastException.
    */
   public void gen(Req oRP,Page oP,GemsWriter oOut,EmitContext oEC) throws Exception
   {
      B3Req oR=(B3Req)oRP;
      GemsWriter out=oOut;
      // Registered before any gemsWrite or getGemsWriter call below.
      oR.setGemsWriter(oOut);
      out.write("\r\n<!-- S.G.O com.cyroro.gems.bbb.jsp.snip.dt.EditDateRange ts=2010-Mar-19 10:24:55 CanCache="+bCanCacheResult+" -->\r\n");
      long mClockIn=System.currentTimeMillis();
      try {
oR.gemsWrite("\r\n");
HunkEmit oHE=(HunkEmit)oEC.oObj;   // Need these the most
Widget oWig=oHE.oWig;
String sMergeValue1="";
String sMergeValue2="";
String sName=oHE.oIF.getName();
// With no item both merge values stay empty, so the merge hidden starts as "/" and both date
// hiddens start blank.
if (oHE.oItem!=null)
 {
 // A non-String value aborts rendering with an error naming the field and the actual class.
 Object oVal=oHE.oIF.getValue(3,oHE.oIM,oHE.oItem);
 if (oVal instanceof String) {;}
 else {throw CU.e("Expected String value for "+sName+" Have "+oVal.getClass().getName());}

 // high 32 bits hold the start epoch, low 32 bits the stop epoch
 long mLong=Long.parseLong((String)oVal);
 // Shifting keeps the start half and the mask keeps the stop half: start 1 and stop 2 pack to
 // 4294967298, which splits back to 1 and 2. Halves of 2^31 or more turn negative in the int
 // casts, and parseLong throws on non-numeric text.
 int nEpoch1=(int)(mLong>>32);
 int nEpoch2=(int)(mLong&0xFFFFFFFFL);
 sMergeValue1=DF.epochAsStdDate(nEpoch1);
 sMergeValue2=DF.epochAsStdDate(nEpoch2);
 }

Form oForm=oR.getForm();
// Remade for this request before its ID, alias, type and properties are read below.
oWig.remake(oR);

Index oParms=oHE.oIF.getParms();
String sFmt=null;//nothing for now
String sStopFld=null;
String sStartFld=null;
// Absent parameters leave both names null, so the StartFld check fails first.
if (oParms!=null)
 {sStopFld=oParms.find("StopFld");
 sStartFld=oParms.find("StartFld");
 }
if (sStartFld==null)
 {throw CU.e("Expect StartFld in DateRange definition");
 }
if (sStopFld==null)
 {throw CU.e("Expect StopFld in DateRange definition");
 }
String sAlias=oWig.getAlias();

// The field name is cleared here because the merge hidden written below carries sName instead.
oWig.setName(null);
oWig.setValue("");
oWig.setAttrs("onChange='return BBB.dateMerge(this);'");  // Add our method to complete date merge
Properties oProps=oWig.getProperties();
String sTRClass="";

// Hide both rows when the parent property asks for it
 if (oProps!=null)
  {String sParHide=oProps.getProperty("parent");    //FF $_parent=hide
  if ("hide".equals(sParHide))sTRClass=" class=hidden";
  }

// Script and stylesheet are queued on the request rather than written inline.
oR.queueInsertJS("jquery-ui-1.7.2.custom.min.js");
oR.queueInsertCSS("eggplant/jquery-ui-1.7.2.custom.css");

if (oForm!=null)
 {
 // Adds a targ token for the field only when the request has a form.
 oForm.addFormFldToken(sName,"targ",sName);
 }
oR.gemsWrite("\r\n");

// A hidden widget type gets only itself: no rows, labels, selects or alerts.
if (oWig.getType()==B3.kwHidden)
 {oR.gemsWrite("\r\n   ");
oR.getGemsWriter().print(""+oR.addWidget(oWig)); //a simple hidden
oR.gemsWrite("\r\n");
 }
else
 {oR.gemsWrite("\r\n  ");
// Sibling IDs reuse the widget ID minus its first three characters: for an ID of Wig12 the row is
// TR12 and the merge hidden #Mrg12. IDs shorter than three characters make substring throw.
oR.gemsWrite("<tr id="); oR.getGemsWriter().print("TR"+oWig.getID().substring(3)); oR.gemsWrite(" "); oR.getGemsWriter().print(sTRClass); oR.gemsWrite(">\r\n    ");
oR.gemsWrite("<td class='align-top td-label'>\r\n      ");
// The value joins both formatted dates with a slash.
oR.getGemsWriter().print(""+oR.addWidget(WigHidden.class,"id=#Mrg"+oWig.getID().substring(3)+";name="+sName,sMergeValue1+"/"+sMergeValue2,null,null));
oR.gemsWrite("\r\n      ");
// The label text is the StartFld parameter value, marked required when the widget is.
oR.getGemsWriter().print(""+oR.addWidget(WigLabel.class,"id=#Lab"+oWig.getID().substring(3)+((oWig.isRequired())?";required=true":""),sStartFld,null,null));
oR.gemsWrite("\r\n    ");
oR.gemsWrite("</td>");
oR.gemsWrite("<td class='align-left td-fld'>\r\n       ");
oR.getGemsWriter().print(""+oR.addWidget(oWig));
oR.gemsWrite("\r\n       ");
// sFmt is never set here, so the hour and minute selects are always written.
if (sFmt==null)
 {
oR.gemsWrite("\r\n         ");

Widget oHH=new WigSelect().populate(oR,"id=#HH"+oWig.getID().substring(3),null,"onChange='return BBB.dateMerge(this);'",null);
// Options for each select come from ResolveHoursMins, keyed by the same prefix used in its ID.
oHH.setQuads(new ResolveHoursMins().emit(oR,"HH",null));
Widget oMM=new WigSelect().populate(oR,"id=#MM"+oWig.getID().substring(3),null,"onChange='return BBB.dateMerge(this);'",null);
oMM.setQuads(new ResolveHoursMins().emit(oR,"MM",null));

oR.gemsWrite("\r\n         ");
oR.getGemsWriter().print(""+oR.addWidget(WigLabel.class,"id=#Lb2"+oWig.getID().substring(3),"Hour:"," for="+Widget.makeID("HH",-1),null));
oR.gemsWrite("\r\n         ");
oR.getGemsWriter().print(""+oR.addWidget(oHH));
oR.gemsWrite("\r\n         ");
oR.getGemsWriter().print(""+oR.addWidget(WigLabel.class,"id=#Lb3"+oWig.getID().substring(3),"Min:"," for="+Widget.makeID("MM",-1),null));
oR.gemsWrite("\r\n         ");
oR.getGemsWriter().print(""+oR.addWidget(oMM));
oR.gemsWrite("\r\n       ");
 }
oR.gemsWrite("\r\n       ");
// On load primeDateFld is called and load runs updateDateFld, with messages routed to the Msg
// alert below.
String sHidActions="f=onload;call=primeDateFld;f.load=updateDateFld;#msg=Msg";
oR.gemsWrite("\r\n       ");
oR.getGemsWriter().print(""+oR.addWidget(WigHidden.class,"id=#Hid"+oWig.getID().substring(3),sMergeValue1,null,sHidActions));
oR.gemsWrite("\r\n       ");
// The load token goes under the field name, while the stop row's token uses StopFld.
oR.addFormFldToken(sName,"load","true");
oR.gemsWrite("\r\n    ");
oR.gemsWrite("</td>");
oR.gemsWrite("<td class=edit-msg>\r\n      ");
oR.getGemsWriter().print("&nbsp;"+oR.addWidget(WigAlert.class,"id=Msg;class=edit-msg hidden","Edit msg here"));
oR.gemsWrite("\r\n    ");
oR.gemsWrite("</td>\r\n  ");
oR.gemsWrite("</tr>\r\n  ");

// Unlike the first row, this id comes from makeID, and sTRClass supplies its own leading space.
oR.gemsWrite("<tr id="); oR.getGemsWriter().print(Widget.makeID("TR2",-1)+sTRClass); oR.gemsWrite(">\r\n    ");
oR.gemsWrite("\r\n    ");
oR.gemsWrite("<td class='align-top td-label'>\r\n      ");
// The label names the StopFld parameter value and points at the Wg2 input through makeID.
oR.getGemsWriter().print(""+oR.addWidget(WigLabel.class,"id=#Lb4"+oWig.getID().substring(3)+((oWig.isRequired())?";required=true":""),sStopFld," for="+Widget.makeID("Wg2",-1),null));
oR.gemsWrite("\r\n    ");
oR.gemsWrite("</td>");
oR.gemsWrite("<td class='align-left td-fld'>\r\n       ");
// Created without a value; the stop date is carried by the #Hd2 hidden written further down.
oR.getGemsWriter().print(""+oR.addWidget(WigText.class,"id=#Wg2"+oWig.getID().substring(3)+";class=fld-edit-DateRange",null,"onChange='return BBB.dateMerge(this);'",null));
oR.gemsWrite("\r\n       ");
if (sFmt==null)
 {
oR.gemsWrite("\r\n         ");

// These selects use the HH2 and MM2 prefixes so they stay apart from the start row's selects.
Widget oHH=new WigSelect().populate(oR,"id=#HH2"+oWig.getID().substring(3),null,"onChange='return BBB.dateMerge(this);'",null);
oHH.setQuads(new ResolveHoursMins().emit(oR,"HH2",null));
Widget oMM=new WigSelect().populate(oR,"id=#MM2"+oWig.getID().substring(3),null,"onChange='return BBB.dateMerge(this);'",null);
oMM.setQuads(new ResolveHoursMins().emit(oR,"MM2",null));

oR.gemsWrite("\r\n         ");
oR.getGemsWriter().print(""+oR.addWidget(WigLabel.class,"id=#Lb5"+oWig.getID().substring(3),"Hour:"," for="+Widget.makeID("HH2",-1),null));
oR.gemsWrite("\r\n         ");
oR.getGemsWriter().print(""+oR.addWidget(oHH));
oR.gemsWrite("\r\n         ");
oR.getGemsWriter().print(""+oR.addWidget(WigLabel.class,"id=#Lb6"+oWig.getID().substring(3),"Min:"," for="+Widget.makeID("MM2",-1),null));
oR.gemsWrite("\r\n         ");
oR.getGemsWriter().print(""+oR.addWidget(oMM));
oR.gemsWrite("\r\n       ");
 }
oR.gemsWrite("\r\n       ");
oR.gemsWrite("<br>\r\n       ");
// Help text appears only under the stop row.
oR.gemsWrite("<span class=faint>"); oR.getGemsWriter().print(""+oWig.getHelp()); oR.gemsWrite("</span>\r\n       ");
String sHidActions2="f=onload;call=primeDateFld;f.load=updateDateFld;#msg=Mg2";
oR.gemsWrite("\r\n       ");
// Holds the formatted stop date and reports to the Mg2 alert instead of Msg.
oR.getGemsWriter().print(""+oR.addWidget(WigHidden.class,"id=#Hd2"+oWig.getID().substring(3),sMergeValue2,null,sHidActions2));
oR.gemsWrite("\r\n       ");
oR.addFormFldToken(sStopFld,"load","true");
oR.gemsWrite("\r\n    ");
oR.gemsWrite("</td>");
oR.gemsWrite("<td class=edit-msg>\r\n      ");
oR.getGemsWriter().print("&nbsp;"+oR.addWidget(WigAlert.class,"id=Mg2;class=edit-msg hidden","Edit msg here"));
oR.gemsWrite("\r\n    ");
oR.gemsWrite("</td>\r\n  ");
oR.gemsWrite("</tr>\r\n");
 }
oR.gemsWrite("\r\n");
} finally {long mDuration=System.currentTimeMillis()-mClockIn;
  oR.gemsWrite("\r\n<!-- E.G.O com.cyroro.gems.bbb.jsp.snip.dt.EditDateRange ta="+Router.execTime(mDuration)+" ts=2010-Mar-19 10:24:55 CanCache="+bCanCacheResult+" -->");
}}}
