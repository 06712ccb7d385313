/*
 * Writes one form row for the widget taken from the HunkEmit in oEC.oObj, after applying any
 * preset value and the field's required flag. A widget whose type is B3.kwHidden is written alone
 * with no row; any other gets a row with a label cell, the widget plus help text, and an alert
 * cell with id Msg. The row id is built from the widget id, and a parent=hide widget property
 * marks the row hidden.
 */
package com.cyroro.gems.bbb.jsp.snip.dt;

import com.cyroro.act.Item;
import com.cyroro.bbb.bdo.HunkEmit;
import com.cyroro.gems.bbb.B3;
import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.htm.WigAlert;
import com.cyroro.gems.bbb.htm.WigLabel;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

import java.util.Properties;

public class EditPictureStd implements GemsJSP {

   String sCacheKey;
   boolean bCanCacheResult = false;

   @Override
   public boolean canCacheResult() { return bCanCacheResult; }
   public String getCacheKey() { return sCacheKey; }

   public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC)
   throws Exception
   {
      B3Req oR = (B3Req) oRP;
      GemsWriter out = oOut;
      oR.setGemsWriter(oOut);
      out.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.dt.EditPictureStd ts=2010-Mar-08 16:32:04 -->\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
HunkEmit oHE = (HunkEmit) oEC.oObj;
Widget    oWig    = oHE.oWig;
Item      oItem   = oHE.oItem;
oWig.remake(oR);
oHE.oIF.getName();
// The alias, not the field name, becomes the label text below.
String sAlias = oWig.getAlias();
if (oHE.sValue != null)
	oWig.setValue(oHE.sValue);
oWig.setRequired(oHE.oIF.getRequired());
// The properties may be null, and then the row gets no class.
Properties oProps = oWig.getProperties();
String sTRClass = "";
if (oProps != null) {
	String sParHide = oProps.getProperty("parent");
	// Only the exact, case-sensitive value hide hides the row; calling equals on the literal also
	// copes with a missing property.
	if ("hide".equals(sParHide))
		sTRClass = " class=hidden";
}
oR.gemsWrite("\r\n");
if (oWig.getType() == B3.kwHidden) { // hidden widget: emitted without the table row
oR.gemsWrite("\r\n   ");
oR.getGemsWriter().print("" + oR.addWidget(oWig));
oR.gemsWrite("\r\n");
} else { // standard non-hidden form
oR.gemsWrite("\r\n  ");
oR.gemsWrite("<tr id=");
// Row id is TR plus the widget id after its third character, so abcPhoto gives TRPhoto; the label
// below uses the same suffix.
oR.getGemsWriter().print("TR" + oWig.getID().substring(3));
oR.gemsWrite(" ");
oR.getGemsWriter().print(sTRClass);
oR.gemsWrite(">\r\n    ");
oR.gemsWrite("<td class='align-top td-label'>\r\n      ");
oR.getGemsWriter().print("" + oR.addWidget(WigLabel.class,"id=#Lab" + oWig.getID().substring(3) + (oWig.isRequired() ? ";required=true" : ""),sAlias,null,null));
oR.gemsWrite("\r\n    ");
oR.gemsWrite("</td>");
oR.gemsWrite("<td class='align-left td-fld'>\r\n       ");
oR.getGemsWriter().print("" + oR.addWidget(oWig));
oR.gemsWrite("<br>\r\n       ");
oR.gemsWrite("<span class=faint ");
// A help title becomes a title attribute, with single quotes turned into spaces so it cannot close
// the quoted value; with no title nothing is added.
oR.getGemsWriter().print(oWig.getHelpTitle() == null ? "" : (" title='" + oWig.getHelpTitle().replace('\'',' ') + "'"));
oR.gemsWrite(">");
oR.getGemsWriter().print("" + oWig.getHelp());
oR.gemsWrite("</span>\r\n    ");
oR.gemsWrite("</td>");
oR.gemsWrite("<td class=edit-msg>\r\n      ");
oR.getGemsWriter().print("&nbsp;" + oR.addWidget(WigAlert.class,"id=Msg;class=edit-msg hidden",""));
oR.gemsWrite("\r\n    ");
oR.gemsWrite("</td>");
oR.gemsWrite("\r\n  ");
oR.gemsWrite("</tr>\r\n");
}
oR.gemsWrite("\r\n\r\n");
oR.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.dt.EditPictureStd ts=2010-Mar-08 16:32:04 -->\r\n");
   }
}
