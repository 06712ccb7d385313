package com.cyroro.gems.bbb.sys;

import com.cyroro.gems.bbb.B3;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.Quad;
import com.cyroro.gems.bbb.run.QuadResolver;
import com.cyroro.gems.utl.CU;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Supplies one quad per entry that CU.makeObjectList finds on a class for a given prefix, with
 * descriptions taken from that class's source comments when the source file is present.
 */
public class ResolveFinalVariables implements QuadResolver {

    /**
     * Site-specific routine to provide an array of quads based on a resolver name.
     * @param req The request object associated with the run 
     * @param parmStr The parameters as a semi-colon delimited string from the resolver
     * @param obj General purpose object usually from within a spell
     * @return An array of quads to be presented on the VHTR
     */
    public Quad[] emit(B3Req req, String parmStr, Object obj) throws Exception {
        HashMap              descMap = new HashMap();
        String []            parms = parmStr.split(";");
        // The first part is always the prefix; an optional second part is a fully qualified class
        // name, and B3 is used when it is absent.
        String               prefix = parms[0];
        Class                cls = B3.class;
        
        if (parms.length > 1) {
            cls = Class.forName(parms[1]);
        }
        // The source file is looked up by simple name directly under the app file base, so package
        // folders are not part of the path.
        String              clsFile = req.getApp().getAppFileBase() + File.separator + cls.getSimpleName() + ".java";
        
        if ((new File(clsFile)).exists() == true) {
            descMap = CU.getCommentMap(clsFile, prefix);
        }
        else {
            // A missing source file is not an error: every quad simply gets a null description.
            System.out.println("Cannot extract comments for:" + clsFile);
        }
        ArrayList           list = CU.makeObjectList(cls, prefix);
        Quad []             quads = new Quad [list.size()];
        String []           parts;
        String              desc;
        
        for(int i=0, max=list.size(); i<max; i++) {
            // Each list entry is expected as "name/value"; an entry without a slash fails on
            // parts[1].
            parts = ((String) list.get(i)).split("/");
            // Comment map keys carry the prefix in front of the entry name.
            desc = (String) descMap.get(prefix + parts[0]);
            quads[i] = new Quad(parts[0], parts[1], desc, null);
        }
        return(quads);
    }
}
