package com.cyroro.bbb.bdo;

import com.cyroro.act.Item;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.utl.CU;

import java.io.Serializable;

// ======================================================================================
// Hunk: how one ItemField renders in one view (Edit, Show or View). It is the Index of
// that view's settings, taken from the field/value trait (GdoFieldTrait/GdoValueTrait
// Edit, Show, View):
//   Snip     the dt.* snippet that renders the field, e.g. dt.EditStd, dt.ShowStd
//   Widget   the widget class in com.cyroro.gems.bbb.htm, e.g. WigText, WigSelect
//   Parms    widget parms added after name=<field name>, e.g. class=x;parent=hide
//   Attrs    widget DOM attributes, e.g. maxlength=40
//   Actions  widget actions, e.g. f=validateBasicText;on=blur
// emit() builds the widget for the field (help from HelpFmt, title from HelpUse,
// seeded from EmitContext.sDBValue), puts a HunkEmit in EmitContext.oObj and renders
// the snippet. Serialized inside its ItemField, which sets the back-reference on load.
public class Hunk implements Serializable
{
  private static final long serialVersionUID = 1L;

  Index oSets;                    // this view's settings
  transient ItemField oIF;        // owning field, set again by ItemField.readObject

  public Hunk(ItemField oIF, Index oSets)
  {
    this.oIF = oIF;
    this.oSets = oSets == null ? new Index() : oSets;
  }

  public void setItemField(ItemField oIF)
  {
    this.oIF = oIF;
  }

  //==========
  public String emit(B3Req oR, EmitContext oEC, GdoItemModel oIM, Item oItem) throws Exception
  {
    return emit(oR, oEC, oIM, oItem, null, null);
  }

  // sValue: explicit value for the snippet (HunkEmit.sValue), null for none
  // sJsp:   snippet to use instead of this Hunk's Snip, null for none
  public String emit(B3Req oR, EmitContext oEC, GdoItemModel oIM, Item oItem, String sValue, String sJsp)
  throws Exception
  {
    if (oIF == null)
      throw CU.e("Hunk has no ItemField");
    String sSnip = sJsp != null ? sJsp : oSets.find("Snip");
    if (sSnip == null)
      throw CU.e("Hunk for " + oIF.getName() + " has no Snip");
    if (oEC == null)
      oEC = oR.getEmitContext();

    Widget oWig = makeWidget(oEC.sDBValue);
    HunkEmit oHE = new HunkEmit(oWig, oIF, oIM, oItem, sValue);

    // point the emit context at the HunkEmit while the snippet renders, then restore it
    Object oSaveObj = oEC.oObj;
    String sSaveName = oEC.sName;
    oEC.setObj(oHE);
    oEC.setName(oIF.getName());
    try
    {
      return oR.getPage().getApp().getMeth().loadJSPText(oR, oR.getPage(), sSnip, oEC, true);
    }
    finally
    {
      oEC.setObj(oSaveObj);
      oEC.setName(sSaveName);
    }
  }

  //==========
  // the field's widget, not yet populated: the snippet calls remake()
  Widget makeWidget(String sSeed) throws Exception
  {
    String sWidget = oSets.find("Widget");
    if (sWidget == null)
      throw CU.e("Hunk for " + oIF.getName() + " has no Widget");
    Widget oWig = (Widget) Widget.getClass(sWidget).newInstance();

    String sParms = "name=" + oIF.getName();
    String sMore = oSets.find("Parms");
    if (sMore != null)
      sParms += ";" + sMore;
    String sHelp = oIF.getHelpFmt() == null ? "" : oIF.getHelpFmt();

    oWig.initial(sHelp, sParms, sSeed, oSets.find("Attrs"), oSets.find("Actions"));
    oWig.setHelpTitle(oIF.getHelpUse());
    return oWig;
  }

  //==========
  // <tr> rows of a Node | Parm | Value table listing this view's settings
  public String emitHTML(String sNode)
  {
    String[] sKeys = oSets.getKeys();
    int iMax = sKeys.length;
    if (iMax == 0)
      return "<tr><td>" + sNode + "</td><td colspan=2>no settings</td></tr>\r\n";

    StringBuffer oSB = new StringBuffer();
    for (int i=0; i<iMax; i++)
    {
      oSB.append("<tr>");
      if (i == 0)
        oSB.append("<td rowspan=" + iMax + ">" + sNode + "</td>");
      oSB.append("<td>" + sKeys[i] + "</td><td>" + oSets.find(sKeys[i]) + "</td></tr>\r\n");
    }
    return oSB.toString();
  }
}
