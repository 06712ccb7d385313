package com.cyroro.gems.bbb;

import static org.junit.Assert.assertTrue;

import com.cyroro.act.ACT;
import com.cyroro.bbb.bdo.Hunk;
import com.cyroro.bbb.bdo.Index;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.gdo.GdoSysGroups;
import com.cyroro.gems.bbb.run.B3Harness;
import com.cyroro.gems.bbb.run.gdo.ItemField;

import org.junit.BeforeClass;
import org.junit.Test;

// ==========================================================================
// Items: the edit form of an item, each field rendered by its Edit Hunk.
// ==========================================================================
public class ItemsTest
{
   static int nModel, nGroup ;

   static ItemField field(String sName)
   {
      ItemField oIF = new ItemField().setName(sName).setStorage("VARCHAR").setFldLen(40).setHelpFmt(sName + " help") ;
      return oIF.setEditHunk(new Hunk(oIF, new Index().set("Snip", "dt.EditStd").set("Widget", "WigText"))) ;
   }

   @BeforeClass
   public static void setUp() throws Exception
   {
      B3Harness.start() ;
      GdoItemModel oIM = new GdoItemModel() ;
      oIM.setItemName("GdoSysGroups") ;
      oIM.setItemClass(GdoSysGroups.class.getName()) ;
      oIM.setItemFields(new ItemField[] { field("GroupName"), field("Title") }) ;
      ACT.getACT().createRecord(oIM) ;
      nModel = oIM.getGekID() ;
      GdoSysGroups oG = new GdoSysGroups() ;
      oG.setGroupName("Editors") ;
      oG.setTitle("The editors") ;
      ACT.getACT().createRecord(oG) ;
      nGroup = oG.getGekID() ;
   }

   @Test
   public void editFormHasARowPerFieldFromItsHunk() throws Exception
   {
      String sHtml = new B3Harness().get("/r/load.itemedit?gid=" + nModel + "&xid=" + nGroup) ;
      assertTrue(sHtml, sHtml.matches("(?s).*<tr id=TR[0-9]+ >\\s*<td.*<input[^>]*name=GroupName value=.Editors.*")) ;
      assertTrue(sHtml, sHtml.matches("(?s).*<input[^>]*name=Title[^>]*value=['\"]?The editors.*")) ;
   }
}
