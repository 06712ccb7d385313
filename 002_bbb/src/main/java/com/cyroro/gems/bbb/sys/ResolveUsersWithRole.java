package com.cyroro.gems.bbb.sys;

import com.cyroro.act.ACT;
import com.cyroro.gems.bbb.gdo.GdoSysUsers;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.Quad;
import com.cyroro.gems.bbb.run.QuadResolver;
import com.cyroro.gems.utl.CU;

import java.util.ArrayList;

/**
 * Supplies one quad per user holding the role named by the whole parameter string.
 */
public class ResolveUsersWithRole implements QuadResolver {

    /**
     * Site-specific routine to provide an array of quads based on a resolver name.
     * @param req The request object associated with the run 
     * @param parmStr The parameters as a semi-colon delimited string from the resolver
     * @param obj General purpose object usually from within a spell
     * @return An array of quads to be presented on the VHTR
     */
    public Quad[] emit(B3Req req, String parmStr, Object obj) throws Exception {
        String                  role = parmStr;
        int []                  users = req.getUsersWithRole(role);
        
        // No users with the role returns an empty array without querying the user table.
        if (users == null || users.length == 0) {
            return(new Quad[0]);
        }
        ArrayList               list = new ArrayList();
        
        for(int user : users) {
            // IDs are boxed as Long for the ID list query.
            list.add(new Long(user));
        }
        ACT.Status              status = req.getACT().viewItemsByIDList(GdoSysUsers.class, list);
        
        if (status.isGOOD() != true) {
            throw CU.e("Bad fetch " + status.emitStatus());
        }
        Quad []                 quads = new Quad[status.oItems.length];
        
        for(int i=0, max=status.oItems.length; i<max; i++) {            
            GdoSysUsers               user = (GdoSysUsers) status.oItems[i];
            
            // Name is the userid, value the gek ID as text, title the full name, and the user
            // record is attached as the fourth argument.
            quads[i] = new Quad(user.getUserid(), "" + user.getGekID(), user.getFirstName() + " " + user.getLastName(),
                                user);
        }
        return(quads);
    }
}
