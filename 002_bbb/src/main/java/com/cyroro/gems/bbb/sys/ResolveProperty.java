package com.cyroro.gems.bbb.sys;

import com.cyroro.gems.bbb.B3;
import com.cyroro.gems.bbb.gdo.GdoSysConfig;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.Quad;
import com.cyroro.gems.bbb.run.QuadResolver;
import com.cyroro.gems.utl.CU;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * Supplies quads from a property-format system config record, one per property.
 */
public class ResolveProperty implements QuadResolver {

    /**
     * Site-specific routine to provide an array of quads based on a resolver name.
     * @param req The request object associated with the run 
     * @param parmStr The parameters as a semi-colon delimited string from the resolver
     * @param obj General purpose object usually from within a spell
     * @return An array of quads to be presented on the VHTR
     */
    public Quad[] emit(B3Req req, String parmStr, Object obj) throws Exception {
        // Only part 0, the config record key, is used.
        String []           parms = parmStr.split(";");
        GdoSysConfig        sysConfig = (GdoSysConfig) req.fetch(GdoSysConfig.class, parms[0]);
        
        if (sysConfig == null) {
            throw CU.e("Lost SysConfig record for " + parms[0]);
        }
        // Value type 4 is the property format
        if (sysConfig.getValueType() != B3.kyProperties) {
            throw CU.e("SysConfig not property format " + parms[0]);
        }
        
        // The property map
        Properties              props = CU.makePropertyMap(new String(sysConfig.getConfigValue().getBytes()), "\n", true);
        ArrayList               list = new ArrayList();
        String []               parts;
        
        for (Iterator itr = props.keySet().iterator(); itr.hasNext(); ) {
            String          prop = (String) itr.next();
            String          value;
            String          title;
            
            // Each property value must read "value;title" with an optional ";true"; fewer than two
            // parts throws on parts[1].
            parts = props.getProperty(prop).split(";");
            value = parts[0];
            title = parts[1];
            Quad              quad = new Quad(prop, value, title, null);
            
            if (parts.length > 2) {
                // Only the exact text "true" preselects, and several properties may be preselected
                // at once.
                if (parts[2].equals("true")) {
                    quad.setSelected(true);
                }
            }
            list.add(quad);
        }
        // Quad order follows Properties key iteration, which is hash order rather than the order
        // in the config text.
        Quad []                 quads = (Quad[]) list.toArray(new Quad[list.size()]);
        
        return(quads);
    }
}
