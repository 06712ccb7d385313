/*
 * Renders the Flags Maintenance admin page. The page has explanatory text, a hidden list of all
 * flag choices, and a search form. The form holds flag-type, flag-choice and table selects, a name
 * text field and a Find Candidates button. Each widget is built and filled with option quads
 * first, then written in page order through oR. Its ID is read only after it has been added, so
 * later markup can refer to it. The flag select's onChange hands the hidden select's ID to
 * BBB.updateChoice, and the button's parameter string carries the IDs of all four inputs.
 */
package com.cyroro.gems.bbb.jsp.snip.admin;

import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.htm.WigButton;
import com.cyroro.gems.bbb.htm.WigLabel;
import com.cyroro.gems.bbb.htm.WigSelect;
import com.cyroro.gems.bbb.htm.WigText;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.sys.ResolveFlagFields;
import com.cyroro.gems.bbb.sys.ResolveTableFields;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

public class FlagsMaintenance implements GemsJSP {

   /**
    * Never assigned in the shown code, so getCacheKey returns null.
    */
   String sCacheKey;
   /**
    * Stays false here, so canCacheResult always reports this page as not cacheable.
    */
   boolean bCanCacheResult = false;
   
   @Override
   public boolean canCacheResult () { return bCanCacheResult; }
   public String  getCacheKey   () { return sCacheKey; } 
      
