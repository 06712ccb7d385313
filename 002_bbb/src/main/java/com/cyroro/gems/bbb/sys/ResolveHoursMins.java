package com.cyroro.gems.bbb.sys;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.Quad;
import com.cyroro.gems.bbb.run.QuadResolver;

/**
 * Supplies the 24 hours of the day or the four quarter-hour minute marks as two-digit values.
 */
public class ResolveHoursMins implements QuadResolver {

    /**
     * Site-specific routine to provide an array of quads based on a resolver name.
     * @param req The request object associated with the run 
     * @param parmStr The parameters as a semi-colon delimited string from the resolver
     * @param obj General purpose object usually from within a spell
     * @return An array of quads to be presented on the VHTR
     */
    public Quad[] emit(B3Req req, String parmStr, Object obj) throws Exception {
        
        Quad []                         quads = null;
        
        // Any parameter starting with HH gives hours; every other parameter gives minutes.
        if (parmStr.startsWith("HH")) {
            quads = new Quad[24];
            
            for(int i=0, max=quads.length; i<max; i++) {

                // Adding 100 and dropping the first digit zero-pads to two digits: i=7 gives
                // "107", then "07".
                String              value = ("" + (100+i)).substring(1);
                int                 hr = i%12;
                int                 am = i/12;
                // Each hour label takes two characters from the table: i=15 gives hr=3 and am=1,
                // so " 3" plus "pm" makes " 3pm".
                String              title = "12 1 2 3 4 5 6 7 8 910111212 1 2 3 4 5 6 7 8 91011".substring(2*(hr),2*(hr)+2) + 
                                            "ampm".substring(am*2,am*2+2);
                
                quads[i] = new Quad(title, value, value, null);
            }
            // Midnight and noon are renamed after the loop, replacing the generated 12am and 12pm
            // names.
            quads[0].setName("Midnight");
            quads[0].setDesc("12am");
            quads[12].setName("Noon");
            quads[12].setDesc("12pm");
        }
        else {
            // Minutes in 15
            quads = new Quad[4];
            for(int i=0, max=quads.length; i<max; i++) {
                // Steps of 15 minutes give "00", "15", "30" and "45".
                String              value = ("" + (100+i*15)).substring(1);
                
                quads[i] = new Quad(value, value, value, null);
            }
        }
        
        return(quads);
    }
}
