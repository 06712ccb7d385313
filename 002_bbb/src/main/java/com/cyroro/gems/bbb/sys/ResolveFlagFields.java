package com.cyroro.gems.bbb.sys;

import com.cyroro.act.ACT;
import com.cyroro.act.Item;
import com.cyroro.gems.bbb.gdo.GdoSysFlags;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.Quad;
import com.cyroro.gems.bbb.run.QuadResolver;
import com.cyroro.gems.utl.CU;

import java.util.ArrayList;

/**
 * Supplies quads for system flags, filtered by flag class, with the value format chosen by the
 * parameter.
 */
public class ResolveFlagFields implements QuadResolver {
    Item                    allItems[];

    public ResolveFlagFields() {
    }

    /**
     * Site-specific routine to provide an array of quads based on a resolver name.
     * @param req The request object associated with the run 
     * @param parmStr The parameters as a semi-colon delimited string from the resolver
     * @param obj General purpose object usually from within a spell
     * @return An array of quads to be presented on the VHTR
     */
    public Quad[] emit(B3Req req, String parmStr, Object obj) throws Exception {
        
        // Flags are loaded once per resolver instance and reused on later calls, so changes made
        // afterwards are not seen by this instance.
        if (allItems == null) {
            ACT.Status                  status = req.getACT().viewItems(GdoSysFlags.class);
            
            if (status.isGOOD() != true) {
                throw CU.e("Flag load failed " + status.emitStatus());
            }
            allItems = status.oItems;
        }
        int                     nClass=0;
        boolean                 fid = false;
        ArrayList               list = new ArrayList();

        // ALL maps to -1, which matches every class; FLAG means class 0; anything else must parse
        // as an integer or parseInt throws.
        if ("ALL".equals(parmStr) == true) {
            nClass = -1;
        }
        else if ("FLAG".equals(parmStr) == true) {
            nClass = 0;
        }
        else {
           nClass = Integer.parseInt(parmStr);
           // A numeric class switches the quad value from the flag value to the flag's gek ID.
           fid = true;
        }
        // Filter stuff
        for(int i=0, max=allItems.length; i<max; i++) {
            GdoSysFlags                 gsf = (GdoSysFlags) allItems[i];
            
            if (gsf.getFlagClass() == nClass || nClass == -1) {
                list.add(gsf);
            }
        }
        GdoSysFlags []          gsfs = (GdoSysFlags[]) list.toArray(new GdoSysFlags[list.size()]);
        Quad []                 quads = new Quad[gsfs.length];
        
        for(int i=0, max=gsfs.length; i<max; i++) {
            GdoSysFlags             gsf = gsfs[i];
            String                  title = gsf.getDesc();
            String                  value = "" + gsf.getFlagValue();
            String                  clazz = "" + gsf.getFlagClass();
            String                  name = gsf.getFlagName();
            String                  fidStr = "" + gsf.getGekID();
            String                  str = value;
            
            // With ALL, the value is "class/gekID", e.g. class 2 and ID 57 give "2/57".
            if (parmStr.equals("ALL")) {
                str=clazz + "/" + fidStr;
            }
            if (fid) {
                str=fidStr;
            }
            quads[i] = new Quad(name, str, title);
            // Only the first quad is preselected; when no flag matches, the array is empty and
            // nothing is selected.
            if (i==0) {
                quads[0].setSelected(true);
            }
        }
        return(quads);
    }
}
