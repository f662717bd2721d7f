/*
 * Counts bytes reported from any thread and shows the rate next to a status text. start() runs a
 * background loop that, about once a second, takes and clears the count and shows it as kbps;
 * stop() interrupts that loop.
 */
package com.jallanor.imageexpo;

import java.awt.FlowLayout;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * GUI component for displaying visual feedback about throughput received via
 * network connection.
 */
public class ThroughputPanel extends JPanel implements Runnable
{
  // Delegates
  private JLabel statusLabel;
  private JLabel rateLabel;

  // Stats
  private AtomicLong bitCount = new AtomicLong();
  private DecimalFormat format;

  // Background thread
  private Thread thread;


  public ThroughputPanel()
  {
    super();
    setLayout(new FlowLayout(FlowLayout.LEFT, 5, 2));
    statusLabel = new JLabel("", JLabel.LEFT);
    add(statusLabel);
    rateLabel = new JLabel("", JLabel.RIGHT);
    add(rateLabel);
    // At most one decimal digit is shown.
    format = new DecimalFormat("####.#");
  }

  public void setStatus(String status)
  {
    statusLabel.setText(status);
    // The rate text stays blank until the next tick of the background loop.
    rateLabel.setText("");
  }

  public void addBytes(long n)
  {
    bitCount.addAndGet(n * 8); // 1 byte = 8 bits
  }

  public void run()
  {
    while (!Thread.currentThread().isInterrupted()) {
      // getAndSet reads and resets in one step, so bytes added in between are not lost. For
      // example, 12800 bytes give 102400 bits, and 102400 / 1024 shows "(100 kbps)".
      double rate = (double) bitCount.getAndSet(0) / 1024.0;
      rateLabel.setText(
        "(" + format.format(rate) + " kbps)");

      // Pause a while; interruption will stop this
      try { Thread.sleep(1000); }
      catch (InterruptedException ie) { break; }
    }
  }

  public void start()
  {
    thread = new Thread(this);
    thread.start();
  }

  public void stop()
  {
    if (thread != null) {
      thread.interrupt();
      // Clearing the reference lets a later start() create a fresh thread.
      thread = null;
    }
  }
}
