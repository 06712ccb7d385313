/*
 * Lists every stored item of the type described by one GdoItemModel, chosen by the gid parameter.
 * The model's item class is loaded by name and passed to viewItems. The model's ItemField array
 * drives both the header cells (oEmitHead) and the data cells of each row (oEmit), so columns
 * follow the field order. The row emitter gets the model through the emit context's oObj, which
 * setObj stores just before the rows are emitted. Each row carries Edit and Remove links followed
 * by one cell per field.
 */
package com.cyroro.gems.bbb.jsp.snip.b3;

import com.cyroro.act.ACT;
import com.cyroro.act.Item;
import com.cyroro.bbb.bdo.Hunk;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Emitter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.utl.CU;

public class ShowItems 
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
        out.write("\r\n<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.b3.ShowItems ts=2010-Mar-08 16:32:04 -->\r\n");
oR.gemsWrite("\r\n\r\n\r\n");
// A missing gid defaults to "0" before conversion, so the fetch runs with id 0 rather than failing
// on null.
int nGekID = CU.atoi( oR.getReqParm( "gid", "0" ));
GdoItemModel oIM = (GdoItemModel) oR.fetch( GdoItemModel.class, nGekID );
// The page stops with a plain message when no model is found. Nothing else, including the end
// comment, is written.
if( oIM == null ) {
oR.gemsWrite("Could not load ItemModel["+nGekID+"]");
return;
}

Class oCls = Class.forName( oIM.getItemClass() );
// Views items of the concrete item class named by the model, not the model class itself.
ACT.Status oS = oR.getACT().viewItems( oCls );
if( !oS.isGOOD() ) {
oR.gemsWrite("Could not load ItemModels objects<br>"+oS.emitStatus());
return;
}

Emitter oEmit = new Emitter() {
    @Override
    public String emit( Object oObj, EmitContext oEC )
        throws Exception
    {
        B3Req oR = (B3Req) oEC.oR;
        Item oItem = (Item) oObj;
        // This object is only present because setObj(oIM) is applied to the context passed when
        // the rows are emitted. Emitting rows with any other context object would break this cast.
        GdoItemModel oIM = (GdoItemModel) oEC.oObj;

        StringBuffer oSB = new StringBuffer();
        // Every row needs the widget noted as msg-area; if none is found, the whole emitArray call
        // throws.
        Widget oWig = oR.findNotedWidget( "msg-area" );
        if( oWig == null ) {
            throw new Exception( "Lost message area called 'msg-area'" );
        }
        oSB.append( "<tr><td>" );
        oSB.append( "\r\n<a href='load.itemedit?gid="+oIM.getGekID()+"&xid="+oItem.getGekID()+"'>&nbsp;Edit&nbsp;</a>" );
        oSB.append( "\r\n<span>" );
        // For example, with model 12 and item 345 the anchor is href '#345' and calls
        // BBB.removeItem(this,12,345,'<msg-area id>').
        oSB.append( "<a href='#"+oItem.getGekID()+"' onclick=\"return BBB.removeItem(this,"+oIM.getGekID()+","+oItem.getGekID()+",'"+oWig.getID()+"')\">&nbsp;Remove&nbsp;</a></span>");
        oSB.append( "</td>\r\n" );

        // Adds one cell per ItemField in array order, matching the header cells emitted at 332. A
        // field without a show hunk still gets a cell, holding only a comment, so the columns stay
        // aligned.
        int iMax = oIM.getItemFields().length;
        for( int i = 0; i < iMax; ++i ) {
            oSB.append( "<td>" );
            ItemField oIF = oIM.getItemFields()[i];
            Hunk oH = oIF.getShowHunk();
            if( oH == null )
                oSB.append( "<!-- No Hunk for "+oIF.getName()+"-->\r\n" );
            else
                oSB.append( oH.emit( oR, oEC, oIM, oItem ));
            oSB.append( "</td>\r\n" );
        }
        oSB.append( "</tr>\r\n" );

        return oSB+"";
    }
};

Emitter oEmitHead = new Emitter() {
    @Override
    public String emit( Object oObj, EmitContext oEC )
        throws Exception
    {
        B3Req oR = (B3Req) oEC.oR;
        ItemField oIF = (ItemField) oObj;
        StringBuffer oSB = new StringBuffer();
        oSB.append( "<td class=head>"+oIF.getName()+"</td>" );
        return oSB+"";
    }
};
oR.gemsWrite("\r\n");
oR.gemsWrite("<h3>B3 Items of Type ");
oR.getGemsWriter().print( oIM.getItemName() );
oR.gemsWrite(" V2.1</h3>");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("<div class=standard>");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("  <p>");
oR.gemsWrite("\r\n");
oR.gemsWrite("    <a href='load.itemnew?gid=");
// The link reuses the parsed request id. The model was fetched with that same id, so it names this
// model.
oR.getGemsWriter().print( ""+nGekID );
oR.gemsWrite("'>Create&nbsp;New&nbsp;");
oR.getGemsWriter().print( oIM.getItemName() );
oR.gemsWrite("</a>");
oR.gemsWrite("\r\n");
oR.gemsWrite("  </p>");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("  ");
oR.getGemsWriter().print( oR.insertSnippet( "std.MessageBlock" ));
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
oR.gemsWrite("  <table class=standard>");
oR.gemsWrite("\r\n");
oR.gemsWrite("    <tr>");
oR.gemsWrite("\r\n");
oR.gemsWrite("      <td class=head>Action</td>");
oR.gemsWrite("\r\n");
oR.gemsWrite("      ");
// The header row has Action followed by one head cell per item field, in the same order the rows
// use.
oR.getGemsWriter().print( oR.emitArray( oIM.getItemFields(), oEmitHead, oR.getEmitContext() ));
oR.gemsWrite("\r\n");
oR.gemsWrite("    </tr>");
oR.gemsWrite("\r\n");
oR.gemsWrite("    ");
// setObj stores the model on the request's emit context, and that context is passed to every call
// of the row emitter.
oR.getGemsWriter().print( oR.emitArray( oS.oItems, oEmit, oR.getEmitContext().setObj( oIM ) ));
oR.gemsWrite("\r\n");
oR.gemsWrite("  </table>");
oR.gemsWrite("\r\n");
oR.gemsWrite("</div>");
oR.gemsWrite("\r\n");
oR.gemsWrite("\r\n");
        oR.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.b3.ShowItems ts=2010-Mar-08 16:32:04 -->\r\n");
    }
}
