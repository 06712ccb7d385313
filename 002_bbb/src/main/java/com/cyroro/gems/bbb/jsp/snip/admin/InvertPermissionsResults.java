/*
 * Renders a table of permission join results grouped in one of four modes: role, user, group or
 * entity. The mode string and an array of ACT.Join are read from the request's current emit
 * context. An empty array or an unknown mode writes an alert and returns without a table.
 * Otherwise a row emitter and a slash-separated header list are chosen by mode. The context's
 * object is set to the entity-cell emitter, and each row emitter calls that emitter for the
 * permission cells, passing oEC.set(6) or oEC.set(7). Row emitters remember the previous row's IDs
 * so that repeated names are blanked, which groups visually only when consecutive joins share
 * those IDs.
 */
package com.cyroro.gems.bbb.jsp.snip.admin;

import com.cyroro.act.ACT;
import com.cyroro.act.Item;
import com.cyroro.gems.bbb.gdo.GdoSysGroups;
import com.cyroro.gems.bbb.gdo.GdoSysRoles;
import com.cyroro.gems.bbb.gdo.GdoSysUsers;
import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Emitter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.utl.CU;

public class InvertPermissionsResults implements GemsJSP
{
  String sCacheKey; 
  boolean bCanCacheResult = false;

  public boolean canCacheResult() { return bCanCacheResult; }
  public String getCacheKey() { return sCacheKey; }

