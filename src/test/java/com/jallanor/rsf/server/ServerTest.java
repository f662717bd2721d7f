package com.jallanor.rsf.server;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jallanor.Phone;
import com.jallanor.Viewer;
import com.jallanor.imageexpo.protocol.IntValuePacket;
import com.jallanor.rsf.client.ClientException;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server in-process on a free port, phones as stand-in processes and viewers as client
 * channels, joined as the viewer joins them.
 */
public class ServerTest
{
  /**
   * Set once in startServer and read by every test and by phone().
   */
  private static int port;

  @BeforeClass
  public static void startServer() throws Exception
  {
    port = Phone.freePort();
    Main.main(new String[] { String.valueOf(port) });
    // Polls with a throwaway socket until a connection is accepted, so no test begins before the
    // server listens.
    Phone.until("server", () -> {
      try (Socket probe = new Socket("localhost", port)) {
        return true;
      } catch (IOException e) {
        return false;
      }
    });
  }

  private static Phone phone(String name) throws IOException
  {
    return new Phone("--port", String.valueOf(port), "--name", name);
  }

  @Test
  public void loginIsOpenWithoutUsersFileAndCheckedWithOne() throws Exception
  {
    // This login runs before the users file exists, so any name and password must get in.
    new Viewer(port, "anyone", "x").await(5);
    // The file is written under the test classpath root, at the path whose presence this test
    // expects to turn authentication on.
    File users = new File(new File(ServerTest.class.getResource("/").toURI()),
        "config/users.properties");
    users.getParentFile().mkdirs();
    Files.write(users.toPath(), "RequireAuthentication=true\nbob=secret\n".getBytes());
    try {
      new Viewer(port, "bob", "secret").await(5);
      // The same user with a wrong password must not get the result the correct one got.
      Viewer wrong = new Viewer(port, "bob", "guess");
      wrong.await(6);
      wrong.await(2);
    } finally {
      // Deleted even on failure, because the other tests log in to the same server without
      // credentials.
      users.delete();
    }
  }

  @Test
  public void aFailedConnectLeavesNothingToSpoilTheNextOne() throws Exception
  {
    // A viewer not yet connected, so its first connect attempt is the one that fails.
    Viewer viewer = new Viewer("retry", "");
    try {
      // The port was just found free, so nothing listens there and connect must throw.
      viewer.channel.connect("localhost", Phone.freePort());
      fail();
    } catch (ClientException e) {
      viewer.await(2);
    }
    // The same channel object must now connect to the real server, so the failed attempt must not
    // have left anything that blocks the second connect.
    viewer.channel.connect("localhost", port);
    viewer.await(5);
    viewer.channel.close();
  }

  @Test
  public void phoneRegistrationAndLeavingShowInTheList() throws Exception
  {
    Viewer viewer = Viewer.loggedIn(port, "viewer");
    Phone phone = phone("ListPhone");
    Phone.until("ListPhone available", () -> viewer.available("ListPhone"));
    phone.close();
    Phone.until("ListPhone gone", () -> viewer.device("ListPhone") == null);
    viewer.channel.close();
  }

  @Test
  public void theListIsAskedForOncePerLogin() throws Exception
  {
    Viewer viewer = Viewer.loggedIn(port, "twice");
    // The flag is set again after the reconnect below. A phone registered after each login must
    // appear both times.
    viewer.channel.setListRequested(true);
    Phone first = phone("FirstAsked");
    Phone.until("FirstAsked available", () -> viewer.available("FirstAsked"));
    viewer.channel.close();
    // As the connect dialog's Previous and Next: the closed connection's threads end in between.
    Thread.sleep(500);
    viewer.channel.connect("localhost", port);
    // connect can return before the login completes, so the test waits for it before asking again.
    Phone.until("logged in again", () -> viewer.channel.isLoggedIn());
    viewer.channel.setListRequested(true);
    Phone second = phone("SecondAsked");
    Phone.until("SecondAsked available", () -> viewer.available("SecondAsked"));
    viewer.channel.close();
    first.close();
    second.close();
  }

  @Test
  public void secondViewerOnABusyChannelIsRefused() throws Exception
  {
    Phone phone = phone("BusyPhone");
    Viewer first = Viewer.attached(port, "BusyPhone");
    Viewer second = Viewer.loggedIn(port, "second");
    Phone.until("BusyPhone busy", () -> second.busy("BusyPhone"));
    // The list shows BusyPhone busy, yet the second viewer still asks for its ImageExpo output.
    // The refusal must leave the first viewer's channel open.
    second.channel.openChannel(second.device("BusyPhone").getOutputId("ImageExpo"));
    second.await(4);
    assertTrue(first.channel.isChannelOpen());
    first.channel.close();
    second.channel.close();
    phone.close();
  }

  @Test
  public void viewerLeavingDetachesItsPhone() throws Exception
  {
    Phone phone = phone("LeftPhone");
    Viewer viewer = Viewer.attached(port, "LeftPhone");
    phone.await("Viewer attached");
    Viewer watcher = Viewer.loggedIn(port, "watcher");
    Phone.until("LeftPhone busy", () -> watcher.busy("LeftPhone"));
    viewer.channel.close();
    // Closing the viewer's connection alone must release the phone and show it as available to
    // other viewers.
    phone.await("Viewer detached");
    Phone.until("LeftPhone available again", () -> watcher.available("LeftPhone"));
    watcher.channel.close();
    phone.close();
  }

  @Test
  public void phoneLeavingClosesItsViewersChannel() throws Exception
  {
    Phone phone = phone("GonePhone");
    Viewer viewer = Viewer.attached(port, "GonePhone");
    phone.close();
    viewer.await(4);
    // Only the channel ends when the phone leaves. The viewer stays logged in.
    assertTrue(viewer.channel.isLoggedIn());
    viewer.channel.close();
  }

  @Test
  public void dataIsRelayedBothWays() throws Exception
  {
    Phone phone = phone("DataPhone");
    Viewer viewer = Viewer.attached(port, "DataPhone");
    // One frame read proves the phone-to-viewer direction.
    assertTrue(viewer.readsAFrame());

    IntValuePacket mode = new IntValuePacket();
    mode.setValue(4);
    DataOutputStream out = new DataOutputStream(viewer.channel.getOutputStream());
    mode.writeTo(out);
    out.flush();
    phone.await("Colour mode 4");
    viewer.channel.close();
    phone.close();
  }
}
