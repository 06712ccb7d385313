/*
 * Builds a list of quads from every item of the class named by an item model, which is fetched
 * from the request by the first semicolon-separated parameter. Parameters 1, 2 and 3 name the
 * fields used for each quad's value, name and title. Parameters 4 and 5, when both are present,
 * narrow the items either by owner or by a field's value. An unknown model, a failed table load,
 * or a field selection that matches nothing raises an exception.
 */
package com.cyroro.gems.bbb.sys;

import com.cyroro.act.ACT;
import com.cyroro.act.Item;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.Quad;
import com.cyroro.gems.bbb.run.QuadResolver;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.utl.CU;

import java.util.ArrayList;

public class ResolveTableFields implements QuadResolver {

    /**
     * Site-specific routine to provide an array of quads based on a resolver name.
     * @param req The request object associated with the run 
     * @param parmStr The parameters as a semi-colon delimited string from the resolver
     * @param obj General purpose object usually from within a spell
     * @return An array of quads to be presented on the VHTR
     */
    public Quad[] emit(B3Req req, String parmStr, Object obj) throws Exception {
        
        String []           parms = parmStr.split(";");
        GdoItemModel        itemModel = (GdoItemModel) req.fetch(GdoItemModel.class, parms[0]);
        
        if (itemModel == null) {
            throw CU.e("Lost ItemModel " + parms[0]);
        }
        ItemField             selField = null;
        String                selVal = null;
        boolean               byOwner = false;
        
        // Filtering needs at least six parts. Given "M;Id;Code;Desc;Status;1", only items whose
        // Status value equals "1" are kept. Given "M;Id;Code;Desc;GekOwner;1", items are kept by
        // owner instead.
        if (parms.length >= 6) {
            if (parms[4].equals("GekOwner")) {
                byOwner = true;
            }
            else {
                selField = ItemField.findItemField(itemModel, parms[4]);
                selVal = parms[5];
                req.log4j("Selecting val=" + selVal + " on fld=" + parms[4] + " SelFld=" + selField);
            }
        }
        ACT.Status          status = req.getACT().viewItems(Class.forName(itemModel.getItemClass()));
        
        if (status.isGOOD() != true) {
            throw CU.e("Table load failed " + status.emitStatus());
        }
        ArrayList               list = new ArrayList();
        
        for(int i=0, max=status.oItems.length; i<max; i++) {
            Item                item = status.oItems[i];
            
            // In owner mode selField stays null, so this test passes and only the owner test below
            // applies.
            if ((selField == null) || (selVal.equals(selField.getValue(5, itemModel, item)))) {
                if (byOwner == false || parms[5].equals(item.getGekOwner())) {        
                    String          name = getField(itemModel, item, parms[2]);
                    String          value = getField(itemModel, item, parms[1]);
                    String          title = getField(itemModel, item, parms[3]);
                    
                    list.add(new Quad(name, value, title, null));
                }
            }
        }
        // An empty result is an error only for a field selection. Owner mode, or no filter at all,
        // may return an empty array.
        if (selField != null) {
            if (list.size() == 0) {
                throw CU.e("Select val=" + selVal + " on fld=" + parms[4] + " produced no results");
            }
        }
        Quad []                 quads = (Quad[]) list.toArray(new Quad[list.size()]);
        
        return(quads);
    }
    
    /**
     * GekDesc and GekOwner are read straight from the item. Any other name is looked up in the
     * model and formatted with the same format 5 used for selection.
     */
    String getField(GdoItemModel itemModel, Item item, String fld) throws Exception {
        if (fld.equals("GekDesc")) {
            return(item.getGekDesc());
        }
        if (fld.equals("GekOwner")) {
            return("" + item.getGekOwner());
        }
        ItemField               itemField = ItemField.findItemField(itemModel, fld);
        
        return(itemField.getValue(5, itemModel, item));
    }
}
