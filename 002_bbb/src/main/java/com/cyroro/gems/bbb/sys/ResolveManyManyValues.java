package com.cyroro.gems.bbb.sys;

import com.cyroro.gems.bbb.B3;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.Quad;
import com.cyroro.gems.bbb.run.QuadResolver;
import com.cyroro.gems.utl.CU;

import java.util.Properties;

/**
 * Supplies quads for a many-to-many link described by kid, linktype, kid.name and kid.title
 * properties.
 */
public class ResolveManyManyValues implements QuadResolver {

    /**
     * Site-specific routine to provide an array of quads based on a resolver name.
     * @param req The request object associated with the run 
     * @param parmStr The parameters as a semi-colon delimited string from the resolver
     * @param obj General purpose object usually from within a spell
     * @return An array of quads to be presented on the VHTR
     */
    public Quad[] emit(B3Req req, String parmStr, Object obj) throws Exception {
        // A non-null obj takes precedence over parmStr and must be a Properties, otherwise the
        // cast throws.
        Properties              props = (Properties) obj;
        
        if (props == null) {
            props = CU.makePropertyMap(parmStr);
        }
        String                  table = props.getProperty("kid");
        String                  linkType = props.getProperty("linktype");
        int                     nLinkType = B3.getLinkType(linkType);
        String                  name = props.getProperty("kid.name");
        String                  title = props.getProperty("kid.title");
        
        return(emit(req, table, name, title, nLinkType));
    }

    /**
     * Provides the quads for a many-to-many link; currently always empty.
     * @param req The request object associated with the run 
     * @param table The kid table
     * @param name The kid name field
     * @param title The kid title field
     * @param nLinkType The link type
     * @return An array of quads to be presented on the VHTR
     */
    public Quad[] emit(B3Req req, String table, String name, String title, int nLinkType) throws Exception {
        
        return(new Quad[0]);
    }
}
