/*
 * Holds named entries, each a string, a nested Tub or an array of Tubs, and converts them to and
 * from a compact text form. toString writes key=value, key(nested) or key[...] fields joined by
 * ';', and wrap prefixes any field containing ';' or ')' with its length. The String constructor
 * hands text to stringToTub, which calls addNext repeatedly; each call parses one field, recursing
 * for nested Tubs, and returns where the next field starts. Every add funnels through addObj,
 * which validates the key.
 */
package com.cyroro.gems.utl;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
  Constructors for populating a Tub
  <pre>
  Tub()  
  Tub(String text)
  adds include 
    add(String key, Tub t)
    add(String key, String val)
    add(String key, Tub[] tubs) 
    
   Methods for serialising
   toString()
   parse(String text)
   
   Method for reading
   getKeys()
   getEntrySet()
   getValue(String name)
   getIntValue(String name)
   getTub(String name)
    
    Fault support
    isFault()
  </pre>
 */

public class Tub {
  /**
   * Sorted by key, so toString and getEntrySet emit entries in key order rather than insertion
   * order.
   */
  TreeMap<String,Object> map = new TreeMap<String,Object>();
  public Tub(){}

  public Tub(String text) throws Exception{
    stringToTub(text);
  }
  private void stringToTub(String text) throws Exception {
    int pos = 0;
    while (pos < text.length()){
      pos = addNext(pos, text);
    }
  }

