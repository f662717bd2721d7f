/*
 * Writes application PDUs to bytes and reads them back, checking the framing a reader relies on.
 * Each PDU starts with two header ints and a length, strings are padded to four bytes, ints in the
 * input PDUs go little-endian, and ProtocolRegistry skips an unknown PDU whole before reading the
 * next one.
 */
package com.jallanor.imageexpo.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jallanor.rsf.AppPdu;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class AppPduTest
{
  /**
   * Writes each PDU in turn to one buffer, so the bytes are the PDUs back to back.
   */
  private static byte[] bytes(AppPdu... pdus) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (AppPdu pdu : pdus) {
      pdu.writeTo(new DataOutputStream(out));
    }
    return out.toByteArray();
  }

  @Test
  public void stringsArePaddedToFourAndReadBackToTheirEnd() throws Exception
  {
    FileChunkPacket chunk = new FileChunkPacket();
    chunk.setName("a.jar");
    chunk.setData(new byte[] { 9, 8 }, 2);
    chunk.setChunkInfo(3, 1);
    IntValuePacket mode = new IntValuePacket();
    mode.setValue(10);
    byte[] wire = bytes(chunk, mode);

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire));
    assertEquals(0x4558504F, in.readInt());
    assertEquals(0x55504C44, in.readInt());
    // Length of the body: four ints (16 bytes), the name padded from 5 to 8 bytes, then 2 data
    // bytes, for 26 in all.
    assertEquals(4 * 4 + 8 + 2, in.readInt());
    // Skips the body's first 12 bytes to reach the name's length.
    in.skipBytes(12);
    assertEquals(5, in.readInt());
    byte[] name = new byte[8];
    in.readFully(name);
    // The name is padded with zero bytes to the next multiple of four.
    assertArrayEquals("a.jar\0\0\0".getBytes(), name);

    ProtocolRegistry registry = new ProtocolRegistry();
    in = new DataInputStream(new ByteArrayInputStream(wire));
    // The reader picks the PDU class from the second header int, and each read stops at the end of
    // its own PDU, so the next read starts on the mode PDU.
    assertTrue(registry.readPdu(in) instanceof FileChunkPacket);
    AppPdu next = registry.readPdu(in);
    assertEquals(10, next.bodyStream().readInt());

    // an unknown PDU is skipped whole, with its length and payload
    ByteArrayOutputStream unknown = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(unknown);
    out.writeInt(0x4558504F);
    // A second header int that the registry does not know, followed by a length of 8 and 8 payload
    // bytes.
    out.writeInt(0x58585858);
    out.writeInt(8);
    out.writeLong(0x0102030405060708L);
    out.write(bytes(mode));
    in = new DataInputStream(new ByteArrayInputStream(unknown.toByteArray()));
    // The reader skips those 8 bytes and returns the mode PDU that follows them.
    assertEquals(10, registry.readPdu(in).bodyStream().readInt());
  }

  @Test
  public void inputIntsGoLittleEndianOnTheWire() throws Exception
  {
    PositionPacket press = new PositionPacket();
    press.setType(10);
    press.setPoint(new Point(3, 260));
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes(press)));
    in.skipBytes(12);
    // Read big-endian, the type 10 comes out as 0x0a000000 because its bytes were written low
    // first.
    assertEquals(0x0a000000, in.readInt());
    assertEquals(0, in.readInt());
    assertEquals(0x03000000, in.readInt());
    // 260 is 0x104, written as bytes 04 01 00 00, which read big-endian as 0x04010000.
    assertEquals(0x04010000, in.readInt());
  }
}
