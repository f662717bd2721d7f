/*
 * Checks ChannelSlot's rules for who may change a slot and what the owner and peer are told. It
 * also checks that disposing a connection in the ChannelManager singleton releases every channel
 * it registered.
 */
package com.jallanor.rsf.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jallanor.rsf.ValueType;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ChannelSlotTest
{
  /**
   * A connection on a silent stream that records what the slot tells it.
   */
  static class Recorder extends Connection
  {
    /**
     * Messages the slot sends to this connection, in order.
     */
    final List<String> calls = new ArrayList<String>();

    Recorder() throws IOException
    {
      // The input pipe is never written, so the connection receives nothing. Output is discarded,
      // and the overridden send methods record instead of writing.
      super(new PipedInputStream(new PipedOutputStream()), OutputStream.nullOutputStream(), true);
    }

    public void sendReset(int channel)
    {
      calls.add("reset " + channel);
    }

    public void sendOpen(int channel)
    {
      calls.add("open " + channel);
    }
  }

  @Test
  public void onlyOnePeerAndOnlyTheRightPartiesChangeASlot() throws Exception
  {
    Recorder owner = new Recorder(), peer = new Recorder(), other = new Recorder();
    ChannelSlot slot = new ChannelSlot(owner, 9);

    // The first connect succeeds and the owner is sent a reset. A second peer is refused while one
    // is connected.
    assertTrue(slot.connect(peer));
    assertFalse(slot.connect(other));
    assertEquals(Arrays.asList("reset 9"), owner.calls);

    assertFalse(slot.disconnect(other));
    // Only the connected peer may disconnect; after it does, the owner is sent an open and the
    // slot has no peer.
    assertTrue(slot.disconnect(peer));
    assertEquals(Arrays.asList("reset 9", "open 9"), owner.calls);
    assertNull(slot.getPeer());

    assertTrue(slot.connect(other));
    // Only the owner may release the slot; at release, the connected peer is sent an open and the
    // owner is cleared.
    assertFalse(slot.release(other));
    assertTrue(slot.release(owner));
    assertEquals(Arrays.asList("open 9"), other.calls);
    assertNull(slot.getOwner());
  }

  @Test
  public void disposingADeviceReleasesTheChannelsOfAllItsOutputs() throws Exception
  {
    // The manager is a shared singleton, so the device registered here stays alongside any others
    // until it is disposed.
    ChannelManager manager = ChannelManager.getInstance();
    Recorder phone = new Recorder();
    manager.register("phone", "Three outputs", "", 0x5a01, phone);
    int[] ids = new int[3];
    for (int i = 0; i < ids.length; i++) {
      // Each output gets a fresh channel id owned by the phone connection before it is subscribed.
      ids[i] = manager.allocateId(phone);
      manager.subscribe("Output" + i, "method", new ValueType(), phone, ids[i]);
    }
    // After dispose, none of the three channel ids has an owner.
    manager.dispose(phone);
    for (int id : ids) {
      assertNull(manager.getChannelOwner(id));
    }
  }
}
