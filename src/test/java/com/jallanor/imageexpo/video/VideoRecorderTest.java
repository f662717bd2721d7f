/*
 * Records frames of a BufferedImage into a QuickTime file and plays it back with JMF to check its
 * duration, frame count and picture size. Also checks that the image stream reports its end only
 * after stop, and that an unwritable target path raises a VideoException naming the file.
 */
package com.jallanor.imageexpo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Player;
import javax.media.control.FramePositioningControl;

import org.junit.Test;

/**
 * Needs a display (Xvfb): under a headless AWT, JMF fails to create its processor.
 */
public class VideoRecorderTest
{
  @Test
  public void recordsAQuickTimeFileThatJmfReadsBackWithItsFrames() throws Exception
  {
    BufferedImage screen = new BufferedImage(176, 208, BufferedImage.TYPE_INT_RGB);
    File file = new File(Files.createTempDirectory("video").toFile(), "screen.mov");
    // The recorder takes its frames from this image, which the loop draws into between frames.
    VideoRecorder recorder = new VideoRecorder(file, new Dimension(176, 208), screen);
    Graphics g = screen.getGraphics();
    // 60 frames 100 ms apart, about 6 seconds in all. Red rises from 0 to 236 and blue falls from
    // 255 to 19, so each frame differs from the one before.
    for (int i = 0; i < 60; i++) {
      g.setColor(new Color(i * 4, 0, 255 - i * 4));
      g.fillRect(0, 0, 176, 208);
      recorder.frame();
      Thread.sleep(100);
    }
    recorder.stop();
    assertTrue(file.length() > 0);

    Player player = Manager.createRealizedPlayer(new MediaLocator("file:" + file.getPath()));
    FramePositioningControl frames = (FramePositioningControl) player.getControl(
        "javax.media.control.FramePositioningControl");
    try {
      // Frames count from the processor's start, which JMF delays up to 3 s for prefetching.
      assertTrue(player.getDuration().getSeconds() > 2);
      // The time at the movie's end maps to a frame index of at least 20.
      assertTrue(frames.mapTimeToFrame(player.getDuration()) >= 20);
      assertEquals(new Dimension(176, 208), player.getVisualComponent().getPreferredSize());
    } finally {
      player.close();
    }
  }

  @Test
  public void theStreamEndsOnlyOnceStopped()
  {
    ImageBufferStream stream = new ImageBufferStream(176, 208,
        new BufferedImage(176, 208, BufferedImage.TYPE_INT_RGB));
    // A handler that does nothing, so the stream can start without a processor attached.
    stream.setTransferHandler(s -> { });
    stream.start();
    assertFalse(stream.endOfStream());
    stream.stop();
    assertTrue(stream.endOfStream());
  }

  @Test
  public void aFolderThatCannotBeWrittenGivesAVideoException() throws Exception
  {
    // A regular file used as the parent folder, so a movie path beneath it cannot be created.
    File notAFolder = File.createTempFile("video", ".txt");
    try {
      new VideoRecorder(new File(notAFolder, "screen.mov"), new Dimension(176, 208),
          new BufferedImage(176, 208, BufferedImage.TYPE_INT_RGB));
      fail();
    } catch (VideoException e) {
      // The message is passed to assertTrue so that a failure shows it.
      assertTrue(e.getMessage(), e.getMessage().contains("screen.mov"));
    }
  }
}
