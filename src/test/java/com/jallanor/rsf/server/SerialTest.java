package com.jallanor.rsf.server;

import static org.junit.Assume.assumeTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jallanor.Phone;
import com.jallanor.Viewer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A phone on one end of a socat pseudo-terminal pair, the server's serial port on the other.
 */
public class SerialTest
{
  @Test
  public void scanningStopsWhenNoPortIsListed() throws Exception
  {
    Thread[] scanners = { new SerialDispatcherThread(), new SerialBridgeThread() };
    for (Thread scanner : scanners) {
      scanner.start();
      // Each thread gets five seconds. A thread still alive after that fails the test rather than
      // hanging it.
      scanner.join(5000);
      assertFalse(scanner.isAlive());
    }
  }

  @Test
  public void phoneOnASerialDeviceIsServedAsOverTcp() throws Exception
  {
    // Where socat is not installed at this path, the test is skipped, not failed.
    assumeTrue(new File("/usr/bin/socat").canExecute());
    File dir = Files.createTempDirectory("serial").toFile();
    File phoneEnd = new File(dir, "phone"), serverEnd = new File(dir, "server");
    Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + phoneEnd,
        "pty,raw,echo=0,link=" + serverEnd).start();
    // socat creates its links asynchronously, so the port must exist before the server is started
    // and scans.
    Phone.until("pseudo-terminals", () -> phoneEnd.exists() && serverEnd.exists());
    System.setProperty("serialio.ports", serverEnd.getPath());
    try {
      int port = Phone.freePort();
      Main.startServer(port);
      Phone phone = new Phone("--serial", phoneEnd.getPath(), "--name", "SerialPhone");
      Viewer viewer = Viewer.attached(port, "SerialPhone");
      assertTrue(viewer.readsAFrame());

      // Killing socat removes both pseudo-terminals, so the device behind the server's port is
      // gone.
      socat.destroy();
      Phone.until("SerialPhone gone", () -> viewer.device("SerialPhone") == null);
      viewer.channel.close();
      phone.close();
    } finally {
      // The property is cleared so the scanning test does not see this port.
      System.clearProperty("serialio.ports");
      socat.destroy();
    }
  }
}
