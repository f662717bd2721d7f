/*
 * Carries one image region: width, height, x and y as 16-bit values, then an int flags, a data
 * length and the data bytes. ImageExpoClient's receiver hands these fields to app.showImage.
 */
package com.jallanor.imageexpo.protocol;

import com.jallanor.rsf.AppPdu;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * A PDU for sending image data to a remote endpoint.
 *
 */
public class ImageDataPacket
  extends AppPdu
{
  private byte[] data;
  private int width;
  private int height;
  private int y;
  private int x;
  private int flags;

  public ImageDataPacket() {
  }

  public int getGroup() {
    return 0x4558504F;
  }

  public int getCode() {
    return 0x4652414D;
  }

  public byte[] getData() {
    return this.data;
  }

  /**
   * Returns a new Dimension on each call, so callers may modify it.
   */
  public Dimension getSize() {
    return new Dimension( this.width, this.height );
  }

  int getX() {
    return this.x;
  }

  public int getY() {
    return this.y;
  }

  public int getFlags() {
    return this.flags;
  }

  public void readBody(DataInputStream in)
    throws IOException
  {
    // readShort sign-extends, so a width above 32767 comes back negative; writeShort keeps only
    // the low 16 bits of each int.
    this.width = in.readShort();
    this.height = in.readShort();
    this.x = in.readShort();
    this.y = in.readShort();
    this.flags = in.readInt();

    int length = in.readInt();
    this.data = readData(in, length);
  }

  /**
   * Reads in pieces of at most 8192 bytes instead of allocating the claimed length at once. Zero
   * gives an empty array, and early end of stream throws EOFException.
   */
  private static byte[] readData(DataInputStream in, int length)
    throws IOException
  {
    if (length < 0)
      throw new IOException("Invalid data length");
    byte[] chunk = new byte[Math.min(length, 8192)];
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
    int remaining = length;
    while (remaining > 0) {
      int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
      if (n < 0)
        throw new EOFException();
      buffer.write(chunk, 0, n);
      remaining -= n;
    }
    return buffer.toByteArray();
  }

  public void writeBody(DataOutputStream out)
    throws IOException
  {
    out.writeShort(this.width);
    out.writeShort(this.height);
    out.writeShort(this.x);
    out.writeShort(this.y);
    out.writeInt(this.flags);

    out.writeInt(this.data.length);
    out.write(this.data);
  }
}
