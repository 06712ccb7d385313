/*
 * Renders the page for requesting a new account: numbered steps, the shared message block, and a
 * form. The form's table rows are the edit fields of six GdoSysUsers item fields, followed by a
 * Request New Account submit widget. The item model is fetched first, and an anonymous Emitter
 * turns each ItemField into markup using that model, which it reads from the emit context's
 * object. The form also carries tokens naming the item and the mail snippet. A finally block
 * writes a closing marker with the elapsed time, whether or not rendering throws.
 */
package com.cyroro.gems.bbb.jsp.snip.std;

import com.cyroro.bbb.bdo.Hunk;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.htm.Form;
import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.htm.WigSubmit;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Emitter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.server.Router;
import com.cyroro.gems.utl.CU;

public class NewAccount implements GemsJSP {
  boolean bCanCacheResult = false;
  String  sCacheKey;

  public boolean canCacheResult() { return bCanCacheResult; }


  public String getCacheKey()     { return sCacheKey; }

  public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception
  {
    B3Req      oR   = (B3Req) oRP;
    GemsWriter out = oOut;
    oR.setGemsWriter(out);
    out.write("\r\n<!-- S.G.O com.cyroro.gems.bbb.jsp.snip.std.NewAccount ts=2010-Mar-15 10:40:49 CanCache=" + bCanCacheResult + " -->\r\n");
    // Start time for the duration reported in the closing marker.
    long mClockIn = System.currentTimeMillis();
    try
    {

    oR.gemsWrite("\r\n");

    // Define the sub-elements of the item to edit.

    oR.gemsWrite("\r\n");

    // Fetched before any form markup is written. When the model is absent, the snippet throws the
    // exception built by CU.e, and the finally block still writes the end marker.
    GdoItemModel oIM = (GdoItemModel) oR.fetch(GdoItemModel.class, "GdoSysUsers");

    if (oIM == null) {
      throw CU.e("Lost ItemModel for GdoSysUsers");
    }

    // The array order sets the row order of the edit table, with one slot for each of the six
    // names below.
    ItemField[] oIFs = new ItemField[6];

    oIFs[0] = ItemField.findItemField(oIM, "Userid");

    oIFs[1] = ItemField.findItemField(oIM, "Email");

    oIFs[2] = ItemField.findItemField(oIM, "FirstName");

    oIFs[3] = ItemField.findItemField(oIM, "LastName");

    oIFs[4] = ItemField.findItemField(oIM, "AltName");

    oIFs[5] = ItemField.findItemField(oIM, "MainPhone");

    // emitArray calls this once per ItemField. It casts oEC.oObj to the item model, so the context
    // passed at the table must hold that model.
    Emitter oEmit = new Emitter() {
      public String emit(Object oObj, EmitContext oEC) throws Exception {
        ItemField  oIF = (ItemField) oObj;
        B3Req      oR  = (B3Req) oEC.oR;
        GdoItemModel oIM = (GdoItemModel) oEC.oObj;
        String     sName = oIF.getName();

        // When the context carries a trap, the field row becomes a not-loaded paragraph naming the
        // field and the trap.
        if (oEC.oTrap != null) {
          return "<p>" + sName + " not loaded. Trap=" + oEC.oTrap;
        }

        StringBuffer oSB = new StringBuffer();
        Hunk oH             = oIF.getEditHunk();

        if (oH == null) {
          oSB.append("No Hunk for " + oIF.getName() + "<br>");
        } else {
          // The value is passed as null, so every hunk renders with no preset value for the new
          // account.
          String sValue = null;
          oSB.append(oH.emit(oR, oEC, oIM, null, sValue, null));
        }

        return oSB.toString();

      }
    };

    // Entry point for the snippet

    oR.gemsWrite("\r\n\r\n");

    // GemsForm/Container - Here is where we contain the data record input fields

    oR.gemsWrite("<div class=standard>\r\n  ");
    oR.gemsWrite("<p>To create a new account follow these simple steps.");
    oR.gemsWrite("</p>\r\n\r\n  ");
    oR.gemsWrite("<div style='margin-left:30px'>\r\n    ");
    oR.gemsWrite("<ol>\r\n      ");
    oR.gemsWrite("<li>Fill in the information below. Required fields are marked ");
    oR.gemsWrite("<sup class=is-required title='Required Field'>");
    oR.gemsWrite("</sup>.");
    oR.gemsWrite("</li>\r\n      ");
    oR.gemsWrite("<li>Press ");
    oR.gemsWrite("<b>Request New Account");
    oR.gemsWrite("</b>");
    oR.gemsWrite("</li>\r\n      ");
    oR.gemsWrite("<li>Wait a few seconds for an email to arrive containing your temporary password");
    oR.gemsWrite("</li>\r\n      ");
    oR.gemsWrite("<li>Logon with your Userid and your temporary password");
    oR.gemsWrite("</li>\r\n      ");
    oR.gemsWrite("<li>Change to a permanent password when requested to do so");
    oR.gemsWrite("</li>\r\n    ");
    oR.gemsWrite("</ol>\r\n  ");
    oR.gemsWrite("</div>\r\n  ");
    oR.gemsWrite("<br>\r\n  ");
    oR.getGemsWriter().print( oR.insertSnippet("std.MessageBlock"));
    oR.gemsWrite("\r\n\r\n  ");

    // GemsForm - This is the editing page

    Form oForm = oR.startForm("EditOldPage", "EditMode1");
    oR.gemsWrite("\r\n  ");

    // Object is the GdoItemModel for a particular item

    oForm.addFormTokenPair(".item", "GdoSysUsers");
    oR.gemsWrite("\r\n  ");

    // Optionally provide an email notify snippet

    oForm.addFormTokenPair(".emailSnip", "std.NewAccountMail");
    oR.gemsWrite("\r\n  ");
    // Printed after the .item and .emailSnip token pairs are added. The .emailSnip token names
    // std.NewAccountMail, which renders the mail body from a user object in its emit context.
    oR.getGemsWriter().print( "" + oForm);
    oR.gemsWrite("\r\n  ");

    // Container for the fields, each emitted through oEmit

    oR.gemsWrite("<table class='standard table-edit-form'>\r\n    ");
    // setObj puts the item model into the emit context that emitArray hands to oEmit for each of
    // the six fields.
    oR.getGemsWriter().print( oR.emitArray(oIFs, oEmit, oR.getEmitContext().setObj(oIM)));
    oR.gemsWrite("\r\n  ");
    oR.gemsWrite("</table>\r\n  ");

    // Buttons

    oR.gemsWrite("<div class=standard id=");
    oR.getGemsWriter().print( Widget.makeID("Div", 0));
    oR.gemsWrite(" onMouseOver='return BBB.buttonAreaMouseOver(this)'>\r\n    ");
    oR.gemsWrite("<br>\r\n    ");
    // The submit widget carries mode=CreateNewAccount in its event spec, together with the click
    // handler name.
    oR.getGemsWriter().print( "" + oR.addWidget(WigSubmit.class,"name=RequestNewAccount;class=edit-button;join=msg-area","Request New Account", null, "f=haveSubmit;on=click;mode=CreateNewAccount"));
    oR.gemsWrite("\r\n    ");
    oR.gemsWrite("<br>\r\n  ");
    oR.gemsWrite("</div>\r\n  ");
    oR.getGemsWriter().print( "" + oR.endForm());
    oR.gemsWrite("\r\n");
    oR.gemsWrite("</div>\r\n");
    }
    finally
    {
      // Runs even when the body throws, so the opening marker gets its closing pair with the
      // measured time.
      long mDuration = System.currentTimeMillis() - mClockIn;

      oR.gemsWrite("\r\n<!-- E.G.O com.cyroro.gems.bbb.jsp.snip.std.NewAccount ta=" + Router.execTime(mDuration) + " ts=2010-Mar-15 10:40:49 CanCache=" + bCanCacheResult + " -->");
    }

  }

}  // Close class NewAccount
