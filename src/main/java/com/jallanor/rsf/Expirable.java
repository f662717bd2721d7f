package com.jallanor.rsf;

/* 
 * All objects that can expire should implement this interface
 * (Used by TimeoutScheduler).
 */
public interface Expirable 
{
  /**
   * Called on a TimeoutScheduler thread, not on the thread that scheduled it.
   */
  void expire();
}
