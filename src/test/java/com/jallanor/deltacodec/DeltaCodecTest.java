/*
 * Unit tests for the delta codec: per-mode pixel widening, the run decoder's commands, and frames
 * drawn over earlier frames.
 */
package com.jallanor.deltacodec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class DeltaCodecTest
{
  /**
   * Builds a byte array from ints (keeping the low eight bits), makes the reader for the mode and
   * returns its first value.
   */
  private static int read(int mode, int... bytes)
  {
    byte[] data = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      data[i] = (byte) bytes[i];
    }
    NibbleStreamReader reader = PixelReaderFactory.createReader(mode);
    reader.setData(data);
    return reader.readValue();
  }

  @Test
  public void eachModeWidensItsPixelsAsItsReaderSays()
  {
    // 256 colours, RRRGGGBB
    assertEquals(0xe70707, read(6, 0xe0));
    // Each channel alone shows its own bits landing at the top of its byte with the low three bits
    // set.
    assertEquals(0x07e707, read(6, 0x1c));
    assertEquals(0x0707c7, read(6, 0x03));
    assertEquals(0xe7e7c7, read(6, 0xff));
    // 4096 colours, 65536 colours, 16M colours
    assertEquals(0xf78707, read(10, 0xf8, 0x00));
    assertEquals(0xff0707, read(7, 0xf8, 0x00));
    assertEquals(0x07ff07, read(7, 0x07, 0xe0));
    assertEquals(0x123456, read(8, 0x12, 0x34, 0x56));
    // 16 and 256 greys
    assertEquals(0xa7a7a7, read(3, 0xa0));
    assertEquals(0x808080, read(4, 0x80));
    // Mode 5 has no reader; the factory returns null.
    assertNull(PixelReaderFactory.createReader(5));
  }

  @Test
  public void runsSkipRepeatAndCopyUntilTheEndCommand()
  {
    int[] pixels = { 1, 1, 1, 1, 1, 1, 1 };
    NibbleStreamReader reader = new Gray8PixelReader();
    // skip 1; repeat 0x10 twice; literal 0x20 0x30; end; a repeat after the end is not run
    reader.setData(new byte[] { (byte) 0x80, 0x01, 0x00, 0x02, 0x10, 0x40, 0x02, 0x20, 0x30,
        (byte) 0xc0, 0x00, 0x00, 0x09, 0x40 });
    // Pixels outside the runs keep their value 1, and each written pixel gets an opaque 0xff
    // alpha.
    assertTrue(DeltaRunDecoder.decodeRuns(reader, pixels));
    assertArrayEquals(new int[] { 1, 0xff101010, 0xff101010, 0xff202020, 0xff303030, 1, 1 },
        pixels);

    // Data that stops after a skip, with no end command, makes decodeRuns return false.
    reader.setData(new byte[] { (byte) 0x80, 0x05 });
    assertFalse(DeltaRunDecoder.decodeRuns(reader, pixels));
  }

  @Test
  public void framesLandOnThePreviousFrame()
  {
    DeltaFrameRenderer renderer = new DeltaFrameRenderer(new Dimension(2, 1));
    Dimension size = new Dimension(2, 1);
    // repeat 0xff twice in 256 greys, then skip one and copy 0x00 in 24-bit colour
    assertTrue(renderer.decodeFrame(size, new byte[] { 0x00, 0x02, (byte) 0xff, (byte) 0xc0,
        0x00 }, 4));
    // The second frame, in mode 8, skips pixel 0, so it keeps the white from the first frame,
    // while pixel 1 is overwritten with black.
    assertTrue(renderer.decodeFrame(size, new byte[] { (byte) 0x80, 0x01, 0x40, 0x01, 0x00,
        0x00, 0x00, (byte) 0xc0, 0x00 }, 8));
    BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
    // Drawing into a TYPE_INT_RGB image and masking to 24 bits compares colours without alpha.
    image.getGraphics().drawImage(renderer.getImage(), 0, 0, null);
    assertEquals(0xffffff, image.getRGB(0, 0) & 0xffffff);
    assertEquals(0x000000, image.getRGB(1, 0) & 0xffffff);

    // a mode with no reader draws nothing
    assertFalse(renderer.decodeFrame(size, new byte[] { 0x00, 0x02, 0x00, (byte) 0xc0, 0x00 },
        5));
  }
}
