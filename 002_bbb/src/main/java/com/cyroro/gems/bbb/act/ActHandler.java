/*
 * Serves action requests: it reads the "op" request parameter, runs the matching operation and
 * turns the resulting ACT.Status into the response text. handle stores the request in a field
 * first, so getItemSet, getReqParm, getACT and canUpdate work only after it has run. The object
 * conversion methods map ItemField arrays to and from a string of names joined by ";".
 */
package com.cyroro.gems.bbb.act;

import com.cyroro.act.ACT;
import com.cyroro.act.ActDriver;
import com.cyroro.gems.bbb.run.B3Handler;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.run.App;

	public class ActHandler extends ActDriver implements B3Handler
	{
		/**
		 * Request of the latest handle call, which the delegating methods read; it stays null
		 * until handle runs.
		 */
		B3Req oR;
		StringBuffer oMsg;
		
	public ActHandler()
	{
	}
	
	
	public String handle(B3Req oR)throws Exception
	{
		this.oR = oR;
		this.oMsg = new StringBuffer();
		
		String sOp = oR.getReqParm("op");
		// Without an op the response is empty and no operation runs.
		if (sOp == null) return "";
		
		String sAction = oR.getReqParm("action", "");
		ACT.Status oS = null;
		
		if("format.cr".equals(sOp)) oS = oR.getACT().formatControlRecord();
		if("fmt.geks".equals(sOp)) oS = oR.getACT().assignControlRecordGEKs(getItemSet());
		
		if("view.cr".equals(sOp)) oS = viewCurrentControlRecord();

		if("ent.creform".equals(sOp)) oS = entityCreateForm();
		if("ent.create".equals(sOp)) oS = entityCreate();
		if("ent.view".equals(sOp)) oS = entityView();
		if("ent.list".equals(sOp)) oS = entityList();
		if("ent.reset".equals(sOp)) oS = entityReset();
		if("ent.reset.all".equals(sOp)) oS = entityResetAll();
		if("ent.edit".equals(sOp)) oS = entityEdit();
		if("ent.update".equals(sOp)) oS = entityUpdate();
		if("ent.delete".equals(sOp)) oS = entityDelete();
		
		if("lnk.lnkform".equals(sOp)) oS = formLinkTable();
		if("lnk.alloc".equals(sOp)) oS = allocLinkTable();
		if("lnk.view".equals(sOp)) oS = viewLinkTables();
		if("lnk.add".equals(sOp)) oS = addLinkEntries();
		if("lnk.insert".equals(sOp)) oS = insertLinkEntry();
		if("lnk.remove".equals(sOp)) oS = removeLinkEntry();
		if("lnk.reset".equals(sOp)) oS = resetLinkTable();
		if("lnk.list".equals(sOp)) oS = viewLinks();
		
		
		if("pm.props".equals(sOp)) oS = pmfProperties();

		// "clear" sets no status, so it has to return before the null check below turns it into an
		// alert.
		if("clear".equals(sOp)) return "";
		
		// Example: op "abc" with no action gives an alert reading "op=abc action= not implemented
		// in ActHandler".
		if (oS == null) return alert("op="+sOp+" action="+sAction+" not implemented in ActHandler");
		return emitStatus(oS);
	}

	/**
	 * Joins the ActItems parameter of each app with ";" and splits the result, so apps with "a;b"
	 * and "c" give [a, b, c]. If no app has the parameter, the result is one empty string.
	 */
	public String[] getItemSet()
	{
		StringBuffer oSB = new StringBuffer();
		App[] oApps = oR.getCust().getApps();
		int iMax = oApps.length;
		for (int i=0; i < iMax; i++)
		{
			App oApp = oApps[i];
			String sItems = oApp.getParm("ActItems");
			if (sItems != null)
			{
				if (oSB.length() > 0) oSB.append(";");
				oSB.append(sItems);
			}
		}
		return oSB.toString().split(";");
	}
	
	public String getReqParm(String sKey)throws Exception
	{
		return oR.getReqParm(sKey);
	}

	public String getReqParm(String sKey, String sDef)throws Exception
	{
		return oR.getReqParm(sKey, sDef);
	}

	public ACT getACT()throws Exception
	{
		return oR.getACT();
	}

	public boolean canUpdate() throws Exception{ return oR.getCanEdit();	}

	/**
	 * ItemField arrays pass through unchanged; any other value gives null.
	 */
	public Object getObject(Class oIC, String sName, Object oObjVal) throws Exception
	{
		if (oObjVal instanceof ItemField[]) 
		{
			System.out.println("getObj returned "+oObjVal);
			return oObjVal;
		}
		return null;
	}
	
	/**
	 * Example: fields named x and y give "x;y". Any other value gives its string form, and null
	 * gives "null".
	 */
	public String getObjectAsStr(Class oIC, String sName, Object oObjVal) throws Exception
	{
		if (oObjVal instanceof ItemField[]) 
		{
			ItemField[] oIFs = (ItemField[])oObjVal;
			StringBuffer oSB = new StringBuffer();
			int iMax = oIFs.length;
			for (int i=0; i < iMax; i++)
			{
				ItemField oIF = oIFs[i];
				if (i > 0) oSB.append(";");
				oSB.append(oIF.getName());
			}
			System.out.println("Returned getStr "+oSB+" for fld="+sName);
			return oSB.toString();
		}
		
		return ""+oObjVal;
	}
	
	/**
	 * Only an ItemField array target is built, and any other class gives null. Example: sName "F"
	 * and sValue "a;b" give new fields named F-a and F-b.
	 */
	public Object getObjValue(Class oIC, String sName, String sValue, Class oSetCls) throws Exception
	{
		if (oSetCls.isArray())
		{
			if (oSetCls.getComponentType().getName().equals(ItemField.class.getName()))
			{
				String[] sParts = sValue.split(";");
				ItemField[] oIFs = new ItemField[sParts.length];
				int iMax = oIFs.length;
				for (int i=0; i < iMax; i++)
				{
					ItemField oIF = new ItemField();
					oIF.setName(sName+"-"+sParts[i]);
					oIFs[i] = oIF;
				}
				System.out.println("Returned "+oIFs.length+" for val="+sValue);
				return oIFs;
			}
		}
		return null;
	}

}
