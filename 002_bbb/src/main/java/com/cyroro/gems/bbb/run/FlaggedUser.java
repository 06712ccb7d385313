package com.cyroro.gems.bbb.run;

import com.cyroro.act.ACT;
import com.cyroro.act.Item;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.gdo.GdoSysFlags;
import com.cyroro.gems.bbb.gdo.GdoSysUsers;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.utl.CU;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * One entry per user who is the parent of at least one FlagsMaintenance link. It holds the OR of
 * the values of every flag linked to that user.
 */
public class FlaggedUser implements Serializable
  {
  private static final long serialVersionUID = 1;

  GdoSysUsers oGSU;
  int      nFlags;
  //for sorting need a source of last names:
  String   sLastName;  

  public FlaggedUser(GdoSysUsers oGSU) { this.oGSU = oGSU; }
  
  /** Returns the last name value */
  public String getLastName() { return(sLastName); }

  //flagged users cache.
  public static HashMap getFlaggedUsers(B3Req oR) throws Exception
    {
    // Keys are GEK IDs as strings, e.g. "42", so every lookup must also build its key with +"".
    HashMap oMap = (HashMap)Cache.fetch(oR, "Flags.User");
    if (oMap != null) return(oMap);

    oMap = new HashMap();
    HashSet oSet = new HashSet();
    Item oItem = new GdoSysUsers();

    //We are going to take all the edges out for GdoSysUsers
    //and then narrow the set to just flagged ones....
    int nMinID = ACT.formatSeq(oItem, 1);
    // Link parents outside [nMinID, nMaxID] are skipped, so only IDs in the GdoSysUsers sequence
    // get loaded.
    int nMaxID = ACT.formatSeq(oItem, oItem.getGekMaxId());

    //obtain the all-user ITEMFIELD for GetSysUsers (used many times)
    GdoItemModel oIM = (GdoItemModel)oR.fetch(GdoItemModel.class, "GdoSysUsers");
    //Note: assumption here is we can always get a copy of this object now...
    ItemField oIF = ItemField.findItemField(oIM, "UserName");

    //Now... get the connector edges for each user....
    ACT.LinkReq oLR = oR.getLinkReq("FlagsMaintenance");
    ACT.Link oLinks[] = oR.getLinks(oLR);
    for (int i = 0, iMax = oLinks.length; i < iMax; i++)
      {
      ACT.Link oLink = oLinks[i];
      // The set drops duplicates when one user is linked to several flags.
      if (oLink.nParent >= nMinID && oLink.nParent <= nMaxID)
        oSet.add("" + oLink.nParent);
      }

    // Nothing is stored in the cache on this path, so the link scan repeats on each call until
    // some user has a flag.
    if (oSet.size() == 0) return(oMap); //no flags

    //Now covert those to an ARRAYLIST of longs and load them all in...
    ArrayList oLst = new ArrayList();
    for (Iterator oI=oSet.iterator(); oI.hasNext();)
      oLst.add(Long.valueOf(Integer.parseInt((String)oI.next())));

    // A failed bulk load aborts the whole build rather than returning a partial map.
    ACT.Status oS = oR.getACT().viewItemsByIDList(GdoSysUsers.class, oLst);
    if (!oS.isGOOD())
      throw CU.e("Bad load:" + oS.emitStatus());

    //Now process each one by building a FlaggedUser object for each one...
    for (int i = 0, iMax = oS.oItems.length; i < iMax; i++)
      {
      oItem = oS.oItems[i]; //don't need the model here...
      FlaggedUser oFUsr = new FlaggedUser((GdoSysUsers)oItem);
      //pickup the user's last name value here for use else where:
      oFUsr.sLastName = oIF.getValue(5, oIM, oItem);
      oMap.put(oItem.getGekID()+"", oFUsr);
      }

    //Now process each link and 'OR' each parent's flags...
    for (int i = 0, iMax = oLinks.length; i < iMax; i++)
      {
      ACT.Link oLink = oLinks[i];
      // A link whose parent was not loaded gives null here and is skipped.
      FlaggedUser oFUsr = (FlaggedUser)oMap.get(oLink.nParent+"");
      GdoSysFlags oGSF = (GdoSysFlags)oR.fetch(GdoSysFlags.class, oLink.nChild); //the flag's value, not the GEK index in sWho
      // Flags combine bitwise: a user linked to flags with values 1 and 4 ends with nFlags 5.
      if (oFUsr != null && oGSF != null) //just in case
        oFUsr.nFlags |= oGSF.getFlagValue();
      }

    oR.log4j("Loaded " + oMap.size() + " FlaggedUser record(s)");
    
    //cache this.
    HashSet oDepSet = new HashSet();
    //Stored object is dependent on ... gdoSysflags and sysUsers.
    oDepSet.add(GdoSysFlags.class);
    oDepSet.add(GdoSysUsers.class);
    // The cached map is dropped when users, flags or the FlagsMaintenance links change.
    oDepSet.add(oR.fetch(oLR));   //and on the flag links themselves
    Cache.store(oR, "Flags.User", oMap, oDepSet);

    return(oMap);
    }

  //Get Quads from all the FlaggedUsers array
	public static Quad[] getQuads(B3Req oR, int nFlag, int nAnd) throws Exception
    {
    //Start by reading the flaggedUsers list
    HashMap oMap = FlaggedUser.getFlaggedUsers(oR);

    //Now load an ARRAYLIST of all the keys you find that are matched...
    ArrayList oLst = new ArrayList();
    for (Iterator oI=oMap.entrySet().iterator(); oI.hasNext();)
      {
      Map.Entry oE = (Map.Entry)oI.next();
      FlaggedUser oFUsr = (FlaggedUser)oE.getValue();
      // Both masks must share a bit with the user's flags. With nFlag 3 and nAnd 4, flags 5 match
      // but flags 3 do not. With nAnd equal to nFlag, any bit of nFlag is enough.
      if ((oFUsr.nFlags & nFlag) != 0 && (oFUsr.nFlags & nAnd) != 0)
        {
        GdoSysUsers oGSU = oFUsr.oGSU;
        // Name is the last name (the sort key), value is the GEK ID string, desc is the user ID.
        Quad oQ = new Quad(oFUsr.sLastName, oGSU.getGekID()+"", oGSU.getUserid());
        oQ.oObj = oGSU;
        oLst.add(oQ);
        }
      }

    //sorting by last name
    Quad oXs[] = (Quad[])oLst.toArray(new Quad[oLst.size()]);
    Arrays.sort(oXs, new QuadComparator());

    return(oXs);
    }

  private static class QuadComparator implements Serializable, Comparator
    {
    private static final long serialVersionUID = 1;

    public int compare(Object o1, Object o2)
      {
      Quad oQ1 = (Quad)o1;
      Quad oQ2 = (Quad)o2;
      // Case-sensitive String.compareTo, so "de Vries" sorts after "Smith".
      return(oQ1.sName.compareTo(oQ2.sName));
      }
    }

  //This little method returns a flaggedUser record when supplied with a gekID
  //Note: it returns NULL if the user has no flags *or* no user ID...
  public static FlaggedUser getFlaggedUser(B3Req oR, int nGekID) throws Exception
    {
    HashMap oMap = FlaggedUser.getFlaggedUsers(oR);
    return((FlaggedUser)oMap.get(nGekID+""));
    }

  //Handler object to return QUAD records...
  public static class Resolver implements QuadResolver
    {
    public Resolver() { }
  
    /**
     * sParmStr is "<or-flag>[;<and-flag>]", e.g. "3;4". A non-numeric part throws
     * NumberFormatException.
     */
    public Quad[] emit(B3Req oR, String sParmStr, Object oObj) throws Exception
      {
      //(<or-flag>[;<and-flag>])
      String sParts[] = sParmStr.split(";");
      int nFlag = Integer.parseInt(sParts[0]);
      int nAnd = nFlag; //defaults to the flag itself
      if (sParts.length > 1)
        nAnd = Integer.parseInt(sParts[1]);
      return(FlaggedUser.getQuads(oR, nFlag, nAnd));
      }
    }
  }