  /**
   * True only when the Fault entry is a nested Tub; a plain string under that key does not count.
   */
  public boolean isFault(){
    Object obj = getObj("Fault",null);
    if (obj == null){
      return false;
    } else if (obj instanceof Tub){
      return true;
    }
    return false;
  }
  /**
   * Returns null both when the key is absent and when its value is a string or array.
   */
  public Tub getTub(String key){
    Object o = getObj(key, null);
    Tub tub = null;
    if (o instanceof Tub){
      tub = (Tub)o;
    }
    return tub;
  }
  /**
   * Reads only flat key=value pairs split on ';', with no length prefixes or nesting; each goes
   * through add, so a repeated key throws.
   */
  public void parse(String str) throws Exception{
    String[] lines = str.split(";");
    for (String line : lines){
      line = line.trim();
      int n = line.indexOf('=');
      if (n < 0) throw new Exception("Invalid field <"+line+">");
      String key = line.substring(0,n);
      String value = line.substring(n+1);
      add(key,value);
    }
  }
  /**
   * checkKey runs first; with repDup false an existing key causes an exception, while repDup true
   * simply replaces it.
   */
  private void addObj(String key, Object newObj, boolean repDup) throws Exception {
    checkKey(key);
    Object old = map.put(key,newObj);
    if (repDup){
      return;
    }
    if (old != null){
      throw new Exception("Duplicate Key <"+key+">");
    }
 }
  public void addNotNull(String key, Object obj) throws Exception{
    if (obj == null){
      return;
    }
    addObj(key, obj, false);
  }
  public void addNotNull(String key, Object obj, boolean repDup) throws Exception{
    if (obj == null){
      return;
    }
    addObj(key, obj, repDup);
  }
  public void ifAdd(String key, String str) throws Exception{
    ifAdd(key, str, false);
  }
  public void ifAdd(String key, String str, boolean repDup) throws Exception{
    if (str == null){
      return;
    }
    addObj(key, str, repDup);
  }
  public void add(String key, String str) throws Exception{
    addObj(key, str, false);
  }
  public void add(String key, String str, boolean repDup) throws Exception{
    addObj(key, str, repDup);
  }
  public void add(String key, Tub tub) throws Exception {
    addObj(key, tub, false);
  }
  public void add(String key, Tub tub, boolean repDup) throws Exception {
    addObj(key, tub, repDup);
   }
  public void add(String key, Tub[] tubs) throws Exception {
    addObj(key, tubs, false);
  }
  public void add(String key, Tub[] tubs, boolean replaceDup) throws Exception {
    addObj(key, tubs, replaceDup);
  }
  public void remove(String key) throws Exception {
    map.remove(key);
  }
  @Override
  public String toString(){
    StringBuffer sb = new StringBuffer();
    boolean first = true;
    Iterator it = map.entrySet().iterator();
    while (it.hasNext()) {
      if (!first) sb.append(';');
      first = false;
      Map.Entry me = (Map.Entry)it.next();
      String s;
      Object obj = me.getValue();
      if (obj instanceof Tub){
        Tub tub = (Tub)obj;
        // Example: key a holding x=1 gives a(x=1), which contains ')' and so is written as
        // 6a(x=1).
        s = wrap(me.getKey()+"("+tub.toString()+")");
      } else if (obj instanceof Tub[]){
        Tub[] tubs = (Tub[])obj;
        StringBuffer sb1 = new StringBuffer();
        sb1.append("[");
        for (Tub tub1 : tubs){
          // Each element contains ')' and so always gets a length prefix, e.g. x=1 becomes 5(x=1);
          // addNext relies on that prefix.
          String s2 = wrap("("+tub1.toString()+")");
          sb1.append(s2);
        }
        sb1.append("]");
        s = wrap(me.getKey()+sb1.toString());
      } else {
        s = wrap(me.getKey()+"=" + (String)obj);
      }
      sb.append(s);
    }
    return sb.toString();
  }
  /**
   * Rejects keys containing '.', '=' or ';', or starting with a digit.
   */
  private void checkKey(String key) throws Exception {
    int n = key.indexOf('.');
    if (n >= 0){
      throw new Exception("Invalid key(.) <" + key + ">");
    }
    n = key.indexOf('=');
    if (n >= 0){
      throw new Exception("Invalid key(=) <" + key + ">");
    }
    n = key.indexOf(';');
    if (n >= 0){
      throw new Exception("Invalid key(;) <" + key + ">");
    }
    // An empty key fails here with StringIndexOutOfBoundsException from charAt(0).
    if (Character.isDigit(key.charAt(0))){
      throw new Exception("Non-alpha key <" + key + ">");
    }
  }
  static void L(String msg){
    System.out.println(msg);
  }
  private int addNext(int nAt0, String text) throws Exception {
    int nAt = nAt0;
    int nLen = -1;
    // Leading digits are the length prefix written by wrap; when present, nLen becomes the
    // absolute end index of this field.
    while (Character.isDigit(text.charAt(nAt))){
      nAt++;
    }
    // 9(Tub),9[3(Tub)3(Tub)]
    if (nAt0 == nAt){  // no length, we will scan
    } else {
      String scan = text.substring(nAt0, nAt);
      // Example: in 5a=b;c the prefix ends at index 1, so nLen is 6 and the value is b;c, keeping
      // the ';' inside it.
      nLen = Integer.parseInt(scan) + nAt;
    }
    int keyStart = nAt;
    int at = nAt;
    char c = ' ';
    // The first '(', '=' or '[' ends the key and decides the field kind.
    loop:
    for (; at < text.length(); at++){
      c = text.charAt(at);
      switch(c){
        case '(': 
        case '=':
        case '[':
          break loop;
      }
    }
    if (c != '=' && c != '(' && c != '['){
      throw new Exception("Invalid field <" + text + "> nAt="+at+" tublen="+text.length());
    }
    String key = text.substring(keyStart, at);
    // Without a prefix, a plain value ends at the next ';' or the end of text, while a nested or
    // array field takes the rest of the text.
    if (nLen == -1){
      if (c == '='){
        nLen = text.indexOf(';', at);
        if (nLen < 0) nLen = text.length();
      } else {
        nLen = text.length();
      }
    }
    String data = text.substring(at+1, nLen);
    nAt = nLen;
    switch(c){
      case '=': 
        add(key,data); 
        break;
      case '(':
        if (!data.endsWith(")")){
          throw new Exception("No ending ) <"+data+">");
        }
        // newInstance on getClass() makes nested Tubs the same runtime class as this one.
        Tub newTub = getClass().newInstance();
        newTub.stringToTub(data.substring(0, data.length()-1));
        add(key, newTub);
        break;
      case '[':
        if (!data.endsWith("]")){
          throw new Exception("No ending ) <"+data+">");
        }
        // Example: data 5(x=1)] reads length 5, takes x=1 from index 2 to 5, and advances at to 6,
        // where ']' stops the loop.
        at = 0;
        ArrayList<Tub> list = new ArrayList<Tub>();
        while (data.charAt(at) != ']'){
          int at0 = at;
          while (Character.isDigit(data.charAt(at))){
            at++;
          }
          String n = data.substring(at0, at);
          int len1 = Integer.parseInt(n);
          String tub1Text = data.substring(at+1, at-1+len1);
          Tub newTub1 = getClass().newInstance();
          newTub1.stringToTub(tub1Text);
          list.add(newTub1);
          at += len1;
        }
        // The component type is this object's class, so a subclass gets an array of its own type.
        Object tubArray = Array.newInstance(getClass(),list.size());
        Tub[] tubs = (Tub[])list.toArray((Object[])tubArray);
        add(key,tubs);
        break;
      default: throw new Exception("cant happen here");
    }
    if (nAt < text.length() && text.charAt(nAt) == ';'){
      nAt++;
    }
    return nAt;
  }
  private String wrap(String x){
    // The prefix counts the field without its own digits, matching how addNext adds it to the
    // position after them.
    if (x.indexOf(';') >= 0 || x.indexOf(')') >= 0){
      int n = x.length();
      return ""+n+x;
    } else {
      return x;
    }
  }
  public Iterator getKeys(){
    return map.keySet().iterator();
  }
  public class TubEntry {
    String key;
    Object val;
    
    public TubEntry(String key, Object val){
      this.key = key;
      this.val = val;
    }
    public String getKey(){
      return key;
    }
    public Object getVal(){
      return val;
    }
  }
  public TubEntry[] getEntrySet(){
    TubEntry[] entries = new TubEntry[map.size()]; 
    int i = 0;
    Iterator it  = map.entrySet().iterator();
    while (it.hasNext()){
      Map.Entry e = (Map.Entry)it.next();
      entries[i++] = new TubEntry((String)e.getKey(), e.getValue());
    }
    return entries;
  }
  public Object getObj(String key, Object def){
    Object o = map.get(key);
    if (o != null){
      return o;
    }
    return def;
  }
  
  /**
   * The cast throws ClassCastException when the key holds a Tub or Tub array.
   */
  public String getValue(String key, String def){
    String s = (String)map.get(key);
    if (s != null){
      return s;
    }
    return def;
  }

  public String getValue(String key){
    return getValue(key, null);
  }
  
  /**
   * Absent keys give 0; a non-numeric value makes Integer.parseInt throw NumberFormatException.
   */
  public int getIntValue(String key){
    String val = getValue(key, null);
    if (val == null) return 0;
    return Integer.parseInt(val);
  }
}
