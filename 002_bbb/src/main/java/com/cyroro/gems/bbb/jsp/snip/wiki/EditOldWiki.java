/*
 * Renders the edit form for an existing wiki page. gen finds a WikiHandler the same way as the
 * new-page form, primes it from the request alone, and writes a message and returns unless both
 * the model and the current page load. It sets the EmitContext to mode 3 and passes the model and
 * page to an anonymous Emitter through setObjs. For each of four fields, the Emitter loads the
 * stored value into the context only while that field's hunk is emitted. A hidden xid field
 * carries the page's GekID, and Update, Done, Cancel and Clone buttons follow.
 */
package com.cyroro.gems.bbb.jsp.snip.wiki;

import com.cyroro.act.Item;
import com.cyroro.bbb.bdo.Hunk;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.htm.Form;
import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.htm.WigButton;
import com.cyroro.gems.bbb.htm.WigHidden;
import com.cyroro.gems.bbb.htm.WigSubmit;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.bbb.wiki.WikiHandler;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Emitter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class EditOldWiki implements GemsJSP {

    String sCacheKey;
    boolean bCanCacheResult = false;

    @Override
    public boolean canCacheResult() {
        return bCanCacheResult; 
    }

    public String getCacheKey() {
        return sCacheKey; 
    }
    /**
     * There is no try/finally here, so the closing marker at the end is written only when gen runs
     * to completion.
     */
    public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception {

        
        B3Req oR = (B3Req) oRP;
        GemsWriter out = oOut;
        oR.setGemsWriter(oOut);
        out.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.wiki.EditOldWiki ts=2010-Mar-08 16:32:04 -->\r\n");
        
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");

    WikiHandler oWH = (WikiHandler) oR.getPage().getCustObj();
    if (oWH == null){
        String sHandler = oR.getPage().getParm("Handler");
        if (sHandler == null) {
oR.gemsWrite("Handler not specified");
            return;
        }
        // newInstance needs a no-arg constructor. A wrong class name, or a class that is not a
        // WikiHandler, throws out of gen.
        oWH = (WikiHandler) Class.forName(sHandler).newInstance();
    }

    // Only the request is passed, not a word, so the page is found from what the request carries.
    oWH.prime(oR);
    // -- make LeftSnip available
    oR.toks().put("Left.Snip", "wiki.LeftSnip");
    // -- make Page.Title available
    if (oR.getWikiPage() != null){
     oR.toks().put("Page.Title", oR.getWikiPage().getGekDesc());
    }
    
    // -- Get our Model 
    GdoItemModel oIM = (GdoItemModel) oR.getWikiModel();
    if (oIM == null){
oR.gemsWrite("Could not load ItemModel");
       return;
    } 
    // Editing requires the page to exist, because its GekID feeds the heading, the back URL and
    // the hidden xid field.
    Item oItem = oR.getWikiPage();
    if (oItem == null){
oR.gemsWrite("Could not load WikiPage");
       return;
    } 

    int nGekID = oItem.getGekID();
    // For example, GekID 42 gives ;back=load.syswiki?ww=42, so Done and Cancel return to that
    // page.
    String sBackURL = ";back=load.syswiki?ww=" + nGekID;
    ItemField[] oIFs = new ItemField[4];
    oIFs[0] = ItemField.findItemField(oIM, "WikiWord");
    oIFs[1] = ItemField.findItemField(oIM, "Title");
    oIFs[2] = ItemField.findItemField(oIM, "Tags");
    oIFs[3] = ItemField.findItemField(oIM, "Body");

    Emitter oEmit = new Emitter() {
        @Override
        public String emit(Object oObj, EmitContext oEC) throws Exception {
   
            String sStr = null;
   
            // -- Incoming Object:
            ItemField oIF = (ItemField) oObj;
            
            // -- EmitContext:
            B3Req oR = (B3Req) oEC.oR;
            // Index 0 must be the model and index 1 the page, matching the order of the array
            // passed to setObjs when emitArray is called.
            GdoItemModel oIM = (GdoItemModel) oEC.oObjs[0];
            Item oItem = (Item) oEC.oObjs[1];

            // -- Get some data for convenience
            String sName = oIF.getName();

            // -- Have we been culled (due to loading errors or un-sightliness)? 
            if (oEC.oTrap != null){
                // -- Shouldn't really see this in live mode
                sStr = "<p>" + sName + " not loaded. Trap=" + oEC.oTrap;
                return sStr;
            }
   
            // -- Get current value for edit (if possible)
            StringBuffer oSB = new StringBuffer();
            Hunk oH = oIF.getEditHunk();
            if (oH == null) {
                // -- Not a well formed table so say something
                oSB.append("No Hunk for ").append(oIF.getName()).append("<br>");
            } else {
                // -- Ok, get the value (or default)
                oEC.setDBValue(oIF.getValue(3, oIM, oItem));
                oSB.append(oH.emit(oR, oEC, oIM, oItem));
                oEC.setDBValue(null);
            }
            sStr = oSB.toString();
            return sStr;
        }
    };

oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("<div class=standard>");
oR.gemsWrite("\r\n");
    
    // Opens the EditOldPage form in mode EditMode1; the endForm call after the buttons closes it.
    Form oForm = oR.startForm("EditOldPage", "EditMode1");
oR.gemsWrite("\r\n");
    
    // -- Add form tokens that document this form
    oForm.addFormTokenPair(".item", oIM.getItemName());
oR.gemsWrite("\r\n");

oR.gemsWrite("<h3>Edit an Wiki Page ");
oR.getGemsWriter().print(oIM.getItemName());
oR.gemsWrite(" GekID=");
oR.getGemsWriter().print(nGekID);
oR.gemsWrite("</h3>");
oR.gemsWrite("\r\n");
    
    // EditNewWiki uses 2 for a new item; here the same number is also passed to getValue inside
    // the Emitter.
    oR.getEmitContext().set(3);
    
oR.gemsWrite("\r\n");
oR.getGemsWriter().print(oR.insertSnippet("std.MessageBlock"));
oR.gemsWrite("\r\n");
oR.getGemsWriter().print(String.valueOf(oForm));
oR.gemsWrite("\r\n");
oR.gemsWrite("<table class='standard table-edit-form'>");
oR.gemsWrite("\r\n");
// The empty-string concatenation turns the int GekID into the hidden field's value.
oR.getGemsWriter().print(oR.addWidget(WigHidden.class, "name=xid", "" + nGekID, null, null));
oR.gemsWrite("\r\n");
oR.getForm().addFormFldToken("xid", "targ", "{SKIP}");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
    // -- Emit so that we can edit this
oR.getGemsWriter().print(oR.emitArray(oIFs, oEmit, oR.getEmitContext().setObjs(new Object[]{oIM, oItem} )));
oR.gemsWrite("\r\n");
oR.gemsWrite("</table>");
oR.gemsWrite("\r\n");
            
oR.gemsWrite("<div class=standard id=");
oR.getGemsWriter().print(Widget.makeID("Div",0));
oR.gemsWrite(" onMouseOver='return BBB.buttonAreaMouseOver(this)'>");
oR.gemsWrite("\r\n");
oR.gemsWrite("  ");
oR.gemsWrite("<br>");
oR.gemsWrite("\r\n");
oR.gemsWrite("  ");
// Update and Done start disabled. Update submits with mode=Update, and Done and Cancel carry the
// page-specific back URL.
oR.getGemsWriter().print(oR.addWidget(WigSubmit.class, "name=Update;class=edit-button;join=msg-area", null, "disabled", "f=haveSubmit;on=click;mode=Update"));
oR.gemsWrite("\r\n");
oR.gemsWrite("  &nbsp;&nbsp;&nbsp;&nbsp;");
oR.gemsWrite("\r\n");
oR.gemsWrite("  ");
oR.getGemsWriter().print(oR.addWidget(WigSubmit.class, "name=Done;id=Dun;class=edit-button;join=msg-area", null, "disabled", "f=haveDone;on=click" + sBackURL));
oR.gemsWrite("\r\n");
oR.gemsWrite("  &nbsp;&nbsp;&nbsp;&nbsp;");
oR.gemsWrite("\r\n");
oR.gemsWrite("  ");
oR.getGemsWriter().print(oR.addWidget(WigButton.class, "name=Cancel;id=Can;class=edit-button;join=msg-area", "Cancel", null, "f=haveCancel;on=click" + sBackURL));
oR.gemsWrite("\r\n");
oR.gemsWrite("  &nbsp;&nbsp;&nbsp;&nbsp;");
oR.gemsWrite("\r\n");
oR.gemsWrite("  ");
// Clone gets no back URL and only calls makeClone on click.
oR.getGemsWriter().print(oR.addWidget(WigButton.class, "name=Clone;id=Cpy;class=edit-button;join=msg-area;title='clone current record'", "Clone", null, "f=makeClone;on=click"));
oR.gemsWrite("\r\n");
oR.gemsWrite("  ");
oR.gemsWrite("<br>");
oR.gemsWrite("\r\n");
oR.gemsWrite("</div>");
oR.gemsWrite("\r\n");
    
oR.getGemsWriter().print(String.valueOf(oR.endForm()));
oR.gemsWrite("\r\n");
oR.gemsWrite("</div>");
oR.gemsWrite("\r\n");
            
        // Skipped on every early return above, so those responses end without this marker.
        oR.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.wiki.EditOldWiki ts=2010-Mar-08 16:32:04 -->\r\n");
    }

}
