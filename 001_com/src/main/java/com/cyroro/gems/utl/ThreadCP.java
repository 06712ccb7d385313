package com.cyroro.gems.utl;

import java.util.ArrayList;

/**
  The underlying structure is 
  <pre>
    private ArrayList queue = new ArrayList(); 
  </pre>
  This class is used by 2 threads and provides 
  an interface the 2 sides can use to communicate
  synchronously or asynchronously through an 
  intermediate structure <br/>
  
  Synchronous work is sent by the requestor synchronously 
  by use of the requestWork method
  <pre>
    public Object requestWork(Object ob) throws Exception 
           queue.add(ob);
           notify all
           block on ack
           the ack arrives as the Object returned by this method.
  </pre>
  <br/>
  The worker thread uses the method eventWait to listen for 
  incomming work, the method completedWork is used to respond 
  with the answer back to the synchronous work request <br/>
  
  Asynchronous work is sent by the worker using the method signal 
  and recieved by the acceptor using the method eventWait.  <br/>
  
  Events can be queued as urgent or not.<br/>
*/

public class ThreadCP {
  Thread sleeper     = null;
  ArrayList queue    = new ArrayList();
  Work work;
  boolean waiting    = false;
  boolean sleeping   = false;
  
  public ThreadCP(){
  }

  /**
   * Blocks until an event is queued. An interrupt is returned as the InterruptedException object,
   * not thrown. For a Work item, the item is kept for completedWork and only its payload is
   * returned.
   */
  public Object eventWait(){
    synchronized (queue) {
      try{
        while (queue.size() == 0){
          waiting = true;
          queue.wait();
        }
      }catch(InterruptedException e){  // thrown by interrupt
        waiting = false;
        return e;
      }
      waiting = false;
      Object ob = queue.remove(0);
      if (ob instanceof Work){
        work = (Work)ob;
        return work.obj;
      }
      return ob;
    }
  }
  Work getWork(){
    synchronized(queue){
      return work;
    }
  }
  public boolean isWaiting(){
    synchronized (queue) {
      return waiting || sleeping;
    }
  }
  public boolean isSignalled(){
    synchronized (queue) {
      return queue.size() > 0;
    }
  }
  public Object sleep(long mSecs){
    synchronized (queue) {
      // A pending event is taken at once; eventWait re-enters the lock this thread already holds.
      if (queue.size() > 0){
        return eventWait();
      } else {
        sleeping = true;
        // Recorded so signal can interrupt the sleep when an event arrives.
        sleeper = Thread.currentThread();
      }
    }
    try{
      Thread.sleep(mSecs);
      sleeper = null;
      sleeping = false;
      return null;
    } catch (InterruptedException e){
      sleeping = false;
      synchronized(queue){
        if (queue.size() > 0){
          return eventWait();
        } else {
          return e;
        }
      }
    }
  }

  /**
   * Answers the Work last taken by eventWait; until one has been taken, work is null. completed is
   * set under the Work lock, so the requester sees it and the answer together.
   */
  public void completedWork(Object answer){
    work.obj = answer;
    synchronized (work){
      work.notifyAll();
      work.completed = true;
    }
  }
          
  void signal(Object signal, boolean urgent){
    synchronized (queue) {
      if (urgent){
        // Urgent events go to the front and are taken before older ones.
        queue.add(0, signal);
      } else {
        queue.add(signal);
      }
      queue.notifyAll();
      if (sleeping && sleeper != null){
        sleeper.interrupt();
      }
    }
  }
  public void signal(Object signal){
    signal(signal, false);
  }
  public void urgentSignal(Object signal){
    signal(signal, true);
  }

  public void signal(int signal){
    signal(new Integer(signal),false);
  }
  /**
   This method is for the acceptor, it blocks until the event has been
   processed.
   */
  public Object requestWork(Object ob) throws Exception {
    Work w = new Work(ob);
    synchronized (queue) {
      queue.add(w);
      queue.notifyAll();
    }
    synchronized(w){
      // If completedWork has already run, completed is true and no wait happens. Interrupts are
      // ignored; only completion ends the wait.
      while (!w.completed){
        try{
          w.wait();
        }catch(InterruptedException e){
        }
      }
    }
    return w.obj;
  }
  
  
  ///////////////////////////////////////////////////////////

  class Work{
    Object obj;
    boolean completed = false;
    
    public Work(Object ob){
      obj = ob;
   }
  }
}
