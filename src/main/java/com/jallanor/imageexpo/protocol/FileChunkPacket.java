/*
 * Carries one slice of a named file, with its 1-based index and the total slice count, as
 * ImageExpoClient.sendFile produces them. The body is laid out as data length, totalChunks,
 * chunkIndex, name, then the raw bytes. readBody and writeBody must keep this order, because the
 * length comes first but the data comes last. All packet classes here return the same group value
 * and differ only in code.
 */
package com.jallanor.imageexpo.protocol;

import com.jallanor.rsf.AppPdu;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * A PDU for sending one chunk of a file to a remote endpoint.
 *
 */
public class FileChunkPacket
  extends AppPdu
{
  private String name;
  private byte[] data;
  private int totalChunks;
  private int chunkIndex;

  public FileChunkPacket() {
  }

  public void setChunkInfo(int totalChunks, int index) {
    this.totalChunks = totalChunks;
    this.chunkIndex = index;
  }

  void setName(String name) {
    this.name = name;
  }

  /**
   * Copies only the first length bytes, so the caller can reuse its buffer, and data.length then
   * matches the written length field.
   */
  public void setData(byte[] data, int length) {
    this.data = new byte[length];
    System.arraycopy(data, 0, this.data, 0, length);
  }

  public int getGroup() {
    return 0x4558504F;
  }

  public int getCode() {
    return 0x55504C44;
  }

  public void readBody(DataInputStream in)
    throws IOException
  {
    int length = in.readInt();

    this.totalChunks = in.readInt();
    this.chunkIndex = in.readInt();
    this.name = readString(in);
    this.data = readData(in, length);
  }

  /**
   * Collects at most 8192 bytes per read, so memory grows with the bytes that actually arrive
   * rather than with the claimed length. A length of 0 yields an empty array, and a stream that
   * ends early throws EOFException.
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
    out.writeInt(this.data.length);
    out.writeInt(this.totalChunks);
    out.writeInt(this.chunkIndex);
    writeString(out, this.name);
    out.write(this.data);
  }
}
