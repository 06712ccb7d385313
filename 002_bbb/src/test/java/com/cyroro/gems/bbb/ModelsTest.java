/*
 * Loads the model rows once for the class and then checks them. There must be exactly one stored
 * model for each source file in the gdo folder. The new-item form and model page of every model
 * must render without error text and show every field and its hunks. The model rows themselves
 * must be listable and editable as items through the GdoItemModel model.
 */
package com.cyroro.gems.bbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyroro.act.ACT;
import com.cyroro.act.Item;
import com.cyroro.bbb.bdo.Hunk;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.run.B3Harness;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.bbb.ut.LoadModels;

import java.io.File;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

// ==========================================================================
// The model rows: WEB-INF/b3-models.txt, posted to gdo.store as LoadModels.main
// does, gives a model for every Gdo class whose item forms and model pages render.
// ==========================================================================
public class ModelsTest
{
   /**
    * The reply of loadModels, kept for the first test to check.
    */
   static String sReply ;

   @BeforeClass
   public static void setUp() throws Exception
   {
      B3Harness.start() ;
      sReply = B3Harness.loadModels() ;
   }

   /**
    * Copies the items into a typed array; System.arraycopy throws ArrayStoreException if any item
    * is not a GdoItemModel.
    */
   static GdoItemModel [] models() throws Exception
   {
      Item [] oItems = ACT.getACT().viewItems(GdoItemModel.class).oItems ;
      GdoItemModel [] oIMs = new GdoItemModel[oItems.length] ;
      System.arraycopy(oItems, 0, oIMs, 0, oItems.length) ;
      return oIMs ;
   }

   /**
    * Fails when the page holds "exception" or "not implemented" in any case, or "Lost" as written;
    * otherwise returns the page unchanged.
    */
   static String clean(String sWhat, String sHtml)
   {
      String sLow = sHtml.toLowerCase() ;
      assertTrue(sWhat + ":\n" + sHtml, sLow.indexOf("exception") < 0 && sLow.indexOf("not implemented") < 0
                 && sHtml.indexOf("Lost") < 0) ;
      return sHtml ;
   }

   @Test
   public void everyGdoClassHasAStoredModel() throws Exception
   {
      assertTrue(sReply, LoadModels.isGood(sReply)) ;
      TreeSet<String> oClasses = new TreeSet<String>(), oModels = new TreeSet<String>() ;
      // The class names come from the source file names, read relative to the module folder; if
      // that folder is missing, listFiles returns null and the loop throws.
      for (File oF : new File("src/main/java/com/cyroro/gems/bbb/gdo").listFiles())
         oClasses.add("com.cyroro.gems.bbb.gdo." + oF.getName().replace(".java", "")) ;
      for (GdoItemModel oIM : models())
      { oModels.add(oIM.getItemClass()) ;
        // A model's item class must be the gdo package plus its item name.
        assertEquals("com.cyroro.gems.bbb.gdo." + oIM.getItemName(), oIM.getItemClass()) ;
      }
      // Comparing sets means every class has a model and no model names another class; duplicates
      // collapse.
      assertEquals(oClasses, oModels) ;
   }

   @Test
   public void newItemFormsAndModelPagesShowEveryField() throws Exception
   {
      for (GdoItemModel oIM : models())
      { String sName = oIM.getItemName() ;
        String sNew = clean("itemnew " + sName, new B3Harness().get("/r/load.itemnew?gid=" + oIM.getGekID())) ;
        String sModels = clean("models " + sName, new B3Harness().get("/r/load.models?gid=" + oIM.getGekID())) ;
        assertTrue(sNew, sNew.contains("Create a New " + sName + " Item")) ;
        assertTrue(sModels, sModels.contains("ItemModel: " + sName)) ;
        for (ItemField oIF : oIM.getItemFields())
        { String sFld = oIF.getName() ;
          if (oIF.getEditHunk() != null)    // its widget, or the widgets that store into it
             assertTrue(sName + "." + sFld + ":\n" + sNew,
                        sNew.contains("name=" + sFld) || sNew.contains("\"targ\":\"" + sFld + "\"")) ;
          assertTrue(sModels, sModels.contains("Field: " + sFld)) ;
          // The node names and hunks are parallel arrays: the hunk at index i is emitted for the
          // node at index i.
          String [] sNodes = { "Edit", "Show", "View" } ;
          Hunk [] oHs = { oIF.getEditHunk(), oIF.getShowHunk(), oIF.getViewHunk() } ;
          for (int i = 0 ; i < 3 ; i++)
             if (oHs[i] != null)
                assertTrue(sName + "." + sFld + ":\n" + sModels, sModels.contains(oHs[i].emitHTML(sNodes[i]))) ;
        }
      }
   }

   // the model rows are items too: their list and an edit form use the GdoItemModel model
   @Test
   public void modelRowsListAndEdit() throws Exception
   {
      // The model that describes GdoItemModel rows, found by its ItemName.
      GdoItemModel oMM = (GdoItemModel) ACT.getACT().viewItemsByKey(GdoItemModel.class, "ItemName", "GdoItemModel").oItems[0] ;
      String sList = clean("items", new B3Harness().get("/r/load.items?gid=" + oMM.getGekID())) ;
      assertTrue(sList, sList.contains("name=ItemFields>ItemFields.12<")) ;
      // The model row is edited through itself, so gid and xid are the same id.
      String sEdit = clean("itemedit", new B3Harness().get("/r/load.itemedit?gid=" + oMM.getGekID() + "&xid=" + oMM.getGekID())) ;
      assertTrue(sEdit, sEdit.contains("name=ItemName value='GdoItemModel'")) ;
      String sMaint = clean("maint", new B3Harness().get("/r/load.maint?xgid=" + oMM.getGekID())) ;     // and on its own below the list
      assertTrue(sMaint, sMaint.matches("(?s).*<p></p>\\s*<div class=standard>\\s*<table class=standard>\\s*<tr><td><a href='load.items\\?gid=" + oMM.getGekID() + "'>.*")) ;
   }
}
