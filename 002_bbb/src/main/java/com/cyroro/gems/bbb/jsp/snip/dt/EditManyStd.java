/*
 * Renders one table row for editing a many-valued field as two multi-select lists, with selected
 * entries on the left and the rest on the right, and arrow buttons between them. The field widget
 * comes in through the emit context and is remade for this request. The suffix of its ID keys
 * every generated element, so the browser handlers can pair the lists, the buttons and the image
 * pool. When a record is present, the stored database value becomes the widget value before any
 * row markup is written.
 */
package com.cyroro.gems.bbb.jsp.snip.dt;

import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.htm.WigAlert;
import com.cyroro.gems.bbb.htm.WigLabel;
import com.cyroro.gems.bbb.htm.WigSelect;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class EditManyStd implements GemsJSP {
      /**
       * Caching stays off here: the flag is false and the key is never assigned, so getCacheKey
       * returns null.
       */
      String sCacheKey;
      boolean bCanCacheResult = false;

      public boolean canCacheResult() { return bCanCacheResult; }
      public String getCacheKey() { return sCacheKey; }

      public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception{
         B3Req oR = (B3Req) oRP;
         GemsWriter out = oOut;
         // Binds oOut to the request before any oR.gemsWrite or getGemsWriter call, so all later
         // output goes to the same writer as out.write.
         oR.setGemsWriter(oOut);
         out.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.dt.EditManyStd ts=2010-Mar-08 16:32:04 -->\r\n");
oR.gemsWrite("\r\n\r\n");Widget oWig = (Widget)oEC.oObj;
 // Refreshes the widget for this request before its ID, name, quads and help are read below.
 oWig.remake(oR);

   // Drops the first three characters of the widget ID; an ID of "Wig12" gives "12", which builds
   // LftSel12, RgtSel12, ImgPool12, LftBut12 and RgtBut12. The ID needs at least three characters,
   // or substring throws.
   String sNumID = oWig.getID().substring(3);
   // The left list takes the selected quads and the field's name; the right list takes the
   // unselected quads and gets no name.
   Widget oWigLft = new WigSelect()
      .populate(oR, "quads=selected;tok.join=true;name=" + oWig.getName() + ";id=##;class=edit-join-select",null,"multiple",null)
      .setID("LftSel" + sNumID);
   Widget oWigRgt = new WigSelect()
      .populate(oR, "quads=!selected;id=##;class=edit-join-select",null,"multiple",null)
      .setID("RgtSel" + sNumID);
   
   // Copies the field's quad set onto the right list after populate has built it.
   oWigRgt.setQuads(oWig.getQuads());

   // The stored value replaces the widget value only when a record is being edited; otherwise the
   // remade value stands.
   if (oEC.oRec != null)
      oWig.setValue(oEC.sDBValue);

   String sName = oEC.sName;
oR.gemsWrite("\r\n\r\n");
oR.gemsWrite("<tr>\r\n  ");

oR.gemsWrite("<td class='align-top td-label'>\r\n  ");

// The label id is "#Lab" plus the suffix, with ";required=true" added only for required fields,
// e.g. "id=#Lab12;required=true".
oR.getGemsWriter().print("" + oR.addWidget(WigLabel.class,
      "id=#Lab" + oWig.getID().substring(3) +
      ( oWig.isRequired() ? ";required=true" : "") , sName, null,null));
oR.gemsWrite("\r\n  ");

oR.gemsWrite("</td>");
oR.gemsWrite("<td class=td-fld>\r\n     ");

oR.gemsWrite("<table class=edit-join>\r\n       ");

oR.gemsWrite("<tr>");
oR.gemsWrite("<td class=edit-join-head>Selected");
oR.gemsWrite("</td>");

oR.gemsWrite("</td>");
oR.gemsWrite("<td>");
oR.gemsWrite("</td>");
oR.gemsWrite("<td class=edit-join-head>Available");
oR.gemsWrite("</td>");
oR.gemsWrite("</tr>\r\n       ");

oR.gemsWrite("<tr>");
oR.gemsWrite("<td>\r\n         ");

oR.getGemsWriter().print("" + oR.addWidget(oWigLft));
oR.gemsWrite("\r\n       ");

oR.gemsWrite("</td>");
oR.gemsWrite("<td>\r\n          ");

// A hidden span holds the idle, over and down images for both arrows, each tagged by class and
// grouped under the ImgPool id for this field.
oR.gemsWrite("<span style='display:none' id=ImgPool");
oR.getGemsWriter().print(sNumID);
oR.gemsWrite(">\r\n            ");

oR.gemsWrite("<img class=edit-join-lft-idle src='");
oR.getGemsWriter().print(oR.getAppRef());
oR.gemsWrite("/img/LftArrowIdle.gif'>\r\n            ");

oR.gemsWrite("<img class=edit-join-lft-over src='");
oR.getGemsWriter().print(oR.getAppRef());
oR.gemsWrite("/img/LftArrowOver.gif'>\r\n            ");

oR.gemsWrite("<img class=edit-join-lft-down src='");
oR.getGemsWriter().print(oR.getAppRef());
oR.gemsWrite("/img/LftArrowDown.gif'>\r\n            ");

oR.gemsWrite("<img class=edit-join-rgt-idle src='");
oR.getGemsWriter().print(oR.getAppRef());
oR.gemsWrite("/img/RgtArrowIdle.gif'>\r\n            ");

oR.gemsWrite("<img class=edit-join-rgt-over src='");
oR.getGemsWriter().print(oR.getAppRef());
oR.gemsWrite("/img/RgtArrowOver.gif'>\r\n            ");

oR.gemsWrite("<img class=edit-join-rgt-down src='");
oR.getGemsWriter().print(oR.getAppRef());
oR.gemsWrite("/img/RgtArrowDown.gif'>\r\n          ");

oR.gemsWrite("</span>\r\n          ");

oR.gemsWrite("<table border=0 class=edit-join-buttons>\r\n            ");

oR.gemsWrite("<tr>");
oR.gemsWrite("<td>\r\n              ");

// Left arrow button: a click passes the element to BBB.joinButClick, and mouse events pass it to
// BBB.joinButState with the state over, idle or down.
oR.gemsWrite("<img id=");
oR.getGemsWriter().print("LftBut" + sNumID);
oR.gemsWrite(" name=");
oR.getGemsWriter().print("LftBut" + sNumID);
oR.gemsWrite("\r\n                src='");
oR.getGemsWriter().print(oR.getAppRef());
oR.gemsWrite("/img/LftArrowIdle.gif' border=0\r\n                onClick='return BBB.joinButClick(this);'\r\n                onMouseOver=\"return BBB.joinButState(this,'over');\"\r\n                onMouseOut=\"return BBB.joinButState(this,'idle');\"\r\n                onMouseDown=\"return BBB.joinButState(this,'down');\"\r\n                onMouseUp=\"return BBB.joinButState(this,'idle');\"\r\n              >\r\n              ");

// Calls BBB.joinButLoad for the left button once the document is ready; the right button gets no
// such call.
oR.gemsWrite("<script>$(document).ready(function(){BBB.joinButLoad('");
oR.getGemsWriter().print("LftBut" + sNumID);
oR.gemsWrite("');});");
oR.gemsWrite("</script>\r\n            ");

oR.gemsWrite("</td>");
oR.gemsWrite("</tr>\r\n            ");

oR.gemsWrite("<tr>");
oR.gemsWrite("<td>\r\n              ");

oR.gemsWrite("<img id=");
oR.getGemsWriter().print("RgtBut" + sNumID);
oR.gemsWrite(" name=");
oR.getGemsWriter().print("RgtBut" + sNumID);
oR.gemsWrite("\r\n                src='");
oR.getGemsWriter().print(oR.getAppRef());
oR.gemsWrite("/img/RgtArrowIdle.gif' border=0\r\n                onClick='return BBB.joinButClick(this);'\r\n                onMouseOver=\"return BBB.joinButState(this,'over');\"\r\n                onMouseOut=\"return BBB.joinButState(this,'idle');\"\r\n                onMouseDown=\"return BBB.joinButState(this,'down');\"\r\n                onMouseUp=\"return BBB.joinButState(this,'idle');\"\r\n              >\r\n            ");

oR.gemsWrite("</td>");
oR.gemsWrite("</tr>\r\n          ");

oR.gemsWrite("</table>\r\n       ");

oR.gemsWrite("</td>");
oR.gemsWrite("<td>\r\n         ");

// The available list sits in the last column, after the button column.
oR.getGemsWriter().print("" + oR.addWidget(oWigRgt));
oR.gemsWrite("\r\n       ");

oR.gemsWrite("</td>");
oR.gemsWrite("</tr>\r\n     ");

oR.gemsWrite("</table>\r\n     ");

oR.gemsWrite("<span class=faint>");
oR.getGemsWriter().print("" + oWig.getHelp());
oR.gemsWrite("</span>\r\n  ");

oR.gemsWrite("</td>");
oR.gemsWrite("<td class=edit-msg>\r\n    ");

// The alert's id is "#" plus the full widget ID, not the suffix, and it starts with the hidden
// class.
oR.getGemsWriter().print("&nbsp;" + oR.addWidget(WigAlert.class, "id=#"+oWig.getID()+";class=edit-msg hidden", "Edit msg here" ));
oR.gemsWrite("\r\n  ");

oR.gemsWrite("</td>\r\n");
oR.gemsWrite("</tr>\r\n\r\n");
         oR.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.dt.EditManyStd ts=2010-Mar-08 16:32:04 -->\r\n");
      }
}
