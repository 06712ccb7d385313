/*
 * Renders the item maintenance summary. It sets the left snippet and page title tokens, asks the
 * ACT layer for every GdoItemModel record, and writes one table row per model through an anonymous
 * Emitter. The same emitter renders one extra row in a second table for the model named by the
 * xgid parameter, if that lookup succeeds. The body runs inside try/finally, so the closing
 * comment with the elapsed time is written even on the early return or an exception.
 */
package com.cyroro.gems.bbb.jsp.snip.b3;

import com.cyroro.act.ACT;
import com.cyroro.act.ActDriver;
import com.cyroro.act.Item;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Emitter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.server.Router;
import com.cyroro.gems.utl.CU;

public class ShowItemTypes 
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
        out.write("\r\n<!-- S.G.O com.cyroro.gems.bbb.jsp.snip.b3.ShowItemTypes ts=2010-Mar-20 19:09:56 CanCache=" + bCanCacheResult +" -->\r\n");

        long mClockIn = System.currentTimeMillis();
        try
        {

        oR.gemsWrite("\r\n");
        // These request tokens select the left-hand snippet and the page title. They are only
        // stored here, for whatever reads toks() later.
        oR.toks().put( "Left.Snip", "admin.LeftSnipAdmin" );
        oR.toks().put( "Page.Title", "Item Maintenance" );
        final ACT.Status oS = oR.getACT().viewItems( GdoItemModel.class );
        // On a failed view the status text is the only body output. The return still passes
        // through the finally block, so the closing timing comment is written.
        if( !oS.isGOOD() ) {
        oR.gemsWrite( oS.emitStatus() );
        return;
        }

        final Item[] oItems = oS.oItems;
        Emitter oEmit = new Emitter() {
    @Override
    public String emit( Object oObj, EmitContext oEC )
        throws Exception
    {
        B3Req oR = (B3Req) oEC.oR;
        GdoItemModel oIM = (GdoItemModel) oObj;
        // A model the request may not access produces only an HTML comment, so its row is silently
        // left out of the table.
        if( !oR.canAccessItem( 7015, oIM.getGekID() )) {
        return "<!-- cannot access "+oIM.getItemName()+" -->\r\n";
        }

        // Builds an instance of the class named by the model only to read its description and key
        // field. The class needs a public no-argument constructor, and a bad class name throws out
        // of the whole page.
        Item oItem = (Item) Class.forName( oIM.getItemClass() ).newInstance();

        StringBuffer oSB = new StringBuffer();
        oSB.append( "<tr>" );

        oSB.append( "<td><a href='load.items?gid="+oIM.getGekID()+"'>Show</a></td>" );
        oSB.append( "<td>"+oIM.getItemName()+"</td>" );
        oSB.append( "<td>"+oItem.getGekDesc()+"</td>" );
        // An item class without a key field shows the text "no-key" in that column.
        oSB.append( "<td>"+(oItem.getGekKeyField()==null ? "no-key" : oItem.getGekKeyField())+"</td>" );
        oSB.append( "<td>"+oIM.getGekOwner()+"</td>" );
        oSB.append( "<td>"+ActDriver.picTS(oIM.getGekUpdateTS())+"</td>" );
        oSB.append( "</tr>\r\n" );

        return oSB+"";
    }
};
        oR.gemsWrite("\r\n");
oR.gemsWrite("<h3>B3 Items Summary V2.1</h3>");
oR.gemsWrite("\r\n");
oR.gemsWrite("<div class=standard>");
oR.gemsWrite("\r\n");
oR.gemsWrite("  <table class=standard>");
oR.gemsWrite("\r\n");
oR.gemsWrite("    <tr>");
oR.gemsWrite("\r\n");
oR.gemsWrite("      <td class=head>Action</td>");
oR.gemsWrite("\r\n");
oR.gemsWrite("      <td class=head>Name</td>");
oR.gemsWrite("\r\n");
oR.gemsWrite("      <td class=head>Description</td>");
oR.gemsWrite("\r\n");
oR.gemsWrite("      <td class=head>KeyField</td>");
oR.gemsWrite("\r\n");
oR.gemsWrite("      <td class=head>Owner</td>");
oR.gemsWrite("\r\n");
oR.gemsWrite("      <td class=head>Date</td>");
oR.gemsWrite("\r\n");
oR.gemsWrite("    </tr>");
oR.gemsWrite("\r\n");
oR.gemsWrite("    ");
oR.getGemsWriter().print( oR.emitArray( oItems, oEmit, oR.getEmitContext() ));
oR.gemsWrite("\r\n");
oR.gemsWrite("  </table>");
oR.gemsWrite("\r\n");
oR.gemsWrite("</div>");
oR.gemsWrite("\r\n");
// If xgid is absent, oXIM is null and no extra table is written. Otherwise the value is converted
// with CU.atoi and fetched as a model id, and a null fetch result also skips the table.
final GdoItemModel oXIM = oR.getReqParm( "xgid" ) == null ? null : (GdoItemModel) oR.fetch( GdoItemModel.class, CU.atoi( oR.getReqParm( "xgid" )));
if( oXIM != null ) {
oR.gemsWrite("\r\n");
oR.gemsWrite("  <p></p>");
oR.gemsWrite("\r\n");
oR.gemsWrite("  <div class=standard>");
oR.gemsWrite("\r\n");
oR.gemsWrite("    <table class=standard>");
oR.gemsWrite("\r\n");
oR.gemsWrite("       ");
// Uses the same access check as the summary rows, so an inaccessible model yields only a comment
// inside this second table.
oR.getGemsWriter().print( oEmit.emit( oXIM, oR.getEmitContext() ));
oR.gemsWrite("\r\n");
oR.gemsWrite("    </table>");
oR.gemsWrite("\r\n");
oR.gemsWrite("  </div>");
oR.gemsWrite("\r\n");
}
        oR.gemsWrite("\r\n");
        }
        finally {
            // Elapsed milliseconds since mClockIn are formatted by Router.execTime for the closing
            // comment.
            long            mDuration = System.currentTimeMillis() - mClockIn;
            String          sTATime = Router.execTime( mDuration );
            oR.gemsWrite( "\r\n<!-- E.G.O com.cyroro.gems.bbb.jsp.snip.b3.ShowItemTypes ta="+sTATime+" ts=2010-Mar-20 19:09:56 CanCache=" + bCanCacheResult +" -->" );

        }
    }
}
