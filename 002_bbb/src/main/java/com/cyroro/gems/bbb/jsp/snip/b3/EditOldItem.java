/*
 * Renders the edit form for one existing item, chosen by the "gid" model parameter and the "xid"
 * record parameter. gen loads the GdoItemModel, resolves its item class by name, and fetches the
 * item, writing a message and returning if either lookup fails. The model and item are placed in
 * the emit context as a two-element array, which the anonymous Emitter reads by index. For each
 * field it stores the field's current database value in the context while the edit Hunk renders,
 * then clears it. The xid travels back in a hidden widget, and Update, Done, Cancel and Clone
 * buttons follow the field table.
 */
package com.cyroro.gems.bbb.jsp.snip.b3;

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
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Emitter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class EditOldItem implements GemsJSP {
	/**
	 * Nothing in the class changes this flag, so canCacheResult always returns false.
	 */
	boolean			bCanCacheResult	= false;
	/**
	 * Never assigned here, so getCacheKey returns null.
	 */
	String			sCacheKey;
	
	@Override
	public boolean canCacheResult() {
		return bCanCacheResult;
	}
	
	public String getCacheKey() {
		return sCacheKey;
	}
	
	public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC)
			throws Exception {
		B3Req oR = (B3Req) oRP;
		GemsWriter oMyOut = oOut;
		oR.setGemsWriter(oOut);
		
		oMyOut
				.write(
						"\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.b3.EditOldItem ts=2010-Mar-08 16:32:04 -->\r\n");
		
		oR.gemsWrite("\r\n\r\n\r\n");
		// A missing "gid" falls back to "0"; non-numeric text makes parseInt throw
		// NumberFormatException out of gen.
		int nGekID = Integer.parseInt(oR.getReqParm("gid", "0"));
		
		GdoItemModel oIM = (GdoItemModel) oR.fetch(GdoItemModel.class, nGekID);
		if (oIM == null) {
			oR.gemsWrite("Could not load ItemModel[" + nGekID + "]");
			return;
		}
		
		// Parsed the same way as gid, defaulting to 0.
		int nXid = Integer.parseInt(oR.getReqParm("xid", "0"));
		// Class.forName throws ClassNotFoundException out of gen when the model's item class name
		// cannot be loaded.
		Class oCls = Class.forName(oIM.getItemClass());
		Item oItem = oR.fetch(oCls, nXid);
		// Returns before startForm, so no form is left open.
		if (oItem == null) {
			oR.gemsWrite("Could not load " + oIM.getItemName() + "[" + nXid
					+ "]");
			
			return;
		}
		// The leading ';' lets this be appended to widget action strings, e.g. gid 7 gives
		// ";back=load.items?gid=7".
		String sBackURL = ";back=load.items?gid=" + nGekID;
		
		/**
		 * emitter to display a single ItemField
		 */
		Emitter oEmit = new Emitter() {
			@Override
			public String emit(Object oObj, EmitContext oEC) throws Exception {
				ItemField oIF = (ItemField) oObj;
				B3Req oR = (B3Req) oEC.oR;
				// Index 0 must be the model and index 1 the item, matching the array given to
				// setObjs below.
				GdoItemModel oIM = (GdoItemModel) oEC.oObjs[0];
				Item oItem = (Item) oEC.oObjs[1];
				String sName = oIF.getName();
				
				// When the context holds a trap, the field is replaced by a notice.
				if (oEC.oTrap != null) {
					return "<p>" + sName + " not loaded. Trap=" + oEC.oTrap;
				}
				
				StringBuffer oSB = new StringBuffer();
				Hunk oH = oIF.getEditHunk();
				if (oH == null) {
					oSB.append("No Hunk for " + oIF.getName() + "<br>");
				}else {
					/**
					 * put the current DB value into Emit Context
					 */
					oEC.setDBValue(oIF.getValue(3, oIM, oItem));
					oSB.append(oH.emit(oR, oEC, oIM, oItem));
					// Cleared so that the next field, including one without a hunk, does not see
					// this field's value.
					oEC.setDBValue(null);
				}
				
				return oSB.toString();
			}
		};
		
		oR.gemsWrite("\r\n\r\n\r\n");
		oR.gemsWrite("<div class=standard>\r\n");
		// Opens the form that endForm closes near the end.
		Form oForm = oR.startForm("EditOldPage", "EditMode1");
		oR.gemsWrite("\r\n");
		/**
		 * Make sure the ItemName is in the form.
		 */
		oForm.addFormTokenPair(".item", oIM.getItemName());
		oR.gemsWrite("\r\n");
		oR.gemsWrite("<h3>Edit an Existing ");
		oR
				.getGemsWriter()
				.print(oIM.getItemName());
		oR.gemsWrite(" Item GekID=");
		// Shows the raw xid parameter text, or "?" when it is absent, rather than the parsed nXid.
		oR
				.getGemsWriter()
				.print(oR.getReqParm("xid", "?"));
		oR.gemsWrite("</h3>\r\n");
		// Set before the field table is emitted; 3 is also the mode passed to getValue in the
		// emitter.
		oR.getEmitContext().set(3);
		oR.gemsWrite("\r\n");
		oR
				.getGemsWriter()
				.print(oR.insertSnippet("std.MessageBlock"));
		oR.gemsWrite("\r\n");
		oR.getGemsWriter().print(oForm + "");
		oR.gemsWrite("\r\n");
		oR.gemsWrite("<table class='standard table-edit-form'>\r\n");
		// Emits nXid as a hidden field so the submitted form still identifies the record.
		oR
				.getGemsWriter()
				.print(
						oR
								.addWidget(
										WigHidden.class,
										"name=xid",
										nXid + "",
										null,
										null));
		oR.gemsWrite("\r\n");
		/**
		 * Make sure the xid is in the form.
		 */
		oR
				.getForm()
				.addFormFldToken("xid", "targ", "{SKIP}");
		oR.gemsWrite("\r\n\r\n");
		// setObjs supplies the model and item that the emitter reads from oObjs, and its result is
		// used as the context for emitArray.
		oR
				.getGemsWriter()
				.print(
						oR
								.emitArray(
										oIM.getItemFields(),
										oEmit,
										oR
												.getEmitContext()
												.setObjs(
														new Object[] {
																oIM,
																oItem })));
		oR.gemsWrite("\r\n");
		oR.gemsWrite("</table>\r\n");
		oR.gemsWrite(
				"<div class=standard id=") ; oR.getGemsWriter().print(Widget.makeID("Div", 0)) ; oR.gemsWrite(" onMouseOver='return BBB.buttonAreaMouseOver(this)'>\r\n  ");
		oR.gemsWrite("<br>\r\n  ");
		// Update starts disabled and submits with mode=Update.
		oR
				.getGemsWriter()
				.print(
						oR
								.addWidget(
										WigSubmit.class,
										"name=Update;class=edit-button;join=msg-area",
										null,
										"disabled",
										"f=haveSubmit;on=click;mode=Update") + "");
		oR.gemsWrite("\r\n  &nbsp;&nbsp;&nbsp;&nbsp;\r\n  ");
		// Done starts disabled and carries the back link to the item list.
		oR
				.getGemsWriter()
				.print(
						oR
								.addWidget(
										WigSubmit.class,
										"name=Done;id=Dun;class=edit-button;join=msg-area",
										null,
										"disabled",
										"f=haveDone;on=click"
												+ sBackURL) + "");
		oR.gemsWrite("\r\n  &nbsp;&nbsp;&nbsp;&nbsp;\r\n  ");
		// Cancel is a plain button that also carries the back link.
		oR
				.getGemsWriter()
				.print(
						oR
								.addWidget(
										WigButton.class,
										"name=Cancel;id=Can;class=edit-button;join=msg-area",
										"Cancel",
										null,
										"f=haveCancel;on=click"
												+ sBackURL) + "");
		oR.gemsWrite("\r\n  &nbsp;&nbsp;&nbsp;&nbsp;\r\n  ");
		// Clone has no back link; on a click it calls makeClone.
		oR
				.getGemsWriter()
				.print(
						oR
								.addWidget(
										WigButton.class,
										"name=Clone;id=Cpy;class=edit-button;join=msg-area;title='clone current record'",
										"Clone",
										null,
										"f=makeClone;on=click") + "");
		oR.gemsWrite("\r\n  ");
		oR.gemsWrite("<br>\r\n");
		oR.gemsWrite("</div>\r\n");
		// Closes the form opened by startForm and prints its markup.
		oR.getGemsWriter().print(oR.endForm() + "");
		oR.gemsWrite("\r\n");
		oR.gemsWrite("</div>\r\n");
		
		oR
				.gemsWrite(
						"\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.b3.EditOldItem ts=2010-Mar-08 16:32:04 -->\r\n");
	}
}
