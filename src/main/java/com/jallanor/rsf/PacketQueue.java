package com.jallanor.rsf;

import com.jallanor.rsf.protocol.PingMessage;

import java.util.Vector;

/**
 Queue of outgoing packets.

 A normal put blocks for at most 10 seconds while the queue holds
 2 or more packets. Taking a packet schedules a 10 second timeout;
 when it expires and the queue is empty, a ping message is queued.
 */
public class PacketQueue implements Expirable
{
  private Vector queue;
  private boolean disposed = false;

  public PacketQueue() 
  {
    queue = new Vector(2);
  }

  public synchronized void put(Packet m, boolean highPriority) 
  {
    if (!highPriority && queue.size() >= 2)
    {
      // Waits only once; the packet is added afterwards even if the queue is still full.
      try { wait(10000); } catch (InterruptedException e) {}
    }

    queue.add(m);
    notify();
  } 

  public synchronized void addUnlessDuplicate(Packet m, boolean highPriority)
  {
    // Only the last queued packet's class is compared, so a second ping right behind another is
    // dropped.
    if (!(queue.size() > 0 &&
          queue.lastElement().getClass().equals(m.getClass())))
      put(m, highPriority);
  } 

  public synchronized Packet take() throws InterruptedException
  {
    while (queue.size() == 0) 
      wait();

    Packet m = (Packet)queue.firstElement();
    queue.remove(0);
    notify();
    // Each take restarts the 10 second idle timer.
    TimeoutScheduler.schedule(this, 10000);
    return m;
  }

  public synchronized void clear()
  {
    int size = queue.size();
    queue.removeAllElements();
    // Only at size 2 or more can a normal put be waiting.
    if (size >= 2)
      notify();
  }

  // Release all resources held by this object
  public void dispose()
  {
      // Cancel the timeout for this queue, after which expire no longer schedules it again
      synchronized (this) {
        disposed = true;
      }
      TimeoutScheduler.cancel(this);
      // Clear any remaining messages
      clear();
  }

  // Called by scheduler on timeout in case of no queue activity
  public synchronized void expire()
  {
    if ( disposed )
      return;
    // Rescheduling first keeps pings coming every 10 seconds while idle. High priority keeps the
    // scheduler thread from blocking in put.
    TimeoutScheduler.schedule(this, 10000);
    if ( queue.size() == 0 )
      put( new PingMessage(), true );
  }
}
