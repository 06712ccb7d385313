/*
 * Builds HTML form controls from a semicolon-separated parameter string; each subclass supplies
 * emit() to render its own markup. populate parses the parameters into oMap, sets name, class,
 * label, title and required, and gives the widget an id from a counter that every Widget shares.
 * When a request is given, populate also applies request values, links noted widgets, expands
 * "{@...}" placeholders through StringResolver classes found by reflection, and registers form
 * field tokens. Call populate before emit, because several emit methods read oMap. toString joins
 * emit() with emitActions(), which adds a script that hooks the action string to the element once
 * the page is ready.
 */
package com.cyroro.gems.bbb.htm;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.bbb.run.Quad;
import com.cyroro.gems.bbb.run.StringResolver;
import com.cyroro.gems.utl.CU;

import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Widget {
    /**
     * Each subclass constructor sets this to a B3 keyword constant; populate registers it as the
     * "wigtype" form token.
     */
    int nType;
    String sID, sLabel, sAlias, sTitle, sName, sValue, sDomClass, sAttrs;
    String sActions, sParms, sHelp, sHelpTitle;
    /**
     * Semicolon-joined "key=value" entries taken from parameters prefixed "tok.", with the prefix
     * removed; nothing in this class clears it, so each makePropertyMap call appends to it.
     */
    String sTokStr;
    boolean bRequired = false;

    /**
     * Option list, either set directly or built lazily by getQuads from sValue; setValue clears it
     * so the next getQuads parses the new value.
     */
    private Quad[] oQuads;

    /**
     * Parsed parameter map; it stays null until populate runs, so getProperty and the subclass
     * emit methods that read it depend on populate having been called.
     */
    Properties oMap;

    /**
     * One counter for the whole process, starting at 1000 and shared by every Widget; generated
     * ids and makeID names are built from it.
     */
    private static int nID = 1000;

    public abstract String emit() throws Exception;

    public int getType() {
        return nType;
    }

    public int assignID() {
        // The class lock gives concurrent callers distinct numbers; the call returns the current
        // value and then increments it.
        synchronized (Widget.class) { return nID++; }
    }

    /**
     * Reads without the lock and returns the number the next assignID call will hand out.
     */
    public static int getNextID() {
        return nID;
    }

    /**
     * nID - 1 is the value returned by the latest assignID call.
     */
    public int getPrevID() {
        return nID - 1;
    }
    public int getCurID() {
        return nID;
    }

    public Properties getProperties() {
        return oMap;
    }

    public String getProperty(String sKey) {
        return oMap.getProperty(sKey);
    }

    /**
     * typical 'name' ids.. Error1001, MsgInfo3002, Msg.....
     */
    public static String makeID(String sPref, int nBias) {
        // Example: with the counter at 1000, makeID("Error", 1) gives "Error1001"; the counter
        // itself is not advanced.
        return sPref + (nID+nBias);
    }

    public boolean isRequired() {
        return bRequired;
    }

    public void setRequired(boolean bRequired) {
        this.bRequired = bRequired;
    }

    String addProp(String sProps, String sProp) {
        return addProp(sProps, sProp, false);
    }

    /**
     * A null list becomes sProp alone; otherwise sProp is added at the end, or at the front when
     * bPref is set. Example: addProp("a=1", "b=2", true) gives "b=2;a=1". Because makePropertyMap
     * lets a later entry overwrite an earlier one with the same key, a prefixed entry acts as a
     * default that the caller's own parameters can override.
     */
    String addProp(String sProps, String sProp, boolean bPref) {
        if (sProps == null) sProps = sProp;
        else  {
            if (bPref) sProps = sProp + ";" + sProps;
            else sProps += ";" + sProp;
        }
        return sProps;
    }

    String genID() {
        if (sID == null) return "";
        // The attribute value is written unquoted, and there is no id attribute when sID is null.
        return " id=" + sID;
    }

    public Widget setID(String sID) {
        this.sID = sID;
        return this;
    }

    public String getHelp() {
        return sHelp;
    }

    public String getAlias() {
        if (sAlias == null) return sName;  // Default for alias is name
        return sAlias;                    // if no alias is specified;
    }

    public String getParms() {
        return this.sParms;
    }

    public String getName() {
        return this.sName;
    }



    public String getLabel() {
        return sLabel;
    }

    public String getTitle() {
        return sTitle;
    }

    public String getTokStr() {
        return sTokStr;
    }

    public String getHelpTitle() {
        return sHelpTitle;
    }

    public Widget setName(String sName) {
        this.sName = sName;
        return this;
    }


    public Widget setActions(String sActions) {
        this.sActions = sActions;
        return this;
    }

    public void setValue(String sValue) {
        this.sValue = sValue;
        // Drops the cached options so getQuads rebuilds them from the new value.
        this.oQuads = null;
    }

    public String getValue() {
        return sValue;
    }

    public String getOptValue() {
        if (sValue == null) return "";
        // The ampersand is escaped first so the entities produced by the later replacements are
        // not escaped again. Single quotes are used unless the text contains an apostrophe, in
        // which case double quotes are used, which is safe because they are already escaped:
        // O'Hara becomes value="O'Hara".
        String sTemp = sValue.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
        if (sTemp.indexOf("'") >= 0) return " value=\"" + sTemp + "\"";
        return " value='" + sTemp + "'";
    }

    public void setHelp(String sHelp) {
        this.sHelp = sHelp;
    }

    public void setHelpTitle(String sHelpTitle) {
        this.sHelpTitle = sHelpTitle;
    }


    public Widget setDomClass(String sDomClass) {
        this.sDomClass = sDomClass;
        return this;
    }

    public String getDomClass() {
        return sDomClass;
    }

    public String getOptDomClass() {
        if (sDomClass == null) return "";
        // Apostrophes become spaces so they cannot end the single-quoted attribute; the text then
        // goes through CU.REPL with the "{NAME}" token and the widget name.
        String sStr = sDomClass.replace('\'',' ');
        return " class='" + CU.REPL(sStr, "{NAME}", sName) + "'";
    }

    public Widget setAttrs(String sAttrs) {
        this.sAttrs = sAttrs;
        return this;
    }

    public String getAttrs() {
        return sAttrs;
    }

    public String getOptAttrs() {
        if (sAttrs == null) return "";
        return  " " + sAttrs;
    }

    public Widget setAlias(String sAlias) {
        this.sAlias = sAlias;
        return this;
    }

    /**
     * Matches "{@" followed by everything up to the first closing brace, and captures that inner
     * text.
     */
    static Pattern oP10 =
        Pattern.compile("[{]@([^}]+)[}]");

    public static String resolveString(B3Req oR, Object oObj, String sValue) throws Exception {
 
    	
if (sValue == null) return sValue;
        if (sValue.indexOf("{@") < 0) return sValue;

        StringBuffer oSB = new StringBuffer();
        Matcher oM10 = oP10.matcher(sValue);
        while (oM10.find()) {
            String sCls = oM10.group(1);

            //bbb.common.utl.start.acti.AcProp=ACT

            String sParmStr = "";
            int nIX = sCls.indexOf("=");
            // An '=' at position 0 is not treated as a separator, so the whole text is used as the
            // class name.
            if (nIX > 0) {
                sParmStr = sCls.substring(nIX+1);
                sCls = sCls.substring(0, nIX);
            }

            final Class oCls = Class.forName(sCls);
            final StringResolver oSR = (StringResolver) oCls.newInstance();

            final String sRep = oSR.emit(oObj, oR.getEmitContext(), sParmStr);

            // The replacement is appended as an empty string and the resolver output is added raw,
            // so '$' and '\' in that output are not read as group references.
            oM10.appendReplacement(oSB, "");
            oSB.append(sRep);
        }
        oM10.appendTail(oSB);

        return oSB + ""; 
    }

    /**
     * Resolves a short widget name inside Widget's own package; for example "WigText" loads
     * com.cyroro.gems.bbb.htm.WigText.
     */
    public static Class getClass(String sWidget) throws Exception {
        String sWigClass = Widget.class.getName();
        sWigClass = sWigClass.substring(0, sWigClass.lastIndexOf(".")+1);
        sWigClass += sWidget;
        return  Class.forName( sWigClass );

    }


    /**
     * Splits on ';'. "tok." entries are sent to sTokStr, and every other entry is split at its
     * first '=', with later duplicate keys overwriting earlier ones. Entries with no '=', or with
     * '=' at the start, are ignored, and null input gives an empty map.
     */
    private Properties makePropertyMap(String sStr) {
        Properties oMap = new Properties();
        if (sStr == null) return oMap;

        String[] sProps = sStr.split(";");
        int iMax = sProps.length;
        for (int i=0;i<iMax;i++) {
            String sProp = sProps[i];

            if (sProp.startsWith("tok.")) sTokStr = addProp(sTokStr, sProp.substring(4));

            else {
                int nIX = sProp.indexOf("=");
                if (nIX > 0) oMap.put(sProp.substring(0,nIX), sProp.substring(nIX+1));
            }
        }
        return oMap;
    }

    public Widget initial(String sHelp, String sParms, String sValue, String sAttrs, String sActions) throws Exception {
        return initial(sHelp, sParms, sValue, sAttrs, sActions, null);
    }


    /**
     * Stores the raw inputs without building oMap. makePropertyMap is called here only so that
     * sTokStr collects the "tok." entries; the map it returns is discarded.
     */
    public Widget initial(String sHelp, String sParms, String sValue, String sAttrs,
                          String sActions, Quad[] oQuads) throws Exception {
        this.sHelp = sHelp;
        this.sParms = sParms;
        this.sValue = sValue;
        this.sAttrs = sAttrs;
        this.sActions = sActions;
        this.oQuads =  oQuads;

        if (sParms != null) {
            if (sParms.startsWith("name=*")) {
                // Shorthand rewrite: "name=*City;label=L" becomes
                // "name=City;label=L;required=true".
                this.sParms = "name=" + sParms.substring(6) + ";required=true";
            }

            if (sParms.indexOf("tok.") >= 0) {
                makePropertyMap(sParms);
            }

            // Tests the rewritten this.sParms so the shorthand above also counts as required;
            // being required adds "r=t" to the actions.
            if (this.sParms.indexOf("required=true") >= 0)
                    this.sActions = (sActions == null?"r=t":(sActions + ";r=t"));
        }


        return this;
    }


    /**
     * Runs populate again with the stored parameters, value, attributes and actions.
     */
    public Widget remake(B3Req oR) throws Exception {
        return populate(oR, sParms, sValue, sAttrs, sActions);
    }

    /**
     * Passing null clears any earlier value, attributes and actions.
     */
    public Widget populate(B3Req oR, String sParms) throws Exception {
        return populate(oR, sParms, null, null , null);
    }

    public Widget populate(B3Req oR, String sParms, String sValue, String sAttrs, String sActions) throws Exception {
        this.sParms = sParms;
        // The map is built first because every later step reads it.
        this.oMap = makePropertyMap(sParms);

        sName = oMap.getProperty("name");
        sDomClass = oMap.getProperty("class");
        sLabel = oMap.getProperty("label");
        sTitle = oMap.getProperty("title");
        bRequired = CU.isTrue(oMap.getProperty("required"));

        this.sValue = sValue;
        this.sAttrs = sAttrs;
        this.sActions = sActions;
        String sPrefID = oMap.getProperty("id");

        // Id rules, shown with the counter at 1005: "skip" gives no id; "#main" gives "main";
        // "+row" gives "row1005" and uses up that number; "row+" gives "row1005" without using it
        // up; "row" gives "row1004", the last number handed out. With no id parameter the id is
        // "Wig1005" and the counter advances.
        if (sPrefID != null) {
            if (sPrefID.equals("skip")) sID = null;
            else if (sPrefID.charAt(0) == '#') sID = sPrefID.substring(1);
            else if (sPrefID.charAt(0) == '+') sID = sPrefID.substring(1) + assignID();
            else if (sPrefID.endsWith("+")) sID = sPrefID.substring(0, sPrefID.length()-1) + getNextID();
            else sID = sPrefID + getPrevID();
        }
        else sID = "Wig" + assignID();

        if (oR != null) {

            // "optval" names a request parameter; if that parameter is present, its value replaces
            // the widget value.
            if (oMap.getProperty("optval") != null) {
                final String sOptValue = oR.getReqParm(oMap.getProperty("optval"));
                if (sOptValue != null)  this.sValue = sOptValue;
            }


            // Records this widget under a name so that a "join" on a widget populated later can
            // find it, which means the noted widget must be populated first.
            if (oMap.getProperty("note") != null) {
                oR.noteWidget(oMap.getProperty("note"), this);
            }

            // Slash-separated names, each replaced by the id of its noted widget. "a/b" adds
            // "join0=<id of a>;join1=<id of b>", while a single name adds "join=<id>".
            String sNote = oMap.getProperty("join");
            if (sNote != null) {
                final String[] sNotes = sNote.split("/");
                if (sNotes.length != 1) {
                    final int iMax = sNotes.length;
                    for (int i=0;i<iMax;i++) {
                        final Widget oWig = oR.findNotedWidget(sNotes[i]);
                        addAction("join" + i + "=" + oWig.sID);
                    }
                }
                else {
                    final Widget oWig = oR.findNotedWidget(sNote);
                    addAction("join=" + oWig.sID);
                }
            }

            // this.sAttrs holds the same value as the parameter tested here, because it was
            // assigned just above.
            if (sAttrs != null && sAttrs.indexOf("{@") >= 0) {
                this.sAttrs = resolveString(oR, this, this.sAttrs);
            }

            if (sDomClass != null && sDomClass.indexOf("{@") >= 0) {
                sDomClass = resolveString(oR, this, sDomClass);
            }
        }

        // Form tokens are registered only when the request has a form and the widget has a name;
        // each "tok." entry with an '=' becomes a token on the form.
        if (oR != null && oR.getForm() != null && sName != null) {

                Form oForm = oR.getForm();
                if (sTokStr != null) {
                    String[] sToks = sTokStr.split(";");
                    int iMax = sToks.length;
                    for (int i = 0; i<iMax;i++) {
                        String sTok = sToks[i];
                        int nIX = sTok.indexOf("=");
                        if (nIX > 0) {
                            oForm.addFormFldToken(this.sName, sTok.substring(0,nIX),sTok.substring(nIX+1));
                        }
                    }
                }

            oR.addFormFldToken(sName, "wigtype", getType() + "");
        }

        // A "type" property is copied into the actions as "type=..."; WigLink and WigMsgArea add
        // it in their populate overrides.
        if (oMap.getProperty("type") != null) {
            addAction("type=" + oMap.getProperty("type"));
        }

        // Runs last so subclasses see every field in its final state.
        postPopulate(oR);

        return this;
    }

    /**
     * Hook for subclasses; the base version does nothing.
     */
    public void postPopulate(B3Req oR) throws Exception {

    }

    public String emitName() {
        if (sName == null) return "";
        else return " name=" + sName;
    }

    public String getActions() {
        return sActions;
    }

    /**
     * Returns an empty string when there are no actions, and an HTML comment when there is no "f"
     * entry. Otherwise it returns a script that passes the id and the raw action string to
     * BBB.hookWidgetAction once jQuery reports the document ready.
     */
    public String emitActions() {
        if (sActions == null) return "";
        if (sActions.equals("")) return "";
        StringBuffer oSB = new StringBuffer();

        Properties oMap = CU.makePropertyMap(sActions);
        String sFunc = oMap.getProperty("f");
        if (sFunc == null) return "\r\n<!-- Missing function in Action string " + sActions + " -->";

        oSB.append("\r\n<script>");
        oSB.append("$(document).ready(function(){BBB.hookWidgetAction('" + getID() + "',\"" + sActions + "\");});");
        oSB.append("</script>");

        return oSB + "";
    }

    /**
     * Same joining rule as addProp: actions are separated by ';'.
     */
    void addAction(final String sAction) {
        if (sActions == null) sActions = sAction;
        else sActions += ";" + sAction;
    }

    public String getID() {
        return sID;
    }

    @Override
    public String toString() {
        // Errors from emit are turned into descriptive text, so toString does not throw.
        try {
            return emit() + emitActions();
        }
        catch (Exception oEx) {
            return "Widget[" + sName + " toString exception:" + oEx + "]";
        }
    }

    public Widget setQuads(Quad[] oQuads) {
        this.oQuads = oQuads;
        return this;
    }

    public boolean hasQuads() {
        if (oQuads != null) return true;
        return false;
    }

    /**
     * Entries are separated by ';', and a leading '*' marks an entry as selected. Each entry is
     * "name/value/title", "name=value" or a bare name. An empty name becomes "No-Name" plus the
     * entry's index, and an empty value becomes null. Example: "*Red/r/Warm;Blue=b;Green" gives
     * Red (r, Warm, selected), Blue (b) and Green (no value).
     */
    public Quad[] getQuads() {
        if (oQuads != null) return oQuads;

        // With neither quads nor a value set, this returns an empty array, and that array is not
        // cached.
        if (oQuads == null && sValue == null) return new Quad[0];

        String[] sLines = sValue.split(";");
        ArrayList oLst = new ArrayList();
        int iMax = sLines.length;
        for (int i=0;i<iMax;i++) {
            String sLine = sLines[i];
            boolean bSelected = false;
            if (sLine.charAt(0)== '*') {
                sLine = sLine.substring(1);
                bSelected = true;
            }

            String sName=null, sValue=null, sTitle=null;

            // A slash at position 0 does not count, so such an entry is read as the '=' form
            // instead; for "Red/", split drops the trailing empty part and the value stays null.
            if (sLine.indexOf("/") > 0) {
                String[] sParts = sLine.split("/");
                sName = sParts[0];
                if (sParts.length>1) sValue = sParts[1];
                if (sParts.length>2) sTitle = sParts[2];

            }
            else {
                int nIX = sLine.indexOf("=");
                sValue="";
                sName=sLine;
                if (nIX >= 0) {
                    sName = sLine.substring(0, nIX);
                    sValue = sLine.substring(nIX+1);
                }
            }
            if (sName.length() == 0) sName = "No-Name" + i;
            // Null lets WigSelect leave out the value attribute.
            if (sValue != null && sValue.length() == 0) sValue = null;
            final Quad oQ = new Quad(sName, sValue, sTitle);
            oQ.setSelected(bSelected);
            oLst.add(oQ);
        }

        // Caches the parsed list until setValue or setQuads replaces it.
        oQuads = (Quad[]) oLst.toArray(new Quad[oLst.size()]);

        return oQuads;

    }
}
