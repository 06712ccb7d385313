package com.cyroro.gems.bbb.run;

import com.cyroro.act.ACT;
import com.cyroro.act.Item;
import com.cyroro.gems.bbb.B3;
import com.cyroro.gems.bbb.gdo.GdoSysLocks;
import com.cyroro.gems.bbb.gdo.GdoSysRoles;
import com.cyroro.gems.bbb.gdo.GdoSysUsers;
import com.cyroro.gems.utl.CU;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/** The task of this class is to answer the question "can this user with
  * this role access this entity..."
  */
public class Permit implements Serializable
  {
  private static final long serialVersionUID = 1;

  /**
   * Entity nEntIDs[k] owns nRoleBytes from nEntOffs[k] up to but not including nEntOffs[k+1].
   * nEntOffs has one extra end entry.
   */
  int nEntIDs[];   //array of entity IDs.
  short nEntOffs[];  //offset into binary permission array.
  int nRoleBytes[]; //actual binary permission array.

  //Data for anonymous user/no role handling
  int nUserRole = -1;
  int nAnonRole = -2;
  GdoSysUsers oAnonUser = null;

  //The permission table is parsed into a two-level table:
  //by Entity ID, and for each entity a list of role/permission codes.
  //  => every access test must identify by Entity and Role.
  //The absence of a role for an entity means "cannot access".

  String sSuperUserIP;

  /**
   * With empty tables, getEntityIX always returns -1, so every entity counts as uncontrolled. Both
   * base roles are 0.
   */
  public static Permit createVirginPermit(B3Req oR)
    {
    Permit oP = new Permit();
    oP.nEntIDs = new int[0];
    oP.nEntOffs = new short[0];
    oP.nRoleBytes = new int[0];
    oP.oAnonUser = new GdoSysUsers();
    oP.nUserRole = 0;
    oP.nAnonRole = 0;
    return(oP);
    }

  //now...static method to build the whole thing...
  public static Permit createPermit(B3Req oR) throws Exception
    {
    //First fetch perms matrix.
    ACT.LinkReq oLR = oR.getLinkReq("Form-Permissions-Matrix");
     //no controls is OK
    ACT.Link oLinks[] = null;
    // A missing link control record yields a permit with no entities, so no entity is controlled.
    try {
    oLinks = oR.getLinks(oLR);
    } catch (ACT.LostLinkControlRecord lostLinkCtl) { oLinks = new ACT.Link[0]; }
    catch (Exception otherErr) { throw otherErr; }

    Permit oP = new Permit();
    ArrayList oLstEnts = new ArrayList();
    ArrayList oLstOffs = new ArrayList();
    int nPrevEntID = -1;
    oP.nRoleBytes = new int[oLinks.length];
    for (int i=0, iMax=oLinks.length; i<iMax; i++)
      {
      // Each entry packs the role ID above the low byte and the permission bits in it. Role 12
      // with nWhy = klPermissionsBase + 3 gives 12*256 + 3 = 3075. Permission bits must stay below
      // 256 or they spill into the role.
      ACT.Link oLink = oLinks[i];
      //Check for chg of entity ID:
      int nEntID = oLink.nParent;
      // Links for one entity must be adjacent. A parent that reappears after another would get a
      // second entry, and lookups find only one of them.
      if (nPrevEntID != nEntID)
        {
        nPrevEntID = nEntID; //note it.
        oLstEnts.add(nEntID + ""); //list of entIDs.
        oLstOffs.add(i + ""); //offset of this Entity.
        }
      //Now just continually add role+perm in 2 byte code
      oP.nRoleBytes[i] = (oLink.nChild << 8) + (oLink.nWhy - B3.klPermissionsBase);
      }
    // End sentinel. Parents 5,5,9 give nEntIDs [5,9] and nEntOffs [0,2,3].
    oLstOffs.add(oP.nRoleBytes.length + ""); //dummy offset to simplify coding

    //Convert the two lists to arrays for the Permit object
    oP.nEntIDs = new int[oLstEnts.size()];
    for (int i=0, iMax=oLstEnts.size(); i<iMax; i++)
      oP.nEntIDs[i] = Integer.parseInt((String)oLstEnts.get(i));
    oP.nEntOffs = new short[oLstOffs.size()];
    // Offsets are narrowed to short, so they hold only while there are at most 32767 links.
    for (int i=0, iMax=oLstOffs.size(); i<iMax; i++)
      oP.nEntOffs[i] = (short)Integer.parseInt((String)oLstOffs.get(i));

    //find/lookup the 'user' and 'anon' roles:
    ACT.Status oS = oR.getACT().viewItemByKey(GdoSysRoles.class, "user");
    if (!oS.isGOOD())
      throw CU.e("Failed to find 'user' role" + oS.emitStatus());
    oP.nUserRole = oS.oItem.getGekID();
    oS = oR.getACT().viewItemByKey(GdoSysRoles.class, "anonymous");
    if (!oS.isGOOD())
      throw CU.e("Failed to find 'anonymous' role" + oS.emitStatus());
    oP.nAnonRole = oS.oItem.getGekID();

    //need a partial anonymous user record as a place-holder for internal processing..
    oS = oR.getACT().viewItemByKey(GdoSysUsers.class, "anon");
    if (!oS.isGOOD())
      throw CU.e("Failed to find 'anon' user" + oS.emitStatus());
    oP.oAnonUser = (GdoSysUsers)oS.oItem;

    return(oP);
    }

  //given an entityID return index into ENTID array:
  //linear search from the top of the ascending list, -1 if not found
  public int getEntityIX(B3Req oR, int nEntity) throws Exception
    {
    // Scans from the highest ID down and stops once nEntity exceeds the current ID. This is
    // correct only while nEntIDs is ascending, i.e. the links arrive sorted by parent.
    for (int i=nEntIDs.length-1, iMin=0; i>=iMin; i--)
      {
      int nEntID = nEntIDs[i]; //cache/save value!
      if (nEntity > nEntID) return(-1);
      else
      if (nEntity == nEntID) return(i);
      }
    return(-1);
    }

  //This method fetches our perm array and answers the question
  //whether this user with this role is allowed access
  //to this entity (act-as mode is considered).
  public boolean canAccess(B3Req oR, int nAccType, int nEntity)
    throws Exception
    {
    return(canAccess(oR, nAccType, nEntity, getEntityIX(oR, nEntity)));
    }

  //variant of canAccess that doesn't select ACT-AS mode.
  public boolean canAccessNoAct(B3Req oR, int nAccType, int nEntity)
    throws Exception
    {
    return(canAccess(oR, nAccType, nEntity, getEntityIX(oR, nEntity), false));
    }

  //entityIX argument to avoid looking up same entity twice
  public boolean canAccess(B3Req oR, int nAccType, int nEntity, int nIX)
   throws Exception { return(canAccess(oR, nAccType, nEntity, nIX, true)); }

  //bAllowActor: should we check for act as mode?
  public boolean canAccess(B3Req oR, int nAccType, int nEntity, int nIX,
    boolean bAllowActor) throws Exception
    {
    if (B3Req.bVirgin) return(true); //special handling
    if (nIX < 0) nIX = getEntityIX(oR, nEntity); //the index given may predate the entity's controls
    // An entity absent from the matrix is open to everyone; only listed entities are restricted to
    // their roles.
    if (nIX < 0) return(true); //no control list exists...

    UserB3 oU = oR.getUserB3();
    //if actAs controls then switch the user object
    if (bAllowActor && oU.getActAs() != null) oU = oU.getActAs();
    oR.log4j("RoleStr for " + oU.getUid() + " " + oU.sRoleStr +
      " IX=" + nIX + " Entity=" + nEntity);
    //super-user can access everything
    if (oU.isSuperUser())
      return(true);

    //permission request is stored with a "-7000 offset"
    nAccType -= B3.klPermissionsBase;

    //If the entity does not match the given index, look it up again
    int nEntID = nEntIDs[nIX];
    // A stale index that points at a different entity is resolved again by ID.
    if (nEntID != nEntity) //missed
      {
      nIX = getEntityIX(oR, nEntity);
      if (nIX < 0) return(true); //no control list exists...
      nEntID = nEntIDs[nIX];
      }

    oR.log4j("Checking " + nEntity + " against " + nEntID + " nIX=" + nIX);

    //NOTE: we need to find **any** role that will grant
    //permission.
    int j = nEntOffs[nIX];
    int jMax = nEntOffs[nIX+1];
    for (; j < jMax; j++)
      {
      int nRB = nRoleBytes[j];
      // A role grants access only if its low byte holds every requested bit. Mask 3 is met by code
      // 7 but not by code 1. A mask of 0 matches any listed role the user holds.
      if ((nRB & nAccType) == nAccType &&
        oU.hasRole(nRB >> 8))
        {
        oR.log4j("OK.RB " + (nRB >> 8) + "/" + (nRB & 0xFF) + " nAccType=" +
          nAccType + "nIX=" + nIX + " Entity=" + nEntity);
        return(true);
        }
      }

    return(false); //no roles granted at this level
    }

  //for debug etc. -- try and print map.
  public String toString()
    {
    StringBuffer oSB = new StringBuffer("EntIDs=");
    for (int i=0, iMax=nEntIDs.length; i<iMax; i++)
      {
      if (i > 0) oSB.append(";");
      oSB.append(nEntIDs[i]+"");
      }
    oSB.append("\r\nEntOffs=");
    for (int i=0, iMax=nEntOffs.length; i<iMax; i++)
      {
      if (i > 0) oSB.append(";");
      oSB.append(nEntOffs[i]+"");
      }
    oSB.append("\r\nRoleBytes=");
    for (int i=0, iMax=nRoleBytes.length; i<iMax; i++)
      {
      if (i > 0) oSB.append(";");
      oSB.append((nRoleBytes[i] >> 8) + "");
      oSB.append("/" + (nRoleBytes[i] & 0xFF));
      }
    return(oSB + "");
    }

  //given a key string return the lock being asked for...
  public int getLockID(B3Req oR, String sKey) throws Exception
    {
    // Virgin mode and unknown keys both return -1.
    if (B3Req.bVirgin) return(-1);//vir: no locks

    //Start by [perhaps] loading the lock map
    HashMap oMap = (HashMap)Cache.fetch(oR, "Lock.Map");
    // Maps each lock's key value to its GEK ID string. The map is rebuilt after GdoSysLocks
    // changes.
    if (oMap == null) //reload!
      {
      oMap = new HashMap();
      ACT.Status oS = oR.getACT().viewItems(GdoSysLocks.class);
      if (!oS.isGOOD())
        throw CU.e("Lost GdoSysLocks table:" + oS.emitStatus());

      for (int i=0, iMax=oS.oItems.length; i<iMax; i++)
        {
        Item oItem = oS.oItems[i];
        oMap.put(oItem.getGekKeyValue(), oItem.getGekID() + "");
        }

      HashSet oDepSet = new HashSet();
      oDepSet.add(GdoSysLocks.class);
      Cache.store(oR, "Lock.Map", oMap, oDepSet);
	  }
	
	String sLockID = (String)oMap.get(sKey);
	
	oR.log4j("Lock " + sKey + " returned " + sLockID);
    if (sLockID == null) return(-1);

    return(Integer.parseInt(sLockID));
    }

  //return base roles.
  public int getUserRole() { return(nUserRole); }
  public int getAnonRole() { return(nAnonRole); }
  //return the anonymous user as a last resort (vs null)
  public GdoSysUsers getAnonUser() { return(oAnonUser); }
  }
