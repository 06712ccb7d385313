/*
 * Renders the form for creating a new wiki page for the word in the WW request parameter. gen
 * finds a WikiHandler: the page's custom object, or else a new instance of the class named by the
 * page's Handler parameter. It primes the handler with the word, then writes a message and stops
 * if the model is missing or a page for the word already exists. Otherwise it opens a form, puts
 * mode 2, the word and the model into the request's EmitContext, and sends four ItemFields through
 * an anonymous Emitter. Save, Done and Cancel buttons follow.
 */
package com.cyroro.gems.bbb.jsp.snip.wiki;

import com.cyroro.act.Item;
import com.cyroro.bbb.bdo.Hunk;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.htm.Form;
import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.htm.WigButton;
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
import com.cyroro.gems.server.Router;

public class EditNewWiki implements GemsJSP {

    String sCacheKey;
    /**
     * Starts false and is not changed in the shown code, so canCacheResult and both marker
     * comments report the output as not cacheable.
     */
    boolean bCanCacheResult = false;

    @Override
    public boolean canCacheResult() {
        return bCanCacheResult; 
    }

    public String getCacheKey() {
        return sCacheKey; 
    }
    /**
     * Writes an opening marker, then renders inside a try so that the finally trailer is written
     * on every exit, including the early message-and-return paths.
     */
    public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception {

        B3Req oR = (B3Req) oRP;
        GemsWriter out = oOut;
        oR.setGemsWriter(oOut);
        out.write("\r\n<!-- S.G.O com.cyroro.gems.bbb.jsp.snip.wiki.EditNewWiki ts=2010-Mar-15 10:06:01 CanCache=");
        out.write(Boolean.toString(bCanCacheResult));
        out.write(" -->\r\n");
        
        // Start time for the elapsed figure that the finally block formats with Router.execTime.
        long mClockIn = System.currentTimeMillis();
        try {
            
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");

    // A handler already attached to the page takes precedence; the Handler parameter is read only
    // when there is none.
    WikiHandler oWH = (WikiHandler) oR.getPage().getCustObj();
    if (oWH == null) {
        String sHandler = oR.getPage().getParm("Handler");
        if (sHandler == null) {
oR.gemsWrite("Handler not specified");
            return;
        }
        // newInstance needs a no-arg constructor. A bad class name, or a class that is not a
        // WikiHandler, throws out of gen once the finally trailer is written.
        oWH = (WikiHandler) Class.forName(sHandler).newInstance();
    }

    // The word is mandatory because it is passed to prime and later prefills the WikiWord field.
    String sWW = oR.getReqParm("WW");
    if (sWW == null) {
oR.gemsWrite("Require WW parm to start WikiWord page");
       return;
    }
    // Runs before getWikiPage and getWikiModel are read below, so those lookups see the primed
    // state.
    oWH.prime(oR, sWW);
    // -- make LeftSnip available
    oR.toks().put("Left.Snip", "wiki.LeftSnip");
    
    // -- make Page.Title available
    if (oR.getWikiPage() != null){
     // Set even when the page exists; the existence check below then ends the request with a
     // message.
     oR.toks().put("Page.Title", oR.getWikiPage().getGekDesc());
    }
    
    // -- Get our Model 
    GdoItemModel oIM = (GdoItemModel) oR.getWikiModel();
    if (oIM == null){
oR.gemsWrite("Could not load ItemModel");
       return;
    }
    
    // -- See if our Item already exists
    Item oItem = oR.getWikiPage();
    // This form is only for words without a page. An existing page yields a message with its key
    // value and GekID instead.
    if (oItem != null){
oR.gemsWrite("WikiPage " + oItem.getGekKeyValue() + " already exists at " + oItem.getGekID());
        return;
    }

    // Appended to the Done and Cancel widget specs so that both carry the same back target.
    String sBackURL = ";back=load.syswiki";
    ItemField[] oIFs = new ItemField[4];
    oIFs[0] = ItemField.findItemField(oIM, "WikiWord");
    oIFs[1] = ItemField.findItemField(oIM, "Title");
    oIFs[2] = ItemField.findItemField(oIM, "Tags");
    oIFs[3] = ItemField.findItemField(oIM, "Body");

    // emitArray calls this with each field and the shared context. It returns the field's HTML as
    // a string, and the caller prints what emitArray returns.
    Emitter oEmit = new Emitter() {
        @Override
        public String emit(Object oObj, EmitContext oEC) throws Exception {

            String sStr = null;

            // -- Incoming Object:
            ItemField oIF = (ItemField) oObj;

            // -- EmitContext:
            B3Req oR = (B3Req) oEC.oR;
            // oObj and sStr come from the set(sWW).setObj(oIM) chain run on the request's context
            // before emitArray.
            GdoItemModel oIM = (GdoItemModel) oEC.oObj;
            String sWikiWord = oEC.sStr;

            // -- Get some data for convenience
            String sName = oIF.getName();

            // -- Have we been culled (due to loading errors or un-sightliness)? 
            if (oEC.oTrap != null){
                // -- Shouldn't really see this in live mode
                sStr = "<p>" + sName + " not loaded. Trap=" + oEC.oTrap;
                // A trapped context replaces the field's edit hunk with a notice naming the field
                // and the trap.
                return sStr;
            }

            StringBuffer oSB = new StringBuffer();
            Hunk oH = oIF.getEditHunk();
            // A field without an edit hunk gets a one-line notice instead of an input, and the
            // other fields still render.
            if (oH == null) {
                // -- Not a well formed table so say something
                oSB.append("No Hunk for ").append(oIF.getName()).append("<br>");
            } else {
                String sVal = null;

                // -- Prefill the WikiWord field with the requested word
                if (sName.equals("WikiWord")){
                    // Only WikiWord gets a value; for example, with WW=HomePage that field is
                    // prefilled with HomePage, while Title, Tags and Body pass null to the hunk.
                    sVal = sWikiWord;
                }
                oSB.append(oH.emit(oR, oEC, oIM, null, sVal, null));
            }
            sStr = oSB.toString();
            return sStr;
        }
    };

oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("<div class=standard>");
oR.gemsWrite("\r\n");
    

    // Opens the form named EditNewPage in mode EditMode1; the endForm call after the buttons
    // closes it.
    Form oForm = oR.startForm("EditNewPage", "EditMode1");
oR.gemsWrite("\r\n");
        
    // -- Add form tokens that document this form
    oForm.addFormTokenPair(".item", oIM.getItemName());
oR.gemsWrite("\r\n");

// The heading names the model's item, printed between the literal parts.
oR.gemsWrite("<h3>Create a New ");
oR.getGemsWriter().print(oIM.getItemName());
oR.gemsWrite(" Item");
oR.gemsWrite("</h3>");
oR.gemsWrite("\r\n");

    // -- emit EmitContext w/ 2 for "New" for our Model
    // -- also carry the WikiWord and our IM in the context because
    // -- our local Emitter expects them there
    
    oR.getEmitContext().set(2).set(sWW).setObj(oIM);

    // -- Emit so that we can edit this model
oR.gemsWrite("\r\n");
// The standard message block is placed above the form output.
oR.getGemsWriter().print(oR.insertSnippet("std.MessageBlock"));
oR.gemsWrite("\r\n");
oR.getGemsWriter().print(String.valueOf(oForm));
oR.gemsWrite("\r\n");
oR.gemsWrite("<table class='standard table-edit-form'>");
oR.gemsWrite("\r\n");
oR.getGemsWriter().print(oR.emitArray(oIFs, oEmit, oR.getEmitContext()));
oR.gemsWrite("\r\n");
oR.gemsWrite("</table>");
oR.gemsWrite("\r\n");

        // -- Emit the buttons
oR.gemsWrite("<div class=standard id=");
oR.getGemsWriter().print(Widget.makeID("Div",0));
oR.gemsWrite(" onMouseOver='return BBB.buttonAreaMouseOver(this)'>");
oR.gemsWrite("\r\n");
    
oR.gemsWrite("  ");
oR.gemsWrite("<br>");
oR.gemsWrite("\r\n");
oR.gemsWrite("  ");
// Save and Done start disabled. Save submits with mode=Save, while Done and Cancel append
// sBackURL, so Cancel's spec ends in on=click;back=load.syswiki.
oR.getGemsWriter().print(oR.addWidget(WigSubmit.class, "name=Save;class='edit-button submit-button';join=msg-area", null, "disabled", "f=haveSubmit;on=click;mode=Save"));
oR.gemsWrite("\r\n");
oR.gemsWrite("  &nbsp;&nbsp;&nbsp;&nbsp;");
oR.gemsWrite("\r\n");
oR.gemsWrite("  ");
oR.getGemsWriter().print(oR.addWidget(WigSubmit.class, "name=Done;id=Dun;class='edit-button submit-button';join=msg-area", null, "disabled", "f=haveDone;on=click" + sBackURL));
oR.gemsWrite("\r\n");
oR.gemsWrite("  &nbsp;&nbsp;&nbsp;&nbsp;");
oR.gemsWrite("\r\n");
oR.gemsWrite("  ");
oR.getGemsWriter().print(oR.addWidget(WigButton.class, "name=Cancel;id=Can;class=edit-button;join=msg-area", "Cancel", null, "f=haveCancel;on=click" + sBackURL));
oR.gemsWrite("\r\n");
oR.gemsWrite("  ");
oR.gemsWrite("<br>");
oR.gemsWrite("\r\n");
oR.gemsWrite("</div>");
oR.gemsWrite("\r\n");

// Closes the form opened by startForm; the outer div is closed after it.
oR.getGemsWriter().print(String.valueOf(oR.endForm()));
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("</div> ");
oR.gemsWrite("<!-- standard -->");
oR.gemsWrite("\r\n");

        }
        finally {
            // -- Generated comment block closing the snippet's output
            long mDuration = System.currentTimeMillis() - mClockIn;
            // The trailer records the elapsed time and the cache flag, and is written even after
            // an early return or an exception.
            StringBuffer oG = new StringBuffer("\r\n<!-- E.G.O com.cyroro.gems.bbb.jsp.snip.wiki.EditNewWiki");
            oG.append(" ta=");
            oG.append(Router.execTime(mDuration));
            oG.append(" ts=");
            oG.append("2010-Mar-15 10:06:01");
            oG.append(" CanCache=");
            oG.append(bCanCacheResult);
            oG.append(" -->");
            
            oR.gemsWrite(oG.toString());
        }

    }

}