  public void gen( Req oRP, Page oP, GemsWriter oOut, EmitContext oEC )
    throws Exception
  {
    B3Req  oR = ( B3Req )oRP;
    GemsWriter out = oOut;
    
    oR.setGemsWriter( oOut ); 
    out.write(
            "\r\n"
          + "<!-- Start GemsWriter output from "
          + "com.cyroro.gems.bbb.jsp.snip.admin.InvertPermissionsResults ts=2010-Mar-08 16:32:04 "
          + "-->\r\n" );
    oR.gemsWrite( 
            "\r\n"
          + "\r\n"
          + "\r\n"
          + "\r\n"
          + "\r\n"
          + "\r\n"
          + "\r\n" );


// Replaces the passed-in context with the request's current one. The parameter's original value is
// discarded, and sStr and oObj below come from this context.
oEC = oR.getEmitContext(); // refresh with current values
    oR.gemsWrite( 
            "\r\n"
          + "\r\n"
          + "<p />\r\n"
          + "<h4>Inverted Object Results - by " );

String sMode = oEC.sStr;
    oR.getGemsWriter().print( sMode ); 
    oR.gemsWrite( 
            " " );
    oR.gemsWrite( 
            "</h4>\r\n"
          + "\r\n" );

// Cast without a check, so oObj must hold an ACT.Join array.
ACT.Join[] oJoins = (ACT.Join[])oEC.oObj;

// Splits an optional width off a header name. "RoleTitle.40" becomes a head cell with width=40%
// and text RoleTitle, while names without a dot get no width.
Emitter oEmitHead = new Emitter()
 {
  public String emit( Object oObj, EmitContext oEC )
     throws Exception
  {
   StringBuffer oSB = new StringBuffer( 256 );
   String        sStr  = (String)oObj;
   String        sWidth = "";
   // The test uses nIX>0, so a dot in the first position is not treated as a width separator.
   int nIX = sStr.indexOf(".");
   if ( nIX>0 )
    {
     sWidth = "width=" + sStr.substring(nIX+1) + "%";
     sStr = sStr.substring(0,nIX);
    }

   oSB.append( "<td "+sWidth+" class=head>" );
   oSB.append( sStr );
   oSB.append( "</td>" );
   return oSB.toString();
  } 
};

// emits the entity and linktype detail cells for every mode
Emitter oEmitEntity = new Emitter()
 {
  public String emit( Object oObj, EmitContext oEC )
     throws Exception
  { 
   // The tooltip shows the parent's ID and item title plus ".key" when the link has a string key.
   // The visible entity cells depend on the mode tested below.
   B3Req  oR = (B3Req)oEC.oR;

   StringBuffer oSB = new StringBuffer( 1024 );
   ACT.Join oJ = (ACT.Join) oObj;
   ACT.Link oL = oJ.oLink;
   // sFld is ".key" or empty and is appended to the parent key value only in mode 6.
   String sFld = "";
   if ( oL != null && oL.sStrKey != null )
    {
     sFld = "." + oL.sStrKey;
    }
   oSB.append( "<td title='" );
   oSB.append( ""+oJ.oParent.getGekID() );  
   oSB.append( ":" );
   oSB.append( oR.getItemTitle(oJ.oParent) );  
   if ( oL.sStrKey!=null )
    {
     oSB.append( "." );
     oSB.append( oL.sStrKey );
    }
   oSB.append( "'>" );

   // mode 6 prints the entity cells, any other mode leaves them blank
   oSB.append( ( oEC.nMode==6 ) ? oJ.sType : "&nbsp;" );
   oSB.append( "</td><td>" );
   oSB.append( ( oEC.nMode==6 ) 
                 ? oJ.oParent.getGekKeyValue()  + sFld
                 : "&nbsp;" );
   oSB.append( "</td><td title='linktype=" );
   // A link value of 7016 is labelled in the tooltip as a locked component and gets a single
   // checked CanUse box.
   int nVal = oJ.oLink.nWhy;
   oSB.append( ""+nVal ); 
   if ( nVal==7016 ) oSB.append(":Locked component can be accessed");

   oSB.append( "'>" );

   if ( nVal==7016 )
   oSB.append( "<input type=checkbox onClick='return false;' checked>&nbsp;CanUse" );
   else
    {
     // Any other value has 7000 subtracted and its low four bits drive the four read-only boxes
     // under the C R U D heading. For example, 7005 gives 5, bits 1 and 4, so the first and third
     // boxes are checked.
     nVal -= 7000;
     oSB.append( "<input type=checkbox onClick='return false;' " + (((nVal&1)==1)?"checked":"") + ">" );
     oSB.append( "<input type=checkbox onClick='return false;' " + (((nVal&2)==2)?"checked":"") + ">" );
     oSB.append( "<input type=checkbox onClick='return false;' " + (((nVal&4)==4)?"checked":"") + ">" );
     oSB.append( "<input type=checkbox onClick='return false;' " + (((nVal&8)==8)?"checked":"") + ">" );
     oSB.append( "</td>" );
    }
   return oSB.toString();
  } 
};

// for role mode
Emitter oEmitRole = new Emitter()
 {
  // Kept between calls within this render. The emitter is created inside gen, so the value starts
  // at 0 on each render.
  int nPrevRid = 0;

  public String emit( Object oObj, EmitContext oEC )
     throws Exception
  { 
   B3Req  oR = (B3Req)oEC.oR;
   StringBuffer oSB = new StringBuffer( 1024 );
   ACT.Join oJ = (ACT.Join)oObj;
   GdoSysRoles oRole = (GdoSysRoles)oJ.oChild;
   int nRid = oRole.getGekID();
   String sTitle = oRole.getTitle();
   String sTitle2 = sTitle;
   // Quotes become spaces because the title goes into a single-quoted attribute. sTitle2 keeps the
   // original text for display and is cut to 30 characters plus "..." when longer than 32, so a
   // 33-character title is shortened.
   sTitle  = sTitle.replace('\'',' ');
   if ( sTitle2.length()>32 ) sTitle2 = sTitle2.substring(0,30) + "...";

   oSB.append( "\r\n<tr><td title='Rid=" );
   oSB.append( ""+nRid );  
   oSB.append( "'>" );

   oSB.append( (nPrevRid!=nRid) ? oRole.getRoleName() : "&nbsp;" );
   oSB.append( "</td><td title='" );
   oSB.append( sTitle );  
   oSB.append( "'>" );
   oSB.append( (nPrevRid!=nRid) ? sTitle2 : "&nbsp;" );
 
   oSB.append( "</td>" );

   // oEC.oObj is the entity-cell emitter set before the table is written. oEC.set(6) supplies the
   // value that emitter compares nMode with, so entity cells are printed on every row.
   Emitter oEmit = (Emitter)oEC.oObj;
   oSB.append( oEmit.emit(oJ,oEC.set(6)) );
   oSB.append( "</tr>" );
 
   nPrevRid = nRid;

   return oSB.toString();
  } 
};


// for Group mode
Emitter oEmitGroup = new Emitter()
 {
  int nPrevGid = 0;
  int nPrevRid = 0;

  public String emit( Object oObj, EmitContext oEC )
     throws Exception
  { 
   B3Req  oR = (B3Req)oEC.oR;
   ACT.Join oJ = (ACT.Join)oObj;
   // oJ.oObj is expected to be an Object[] with the group at index 1, and with the user at index 0
   // where users are needed.
   Object[] oObjs = (Object[])oJ.oObj;
   GdoSysGroups oGrp = (GdoSysGroups)oObjs[1];
   GdoSysRoles oRol = (GdoSysRoles)oJ.oChild;
   
   StringBuffer oSB = new StringBuffer( 1024 );
   int nRid = oRol.getGekID();
   int nGid = oGrp.getGekID();

   oSB.append( "\r\n<tr><td title='" );

   oSB.append( "Gid=" + nGid );  
   oSB.append( "'>" );

   oSB.append( (nPrevGid!=nGid) ? oGrp.getGroupName() : "&nbsp;" );
   oSB.append( "</td><td>" );
   oSB.append( (nPrevGid!=nGid) ? oGrp.getTitle() : "&nbsp;" );

   // A new group resets the remembered role, so the first role under each group always shows its
   // name. For example, group 5 with role 9 followed by group 6 with role 9 prints the role name
   // twice.
   if ( nGid!=nPrevGid ) nPrevRid=0;
   oSB.append( "</td><td title='" );
   oSB.append( nRid + ":" + oRol.getTitle().replace('\'',' '));  
   oSB.append( "'>" );

   oSB.append( (nPrevRid!=nRid) ? oRol.getRoleName() : "&nbsp;" );
 
   oSB.append( "</td>" );

   Emitter oEmit = (Emitter)oEC.oObj;
   oSB.append( oEmit.emit(oJ,oEC.set(6)) );
   oSB.append( "</tr>" );
 
   nPrevRid = nRid;
   nPrevGid = nGid;

   return oSB.toString();
  } 
};


// for User mode
Emitter oEmitUser = new Emitter()
 {
  int nPrevUid = 0;
  int nPrevGid = 0;
  int nPrevRid = 0;

  public String emit( Object oObj, EmitContext oEC )
     throws Exception
  { 
   B3Req  oR = (B3Req)oEC.oR;
   ACT.Join oJ = (ACT.Join)oObj;
   Object[] oObjs = (Object[])oJ.oObj;
   GdoSysUsers  oUsr = (GdoSysUsers)oObjs[0];
   GdoSysGroups oGrp = (GdoSysGroups)oObjs[1];
   GdoSysRoles  oRol = (GdoSysRoles)oJ.oChild;
   
   
   int nUid = oUsr.getGekID();
   int nRid = oRol.getGekID();
   int nGid = oGrp.getGekID();

   StringBuffer oSB = new StringBuffer( 1024 );

   oSB.append( "\r\n<tr><td title='" );

   oSB.append( "Uid=" + nUid + " UserID=" + oUsr.getUserid() );  
   oSB.append( "'>" );

   // Names are HTML-escaped, and only the first row of each user shows them.
   oSB.append( (nPrevUid!=nUid) ? CU.escHtml(oUsr.getFirstName())+"&nbsp;"+CU.escHtml(oUsr.getLastName()) : "&nbsp;" );
   oSB.append( "</td>" );

   // Resets cascade from user to group and from group to role, so a change at a higher level
   // always re-shows the lower names.
   if ( nUid!=nPrevUid ) nPrevGid=0;
   oSB.append( "<td title='" );
   oSB.append( nGid + ":" + oGrp.getTitle().replace('\'',' '));  
   oSB.append( "'>" );
   oSB.append( (nPrevGid!=nGid) ? oGrp.getGroupName() : "&nbsp;" );

   oSB.append( "</td>" );
   if ( nGid!=nPrevGid ) nPrevRid=0;
   oSB.append( "<td title='" );
   oSB.append( nRid + ":" + oRol.getTitle().replace('\'',' '));  
   oSB.append( "'>" );

   oSB.append( (nPrevRid!=nRid) ? oRol.getRoleName() : "&nbsp;" );
   oSB.append( "</td>" );

   Emitter oEmit = (Emitter)oEC.oObj;
   oSB.append( oEmit.emit(oJ,oEC.set(6)) );

   oSB.append( "</tr>" );
 
   nPrevRid = nRid;
   nPrevGid = nGid;
   nPrevUid = nUid;

   return oSB.toString();
  } 
};



// for entity mode
Emitter oEmitByEntity = new Emitter()
 {
  int nPrevXid = 0;
  int nPrevUid = 0;
  int nPrevGid = 0;
  int nPrevRid = 0;
  String sPrevStrKey = null;
  
  public String emit( Object oObj, EmitContext oEC )
     throws Exception
  { 
   B3Req  oR = (B3Req)oEC.oR;
   StringBuffer oSB = new StringBuffer( 1024 );
   ACT.Join oJoin = (ACT.Join)oObj;
   Object[]      oObjs = (Object[])oJoin.oObj;
   Item     oPar  = oJoin.oParent;
   ACT.Link oL = oJoin.oLink;


   GdoSysUsers   oUsr = (GdoSysUsers)oObjs[0];
   GdoSysGroups  oGrp = (GdoSysGroups)oObjs[1];
   GdoSysRoles   oRol = (GdoSysRoles)oJoin.oChild;
   
   int nXid = oPar.getGekID();
   int nUid = oUsr.getGekID();
   int nGid = oGrp.getGekID();
   int nRid = oRol.getGekID();

   oSB.append( "\r\n<tr>" );

   Emitter oEmit = (Emitter)oEC.oObj; // do linktype details
   boolean bNew = false;
   // A row starts a new entity when the parent ID changes or the link's string key differs from
   // the previous one. Both comparisons are needed so that a change between null and non-null
   // counts, for example "a" followed by null.
   if ( nPrevXid != nXid ) bNew = true;
   else
    {
     if ( sPrevStrKey!=null && !sPrevStrKey.equals(oL.sStrKey) ) bNew = true; 
     if ( oL.sStrKey  !=null && !oL.sStrKey.equals(sPrevStrKey) ) bNew = true; 
    } 
   // Mode 6 prints the entity cells and mode 7 blanks them. These cells come first in this mode,
   // which matches the header order chosen below.
   oSB.append( oEmit.emit(oJoin,oEC.set(bNew?6:7)) );

   oSB.append( "<td title='" );

   oSB.append( "Uid=" + nUid + " UserID=" + oUsr.getUserid() );  
   oSB.append( "'>" );

   oSB.append( (nPrevUid!=nUid) ? CU.escHtml(oUsr.getFirstName())+"&nbsp;"+CU.escHtml(oUsr.getLastName()) : "&nbsp;" );
   oSB.append( "</td>" );

   if ( nUid!=nPrevUid ) nPrevGid=0;
   oSB.append( "<td title='" );
   oSB.append( nGid + ":" + oGrp.getTitle().replace('\'',' ') );  
   oSB.append( "'>" );
   oSB.append( (nPrevGid!=nGid) ? oGrp.getGroupName() : "&nbsp;" );

   oSB.append( "</td>" );
   if ( nGid!=nPrevGid ) nPrevRid=0;
   oSB.append( "<td title='" );
   oSB.append( nRid + ":" + oRol.getTitle().replace('\'',' '));  
   oSB.append( "'>" );

   oSB.append( (nPrevRid!=nRid) ? oRol.getRoleName() : "&nbsp;" );
   oSB.append( "</td>" );


   oSB.append( "</tr>" );
 
   nPrevRid = nRid;
   nPrevGid = nGid;
   nPrevUid = nUid;
   nPrevXid = nXid;
   // Saved after the row is built so that the comparisons above see the previous row's values.
   sPrevStrKey = oL.sStrKey;

   return oSB.toString();
  } 
};

// Checked before any header is written, so an empty result gives only the alert.
if ( oJoins.length==0 )
 {
  oR.gemsWrite( "<div class=standard><span class=alert>No entities found</span></div>" );
  return;
 }

Emitter oEmit = null;
String[] sHead = {"?"};
if ( sMode.equals( "role" ) )
 {
  oEmit = oEmitRole;
  sHead = "RoleName/RoleTitle.40/PermType/EntityName/C&nbsp;R&nbsp;U&nbsp;D".split("/");
 }
else
if ( sMode.equals( "user" ) )
 {
  oEmit = oEmitUser;
  sHead = "UserName/GroupName/RoleName/PermType/EntityName/C&nbsp;R&nbsp;U&nbsp;D".split("/");
 } 
else

 if ( sMode.equals( "group" ) )
 {
  oEmit = oEmitGroup;
  sHead = "GroupName/GroupTitle/RoleName/PermType/EntityName/C&nbsp;R&nbsp;U&nbsp;D".split("/");
 }
else

 if ( sMode.equals( "entity" ) )
 {
  oEmit = oEmitByEntity;
  sHead = "PermType/EntityName/C&nbsp;R&nbsp;U&nbsp;D/UserName/GroupName/RoleName".split("/");
 }

 else
  {
   oR.gemsWrite( "<div class=standard><span class=alert>" + "Mode "+sMode+" unknown" + "</span></div>" );
   return;
  }


// Must run before emitArray, because every row emitter takes its permission-cell emitter from
// oEC.oObj.
oEC.setObj( oEmitEntity ); // do linktype details
    oR.gemsWrite( 
            "\r\n"
          + "<table class=standard>\r\n"
          + "  " );
    oR.gemsWrite( 
            "<tr>\r\n"
          + "    " );
    // Each header string goes through oEmitHead, so width suffixes such as ".40" turn into cell
    // widths.
    oR.getGemsWriter().print( oR.emitArray(sHead,oEmitHead,oEC) ); 
    oR.gemsWrite( 
            "\r\n"
          + "  " );
    oR.gemsWrite( 
            "</tr>\r\n"
          + "  " );
    // Rows are emitted in array order, and blanking of repeated names relies on that order.
    oR.getGemsWriter().print( oR.emitArray(oJoins,oEmit,oEC) ); 
    oR.gemsWrite( 
            "\r\n"
          + "</table>\r\n"
          + "<span class=faint>Holding mouse over cell will display more details where available" );
    oR.gemsWrite( 
            "</span>\r\n"
          + "\r\n"
          + "<!-- End GemsWriter output from "
          + "com.cyroro.gems.bbb.jsp.snip.admin.InvertPermissionsResults ts=2010-Mar-08 16:32:04 "
          + "-->\r\n" );

  }
}
