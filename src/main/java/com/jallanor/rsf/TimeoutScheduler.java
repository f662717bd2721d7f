package com.jallanor.rsf;

import java.util.HashMap;
import java.util.Vector;

/*
 * This class allows timeouts to be scheduled for any number of objects.
 * Each scheduled object is served by its own timeout thread; released
 * threads are parked for reuse.
 */
public class TimeoutScheduler 
{
  // The max number of parked threads not to be shut down
  private static final int MAX_PARKED = 8; 

  /**
   * Maps each scheduled Expirable to the thread timing it; an object has at most one entry.
   */
  private HashMap active;
  /**
   * Parked threads with no target, reused newest first and never more than MAX_PARKED.
   */
  private Vector idle;
  private boolean stopped = false;

  // Disallow others creating instances of this class
  private TimeoutScheduler() 
  {
    active = new HashMap();
    idle = new Vector();
  }
    
  // Holds the singleton instance
  private static TimeoutScheduler instance;
  
  /**
   * Creates the shared scheduler on first use. Scheduling an object that is already active rearms
   * its thread with the new delay instead of adding a second thread.
   */
  public static synchronized void schedule(Expirable o, long ms) 
  {
    if (instance == null) 
      instance = new TimeoutScheduler();
    instance.refresh(o, ms);
  }
  
  /**
   * Does nothing if nothing was ever scheduled or the object is not active.
   */
  public static void cancel(Expirable o) 
  {
    if (instance != null) {
      TimeoutThread stopped = instance.release(o);
      // Stopped and joined outside the lock, which the thread may be waiting for in expire
      if (stopped != null)
        stopped.shutdown();
    }
  }

  /* Make sure the given object will be found by the existing
   * timeout thread and its timeout refreshed. Otherwise parked
   * timeout thread is reused to handle the given object and if
   * no parked timeout thread is found, then new timeout thread is
   * created.
   */
  private synchronized void refresh(Expirable o, long ms) 
  {
    TimeoutThread t = (TimeoutThread) active.get(o);
    if (t != null) {
        t.arm(ms);
    } else {
        t = obtain(o, ms);
        active.put(o, t);
    }
  }

  /* Find the the object from timeout thread and remove it. 
	 * Then make the thread idle.
   */
  private synchronized TimeoutThread release(Expirable o) 
  {
    TimeoutThread t = (TimeoutThread) active.get(o);
    return t == null ? null : recycle(t);
  }

  private synchronized TimeoutThread obtain(Expirable o, long ms) 
  {
    TimeoutThread t;
    if (idle.size() > 0) {
      t = (TimeoutThread) idle.lastElement();
      idle.remove(t);
      t.assign(o, ms);
    } else {
      t = new TimeoutThread(o, ms);
    }
    return t;
  }

  /**
   * The thread is detached and woken. Beyond MAX_PARKED it is returned, for the caller to stop
   * and join, instead of parked.
   */
  private synchronized TimeoutThread recycle(TimeoutThread t) 
  {
    active.remove(t.getTarget());
    t.clear();
    if (idle.size() < MAX_PARKED) {
      idle.add(t);
      return null;
    }
    return t;
  }

  private static class TimeoutThread implements Runnable 
  {
    private Thread thread;
    private Expirable target;
    private long deadline;
    private boolean finished = false;
    private boolean pending = false;

    TimeoutThread(Expirable o, long ms) 
    {
      // The thread starts before assign. Either order works, because arm sets pending before
      // notifying.
      thread = new Thread(this);
      thread.setDaemon(true);
      thread.start();
      assign(o, ms);
    }

    Expirable getTarget()
    {
      return target;
    }

    final synchronized void assign(Expirable o, long ms) 
    {
      target = o;
      thread.setName( "TimeoutThread-" + threadName( o ) );
      arm(ms);
    }

    final synchronized void arm(long ms) 
    {
      deadline = System.currentTimeMillis() + ms;
      pending = true;
      notify();
    }

    /**
     * A deadline of 0 makes a waiting await return at once, and with target null, run calls no
     * expire.
     */
    synchronized void clear() 
    {
      target = null;
      deadline = 0;
      thread.setName("TimeoutThread-pooled");
      pending = true;
      notify();
    }

    void shutdown() 
    {
      if (!finished) {
        finished = true;
        // The interrupt ends a wait in await. run then sees finished and returns, so the join
        // completes.
        thread.interrupt();
        try {
          thread.join();
        } catch (InterruptedException e) {}
        thread = null;
      }
    }

    /**
     * Exceptions from expire are swallowed so that one failing target cannot stop a pooled thread.
     */
    public void run() 
    {
      while (!finished) {
        try {
          await();
          if (target != null)
            target.expire();
        } catch (InterruptedException e)	{
        } catch (Exception e) {
        }
      }
    }

    synchronized void await() throws InterruptedException 
    {
      // Sleeps until armed. A re-arm during the timed wait sets pending again, and the loop then
      // waits for the new deadline. Less than 10 ms left counts as expired.
      if (!pending) {
        wait();
      }

      pending = false;
      boolean expired = false;
      while (!expired) {
        expired = true;
        long ms = deadline - System.currentTimeMillis();
        if (ms >= 10) {
          wait(ms);
          if (pending) {
            pending = false;
            expired = false;
          }
        }
      }
    }

    private String threadName(Object o)	{
        String name = o.getClass().getName();
        return name.substring(name.lastIndexOf('.')+1);
    }
  }
}
