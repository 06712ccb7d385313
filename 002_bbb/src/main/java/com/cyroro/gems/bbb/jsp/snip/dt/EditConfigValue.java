package com.cyroro.gems.bbb.jsp.snip.dt;

import com.cyroro.bbb.bdo.HunkEmit;
import com.cyroro.gems.bbb.B3;
import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.htm.WigAlert;
import com.cyroro.gems.bbb.htm.WigCheckBox;
import com.cyroro.gems.bbb.htm.WigLabel;
import com.cyroro.gems.bbb.htm.WigText;
import com.cyroro.gems.bbb.htm.WigTextArea;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.utl.CU;

/**
 * Edit form for one config value. It emits a hidden row for each of five value types, and each
 * row's class carries its ValueType number, 1 to 5: string, integer, boolean, properties, free
 * text.
 */
public class EditConfigValue implements com.cyroro.gems.jsp.GemsJSP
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
   out.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.dt.EditConfigValue ts=2010-Mar-08 16:32:04 -->\r\n");

   
   
   _r.gemsWrite("\r\n\r\n");

      HunkEmit  oHE = (HunkEmit) _ec.oObj;
      Widget      oWig;
      // All five inputs share the target ConfigValue, and all are registered whatever the current
      // type is.
      _r.getForm().addFormFldToken("StrValue", "targ", "ConfigValue");
      _r.getForm().addFormFldToken("IntValue", "targ", "ConfigValue");
      _r.getForm().addFormFldToken("BoolValue", "targ", "ConfigValue");
      _r.getForm().addFormFldToken("Properties", "targ", "ConfigValue");
      _r.getForm().addFormFldToken("TextValue", "targ", "ConfigValue");
      
      oWig = null;

      String sValue1 = null;  String sValue2 = null;  String sValue3 = null;  String sValue4 = null;  String sValue5 = null;
      // Without an item, every input starts with a null value and the checkbox starts unchecked.
      if( oHE.oItem != null )
      {
         ItemField oVT     = ItemField.findItemField( oHE.oIM, "ValueType"    );
         // ValueType must parse as an int. A null or non-numeric value throws
         // NumberFormatException and stops the form.
         int         nType = Integer.parseInt( oVT.getValue( 3, oHE.oIM, oHE.oItem ) );
         ItemField oIF     = ItemField.findItemField( oHE.oIM, "ConfigValue"  );
         String  sValue    = oIF.getValue( 3, oHE.oIM, oHE.oItem );
         // Only the input matching the stored type receives the value; the other four stay null.
         switch( nType )
         {  case B3.kyString:   // string
               sValue1 = sValue;
               break;
            case B3.kyInteger:   // integer
               sValue2 = sValue;
               break;
            case B3.kyBoolean:   // boolean
               // A stored boolean counts as true only when it is exactly "1". Anything else, null
               // included, leaves the box unchecked.
               sValue3 = "1".equals( sValue ) ? "checked" : null;
               break;
            case B3.kyProperties:   // properties
               sValue4 = sValue;
               break;
            case B3.kyText:   // free text
               sValue5 = sValue;
               break;
            // An unknown type aborts the whole form instead of rendering it with no value filled
            // in.
            default:
               throw CU.e("Lost ValueType="+nType+" not implemented");
         }
      }

   
   _r.gemsWrite("\r\n  ");

      // oWig is reassigned in each block. The row id, label and field that follow must use it
      // before the next addWidget replaces it.
      oWig = _r.addWidget( WigText.class, "name=StrValue;class=fld-edit-StrValue vbl-ValueType-hide show-ValueType-1;required=true", sValue1, "maxlength={MAXLEN}", "f=validateBasicText;on=blur;#msg=Msg;minlen=0;maxlen={MAXLEN};trim=t"  );
   
   _r.gemsWrite("\r\n  ");
   _r.gemsWrite("<tr id="); // str literal for write()
   _r.getGemsWriter().print(
      "TR"+oWig.getID().substring(3));
   _r.gemsWrite(" class=hidden>\r\n    "); // str literal for write()
   _r.gemsWrite("<td class='align-top td-label'>\r\n      "); // str literal for write()
   _r.getGemsWriter().print(
      ""+_r.addWidget(WigLabel.class,"id=#Lab"+oWig.getID().substring(3)+(oWig.isRequired()?";required=true":""), "StrValue", null, null));
   _r.gemsWrite("\r\n    ");
   _r.gemsWrite("</td>"); // str literal for write()
   _r.gemsWrite("<td class='align-left td-fld'>\r\n       "); // str literal for write()
   _r.getGemsWriter().print(
      ""+oWig);
   _r.gemsWrite("<br>\r\n       "); // str literal for write()
   _r.gemsWrite("<span class=faint>"); // str literal for write()
   _r.gemsWrite("String value with a maximum length of 250 characters.");
   _r.gemsWrite("<br>Enter a string. Value will be trimmed.");
   _r.gemsWrite("</span>\r\n    "); // str literal for write()
   _r.gemsWrite("</td>"); // str literal for write()
   _r.gemsWrite("<td class=edit-msg>\r\n      "); // str literal for write()
   // The validators name Msg through #msg=Msg, so this alert keeps that id.
   _r.getGemsWriter().print(
      "&nbsp;"+_r.addWidget(WigAlert.class,"id=Msg;class=edit-msg hidden", ""));
   _r.gemsWrite("\r\n    ");
   _r.gemsWrite("</td>\r\n  "); // str literal for write()
   _r.gemsWrite("</tr>\r\n\r\n  "); // str literal for write()

      // maxlen=11 fits the longest int text, -2147483648, which is 11 characters. The expression
      // allows only an optional leading minus followed by digits, with no plus sign or spaces.
      // trim=t strips surrounding blanks first.
      oWig = _r.addWidget( WigText.class, "name=IntValue;class=fld-edit-IntValue vbl-ValueType-hide show-ValueType-2;required=true", sValue2, "maxlength={MAXLEN}", "f=validateBasicText;on=blur;#msg=Msg;minlen=1;maxlen=11;expr=^[-]?[0-9][0-9]*$;trim=t"  );
   
   _r.gemsWrite("\r\n  ");
   _r.gemsWrite("<tr id="); // str literal for write()
   _r.getGemsWriter().print(
      "TR"+oWig.getID().substring(3));
   _r.gemsWrite(" class=hidden>\r\n    "); // str literal for write()
   _r.gemsWrite("<td class='align-top td-label'>\r\n      "); // str literal for write()
   _r.getGemsWriter().print(
      ""+_r.addWidget(WigLabel.class,"id=#Lab"+oWig.getID().substring(3)+(oWig.isRequired()?";required=true":""), "IntValue", null, null));
   _r.gemsWrite("\r\n    ");
   _r.gemsWrite("</td>"); // str literal for write()
   _r.gemsWrite("<td class='align-left td-fld'>\r\n       "); // str literal for write()
   _r.getGemsWriter().print(
      ""+oWig);
   _r.gemsWrite("<br>\r\n       "); // str literal for write()
   _r.gemsWrite("<span class=faint>"); // str literal for write()
   _r.gemsWrite("Integer value.");
   _r.gemsWrite("<br>Enter a number in the range -2,147,483,648 to 2,147,483,647.");
   _r.gemsWrite("</span>\r\n    "); // str literal for write()
   _r.gemsWrite("</td>"); // str literal for write()
   _r.gemsWrite("<td class=edit-msg>\r\n      "); // str literal for write()
   _r.getGemsWriter().print(
      "&nbsp;"+_r.addWidget(WigAlert.class,"id=Msg;class=edit-msg hidden", ""));
   _r.gemsWrite("\r\n    ");
   _r.gemsWrite("</td>\r\n  "); // str literal for write()
   _r.gemsWrite("</tr>\r\n\r\n  "); // str literal for write()

      // The checkbox value "1" is the same "1" tested when loading, so a saved true shows as
      // checked again. sValue3 supplies the checked state, "checked" or null.
      oWig = _r.addWidget( WigCheckBox.class, "name=BoolValue;class=fld-edit-BoolValue vbl-ValueType-hide show-ValueType-3;required=true;label=True if checked;title='Check for TRUE, uncheck for FALSE'", "1", sValue3, null );
   
   _r.gemsWrite("\r\n  ");
   _r.gemsWrite("<tr id="); // str literal for write()
   _r.getGemsWriter().print(
      "TR"+oWig.getID().substring(3));
   _r.gemsWrite(" class=hidden>\r\n    "); // str literal for write()
   _r.gemsWrite("<td class='align-top td-label'>\r\n      "); // str literal for write()
   _r.getGemsWriter().print(
      ""+_r.addWidget(WigLabel.class,"id=#Lab"+oWig.getID().substring(3)+(oWig.isRequired()?";required=true":""), "BoolValue", null, null));
   _r.gemsWrite("\r\n    ");
   _r.gemsWrite("</td>"); // str literal for write()
   _r.gemsWrite("<td class='align-left td-fld'>\r\n       "); // str literal for write()
   _r.getGemsWriter().print(
      ""+oWig);
   _r.gemsWrite("<br>\r\n       "); // str literal for write()
   _r.gemsWrite("<span class=faint>"); // str literal for write()
   _r.gemsWrite("Boolean value.");
   _r.gemsWrite("<br>Check for true, uncheck for false.");
   _r.gemsWrite("</span>\r\n    "); // str literal for write()
   _r.gemsWrite("</td>"); // str literal for write()
   _r.gemsWrite("<td class=edit-msg>\r\n      "); // str literal for write()
   _r.getGemsWriter().print(
      "&nbsp;"+_r.addWidget(WigAlert.class,"id=Msg;class=edit-msg hidden", ""));
   _r.gemsWrite("\r\n    ");
   _r.gemsWrite("</td>\r\n  "); // str literal for write()
   _r.gemsWrite("</tr>\r\n\r\n  "); // str literal for write()

      // Properties need at least one character and at most 500. The string and free-text inputs
      // accept empty input (minlen=0) up to {MAXLEN}.
      oWig = _r.addWidget( WigTextArea.class, "name=Properties;class=fld-edit-Properties vbl-ValueType-hide show-ValueType-4;required=true", sValue4, "maxlength={MAXLEN}", "f=validateBasicText;on=blur;#msg=Msg;minlen=1;maxlen=500;trim=t"  );
   
   _r.gemsWrite("\r\n  ");
   _r.gemsWrite("<tr id="); // str literal for write()
   _r.getGemsWriter().print(
      "TR"+oWig.getID().substring(3));
   _r.gemsWrite(" class=hidden>\r\n    "); // str literal for write()
   _r.gemsWrite("<td class='align-top td-label'>\r\n      "); // str literal for write()
   _r.getGemsWriter().print(
      ""+_r.addWidget(WigLabel.class,"id=#Lab"+oWig.getID().substring(3)+(oWig.isRequired()?";required=true":""), "Properties", null, null));
   _r.gemsWrite("\r\n    ");
   _r.gemsWrite("</td>"); // str literal for write()
   _r.gemsWrite("<td class='align-left td-fld'>\r\n       "); // str literal for write()
   _r.getGemsWriter().print(
      ""+oWig);
   _r.gemsWrite("<br>\r\n       "); // str literal for write()
   _r.gemsWrite("<span class=faint>"); // str literal for write()
   _r.gemsWrite("Enter properties, each on a new line");
   _r.gemsWrite("</span>\r\n    "); // str literal for write()
   _r.gemsWrite("</td>"); // str literal for write()
   _r.gemsWrite("<td class=edit-msg>\r\n      "); // str literal for write()
   _r.getGemsWriter().print(
      "&nbsp;"+_r.addWidget(WigAlert.class,"id=Msg;class=edit-msg hidden", ""));
   _r.gemsWrite("\r\n    ");
   _r.gemsWrite("</td>\r\n  "); // str literal for write()
   _r.gemsWrite("</tr>\r\n\r\n  "); // str literal for write()

      oWig = _r.addWidget( WigTextArea.class, "name=TextValue;class=fld-edit-TextValue vbl-ValueType-hide show-ValueType-5;required=true", sValue5, "maxlength={MAXLEN}", "f=validateBasicText;on=blur;#msg=Msg;minlen=0;maxlen={MAXLEN};trim=t"  );
   
   _r.gemsWrite("\r\n  ");
   _r.gemsWrite("<tr id="); // str literal for write()
   _r.getGemsWriter().print(
      "TR"+oWig.getID().substring(3));
   _r.gemsWrite(" class=hidden>\r\n    "); // str literal for write()
   _r.gemsWrite("<td class='align-top td-label'>\r\n      "); // str literal for write()
   _r.getGemsWriter().print(
      ""+_r.addWidget(WigLabel.class,"id=#Lab"+oWig.getID().substring(3)+(oWig.isRequired()?";required=true":""), "TextValue", null, null));
   _r.gemsWrite("\r\n    ");
   _r.gemsWrite("</td>"); // str literal for write()
   _r.gemsWrite("<td class='align-left td-fld'>\r\n       "); // str literal for write()
   _r.getGemsWriter().print(
      ""+oWig);
   _r.gemsWrite("<br>\r\n       "); // str literal for write()
   _r.gemsWrite("<span class=faint>"); // str literal for write()
   _r.gemsWrite("Free format text");
   _r.gemsWrite("</span>\r\n    "); // str literal for write()
   _r.gemsWrite("</td>"); // str literal for write()
   _r.gemsWrite("<td class=edit-msg>\r\n      "); // str literal for write()
   _r.getGemsWriter().print(
      "&nbsp;"+_r.addWidget(WigAlert.class,"id=Msg;class=edit-msg hidden", ""));
   _r.gemsWrite("\r\n    ");
   _r.gemsWrite("</td>\r\n  "); // str literal for write()
   _r.gemsWrite("</tr>\r\n");
   _r.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.dt.EditConfigValue ts=2010-Mar-08 16:32:04 -->\r\n");
   }
}
