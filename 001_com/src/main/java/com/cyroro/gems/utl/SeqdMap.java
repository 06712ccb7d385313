/*
 * Keeps name-to-value pairs both in a HashMap for lookup by name and in a list of pairs that
 * preserves insertion order for lookup by index.
 */
package com.cyroro.gems.utl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maintains an ordered sequence of objects that can accessed by name.
 */

public class SeqdMap {
  private HashMap<String,Object> map = new HashMap<String,Object>();
  private ArrayList seq = new ArrayList();
  
  public SeqdMap(){
  }
  
  public void put(String name, Object value) throws Exception {
    // On a duplicate name the previous value is put back before throwing, and the sequence is left
    // unchanged.
    Object old = map.put(name,value);
    if (old != null){
      map.put(name,old);
      throw new Exception("Duplicate key <"+name+">");
    }
    seq.add(new Object[]{name,value});
  }
  public Object get(String name){
    return map.get(name);
  }
  /**
   * Index n is the insertion position, from 0 to size()-1.
   */
  public Object get(int n){
    Object[] pair = (Object[])seq.get(n);
    return pair[1];
  }
  public String getName(int n){
    Object[] pair = (Object[])seq.get(n);
    return (String)pair[0];
  }
  public int size(){
    return seq.size();
  }
  public Object[] toArray(){
    Object[] objs = new Object[seq.size()];
    for (int n=0; n < seq.size(); n++){
      objs[n] = get(n);
    }
    return objs;
  }
  public String[] getNames(){
    String[] objs = new String[seq.size()];
    for (int n=0; n < seq.size(); n++){
      objs[n] = getName(n);
    }
    return objs;
  }
}
