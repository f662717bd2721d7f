package com.jallanor;

import com.jallanor.imageexpo.protocol.ImageDataPacket;
import com.jallanor.imageexpo.protocol.ProtocolRegistry;
import com.jallanor.imageexpo.protocol.ScreenPinPacket;
import com.jallanor.rsf.AppPdu;
import com.jallanor.rsf.Device;
import com.jallanor.rsf.DeviceRegistry;
import com.jallanor.rsf.client.ClientException;
import com.jallanor.rsf.client.MultiplexerChannel;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A viewer that connects, logs in on "connected" as ConnectDialog does, and records its events.
 */
public final class Viewer
{
  public final MultiplexerChannel channel = new MultiplexerChannel();
  public final List<Integer> events = Collections.synchronizedList(new ArrayList<Integer>());

  public Viewer(int port, String user, String password) throws ClientException
  {
    this(user, password);
    channel.connect("localhost", port);
  }

  public Viewer(String user, String password)
  {
    channel.addStateListener(e -> {
      events.add(e.state);
      if (e.state == 1) {
        try {
          channel.login(user, password);
        } catch (ClientException x) {
          throw new AssertionError(x);
        }
      }
    });
  }

  public void await(int event)
  {
    Phone.until("state event " + event, () -> events.contains(event));
  }

  public Device device(String name)
  {
    DeviceRegistry registry = channel.getDevices();
    for (int i = 0; i < registry.deviceCount(); i++) {
      if (registry.getDevice(i).getName().equals(name)) {
        return registry.getDevice(i);
      }
    }
    return null;
  }

  public boolean busy(String name)
  {
    Device d = device(name);
    return d != null && d.hasOutput("ImageExpo") && d.isOutputEnabled("ImageExpo");
  }

  public boolean available(String name)
  {
    Device d = device(name);
    return d != null && d.hasOutput("ImageExpo") && !d.isOutputEnabled("ImageExpo");
  }

  /**
   * Logs in, waits for the phone in the list and opens its ImageExpo channel.
   */
  public static Viewer attached(int port, String phone) throws ClientException
  {
    Viewer viewer = listing(port, phone);
    viewer.channel.openChannel(viewer.device(phone).getOutputId("ImageExpo"));
    viewer.await(3);
    return viewer;
  }

  /**
   * Logs in, asks for the list and waits for the phone to show as available.
   */
  public static Viewer listing(int port, String phone) throws ClientException
  {
    Viewer viewer = loggedIn(port, "viewer");
    Phone.until(phone + " available", () -> viewer.available(phone));
    return viewer;
  }

  /**
   * Logs in with an empty password and asks for the list.
   */
  public static Viewer loggedIn(int port, String user) throws ClientException
  {
    Viewer viewer = new Viewer(port, user, "");
    viewer.await(5);
    viewer.channel.setListRequested(true);
    return viewer;
  }

  /**
   * Reads the open channel's PDUs up to a frame; true if the phone opened its screen before it.
   */
  public boolean readsAFrame() throws Exception
  {
    DataInputStream in = new DataInputStream(channel.getInputStream());
    ProtocolRegistry registry = new ProtocolRegistry();
    boolean opened = false;
    AppPdu pdu;
    do {
      pdu = registry.readPdu(in);
      opened |= pdu instanceof ScreenPinPacket;
    } while (!(pdu instanceof ImageDataPacket));
    return opened;
  }
}
