/*
 * Lays out a test harness page for a TestUnit held on the request's emit context. It writes mode
 * links, a message block, a debug text area, a form carrying GdoSysJunk record tokens, a record
 * selector, the test's own table rows and a submit button. The current mode comes from the session
 * key "mode", defaulting to "Local". The mode sets the submit button's name and decides which
 * panels start hidden. Widgets are registered on the request with addWidget, and their last
 * argument names the client-side handler and its options.
 */
package com.cyroro.gems.bbb.jsp.snip.b3;

import com.cyroro.gems.bbb.gdo.GdoSysJunk;
import com.cyroro.gems.bbb.htm.Form;
import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.htm.WigHTML;
import com.cyroro.gems.bbb.htm.WigLink;
import com.cyroro.gems.bbb.htm.WigSelect;
import com.cyroro.gems.bbb.htm.WigSubmit;
import com.cyroro.gems.bbb.htm.WigTextArea;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.test.TestUnit;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Emitter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

/**
 * Layout a test harness
 */
public class TestFrame 
    implements GemsJSP
{
    String sCacheKey;
    boolean bCanCacheResult = false;
    @Override
    public boolean canCacheResult() {
		return bCanCacheResult;
	}

	public String getCacheKey() {
		return sCacheKey;
	}
	@Override
    public void gen( Req oRP, Page oP, GemsWriter oOut, EmitContext oEC )
        throws Exception
    {
        B3Req oR = (B3Req) oRP;
        final GemsWriter out = oOut;
        oR.setGemsWriter( oOut );
        out.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.b3.TestFrame ts=2010-Mar-08 16:32:04 -->\r\n");
oR.gemsWrite("\r\n\r\n");
// Replaces the passed context with the request's own context. The TestUnit must already be stored
// as its oObj, or the cast and the calls on oTU below fail.
oEC = oR.getEmitContext();
TestUnit oTU = (TestUnit) oEC.oObj;
// The test name is used three times: as the page subtitle, as parms on the Update link, and as the
// .key-value form token.
String sTestName = oTU.oST.getTestName();
oR.setPageSubTitle( sTestName );
oR.gemsWrite("\r\n  ");
oR.gemsWrite("<!-- Update Jid=");
// request value is escaped so it cannot close the comment
oR.getGemsWriter().print( String.valueOf( oR.getReqParm("Jid") ).replace( "<", "&lt;" ).replace( ">", "&gt;" )+" "+(oEC.oRec!=null?oEC.oRec.get("UniqueName") : "") );
oR.gemsWrite(" -->\r\n\r\n");
Emitter oEmit = new Emitter() {
    String str( String sStr )
    {
       if( sStr == null ) return "&nbsp;";
       return sStr;
    }

    @Override
    public String emit( Object oObj, EmitContext oEC )
        throws Exception
    {
        B3Req oR = (B3Req) oEC.oR;

        StringBuffer oSB = new StringBuffer();
        return oSB+"";
    }
};
oR.gemsWrite("\r\n\r\n\r\n");
oR.gemsWrite("<p class=mode-select-panel>");
oR.gemsWrite("<span class=h3>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\r\n   Current Mode:");
oR.gemsWrite("<b>");
// Shows the session's current mode, or "Local" if none is set.
oR.getGemsWriter().print( oR.addWidget( WigHTML.class, "html=span;class=current-mode", oR.getSessKeyValue( "mode", "Local" ), null ));
oR.gemsWrite("</b>\r\n   &nbsp&nbsp;&nbsp;");
// The four mode links differ in mode and in the dba option. Update also adds inpsel=show, the
// .sql.loadsel query name and the test name as parms.
oR.getGemsWriter().print( oR.addWidget( WigLink.class, "id=LkA", "Set Local", "href=# title='local turnaround of save processing'", "f=modeChange;on=click;mode=Local;#lnk=Wig;dba=show" ));
oR.gemsWrite("\r\n   &nbsp&nbsp;&nbsp;");
oR.getGemsWriter().print( oR.addWidget( WigLink.class, "id=LkB", "Set Ping", "href=# title='Ping AJAX call for message analysis'", "f=modeChange;on=click;mode=Ping;#lnk=Wig;dba=show" ));
oR.gemsWrite("\r\n   &nbsp&nbsp;&nbsp;");
oR.getGemsWriter().print( oR.addWidget( WigLink.class, "id=LkC", "Set Save", "href=# title='Rows in DB Junk table are inserted according to request'", "f=modeChange;on=click;mode=Save;#lnk=Wig;dba=hide" ));
oR.gemsWrite("\r\n   &nbsp&nbsp;&nbsp;");
oR.getGemsWriter().print( oR.addWidget( WigLink.class, "id=LkD", "Set Update", "href=# title='Current row in DB Junk table is updated according to request'", "f=modeChange;on=click;mode=Update;#lnk=Wig;dba=hide;inpsel=show;sqlname=.sql.loadsel;parms="+sTestName ));
oR.gemsWrite("\r\n");
oR.gemsWrite("</p>\r\n\r\n");
oR.gemsWrite("<div class=standard style='border-top:1px solid gray; margin-top:20px;'>\r\n\r\n  ");
// The mode is read again here to drive the visibility rules below. For example, in mode Update the
// debug area is hidden, the record selector is shown, and the submit button is named Update.
String sButton = oR.getSessKeyValue( "mode", "Local" );
oR.gemsWrite("\r\n\r\n  ");
oR.getGemsWriter().print( oR.insertSnippet( "std.MessageBlock" ));
oR.gemsWrite("\r\n\r\n  ");
// The debug text area is visible only in Local mode; in every other mode its class list gains
// "hidden".
oR.getGemsWriter().print( ""+oR.addWidget( WigTextArea.class, "note=debug-msg-area;class=debug-msg-area "+("Local".equals(sButton) ? "" : "hidden"), null, "rows=5 cols=100", null ));
oR.gemsWrite("\r\n\r\n  ");
// Widgets and tokens added between startForm here and endForm below belong to TestForm.
Form oForm = oR.startForm( "TestForm", "test-form", "" );
oR.gemsWrite("\r\n\r\n  ");
oForm.addFormTokenPair( ".item", "GdoSysJunk" );
oR.gemsWrite("\r\n  ");
oR.getGemsWriter().print( ""+oForm );
oR.gemsWrite("\r\n  ");
oR.gemsWrite("<hr>\r\n\r\n  ");
oR.gemsWrite("<div class='debug-input-select ");
// The record selector panel is hidden unless the mode is Update.
oR.getGemsWriter().print( "Update".equals(sButton) ? "" : "hidden" );
oR.gemsWrite("'>\r\n    ");
// Changing the selection calls the selectRow handler for TestForm.
oR.getGemsWriter().print( "Select a previously stored record: "+oR.addWidget( WigSelect.class, "name=SelectRecord;class=record-select;tok.targ={SKIP}", null, "rows=5", "f=selectRow;on=change;form=TestForm" ));
oR.gemsWrite("\r\n    ");
// These three tokens name the record to load or store: key column TestName, this test's name as
// its value, and the GdoSysJunk class as the record type.
oForm.addFormTokenPair( ".key-value", sTestName );
oR.gemsWrite("\r\n    ");
oForm.addFormTokenPair( ".key-name", "TestName" );
oR.gemsWrite("\r\n    ");
oForm.addFormTokenPair( ".gdo-name", GdoSysJunk.class.getName() );
oR.gemsWrite("\r\n    ");
oR.gemsWrite("<input type=checkbox id=external-update title='External updates simulate a preloaded record'>Check for External update\r\n    ");
oR.gemsWrite("<span class=hidden>\r\n      ");
oR.gemsWrite("<a id=external-update-link href='test?");
// Points back to the test page with the current request's query.
oR.getGemsWriter().print( oR.getSelfQuery() );
oR.gemsWrite("'>external-link");
oR.gemsWrite("</a>\r\n    ");
oR.gemsWrite("</span>\r\n  ");
oR.gemsWrite("</div>\r\n\r\n\r\n\r\n  ");
oR.gemsWrite("<table class=standard>\r\n\r\n    ");
// The TestUnit's handler supplies the test-specific rows inside the table.
oR.getGemsWriter().print( oTU.oTH.emitHTML( oR, oTU ));
oR.gemsWrite("\r\n\r\n    ");
oR.gemsWrite("\r\n    ");
oR.getGemsWriter().print( "" );
oR.gemsWrite("\r\n\r\n    ");
oR.getGemsWriter().print( "" );
oR.gemsWrite("\r\n  ");
oR.gemsWrite("</table>\r\n  ");
oR.gemsWrite("<div id=");
// Gives the button area an id built by Widget.makeID from "Div" and 0.
oR.getGemsWriter().print( Widget.makeID( "Div", 0 ));
oR.gemsWrite(" onMouseOver='return BBB.buttonAreaMouseOver(this)'>\r\n    ");
oR.gemsWrite("<br>\r\n    ");
// The button's name, echo and mode all equal the current mode, and join links the msg-area and
// debug-msg-area widgets.
oR.getGemsWriter().print( ""+oR.addWidget( WigSubmit.class, "name="+sButton+";join=msg-area/debug-msg-area;class='submit-vbl-action submit-button'", null, null, "f=haveSubmit;on=click;echo="+sButton+";mode="+sButton ));
oR.gemsWrite("\r\n    ");
oR.gemsWrite("<br>\r\n  ");
oR.gemsWrite("</div>\r\n  ");
oR.getGemsWriter().print( ""+oR.endForm() );
oR.gemsWrite("\r\n\r\n  ");
// An empty span whose onload handler calls primeTestFrameMode when the page loads.
oR.getGemsWriter().print( oR.addWidget( WigHTML.class, "html=span", "", null, "f=onload;call=primeTestFrameMode;" ));
oR.gemsWrite("\r\n\r\n");
oR.gemsWrite("</div>\r\n");
        oR.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.b3.TestFrame ts=2010-Mar-08 16:32:04 -->\r\n");
    }
}
