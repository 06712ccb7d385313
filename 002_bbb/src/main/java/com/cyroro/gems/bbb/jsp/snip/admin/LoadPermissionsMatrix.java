package com.cyroro.gems.bbb.jsp.snip.admin;

import com.cyroro.act.ACT;
import com.cyroro.act.Item;
import com.cyroro.gems.bbb.gdo.GdoSysRoles;
import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.htm.WigCheckBox;
import com.cyroro.gems.bbb.htm.WigHidden;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Emitter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.utl.CU;

import java.util.HashMap;

import org.json.JSONObject;

/*
Emits the permissions matrix rows, one per role, or in mode 3 fills a JSON object
with the link value of each role for one entity.
*/
public class LoadPermissionsMatrix implements GemsJSP
{
/**
 * The flag stays false, so this output is never marked cacheable.
 */
String sCacheKey;	boolean bCanCacheResult=false;
public boolean canCacheResult(){ return bCanCacheResult; }
public String getCacheKey(){ return sCacheKey; }


public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception
{ B3Req oR=(B3Req) oRP;
  GemsWriter out=oOut; oR.setGemsWriter(oOut);
  out.write("\r\n"+"<!-- Start GemsWriter output from com.cyroro.gems.bbb.jsp.snip.admin.LoadPermissionsMatrix ts=2010-Mar-11 00:31:57 -->\r\n");
  oR.gemsWrite("\r\n");
  oR.gemsWrite("\r\n");
  oR.gemsWrite("\r\n");
  oR.gemsWrite("\r\n");
  oR.gemsWrite("\r\n\r\n");

   //mode 3: sStr is the entity xid, oObj the optional field name
   String sXid="0"; //prevent bug of xid bleeding across objects
   String sFldName=null;
   if(oEC.nMode==3)
   { sXid=oEC.sStr; //the id of the entity whose role links are read
     sFldName=(String) oEC.oObj;
     // Cleared once read, so later users of this context do not see the field name as their
     // object.
     oEC.oObj=null; //KLUGE
   }



  String sSQL=

  //READ Role DEFINITIONS joining on LINK rows with parentID
  "select Rid, Name, Title, sl.ParID, sl.LinkType "
  +"from SysRoles sr "
  +"left join SysLinks sl on (sr.Rid = sl.KidID) and (sl.ParID = ?) "
  +"where ((sl.linktype is null) or ((sl.linktype >= 7000) and (sl.linktype <= 7999)))"
  ;

  ACT.Status oS;

  // Both modes walk this role list in RoleName order: one table row per role, or one JSON entry
  // per role.
  oS=oR.getACT().viewSelectedItems( GdoSysRoles.class, "RoleName asc");
  if(!oS.isGOOD()) throw CU.e("Roles load failed "+oS.emitStatus());
  Item[] oItems=oS.oItems;

  /*
  Emit the table data rows
  */
  Emitter oEmitCREATE=new Emitter() { public String emit(Object oObj, EmitContext oEC) throws Exception
  { B3Req oR=(B3Req) oEC.oR; 
    GdoSysRoles oGSR=(GdoSysRoles) oObj;
    StringBuffer oSB=new StringBuffer();

    oSB.append("\r\n"
        +"<tr>"
        );

        oSB.append(
          "<td>"
        +oR.addWidget(WigHidden.class,"name=Wig"+Widget.getNextID(),""+oGSR.getGekID(),null,null)
        +oGSR.getRoleName()
        +"</td>"
        +"<td>"+oGSR.getTitle()         +"</td>"
        );

        oSB.append(
            "<td class='align-center pm-crud' title=Create>"
          +oR.addWidget(WigCheckBox.class,"id=C",null,"title=create",null)
        +"</td>"
        +"<td class='align-center pm-crud' title=Read>"
          +oR.addWidget(WigCheckBox.class,"id=R",null,"title=read",null)
        +"</td>"
        +"<td class='align-center pm-crud' title=Update>"
          +oR.addWidget(WigCheckBox.class,"id=U",null,"title=update",null)
        +"</td>"
        +"<td class='align-center pm-crud' title=Delete>"
          +oR.addWidget(WigCheckBox.class,"id=D",null,"title=delete",null)
        +"</td>"
        +"<td class='align-center pm-lock hidden' colspan=4 title='Can use locked entity'>"
          +oR.addWidget(WigCheckBox.class,"id=L",null,"title='can use locked entity'",null)
          +"<span class=faint>Can&nbsp;use&nbsp;locked&nbsp;entity</span>"
        +"</td>"
      );
    oSB.append("</tr>");
    return oSB.toString(); //return <tr>....</tr>
  }};

  Emitter oEmitUPDATE=new Emitter()
  { public String emit(Object oObj, EmitContext oEC) throws Exception
    { B3Req oR=(B3Req) oEC.oR; 
      Item oItem=(Item) oObj;
      JSONObject oJO=(JSONObject) oEC.oObj;
      HashMap<String, ACT.Link> oMap= (HashMap<String, ACT.Link>) oEC.oObjs[0];
      ACT.Link oLink;
      int nValue=0;
      oLink=oMap.get(""+oItem.getGekID());
      if(oLink!=null) //value is the link type offset from 7000
        nValue=oLink.nWhy-7000;

      oJO.put(""+oItem.getGekID(),nValue);
      
      
      return ""; 
    }
  };

  if(oEC.nMode==3)
  { JSONObject oJO= new JSONObject();
    oEC=oR.getEmitContext(); 
    oEC.setObj(oJO);
    ACT.LinkReq oLR= new ACT.LinkReq(ACT.Variable.class, GdoSysRoles.class, ((short)0) ); 
    // parseInt throws NumberFormatException if the xid from oEC.sStr is not an integer.
    oLR.oLinks=oR.getLinks(oLR,new int[]{Integer.parseInt(sXid)},null); //roles LINKED to this entity
    if(!oS.isGOOD()) throw CU.e("Links read failed:"+oS.emitStatus());
    
    HashMap<String, ACT.Link> oMap= new HashMap<String, ACT.Link>();
    for(int i=0, iMax=oLR.oLinks.length; i<iMax; i++) /* FIRST, make a map of KID IDs-to-ACT.Links rows for the ACT.Link rows that match the field name */
    { ACT.Link oLink=oLR.oLinks[i];
      boolean bMatch=false;
      // Note: EITHER rule matches:
      // 1.) sFldName==null & oLink.sStrKey==null
      // 2.) sFldName.equals(oLink.sStrKey)
      if (sFldName==null && oLink.sStrKey==null) bMatch=true;
      if (sFldName!=null && sFldName.equals(oLink.sStrKey)) bMatch=true;
      if(bMatch)
      { /* Add the match to an HM value table ... */
        // Keyed by child id as a string to match ""+getGekID() in oEmitUPDATE. A later link for
        // the same role replaces an earlier one.
        oMap.put(
          ((Integer)(oLink.nChild)).toString() /*  the RoleID */
          ,oLink 
        ); 
      }
    } /* for each link */
    //second, iterate the roles list and put each role's value into oJO
    oR.emitArray(oItems,oEmitUPDATE,oEC.setObjs(new Object[]{oMap}) );
    // "xid" is added after the numeric role-id keys. In mode 3 nothing is written to the page.
    oJO.put("xid",sXid);
    return;
  }

    oR.gemsWrite("\r\n"
+"<tr>"+"\r\n"
+"  "+"<td class=head>Role Name"+"</td>"+"\r\n"
+"  "+"<td class=head>Role Title"+"</td>"+"\r\n"
    
+"  "+"<td class=head>Create"+"</td>"+"\r\n"
+"  "+"<td class=head>Read"+"</td>"+"\r\n"
+"  "+"<td class=head>Update"+"</td>"+"\r\n"
+"  "+"<td class=head>Delete"+"</td>"+"\r\n"
+"</tr>"+"\r\n"
);
  oR.getGemsWriter().print( oR.emitArray(oItems,oEmitCREATE,oR.getEmitContext())  );
      oR.gemsWrite("\r\n"
);
  oR.gemsWrite("\r\n<!-- End GemsWriter output from com.cyroro.gems.bbb.jsp.snip.admin.LoadPermissionsMatrix ts=2010-Mar-11 00:31:57 -->\r\n");
}
}
