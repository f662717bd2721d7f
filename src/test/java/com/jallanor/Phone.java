/*
 * Runs the phone.PhoneStandIn main class in a child JVM with the test's own java and classpath,
 * collecting its merged stdout and stderr line by line. A daemon thread fills the synchronized
 * line list while tests poll it through count and await; until is the shared polling helper that
 * Viewer also uses.
 */
package com.jallanor;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone stand-in as its own process, with its log lines.
 */
public class Phone implements AutoCloseable
{
  private final Process process;
  /**
   * Written by the reader thread and read by tests, hence the synchronized list.
   */
  private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

  public Phone(String... options) throws IOException
  {
    List<String> command = new ArrayList<String>(Arrays.asList(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "phone.PhoneStandIn"));
    command.addAll(Arrays.asList(options));
    // Stderr is merged into stdout, so error output lands in lines too.
    process = new ProcessBuilder(command).redirectErrorStream(true).start();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        for (String line; (line = in.readLine()) != null; ) {
          lines.add(line);
        }
      } catch (IOException e) {
        // process ended
      }
    });
    // Daemon, so a child process that never closes its output does not keep the test JVM alive.
    reader.setDaemon(true);
    reader.start();
  }

  /**
   * Waits for a log line holding the text.
   */
  public void await(String text)
  {
    try {
      until("phone log: " + text, () -> count(text) > 0);
    } catch (AssertionError e) {
      // On timeout the failure message carries every line logged so far.
      throw new AssertionError(e.getMessage() + "; the phone logged " + lines);
    }
  }

  public int count(String text)
  {
    // Streaming a synchronized list needs the list's own lock held by hand.
    synchronized (lines) {
      return (int) lines.stream().filter(l -> l.contains(text)).count();
    }
  }

  public void close() throws InterruptedException
  {
    process.destroy();
    process.waitFor();
  }

  /**
   * Polls every 50 ms and fails after 20 seconds; an interrupt becomes an AssertionError.
   */
  public static void until(String what, BooleanSupplier condition)
  {
    long deadline = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        fail("Timed out waiting for " + what);
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  public static int freePort() throws IOException
  {
    // Binding port 0 lets the system pick a free port, which is read and then released.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
