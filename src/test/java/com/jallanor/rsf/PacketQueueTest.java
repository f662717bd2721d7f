/*
 * Checks two concurrency rules of the rsf layer. Two threads blocked in PacketQueue.take must each
 * receive one packet, with neither returning early. A TimeoutScheduler.cancel made while that
 * timeout's expire is running, and while the scheduler's thread pool is full, must return rather
 * than hang.
 */
package com.jallanor.rsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jallanor.Phone;
import com.jallanor.rsf.protocol.PingMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * The outgoing queue and the timeouts that its idle pings and the protocol's timers run on.
 */
public class PacketQueueTest
{
  @Test
  public void aTakerWokenWithNothingLeftWaitsForTheNextPacket() throws Exception
  {
    PacketQueue queue = new PacketQueue();
    List<Object> taken = Collections.synchronizedList(new ArrayList<Object>());
    // Records whatever take returns, or whatever it throws, so a failure in a taker shows up in
    // the list.
    Runnable taker = () -> {
      try {
        taken.add(queue.take());
      } catch (Throwable e) {
        taken.add(e);
      }
    };
    Thread first = new Thread(taker), second = new Thread(taker);
    first.start();
    second.start();
    Phone.until("both takers waiting", () -> first.getState() == Thread.State.WAITING
        && second.getState() == Thread.State.WAITING);
    queue.put(new PingMessage(), true);
    // After one packet, only one taker may have returned. The other must go back to waiting
    // instead of ending with nothing.
    Thread.sleep(300);
    assertEquals(1, taken.size());
    queue.put(new PingMessage(), true);
    first.join(5000);
    second.join(5000);
    assertEquals(2, taken.size());
    assertTrue(taken.toString(), taken.stream().allMatch(p -> p instanceof PingMessage));
    queue.dispose();
  }

  @Test
  public void cancellingATimeoutWhileItRunsEndsWithAFullPoolOfThreads() throws Exception
  {
    CountDownLatch running = new CountDownLatch(1);
    // Signals that it is running, sleeps 500 ms so the cancel below lands during expire, then
    // schedules itself again for 60 seconds.
    Expirable busy = new Expirable() {
      public void expire()
      {
        running.countDown();
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          // ends the sleep only
        }
        TimeoutScheduler.schedule(this, 60000);
      }
    };
    TimeoutScheduler.schedule(busy, 300);
    // Nine timeouts scheduled and cancelled leave the pool of parked threads full.
    List<Expirable> others = new ArrayList<Expirable>();
    for (int i = 0; i < 9; i++) {
      others.add(new Expirable() {
        public void expire()
        {
        }
      });
      TimeoutScheduler.schedule(others.get(i), 60000);
    }
    others.forEach(TimeoutScheduler::cancel);
    running.await();
    // A cancel that hangs would leave this thread alive after the 5-second join. Making it a
    // daemon keeps such a thread from stopping the JVM from exiting.
    Thread cancel = new Thread(() -> TimeoutScheduler.cancel(busy));
    cancel.setDaemon(true);
    cancel.start();
    cancel.join(5000);
    assertFalse(cancel.isAlive());
    // Cancels the 60-second timeout that expire scheduled again.
    TimeoutScheduler.cancel(busy);
  }
}