   /**
    * Writes the whole page in one pass with no branching; only the option lists and the generated
    * widget IDs differ between requests.
    */
   public void gen (Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception {
       B3Req           oR = (B3Req) oRP;
       GemsWriter    out = oOut;
       // Must come before any gemsWrite or getGemsWriter call below, because all later output goes
       // through oR rather than through out directly.
       oR.setGemsWriter(oOut); 
      
       out.write(
            "\r\n"+
            "<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.admin.FlagsMaintenance ts=2010-Mar-08 16:32:04 -->"+
            "\r\n"
            );

       oR.gemsWrite(
            "\r\n"+
            "\r\n"+
            "\r\n"+
            "\r\n"
            );  
       // Records the left-panel snippet name in the request tokens; nothing in this method reads
       // it back.
       oR.toks().put("Left.Snip", "admin.LeftSnipAdmin");
              
       ResolveFlagFields  oRFF = new ResolveFlagFields();
       // Options for the flag-type select come from resolving the FLAG key.
       Widget          oFlgSel = new WigSelect().setQuads(oRFF.emit(oR, "FLAG", null));
       // The choice list is filled for the first flag type, so it starts in step with the first
       // entry of the flag select. This indexes element 0, so an empty flag list would throw here
       // before the form is written.
       Widget          oChcSel = new WigSelect().setQuads(oRFF.emit(oR, oFlgSel.getQuads()[0].getValue(), null));
       // ALL yields the choices across every flag type. This select is rendered inside a hidden
       // div, and its ID is handed to BBB.updateChoice.
       Widget          oHidSel = new WigSelect().setQuads(oRFF.emit(oR,  "ALL", null));
       // The semicolon-separated spec is passed to ResolveTableFields unchanged to build the table
       // options.
       Widget          oTabSel = new WigSelect().setQuads(
                                     new ResolveTableFields().emit(oR, "GdoItemModel;ItemName;ItemName;GekDesc", null)); 
       // Name filter field, populated further down with % as its starting value.
       Widget             oText = new WigText();
              

       oR.gemsWrite(
            "\r\n"+
            "\r\n"
            );           

       // generate the page - use stylesheet class or br as needed ===================================================
       oR.gemsWrite(
                  "<div class=standard>"+"\r\n"
               );
       oR.gemsWrite(
                  "<h3>"+"Flags Maintenance"+"</h3>"+"\r\n\r\n"
               );
       oR.gemsWrite(
                  "<p>"+"The "+""
               );
       oR.gemsWrite(
                  "<a target=_blank href=load.syswiki?WW=B3>"+"B3"+"</a>"
               );
       oR.gemsWrite(
                  " system uses the "+""
               );
       oR.gemsWrite(
                  "<a target=_blank href=load.syswiki?WW=Link_Record>"+"Links Facility"+"</a>"
               );
       oR.gemsWrite(
                  "\r\n"+"to make associations between elements."+"\r\n"+""
               );
       oR.gemsWrite(
                  "Using the GdoSysFlags "+""
               );
       oR.gemsWrite(
                  "<a target=_blank href=load.syswiki?WW=GekID>"+"GekID"+"</a>"
               );
       oR.gemsWrite(
                  "\r\n"+"along with the "+""
               );
       oR.gemsWrite(
                  "<a target=_blank href=load.syswiki?WW=GekID>"+"GekID"+"</a>"
               );
       oR.gemsWrite(
                  " of the associated object"+"\r\n"+""
               );
       oR.gemsWrite(
                  "it is possible to define and mark elements with user defined characteristics."+"\r\n"+""
               );
       oR.gemsWrite(
                  "</p>"+"\r\n\r\n"
               );
       oR.gemsWrite(
                  "<p>"+"\r\n"+"Some of the more common uses for this facility include:"+"\r\n"+"  "+""
               );
       oR.gemsWrite(
                  "<ul>"+"\r\n"+"    "+""
               );
       oR.gemsWrite(
                  "<li> Marking at item to be shown on Front-page indexes"+""
               );
       oR.gemsWrite(
                  "</li>"+"\r\n"+"    "+""
               );
       oR.gemsWrite(
                  "<li> Marking an item as pending approval"+""
               );
       oR.gemsWrite(
                  "</li>"+"\r\n"+"  "+""
               );
       oR.gemsWrite(
                  "</ul>"+"\r\n"+""
               );
       oR.gemsWrite(
                  "</p>"+"\r\n\r\n"+""
               );
       oR.gemsWrite(
                  "<div class=hidden>"+"\r\n"+"  "+""
               );
       // Populated with no class, value or event options and placed in the hidden div, so its
       // options are in the page without being visible.
       oR.getGemsWriter().print(oR.addWidget(oHidSel.populate(oR, null, null, null, null))); // addWidget()
       oR.gemsWrite(
                  "\r\n"+"  "+""
               );

       // Read after addWidget, and needed before the flag select is written because that select's
       // onChange embeds it.
       String sWigHidSel = oHidSel.getID(); 
       oR.gemsWrite(
                  "\r\n"+""
               );
       oR.gemsWrite(
                  "</div>"+"\r\n"+""
               );
       oR.gemsWrite(
                  "<h4>"+"Associations"+"</h4>"+"\r\n"+""
               );
       // Inserts the shared std.MessageBlock snippet between the Associations heading and the
       // form.
       oR.getGemsWriter().print(oR.insertSnippet("std.MessageBlock")); // insertSnippet()
       oR.gemsWrite(
                  "\r\n"+"<fieldset>"+"\r\n"+"  "+""
               );
       oR.gemsWrite(
                  "<table class=associations>"+"\r\n"+"    "+""
               );
       oR.gemsWrite(
                  "<tr width=100%>"+"\r\n"+"      "+""
               );
       oR.gemsWrite(
                  "<td width=33%>"+"\r\n"+"        "+""
               );
       oR.getGemsWriter().print(oR.addWidget(WigLabel.class, "id=Lab+", "Flag Type:", null, null)); // addWidget()
       oR.gemsWrite(
                  "\r\n"+"        "+""
               );
       // Changing the flag type calls BBB.updateChoice with this element, the hidden select's ID
       // and an ID made by Widget.makeID("Wig", 1). That third argument is computed rather than
       // taken from oChcSel, whose ID is only read after it is added below.
       oR.getGemsWriter().print(oR.addWidget(oFlgSel.populate(oR, "class=fld-edit-WigSelect", null, 
                   "onChange='return BBB.updateChoice(this,\""+sWigHidSel+"\",\""+Widget.makeID("Wig", 1)+"\");'", null))); // addWidget()
       oR.gemsWrite(
                  "\r\n"+"        "+""
               );

       // Each of the four input IDs is captured right after its widget is added, and all four are
       // joined into the button's parameters further down.
       String sWigFlgSel = oFlgSel.getID(); 
       oR.gemsWrite(
                  "\r\n"+"      "+"</td>"+"\r\n"+"      "+""
               );
       oR.gemsWrite(
                  "<td width=33%>"+"\r\n"+"        "+""
               );
       oR.getGemsWriter().print(oR.addWidget(WigLabel.class, "id=Lab+", "Flag Choice:", null, null)); // addWidget()
       oR.gemsWrite(
                  "\r\n"+"        "+""
               );
       // Added with no onChange of its own; only the flag select's handler refers to the choice
       // list.
       oR.getGemsWriter().print(oR.addWidget(oChcSel.populate(oR, "class=fld-edit-WigSelect", null, null, null))); // addWidget()
       oR.gemsWrite(
                  "\r\n"+"        "+""
               );

       String sWigChcSel = oChcSel.getID(); 
       oR.gemsWrite(
                  "\r\n"+"      "+"</td>"+"\r\n"+"      "+""
               );
       oR.gemsWrite(
                  "<td width=33%>"+"\r\n"+"        "+""
               );
       oR.getGemsWriter().print(oR.addWidget(WigLabel.class, "id=Lab+", "Table:", null, null)); // addWidget()
       oR.gemsWrite(
                  "\r\n"+"        "+""
               );
       // The table select takes no event options; its value reaches the server only through the
       // button parameters.
       oR.getGemsWriter().print(oR.addWidget(oTabSel.populate(oR, "class=fld-edit-WigSelect", null, null, null))); // addWidget()
       oR.gemsWrite(
                  "\r\n"+"        "+""
               );

       String sWigTabSel = oTabSel.getID(); 
       oR.gemsWrite(
                  "\r\n"+"      "+"</td>"+"\r\n"+"    "+""
               );
       oR.gemsWrite(
                  "</tr>"+""
               );
       oR.gemsWrite(
                  "<tr>"+"\r\n"+"      "+""
               );
       oR.gemsWrite(
                  "<td class=align-top>"+""
               );
       oR.gemsWrite(
                  "<span class=faint>"+"Choose the flag type."+""
               );
       oR.gemsWrite(
                  "<br> The Flag Choice control will adjust in unison."+""
               );
       oR.gemsWrite(
                  "</span>"+""
               );
       oR.gemsWrite(
                  "</td>"+"\r\n"+"      "+""
               );
       oR.gemsWrite(
                  "<td class=align-top>"+""
               );
       oR.gemsWrite(
                  "<span class=faint>"+"Choose the type of association to establish."+""
               );
       oR.gemsWrite(
                  "</span>"+""
               );
       oR.gemsWrite(
                  "</td>"+"\r\n"+"      "+""
               );
       oR.gemsWrite(
                  "<td class=align-top>"+""
               );
       oR.gemsWrite(
                  "<span class=faint>"+"Choose the table where the page/entity is found."+""
               );
       oR.gemsWrite(
                  "</span>"+""
               );
       oR.gemsWrite(
                  "</td>"+"\r\n"+"    "+""
               );
       oR.gemsWrite(
                  "</tr>"+""
               );
       oR.gemsWrite(
                  "<tr>"+"\r\n"+"      "+""
               );
       oR.gemsWrite(
                  "<td colspan=2>"+"\r\n"+"        "+""
               );
       oR.getGemsWriter().print(oR.addWidget(WigLabel.class,  "id=Lab+", "Name", null, null)); // addWidget()
       oR.gemsWrite(
                  "\r\n"+"        "+""
               );

       // % is the initial text. Under the SQL LIKE matching described in the hint beside the
       // field, % matches any name, so a search left unchanged is not narrowed by name.
       oR.getGemsWriter().print(oR.addWidget(oText.populate(oR, "class=fld-edit-WigText", "%", null, null))); // addWidget()
       oR.gemsWrite(
                  "\r\n"+"        "+""
               );
      
       String sWigText = oText.getID(); 
       oR.gemsWrite(
                  "\r\n"+"      "+"</td>"+"\r\n"+"      "+"<td>"+"\r\n"+"        "+""
               );
       // On click the button runs getFlagRecords and passes the flag, choice, table and name
       // inputs by element ID, e.g. flagclass=<flag select ID>;choice=<choice select ID>.
       // join=msg-area travels in the class options.
       oR.getGemsWriter().print(oR.addWidget(WigButton.class, "class=action-button;join=msg-area", 
         "Find Candidates", null, 
         "f=getFlagRecords;on=click;"+
         "flagclass="+sWigFlgSel+";choice="+sWigChcSel+";table="+sWigTabSel+";name="+sWigText
       )); // addWidget() 
       oR.gemsWrite(
                  "\r\n"+"      "+"</td>"+"\r\n"+"    "+""
               );
       oR.gemsWrite(
                  "</tr>"+""
               );
       oR.gemsWrite(
                  "<tr>"+"\r\n"+"      "+""
               );
       oR.gemsWrite(
                  "<td colspan=2>"+""
               );
       oR.gemsWrite(
                  "<span class=faint>"+"Enter the page/entity name. "+""
               );
      oR.getGemsWriter().print(
                  "Match uses "+
                  "<a href=# onClick='return BBB.showLikeHelp();'>SQL&nbsp;Like</a>"+
                  " construct."
               );
       oR.gemsWrite(
                  "."+""
               );
       oR.gemsWrite(
                  "</span>"+""
               );
       oR.gemsWrite(
                  "</td>"+"\r\n"+"      "+""
               );
       oR.gemsWrite(
                  "<td class=align-top>"+""
               );
       oR.gemsWrite(
                  "<span class=faint>"+"Press find to search for candidate pages."+""
               );
       oR.gemsWrite(
                  "</span>"+""
               );
       oR.gemsWrite(
                  "</td>"+"\r\n"+"    "+""
               );
       oR.gemsWrite(
                  "</tr>"+"\r\n"+"  "+""
               );
       oR.gemsWrite(
                  "</table>"+"\r\n"+""
               );
       oR.gemsWrite(
                  "</fieldset>"+"\r\n"+""
               );
       // Emitted empty; nothing in this method writes into it.
       oR.gemsWrite(
                  "<div id=results-here class=shift-rgt>"+""
               );
       oR.gemsWrite(
                  "</div>"+"\r\n\r\n\r\n"+""
               );
       oR.gemsWrite(
                  "<h4>"+"Adding a new Association Type"+"</h4>"+"\r\n"+"<p>"+"\r\n"+""
               );
       oR.gemsWrite(
                  "Update the SysFlags table using "+""
               );
       // Links to the generic entity list for GdoSysFlags, where, per the page text, new flag
       // types are added.
       oR.gemsWrite(
                  "<a href='load.boot?op=ent.list&cls=com.cyroro.gems.bbb.gdo.GdoSysFlags'>"+"SysFlags Table Update"+"</a>"
               );
       oR.gemsWrite(
                  "\r\n"+"and then return to this page using the Flags Maint link on the left panel."+"\r\n"+"</p>"+"\r\n"+""
               );

       // Closing marker pairs with the start comment written at the top of gen.
       oR.gemsWrite(
            "\r\n"+
            "<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.admin.FlagsMaintenance ts=2010-Mar-08 16:32:04 -->"+"\r\n"
            );
   }   
}
