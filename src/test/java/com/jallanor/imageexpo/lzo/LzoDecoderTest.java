/*
 * Compresses prepared data with the LZO1X compressor of the org.anarres.lzo library and checks
 * that LzoDecoder restores it exactly. It also checks the result codes the decoder returns when
 * the stated input length is one byte too long or one byte too short.
 */
package com.jallanor.imageexpo.lzo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Random;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoCompressor;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;
import org.junit.Test;

public class LzoDecoderTest
{
  @Test
  public void decodesWhatLzo1xCompressesAndChecksTheInputLength()
  {
    // Noise for literal runs, then near, far (over 16 KiB back) and long repeats
    Random random = new Random(1);
    byte[] data = new byte[70000];
    random.nextBytes(data);
    // Repeats 3000 bytes at a distance of 20000, which is more than 16384 bytes back.
    System.arraycopy(data, 0, data, 20000, 3000);
    // A short 40-byte repeat from 23900 bytes back.
    System.arraycopy(data, 100, data, 24000, 40);
    Arrays.fill(data, 40000, 60000, (byte) 7);
    for (int i = 60000; i < 70000; i++) {
      data[i] = (byte) (i % 3);
    }
    LzoCompressor compressor = LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X, null);
    // Room for the worst case: the data's length plus the compressor's stated overhead.
    byte[] packed = new byte[data.length + compressor.getCompressionOverhead(data.length)];
    // Holds the buffer's capacity going in and the compressed length after compress returns.
    lzo_uintp packedLength = new lzo_uintp(packed.length);
    compressor.compress(data, 0, data.length, packed, 0, packedLength);

    byte[] out = new byte[data.length];
    MutableInt outLength = new MutableInt();
    // 0 means success, and outLength receives the number of bytes written.
    assertEquals(0, LzoDecoder.decompress(packed, 0, packedLength.value, out, 0, outLength));
    assertEquals(data.length, outLength.intValue());
    assertArrayEquals(data, out);

    // One extra input byte and one missing input byte each give their own negative code.
    assertEquals(-8, LzoDecoder.decompress(packed, 0, packedLength.value + 1, out, 0, outLength));
    assertEquals(-4, LzoDecoder.decompress(packed, 0, packedLength.value - 1, out, 0, outLength));
  }
}
