/*
 * Renders a listing of every GdoItemModel returned by the request's ACT viewItems call. When a gid
 * parameter is present, it also renders a detail table for that one model. If the listing query is
 * not GOOD, its status text is written and gen returns without drawing any table. Each listing row
 * comes from oEmit, which builds a fresh instance of the model's item class by reflection just to
 * read its description. The detail view comes from oEmitView, which ignores its object argument
 * and fetches the model by the gid parameter itself. It then writes one block for the model and
 * one block per item field.
 */
package com.cyroro.gems.bbb.jsp.snip.b3;

import com.cyroro.act.ACT;
import com.cyroro.act.ActDriver;
import com.cyroro.act.Item;
import com.cyroro.bbb.bdo.Hunk;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Emitter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

import java.util.ArrayList;

public class B3BootStrap implements GemsJSP
{
  /**
   * Neither this nor bCanCacheResult is changed here, so getCacheKey returns null and
   * canCacheResult returns false.
   */
  String sCacheKey; 
  boolean bCanCacheResult = false;

  public boolean canCacheResult()
  { 
    return bCanCacheResult;
  }

  public String getCacheKey()
  {
    return sCacheKey;
  }

  public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception
  {
    B3Req  oR = (B3Req) oRP; 
    GemsWriter out = oOut; 
    oR.setGemsWriter(oOut); 
    out.write("\r\n\u003C!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.b3.B3BootStrap ts=2010-Mar-08 16:32:04 --\u003E\r\n");
 
 oR.gemsWrite("\r\n\r\n\r\n");

    ACT.Status     oS    = oR.getACT().viewItems(GdoItemModel.class);

    // On a failed query the status is written in place of the table, and gen stops here.
    if (!oS.isGOOD())
    {
      oR.gemsWrite(oS.emitStatus());
      return;
    }

    Item[]    oItems = oS.oItems;
    
    Emitter   oEmit  = new Emitter()
    {
      public String emit(Object oObj,EmitContext oEC) throws Exception
      {
        B3Req oR = (B3Req) oEC.oR;
        GdoItemModel oIM = (GdoItemModel) oObj;
        // Class.forName loads the class the model names, and newInstance needs an accessible
        // no-argument constructor; any failure, such as an unknown class name, throws out of emit
        // and out of gen.
        Item oItem = (Item)Class.forName(oIM.getItemClass()).newInstance(); // create an instance to read its description
        StringBuffer oSB = new StringBuffer();  
        oSB.append("<tr>");
        oSB.append("<td><a href='load.models?gid="+oIM.getGekID()+"'>View</a></td>");
        oSB.append("<td>"+oIM.getGekID()+"</td>");
        oSB.append("<td>"+oIM.getItemName()+"</td>");
        oSB.append("<td>"+oItem.getGekDesc()+"</td>");
        oSB.append("<td>"+oIM.getGekOwner()+"</td>");
        oSB.append("<td>"+ActDriver.picTS(oIM.getGekUpdateTS())+"</td>");
        oSB.append("</tr>\r\n");
        return oSB.toString();
      }      
    };
    

    Emitter  oEmitView  = new Emitter()
    {
      public String emit(Object oObj,EmitContext oEC) throws Exception
      {
        B3Req oR = (B3Req) oEC.oR;
        // The gid is parsed as a base-10 int, so a non-numeric value throws NumberFormatException
        // out of gen.
        ACT.Status oS =  oR.getACT().viewItem(GdoItemModel.class,Integer.parseInt(oR.getReqParm("gid")));
        if (!oS.isGOOD())
        {
          // A failed lookup yields a single table row holding the status text instead of the model
          // details.
          return "<tr><td>"+oS.emitStatus()+"</td></tr>";
        }
	  
        GdoItemModel oIM = (GdoItemModel) oS.oItem;
        StringBuffer oSB = new StringBuffer();  
    
        oSB.append("<tr><td colspan=10 class=head> ItemModel: "+oIM.getItemName()+"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;ID: "+oIM.getGekID()+"</td></tr>\r\n");
        oSB.append("<tr><td><b>Node</b></td><td><b>Parm</b></td><td><b>Value</b></td></tr>\r\n");
	  
	  
        // Rows are collected first so their count is known before the leading row is inserted,
        // since that row's rowspan must cover them.
        ArrayList oLst = new ArrayList<String>();
	  
        if (oIM.getUnique()!=null)
        {
          oLst.add("<tr><td>Unique</td><td>"+oIM.getUnique()+"</td></tr>\r\n");
        }
	  
	if (oIM.getIOClass()!=null)
       {
         oLst.add("<tr><td>IOClass</td><td>"+oIM.getIOClass()+"</td></tr>\r\n");
        }
       oLst.add("<tr><td>ItemFields</td><td>Count="+oIM.getItemFields().length+"</td></tr>\r\n");
	  
	   // Inserting at index 0 puts the ItemClass row first, and its rowspan is the row count plus
	   // one for itself. Example: with Unique set and IOClass null the list holds two rows, so
	   // rowspan=3.
	   oLst.add(0,"<tr><td rowspan="+(oLst.size()+1)+">Item</td><td>ItemClass</td><td>"+oIM.getItemClass()+"</td></tr>\r\n");

	int iMax = oLst.size();
	for (int i=0;i<iMax;i++)
	{
	  oSB.append((String)oLst.get(i));
	}
		
	int iMax1 = oIM.getItemFields().length;
	for (int i=0;i<iMax1;i++)
	{
	  ItemField oIF = oIM.getItemFields()[i];
		
	  Hunk oEdit = oIF.getEditHunk();
	  Hunk oShow = oIF.getShowHunk();
	  Hunk oView = oIF.getViewHunk();

	  // A field without HelpUse shows no-description in its heading instead of null.
	  String sDesc = "no-description";
	  if (oIF.getHelpUse()!=null)
	  {
            sDesc = oIF.getHelpUse();
          }

	  oSB.append("<tr><td colspan=10 class=head>Field: "+oIF.getName()+"&nbsp;-&nbsp;"+sDesc+"</td></tr>\r\n");
	  oSB.append("<tr><td><b>Node</b></td><td><b>Parm</b></td><td><b>Value</b></td></tr>\r\n");
		
		
	  // A new list is made per field, so rows from the model block or the previous field are not
	  // repeated.
	  oLst = new ArrayList<String>();

	  oLst.add("<tr><td>Required</td><td>"+oIF.getRequired()+"</td></tr>\r\n");
	  if (oIF.getHelpUse()!=null)
	  {
            oLst.add("<tr><td>HelpUse</td><td>"+oIF.getHelpUse()+"</td></tr>\r\n");
	  }
	  if (oIF.getHelpFmt()!=null)
	  {
            oLst.add("<tr><td>HelpFmt</td><td>"+oIF.getHelpFmt()+"</td></tr>\r\n");
          }
	  if (oIF.getStorage()!=null)
	  {
            oLst.add("<tr><td>Storage</td><td>"+oIF.getStorage()+"</td></tr>\r\n");
          }
	  if (oIF.getIOClass()!=null)
	  {
		  oLst.add("<tr><td>IOClass</td><td>"+oIF.getIOClass()+"</td></tr>\r\n");
        }
	  // Parameters are joined as key=value with <br> between them; keys a and b with values 1 and
	  // 2 give a=1<br>b=2, and an empty key array leaves the cell empty.
	  if (oIF.getParms()!=null)
	  {
            StringBuffer oSB1 = new StringBuffer();
	    String[] sKeys = oIF.getParms().getKeys();
	    int jMax = sKeys.length;
	    for (int j=0;j<jMax;j++)
	    {
              if (j>0)
	      {
                oSB1.append("<br>");	      
	      }
	      oSB1.append(sKeys[j]+"="+oIF.getParm(sKeys[j]));
            }
	    oLst.add("<tr><td>Parms</td><td>"+oSB1+"</td></tr>\r\n");
          }
	  oLst.add("<tr><td>FldLen</td><td>"+oIF.getFldLen()+"</td></tr>\r\n");
	  // Required and FldLen are always added, so a field with no optional entries gets rowspan=3.
	  oLst.add(0,"<tr><td rowspan="+(oLst.size()+1)+">Fld</td><td>Name</td><td>"+oIF.getName()+"</td></tr>\r\n");

	  int jMax = oLst.size();
	  for (int j=0;j<jMax;j++)
	  {
	    oSB.append((String)oLst.get(j));
	  }
	  // Each non-null hunk appends its own HTML after the field's rows, labelled Edit, Show or
	  // View in that order.
	  if (oEdit!=null)
	  {
            oSB.append(oEdit.emitHTML("Edit"));	  
	  }
	  if (oShow!=null)
	  {
            oSB.append(oShow.emitHTML("Show"));	  
	  }
	  if (oView!=null)
	  {
            oSB.append(oView.emitHTML("View"));	  
	  }
	}
	  
        return oSB.toString();
      }      
    };
    
    
    oR.gemsWrite("\r\n");
    oR.gemsWrite("<h3>B3 Bootstrap V2.1");
    oR.gemsWrite("</h3>\r\n");
    oR.gemsWrite("<p>\r\n");
    oR.gemsWrite("<span class=b3>B3");
    oR.gemsWrite("</span> is used to manage models.  The existing models are:\r\n");
    oR.gemsWrite("</p>\r\n");
    oR.gemsWrite("<div class=standard>\r\n");
 
 oR.gemsWrite("  ");
    oR.gemsWrite("<table class=standard>\r\n");
 
 oR.gemsWrite("    ");
    oR.gemsWrite("<tr>\r\n");
 
 oR.gemsWrite("      ");
    oR.gemsWrite("<td class=head>Action");
    oR.gemsWrite("</td>\r\n");
 
 oR.gemsWrite("      ");
    oR.gemsWrite("<td class=head>GekID");
    oR.gemsWrite("</td>\r\n");
 
 oR.gemsWrite("      ");
    oR.gemsWrite("<td class=head>Name");
    oR.gemsWrite("</td>\r\n");
 
 oR.gemsWrite("      ");
    oR.gemsWrite("<td class=head>Description");
    oR.gemsWrite("</td>\r\n");
 
 oR.gemsWrite("      ");
    oR.gemsWrite("<td class=head>Owner");
    oR.gemsWrite("</td>\r\n");
 
 oR.gemsWrite("      ");
    oR.gemsWrite("<td class=head>Date");
    oR.gemsWrite("</td>\r\n");
 
 oR.gemsWrite("    ");
    oR.gemsWrite("</tr>\r\n");
 
 oR.gemsWrite("    ");
 
 // emitArray receives all items together with oEmit, which supplies each listing row under the
 // header row written above.
 oR.getGemsWriter().print(oR.emitArray(oItems, oEmit, oR.getEmitContext()));
 
 oR.gemsWrite("\r\n");
 
 oR.gemsWrite("  ");
    oR.gemsWrite("</table>\r\n");
    oR.gemsWrite("</div>\r\n");
 
 // The detail table appears only when gid is present, which also means the getReqParm("gid")
 // inside oEmitView has a value to parse.
 if (oR.getReqParm("gid")!=null)
 {
 oR.gemsWrite("\r\n");
 oR.gemsWrite("  ");
 oR.gemsWrite("<p>");
 oR.gemsWrite("</p>\r\n");

 oR.gemsWrite("  ");
 oR.gemsWrite("<div class=standard>\r\n");
 oR.gemsWrite("    ");
 oR.gemsWrite("<table class=standard>\r\n");
 oR.gemsWrite("       ");
 
 // null is passed as the object because oEmitView reads the model id from the request, not from
 // its argument.
 oR.getGemsWriter().print(oEmitView.emit(null,oR.getEmitContext()));
 
 oR.gemsWrite("\r\n");
 oR.gemsWrite("    ");
 oR.gemsWrite("</table>\r\n");
 oR.gemsWrite("  ");
 oR.gemsWrite("</div>\r\n");
 }
 oR.gemsWrite("\r\n\r\n");
 oR.gemsWrite("\r\n\u003C!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.b3.B3BootStrap ts=2010-Mar-08 16:32:04 --\u003E\r\n");
 
  }
}
