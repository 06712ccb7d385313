package com.cyroro.gems.bbb.sys;

import com.cyroro.act.ACT;
import com.cyroro.act.Item;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.Quad;
import com.cyroro.gems.bbb.run.QuadResolver;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.utl.CU;

/**
 * Supplies one quad per item of a model's class, with name, value and title each read from a named
 * model field.
 */
public class ResolveItemFields implements QuadResolver {

    /**
     * Site-specific routine to provide an array of quads based on a resolver name.
     * @param req The request object associated with the run 
     * @param parmStr The parameters as a semi-colon delimited string from the resolver
     * @param obj General purpose object usually from within a spell
     * @return An array of quads to be presented on the VHTR
     */
    public Quad[] emit(B3Req req, String parmStr, Object obj) throws Exception {
        
        // Parts: 0 model key, 1 value field, 2 name field, 3 title field, and optionally 4 filter
        // field and 5 an integer it must equal.
        String []           parms = parmStr.split(";");
        GdoItemModel        itemModel = (GdoItemModel) req.fetch(GdoItemModel.class, parms[0]);
        
        if (itemModel == null) {
            throw CU.e("Lost ItemModel " + parms[0]);
        }
        ACT.Status          status;
        ACT.Filter []       filters = null;
        
        // The filter applies only when all six parts are present; with five, part 4 is ignored and
        // filters stays null.
        if (parms.length >= 6) {
            filters = new ACT.Filter [] {
                new ACT.Filter(parms[4],ACT.FOP.koEQ,Integer.parseInt(parms[5]))
            };
        }
        status = req.getACT().viewSelectedItems(Class.forName(itemModel.getItemClass()), filters);
        if (status.isGOOD() != true) {
            throw CU.e("Bad resolution:" + status.emitStatus());
        }
        Quad []                 quads = new Quad[status.oItems.length];
        
        req.log4j("Have " + quads.length + " flag items " + parmStr);
        
        for(int i=0, max=status.oItems.length; i<max; i++) {
            Item                item = status.oItems[i];
            // The three field lookups repeat for every item, and all three parts must name fields
            // that exist in the model.
            String              value = ItemField.findItemField(itemModel, parms[1]).getValue(4, itemModel, item);
            String              name = ItemField.findItemField(itemModel, parms[2]).getValue(4, itemModel, item);
            String              title = ItemField.findItemField(itemModel, parms[3]).getValue(4, itemModel, item);
            
            quads[i] = new Quad(name, value, title, null);
        }
        return(quads);
    }
}
