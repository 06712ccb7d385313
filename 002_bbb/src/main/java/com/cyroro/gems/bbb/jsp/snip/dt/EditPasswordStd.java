/*
 * Writes one password row of an edit form: it reads the widget, item and field from the HunkEmit
 * in oEC.oObj, applies any preset value and the field's required flag, then emits a label cell, a
 * cell holding the password widget, its help and a confirm widget, and an alert cell. The confirm
 * widget's blur handler refers to the alert by its id Msg, so those two ids must stay in step.
 */
package com.cyroro.gems.bbb.jsp.snip.dt;

import com.cyroro.act.Item;
import com.cyroro.bbb.bdo.HunkEmit;
import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.htm.WigAlert;
import com.cyroro.gems.bbb.htm.WigLabel;
import com.cyroro.gems.bbb.htm.WigPassword;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class EditPasswordStd implements GemsJSP {

   String sCacheKey;
   /**
    * Nothing here sets this, so canCacheResult returns false and getCacheKey returns null.
    */
   boolean bCanCacheResult = false;

   @Override
   public boolean canCacheResult() { return bCanCacheResult; }
   public String getCacheKey() { return sCacheKey; }

   public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC)
   throws Exception
   {
      B3Req oR = (B3Req) oRP;
      GemsWriter out = oOut;
      // gemsWrite and getGemsWriter below write through oR, so the writer is attached before any
      // of them run.
      oR.setGemsWriter(oOut);
      out.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.dt.EditPasswordStd ts=2010-Mar-08 16:32:04 -->\r\n");
oR.gemsWrite("\r\n");
HunkEmit oHE = (HunkEmit) oEC.oObj;
Widget    oWig    = oHE.oWig;
Item      oItem   = oHE.oItem;
oWig.remake(oR);
String sName = oHE.oIF.getName();
oWig.getAlias();
if (oHE.sValue != null)
	oWig.setValue(oHE.sValue);
oWig.setRequired(oHE.oIF.getRequired());
oR.gemsWrite("\r\n");
oR.gemsWrite("<tr>\r\n  ");
oR.gemsWrite("<td class='align-top td-label'>\r\n    ");
// Label id is Lab plus the widget id after its third character, so an id of abcName gives LabName;
// an id shorter than three characters makes substring throw.
oR.getGemsWriter().print("" + oR.addWidget(WigLabel.class,"id=#Lab" + oWig.getID().substring(3) + (oWig.isRequired() ? ";required=true" : ""),sName,null,null));
oR.gemsWrite("\r\n  ");
oR.gemsWrite("</td>");
oR.gemsWrite("<td class=td-fld>\r\n     ");
oR.getGemsWriter().print("" + oR.addWidget(oWig));
oR.gemsWrite("<br>\r\n     ");
oR.gemsWrite("<span class=faint>");
oR.getGemsWriter().print("" + oWig.getHelp());
oR.gemsWrite("</span>");
oR.gemsWrite("<br>\r\n     ");
oR.getGemsWriter().print(oR.addWidget(WigPassword.class,
			"name=Confirm;id=Cnf;class=password-confirm;tok.targ={SKIP}", null,null,
			"f=confirmPassword;on=blur;#msg=Msg"));
oR.gemsWrite("<br>\r\n     ");
oR.gemsWrite("<span class=faint>Repeat the password as confirmation");
oR.gemsWrite("</span>");
oR.gemsWrite("<br>\r\n  ");
oR.gemsWrite("</td>");
oR.gemsWrite("<td class=edit-msg>\r\n    ");
oR.getGemsWriter().print("&nbsp;" + oR.addWidget(WigAlert.class,"id=Msg;class=edit-msg hidden",""));
oR.gemsWrite("\r\n  ");
oR.gemsWrite("</td>\r\n");
oR.gemsWrite("</tr>\r\n");
oR.gemsWrite("\r\n\r\n\r\n");
oR.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.dt.EditPasswordStd ts=2010-Mar-08 16:32:04 -->\r\n");
   }
}
