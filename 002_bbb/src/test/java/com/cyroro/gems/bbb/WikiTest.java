package com.cyroro.gems.bbb;

import static org.junit.Assert.assertTrue;

import com.cyroro.act.ACT;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.gdo.GdoSysWiki;
import com.cyroro.gems.bbb.run.B3Harness;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.google.appengine.api.datastore.Text;

import org.junit.BeforeClass;
import org.junit.Test;

// ==========================================================================
// The wiki job: load.syswiki renders a page through WikiHandlerStd.
// ==========================================================================
public class WikiTest
{
   static void page(String sWord, String sTitle, String sBody) throws Exception
   {
      GdoSysWiki oW = new GdoSysWiki() ;
      oW.setWikiWord(sWord) ;
      oW.setTitle(sTitle) ;
      oW.setTags("") ;
      oW.setBody(new Text(sBody)) ;
      ACT.getACT().createRecord(oW) ;
   }

   // the wiki model and two pages, the first one being page 1
   public static void wikiData() throws Exception
   {
      GdoItemModel oIM = new GdoItemModel() ;
      oIM.setItemName("GdoSysWiki") ;
      oIM.setItemClass(GdoSysWiki.class.getName()) ;
      oIM.setItemFields(new ItemField[] {
         new ItemField().setName("WikiWord").setStorage("VARCHAR").setFldLen(60),
         new ItemField().setName("Title").setStorage("VARCHAR").setFldLen(120),
         new ItemField().setName("Tags").setStorage("VARCHAR").setFldLen(120),
         new ItemField().setName("Body").setStorage("TEXT") }) ;
      ACT.getACT().createRecord(oIM) ;
      page("Main_Page", "Welcome", "== Overview ==\n* one\n* two\n{|\n! Head\n|-\n| cell\n|}\nSee [[Other Page]] and [[Missing Page]].") ;
      page("Other_Page", "Other", "Other text") ;
   }

   @BeforeClass
   public static void setUp() throws Exception
   {
      B3Harness.start() ;
      wikiData() ;
   }

   @Test
   public void pageOneRendersWithItsLinks() throws Exception
   {
      String sHtml = new B3Harness().get("/r/load.syswiki").replaceAll("\\s+<", "<") ;
      assertTrue(sHtml, sHtml.contains("Main_Page - Welcome")) ;
      assertTrue(sHtml, sHtml.contains("<h2>Overview</h2>")) ;
      assertTrue(sHtml, sHtml.contains("<ul><li>one</li><li>two</li></ul>")) ;
      assertTrue(sHtml, sHtml.contains("<table><tr><th>Head</th></tr><tr><td>cell</td></tr></table>")) ;
      assertTrue(sHtml, sHtml.contains("href='load.syswiki?ww=7000002'")) ;
      assertTrue(sHtml, sHtml.contains("href='load.wikinew?WW=Missing_Page'")) ;
      assertTrue(new B3Harness().get("/r/load.syswiki?WW=Other_Page").contains("Other_Page - Other")) ;
   }
}
