/*
 * Renders an editor for a single date field stored as epoch seconds in a decimal string. The value
 * is formatted with epochAsStdDate and put in a hidden input that carries the field's name, while
 * the reused widget loses its name and value. The widget and, unless a Format parameter is set,
 * hour and minute selects each call BBB.dateMerge with their own tag on change. The hidden's
 * onload actions prime and update the date, reporting to the Msg alert. A hidden widget type is
 * written alone, and start and end HTML comments bracket the output.
 */
package com.cyroro.gems.bbb.jsp.snip.dt;

import com.cyroro.bbb.bdo.HunkEmit;
import com.cyroro.bbb.bdo.Index;
import com.cyroro.gems.bbb.B3;
import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.htm.WigAlert;
import com.cyroro.gems.bbb.htm.WigHidden;
import com.cyroro.gems.bbb.htm.WigLabel;
import com.cyroro.gems.bbb.htm.WigSelect;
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

public class EditDateValue implements GemsJSP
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
      oR.setGemsWriter(oOut);
      out.write("\r\n<!-- S.G.O com.cyroro.gems.bbb.jsp.snip.dt.EditDateValue ts=2010-Mar-19 10:24:55 CanCache="+bCanCacheResult+" -->\r\n");
      long mClockIn=System.currentTimeMillis();
      try {
oR.gemsWrite("\r\n");
HunkEmit oHE=(HunkEmit)oEC.oObj;   // Need these the most
String sName=oHE.oIF.getName();
Widget oWig=oHE.oWig;
String sMergeValue="";
// With no item the merge value stays empty, so the hidden starts blank.
if (oHE.oItem!=null)
 {
 Object oVal=oHE.oIF.getValue(3,oHE.oIM,oHE.oItem);    // epoch seconds as a string
 if (oVal instanceof String) {;}
 else {throw CU.e("Expected String value for "+sName+" Have "+oVal.getClass().getName());}

 // Values outside the int range or with non-numeric text make parseInt throw
 // NumberFormatException.
 int nEpoch=Integer.parseInt((String)oVal);
 sMergeValue=DF.epochAsStdDate(nEpoch);

 }

oWig.remake(oR);
String sAlias=oWig.getAlias();
// Copied from the field definition so the label below can show the required mark.
oWig.setRequired(oHE.oIF.getRequired());

oWig.setName(null);
oWig.setValue("");
// Tagged "Wig"; the hour and minute selects pass "HH" and "MM" so dateMerge can tell the sources
// apart.
oWig.setAttrs("onChange='return BBB.dateMerge(this,\"Wig\");'");  // Add our method to complete date merge
Index oIX=oHE.oIF.getParms();
String sFmt=null;
// Any Format parameter suppresses the hour and minute selects below.
if (oIX!=null)
 {sFmt=oIX.find("Format");
 }
Properties oProps=oWig.getProperties();
String sTRClass="";
 if (oProps!=null)
  {String sParHide=oProps.getProperty("parent");
  if ("hide".equals(sParHide))sTRClass=" class=hidden";
  }

oR.queueInsertJS("jquery-ui-1.7.2.custom.min.js");
oR.queueInsertCSS("eggplant/jquery-ui-1.7.2.custom.css");

oR.gemsWrite("\r\n");
if (oWig.getType()==B3.kwHidden)
 {oR.gemsWrite("\r\n   ");
oR.getGemsWriter().print(""+oR.addWidget(oWig)); //a simple hidden
oR.gemsWrite("\r\n");
 }
else
 {oR.gemsWrite("\r\n  ");
// Sibling IDs reuse the widget ID minus its first three characters, e.g. Wig12 gives row TR12 and
// hidden #Hid12.
oR.gemsWrite("<tr id="); oR.getGemsWriter().print("TR"+oWig.getID().substring(3)); oR.gemsWrite(" "); oR.getGemsWriter().print(sTRClass); oR.gemsWrite(">\r\n    ");
oR.gemsWrite("<td class='align-top td-label'>\r\n      ");
// The label text is the widget's alias.
oR.getGemsWriter().print(""+oR.addWidget(WigLabel.class,"id=#Lab"+oWig.getID().substring(3)+((oWig.isRequired())?";required=true":""),sAlias,null,null));
oR.gemsWrite("\r\n    ");
oR.gemsWrite("</td>");
oR.gemsWrite("<td class='align-left td-fld'>\r\n       ");
oR.getGemsWriter().print(""+oR.addWidget(oWig));
oR.gemsWrite("\r\n       ");
// Options for each select come from ResolveHoursMins, keyed by the same prefix used in its ID.
if (sFmt==null)
 {
oR.gemsWrite("\r\n         ");

Widget oHH=new WigSelect().populate(oR,"id=#HH"+oWig.getID().substring(3),null,"onChange='return BBB.dateMerge(this,\"HH\");'",null);
oHH.setQuads(new ResolveHoursMins().emit(oR,"HH",null));
Widget oMM=new WigSelect().populate(oR,"id=#MM"+oWig.getID().substring(3),null,"onChange='return BBB.dateMerge(this,\"MM\");'",null);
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
oR.gemsWrite("<br>\r\n       ");
oR.gemsWrite("<span class=faint>"); oR.getGemsWriter().print(""+oWig.getHelp()); oR.gemsWrite("</span>\r\n       ");
String sHidActions="f=onload;call=primeDateFld;f.load=updateDateFld;#msg=Msg";
oR.gemsWrite("\r\n       ");
// The field name and formatted date sit on this hidden, since the visible widget's name and value
// were cleared.
oR.getGemsWriter().print(""+oR.addWidget(WigHidden.class,"id=#Hid"+oWig.getID().substring(3)+";name="+sName,sMergeValue,null,sHidActions));
oR.gemsWrite("\r\n       ");
// Marks the field for the load action.
oR.addFormFldToken(sName,"load","true");
oR.gemsWrite("\r\n    ");
oR.gemsWrite("</td>");
oR.gemsWrite("<td class=edit-msg>\r\n      ");
oR.getGemsWriter().print("&nbsp;"+oR.addWidget(WigAlert.class,"id=Msg;class=edit-msg hidden","Edit msg here"));
oR.gemsWrite("\r\n    ");
oR.gemsWrite("</td>\r\n  ");
oR.gemsWrite("</tr>\r\n");
 }
oR.gemsWrite("\r\n");
} finally {long mDuration=System.currentTimeMillis()-mClockIn;
  oR.gemsWrite("\r\n<!-- E.G.O com.cyroro.gems.bbb.jsp.snip.dt.EditDateValue ta="+Router.execTime(mDuration)+" ts=2010-Mar-19 10:24:55 CanCache="+bCanCacheResult+" -->");
}}}
