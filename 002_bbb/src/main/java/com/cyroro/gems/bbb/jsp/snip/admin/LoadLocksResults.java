package com.cyroro.gems.bbb.jsp.snip.admin;

import com.cyroro.act.ACT;
import com.cyroro.act.Item;
import com.cyroro.bbb.bdo.Hunk;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.gdo.GdoSysLocks;
import com.cyroro.gems.bbb.gdo.GdoSysRoles;
import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.gdo.ItemField;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.App;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Emitter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.server.Router;
import com.cyroro.gems.utl.CU;

import java.util.ArrayList;
import java.util.HashMap;

/* 
Lists the lock entities of one lock type, with links to create or remove locks.

Inputs:
EC.sStr = The Lock Type: one of {"snip", "other", "page", "app"}. 
*/
public class LoadLocksResults implements GemsJSP
{
/**
 * The flag stays false here, so this output is never marked cacheable, and sCacheKey is never set
 * in this file.
 */
String sCacheKey;	boolean bCanCacheResult=false;
public boolean canCacheResult(){ return bCanCacheResult; }
public String getCacheKey(){ return sCacheKey; }


public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception
{ B3Req oR=(B3Req) oRP;
  GemsWriter out=oOut; oR.setGemsWriter(oOut);
  out.write("\r\n"+"<!-- S.G.O com.cyroro.gems.bbb.jsp.snip.admin.LoadLocksResults ts=2010-Mar-20 08:12:10 CanCache="+bCanCacheResult+" -->\r\n");
  long mClockIn= System.currentTimeMillis();

  try
  { oR.gemsWrite("\r\n");


    
    String sLockType=oEC.sStr; // <=== INPUT
    
    Emitter oEmit=null; //emits one row for each element of oObjs
    Object[] oObjs=null; //array of LINE objects emitted with oEmit below 
    
    String sPrefix=""; //used to restrict rows read from GdoSysLocks.
    String sFirstRow=""; //used as the first row for some emitters
    
    /* 
    Some locks have special line-item text for creating new lock rows. That text is emitted BEFORE 
    all lines emitted using the oEmit emitter. 
    */

    Emitter oEmitTable=new Emitter() /* LINE Emitter: One [].
    Emits a row for a lock target with a create or remove link.
    */
    { public String emit(Object oObj, EmitContext oEC) throws Exception
      { B3Req oR=(B3Req) oEC.oR;
        StringBuffer oSB=new StringBuffer(1024);
        String[] oStrs=(String[])oObj;

        //oStrs has three elements ...
        String sStr=oStrs[0]; //Lock value, like a snip path or a page name. 
        String sClass=oStrs[1]; //Description: the object class name or a title.
        String sPref=oStrs[2]; //lock type and prefix: "snip", "page" or "app"
        
        oSB.append("<tr><td>"); oSB.append(sClass); oSB.append("</td>"); //Lock Description
        oSB.append("<td>"); oSB.append(sPref+"."); oSB.append("</td>"); //Lock prefix
        oSB.append("<td>"); oSB.append(sStr); oSB.append("</td>"); //Lock value

        oSB.append("<td>");

        // Snip values are class paths, so "admin/Foo" becomes "admin.Foo" and is looked up as
        // "snip.admin.Foo".
        String sKey=sStr.replace('/','.');
        // oEC.oMap is the map built from the lock rows below (name to id, id to id or
        // "removeable"). A null result means no lock row has this name.
        String sLid=(String) oEC.oMap.get(sPref+"."+sKey); //lock id, if the lock exists
        if(sLid==null) //no, create a lock
        { //Make a lock <a href>
          // These values go into double-quoted script strings inside a single-quoted onClick
          // attribute, so they must hold neither quote character.
          String sParmStr="this,\""+sPref+"."+sKey+"\",\""+sClass+"\""; //be careful editing this
          if(oR.getCanEdit()) oSB.append("<a href=# onClick='return BBB.createLock("+sParmStr+");'>");
          else                oSB.append("<a href=# onClick='return BBB.demoMessage();'>");
          oSB.append("Create&nbsp;lock");
        }
        else //lock exists ...
            if(oEC.oMap.get(sLid).equals(sLid)) //yes, linked to a role
            {  oSB.append("<span title='Used in Permission'>Assigned</span>");
            }
            else //no, the lock can be removed
            {  //remove a lock ...
               String sParmStr="this,\""+sKey+"\",\""+sLid+"\"";
               if(oR.getCanEdit()) oSB.append("<a href=# onClick='return BBB.removeLock("+sParmStr+");'>");
               else                oSB.append("<a href=# onClick='return BBB.demoMessage();'>");
               oSB.append("REMOVE&nbsp;LOCK");
            }
        oSB.append("</a>");
        oSB.append("</td>");  
        oSB.append("</tr>");  
        return oSB.toString(); //return <tr>....</tr>
      }
    };

    Emitter oEmitOther=new Emitter() /* LINE Emitter: One [] or NULL.
    For making a lock without a known target (other than a lock prefix). 
    Emits a line-item for making a lock "other" row.
    @oObj [strings[2]{lockname, desc}] or NULL
    */
    { public String emit(Object oObj, EmitContext oEC) throws Exception
      { B3Req oR=(B3Req) oEC.oR;
        // These lookups run on every call, so a missing model or field fails the whole page, not
        // one row.
        GdoItemModel oIM=(GdoItemModel) oR.fetch(GdoItemModel.class,"GdoSysLocks"); if(oIM==null) throw CU.e("Could not locate Item model GdoSysLocks");
        ItemField oNameIF=ItemField.findItemField(oIM,"LockName"); if(oNameIF==null) throw CU.e("Could not locate GdoSysLocks LockName");
        ItemField oDescIF=ItemField.findItemField(oIM,"Desc"); if(oDescIF==null) throw CU.e("Could not locate GdoSysLocks Desc");
        StringBuffer oSB=new StringBuffer(1024);

        // A null oObj gives the blank entry row. It uses no map entries, so it can be built before
        // oEC.oMap is set.
        if(oObj==null) //Make empty other row for typing in a new lock.
        { oSB.append("<tr><td class=align-top>");
          Hunk oH=oDescIF.getEditHunk(); oSB.append(
            oH.emit(oR,oEC,oIM,null,null,"dt.EditPlainStd"));
            // Taken right after the description hunk emits, as sWigID1 is after the name hunk; the
            // call at 136 passes them as name, then description.
            String sWigID0=Widget.makeID( "Wig", -1);

            oSB.append("</td><td class=align-top>");
            oSB.append("other.");
          oSB.append("</td><td class=align-top>"); 
          oH=oNameIF.getEditHunk(); oSB.append(
            oH.emit(oR,oEC,oIM,null,null,"dt.EditPlainStd"));
            String sWigID1=Widget.makeID( "Wig", -1);

            oSB.append("</td>");
          oSB.append("<td>");
          String sParmStr="this"+",\""+sWigID1+"\",\""+sWigID0+"\""; //ids of the name and description widgets
          if(oR.getCanEdit()) oSB.append("<a href=# onClick='return BBB.createOtherLock("+sParmStr+");'>");
          else                oSB.append("<a href=# onClick='return BBB.demoMessage();'>");
          oSB.append("Create&nbsp;lock");
          oSB.append("</a>");
          oSB.append("</td>");  
          oSB.append("</tr>");  
          return oSB.toString(); //return <tr>....</tr>
        } 

        //Existing other lock: [lockname, desc]    
        String[] oStrs=(String[])oObj;

        //oStrs has two elements ...
        String sStr=oStrs[0]; //Lock value: the lock name without the "other." prefix. 
        String sTitle=oStrs[1]; //The lock description.
        
        oSB.append("<tr><td>"); oSB.append(CU.escHtml(sTitle)); oSB.append("</td>"); //Lock Description
        oSB.append("<td>"); oSB.append("other."); oSB.append("</td>"); //Lock prefix
        oSB.append("<td>"); oSB.append(CU.escHtml(sStr)); oSB.append("</td>"); //Lock value
        oSB.append("<td>");

        // This key is the short name without "other.", which the loop after the lock read adds to
        // the same map.
        String sLid=(String) oEC.oMap.get(sStr); //lock id
        if(oEC.oMap.get(sLid).equals(sLid)) //yes, linked to a role
        {  oSB.append("<span title='Used in Permission'>Assigned</span>");
        }
        else //no, the lock can be removed
        {  //remove a lock ...
           // Backslashes are doubled before quotes are escaped, so the backslashes added for
           // quotes are not doubled again. The result is then HTML-escaped for the attribute.
           String sParmStr="this,\""+CU.escHtml(sStr.replace("\\","\\\\").replace("\"","\\\""))+"\",\""+sLid+"\""; //a script string in the attribute
           if(oR.getCanEdit()) oSB.append("<a href=# onClick='return BBB.removeLock("+sParmStr+");'>");
           else                oSB.append("<a href=# onClick='return BBB.demoMessage();'>");
           oSB.append("REMOVE&nbsp;LOCK");
        }

        oSB.append("</a>");
        oSB.append("</td>");  
        oSB.append("</tr>");  
        return oSB.toString(); //return <tr>....</tr>

      }
    };

    if(sLockType.equals("snip"))
    { oEmit=oEmitTable;
      // A SQL LIKE pattern, where "%" matches any rest of the lock name.
      sPrefix="snip.%";
      ArrayList<String[]> oLst=new ArrayList<String[]>();
      Emitter oEmitZip=new Emitter() /* @oObj is a matched GemsJSP class instance */
      { public String emit(Object oObj, EmitContext oEC) throws Exception
        { oEC.oLst.add(new String[]{ oEC.oM.group(2), oObj.getClass().getName(), "snip" }); 
          return "";
        }
      };
      EmitContext oLstEC= (new EmitContext()).set(oLst);


      App[] oApps=oR.getCust().getApps();
      //Search only the customer apps' class locations
      StringBuffer oSB=new StringBuffer(); 
      // App class locations are joined with ";". Apps without an AppClassLoc parm are skipped.
      for(App oApp:oApps)
      { String sClassDir=oApp.getParm("AppClassLoc");
        if(sClassDir!=null)
        {  if(oSB.length()>0) oSB.append(";");
           oSB.append(sClassDir);
        }
      }
      String sClassDirs=oSB.toString();
      // With no class locations there is nothing to scan, and the table shows only its header.
      if(sClassDirs.length()==0) oObjs=new Object[0]; //kludge ...
      else
      { oR.matchClasses(sClassDirs, oEmitZip, oLstEC, GemsJSP.class, "(.+/jsp/snip/(.+))\\.class");
        oObjs=oLst.toArray(new Object[oLst.size()]);
      }
    }
    else
    if(sLockType.equals("other"))
    { sPrefix="other.%"; //kludge ...
      oEmit=oEmitOther;
      // Built with the request's emit context, before the lock map exists. It is written ahead of
      // all lock rows at 299.
      sFirstRow=oEmitOther.emit(null,oR.getEmitContext()); //emit a single row for creating a new lock (only other has this)
      //oObjs is set below from the lock rows ...
    }
    else
    if(sLockType.equals("page"))
    { oEmit=oEmitTable;
      sPrefix="page.%"; 
      App[] oApps=oR.getCust().getApps(); //get CUSTOMER app set!!!
      ArrayList<String[]> oLst=new ArrayList<String[]>();
      for(int i=0,iMax=oApps.length;i<iMax;i++)
      { App oApp=oApps[i];
        Page[] oPages= oApp.getPages();
        String sApp=oApp.getName().toLowerCase();
        for(int j=0,jMax=oPages.length;j<jMax;j++)
        { Page oPage=oPages[j];
          String[] oPageRec=new String[3];
          // The value is the lower-cased app name plus the page name, so "Shop" and page "Cart"
          // give "shop.Cart" and map key "page.shop.Cart".
          oPageRec[0]=sApp+"."+oPage.getName();
          oPageRec[1]=oPage.getTitle(); 
            if(oPageRec[1]==null) oPageRec[1]="title:"+oPage.getName();
          oPageRec[2]="page";
          oLst.add(oPageRec);
        }
      }
      oObjs=oLst.toArray(new Object[oLst.size()]);
    }
    else
    if(sLockType.equals("app"))
    { oEmit=oEmitTable;
      sPrefix="app.%";
      App[] oApps=oR.getCust().getApps();
      ArrayList<String[]> oLst=new ArrayList<String[]>();
      for(int i=0,iMax=oApps.length;i<iMax;i++)
      { App oApp=oApps[i];
        String[] oAppRec=new String[3];
        oAppRec[0]=oApp.getName(); 
        oAppRec[1]=oApp.getTitle(); if(oAppRec[1]==null) oAppRec[1]="title:"+oApp.getName();
        oAppRec[2]="app";
        oLst.add(oAppRec);
      }
      oObjs=oLst.toArray(new Object[oLst.size()]);
    }
    else
    if(sLockType.equals("snip"));
    else
    { oR.gemsWrite("<div class=alert>"
              +"Lock type <b>"+sLockType+"</b> not implemented"
              +"</div>"
      );
      // The finally block still writes the end marker after this early return.
      return;
    } 

    // READ all of the GdoSysLocks (filtered) and left join their links to SysRoles.
    String[][] sLikes= { { "LockName", sPrefix } };
    // Reads only lock rows whose LockName matches sPrefix, in ascending name order.
    ACT.Status oS=oR.getACT().viewSelectedItems(GdoSysLocks.class,sLikes,"LockName asc"); 
    if(!oS.isGOOD()) throw CU.e("Bad lock load "+oS.emitStatus());
    // Kept here because oS is replaced by the join result two lines down.
    Item[] oItems=oS.oItems; //used below when case is "other"
    ACT.LinkReq oLR=new ACT.LinkReq(ACT.Variable.class,GdoSysRoles.class,( (short) 0));
    // oJoins holds one entry per lock row, and oChild is null when no role is linked to that lock.
    oS=oR.getACT().leftJoin(oLR, oS.oItems, null,  7016);
    if(!oS.isGOOD()) throw CU.e("Items join failed:"+oS.emitStatus());

    HashMap oMap;

    // Both kinds of key share one map. An emitter marks a lock as assigned when map.get(id) equals
    // the id itself.
    oMap=new HashMap(); //lock name -> lock id; lock id -> lock id when linked to a role, else "removeable"
    for(int i=0,iMax=oS.oJoins.length;i<iMax;i++)
    { ACT.Join oJ=oS.oJoins[i];
      oMap.put(oJ.oParent.getGekKeyValue(),""+oJ.oParent.getGekID());
      if(oJ.oChild==null) oMap.put(""+oJ.oParent.getGekID(),"removeable");
      else oMap.put(""+oJ.oParent.getGekID(),""+oJ.oParent.getGekID());
    }
    // The same map object is shared, so entries added after this line are still seen when the rows
    // are emitted at 299.
    oEC.set(oMap);    

    if(sLockType.equals("other")) //GdoSysLocks table is READ above; set oObjs here ...
    { Object[] oOs=new Object[oItems.length];
      for(int i=0,iMax=oItems.length;i<iMax;i++)
      { GdoSysLocks oLock=(GdoSysLocks) oItems[i];
        String[] sStrs=new String[2];
        // The LIKE filter "other.%" is what makes every name here start with "other.", so the
        // substring cannot go out of range.
        sStrs[0]=oLock.getLockName().substring("other.".length()); //remove prefix from lock name 
        sStrs[1]=oLock.getDesc(); //lock description;
        oMap.put(sStrs[0],""+oLock.getGekID()); //short lock name -> lock id
        oOs[i]=sStrs;
      }
      oObjs=oOs;
    }
    
    oR.gemsWrite("\r\n"+"<h4>Locks Entities for LockType=");
        oR.getGemsWriter().print( sLockType.toUpperCase()  );
        oR.gemsWrite("</h4>\r\n"+"<table class=standard>\r\n"+"  "+"<tr>"+"<td class=head>Description"+"</td>"+"<td class=head>Prefix"+"</td>"+"<td class=head>Value"+"</td>"+"<td class=head>Action"+"</td>"+"</tr>\r\n"+"  ");
     oR.getGemsWriter().print( sFirstRow+oR.emitArray(oObjs, oEmit, oEC)  );
        oR.gemsWrite("\r\n"+"</table>\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n");
    return;    
  }
  finally
  { long mDuration= System.currentTimeMillis()-mClockIn;
    oR.gemsWrite("\r\n"+"<!-- E.G.O com.cyroro.gems.bbb.jsp.snip.admin.LoadLocksResults ta="+Router.execTime(mDuration)+" ts=2010-Mar-20 08:12:10 CanCache="+bCanCacheResult+" -->");
  }

}
}
