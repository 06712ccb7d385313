package com.cyroro.gems.bbb.ut;

import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.htm.WigSelect;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.Quad;
import com.cyroro.gems.bbb.sys.ResolveManyManyValues;
import com.cyroro.gems.run.EmitContext;

/**
 * Builds the many-to-many edit control: a select named after the relationship, emitted through the
 * dt.EditManyStd snippet.
 */
public class LoadManyManyCtl {

	/**
	 * Emits the dt.EditManyStd snippet with a select list of the kid values
     * note: uses ResolveManyManyValues
	 *
	 *
	 * @param oR
	 * @param nParID
	 * @param sRelationship
     * @param sParTable
	 * @param sKidTable
	 * @param sKidName
	 * @param sKidTitle
	 * @param nLinkType
	 * @return the emitted snippet
	 * @throws Exception
	 */
	public static String emit(
			B3Req oR,
			int nParID,
			String sRelationship,
			String sParTable,
			String sKidTable,
			String sKidName,
			String sKidTitle,
			int nLinkType) throws Exception {
		
		Quad[] oQs = null;
		// With nParID 0 nothing is resolved and the select gets null quads.
		if (nParID != 0) {
			ResolveManyManyValues oRMM = new ResolveManyManyValues();
			oQs = oRMM.emit(oR, sKidTable, sKidName, sKidTitle, nLinkType);
		}

		Widget oSel = new WigSelect().populate(oR, "name=" + sRelationship, null, null, null);
		
		oSel.setQuads(oQs);
		
		EmitContext oEC = oR.getEmitContext();
		
		// temporarily point the emit context at the select widget while the snippet is inserted
		Object oSaveObj = oEC.oObj;
		String sSaveName = oEC.sName;
		
		oEC.setObj(oSel);
		oEC.setName(sRelationship);
		String sStr = oR.insertSnippet("dt.EditManyStd");
		
		// The restore runs only when insertSnippet returns normally; an exception leaves the emit
		// context pointing at the select.
		oEC.setObj(oSaveObj);
		oEC.setName(sSaveName);
		
		
		return sStr;
	}

}
