/*
 * Turns a live Image into a QuickTime file with the Java Media Framework: an ImageBufferStream
 * wraps the image and a push data source hands it to a Processor, whose output a DataSink writes
 * to the file. The constructor drives the processor through Configured and Realized, then starts
 * it; controllerUpdate records the start, end-of-media and error events that the waiting methods
 * poll for. frame() pushes a copy only once started, and stop() ends the stream, waits for the end
 * to reach the file, then closes everything. All three flags are guarded by the object's monitor.
 */
package com.jallanor.imageexpo.video;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;

import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.StartEvent;
import javax.media.Time;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

/**
 * Records one Image to a QuickTime file: a frame is pushed for each call of frame().
 */
public class VideoRecorder implements ControllerListener
{
  /**
   * The one stream the data source hands out; fireTransfer, start and stop act on it.
   */
  private ImageBufferStream stream;
  private Processor processor;
  private DataSink sink;
  /**
   * Set by the StartEvent and cleared by stop, so frames are pushed only between the two.
   */
  private boolean started;
  private boolean endOfMedia;
  /**
   * Message of the last ControllerErrorEvent; the waits end early once it is set.
   */
  private String error;

  /**
   * Any failure here closes what was opened and becomes a VideoException, so a caller never gets a
   * half-built recorder.
   */
  public VideoRecorder(File file, Dimension size, Image image) throws VideoException
  {
    stream = new ImageBufferStream(size.width, size.height, image);
    try {
      processor = Manager.createProcessor(new Source());
      processor.addControllerListener(this);
      processor.configure();
      // configure() and realize() are asynchronous, so each is followed by a wait for the
      // processor to reach that state before the next step.
      waitForState(Processor.Configured);
      processor.setContentDescriptor(new FileTypeDescriptor(FileTypeDescriptor.QUICKTIME));
      processor.realize();
      waitForState(Processor.Realized);
      // The sink writes the processor's output to a file URL built from the absolute path.
      sink = Manager.createDataSink(processor.getDataOutput(),
          new MediaLocator("file:" + file.getAbsolutePath()));
      sink.open();
      sink.start();
      // Frames are pushed only after the StartEvent: JMF starts the source more than once, and
      // each start resets the stream.
      processor.start();
    } catch (Exception e) {
      // Closes only the parts that exist; close() checks each for null.
      close();
      throw new VideoException("Unable to record to " + file + ": " + e.getMessage());
    }
  }

  /**
   * Pushes the image as it is now as the next frame.
   */
  public synchronized void frame()
  {
    // Calls before the StartEvent or after stop() push nothing.
    if (started) {
      stream.fireTransfer();
    }
  }

  /**
   * Ends the stream, waits for its end to reach the file, then closes the processor and the sink.
   */
  public void stop() throws VideoException
  {
    synchronized (this) {
      if (started) {
        // Cleared first, so frame() calls from other threads stop pushing at once.
        started = false;
        stream.stop();
        // Waits at most 5 seconds, polling every 100 ms, for the end of media or an error; an
        // interrupt ends the wait early.
        long deadline = System.currentTimeMillis() + 5000;
        while (!endOfMedia && error == null && System.currentTimeMillis() < deadline) {
          try {
            wait(100);
          } catch (InterruptedException e) {
            break;
          }
        }
      }
    }
    // Outside the lock, so closing does not hold the monitor that controllerUpdate needs.
    close();
    // The error is reported only after both parts are closed.
    if (error != null) {
      throw new VideoException(error);
    }
  }

  private void close()
  {
    if (processor != null) {
      processor.close();
    }
    if (sink != null) {
      sink.close();
    }
  }

  /**
   * Polls every 100 ms for up to 10 seconds; wait releases the monitor, so controllerUpdate can
   * run and set error or wake it.
   */
  private synchronized void waitForState(int state) throws VideoException
  {
    long deadline = System.currentTimeMillis() + 10000;
    // Compares state numbers, so any state past the target also ends the wait.
    while (processor.getState() < state) {
      if (error != null) {
        throw new VideoException(error);
      }
      if (System.currentTimeMillis() > deadline) {
        throw new VideoException("Timed out waiting for the video processor");
      }
      try {
        wait(100);
      } catch (InterruptedException e) {
        throw new VideoException("Interrupted");
      }
    }
  }

  /**
   * Called by the processor on its own thread; notifyAll wakes both waitForState and stop.
   */
  public synchronized void controllerUpdate(ControllerEvent event)
  {
    if (event instanceof StartEvent) {
      started = true;
    } else if (event instanceof EndOfMediaEvent) {
      endOfMedia = true;
    } else if (event instanceof ControllerErrorEvent) {
      error = ((ControllerErrorEvent) event).getMessage();
    }
    notifyAll();
  }

  /**
   * Raw push source with one stream and unknown duration; connect, disconnect and stop do nothing.
   */
  private class Source extends PushBufferDataSource
  {
    public PushBufferStream[] getStreams()
    {
      return new PushBufferStream[] { stream };
    }

    public String getContentType()
    {
      return ContentDescriptor.RAW;
    }

    public void connect()
    {
    }

    public void disconnect()
    {
    }

    /**
     * Each start from the processor resets the stream.
     */
    public void start()
    {
      stream.start();
    }

    public void stop()
    {
    }

    public Object getControl(String type)
    {
      return null;
    }

    public Object[] getControls()
    {
      return new Object[0];
    }

    public Time getDuration()
    {
      return DURATION_UNKNOWN;
    }
  }
}
