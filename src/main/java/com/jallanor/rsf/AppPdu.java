/*
 * Base for application PDUs, framed as a group int, a code int, a length int and a raw payload,
 * with no padding or checksum after the payload. writeTo writes all three ints, but readFrom reads
 * only the length and payload, because AppPduReader has already read group and code to choose the
 * prototype it clones. Subclasses encode into the payload in writeBody and decode from it in
 * readBody.
 */
package com.jallanor.rsf;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class AppPdu implements Cloneable
{
  /**
   * Cached encoding: writeTo calls writeBody only while this is null, and readFrom replaces it
   * with the received bytes.
   */
  protected byte[] payload; 
  private static final byte[] PADDING = { 0, 0, 0 };
  
  public abstract int getGroup();
  
  public abstract int getCode();

  public void writeBody(DataOutputStream out) throws IOException {}

  public void readBody(DataInputStream in) throws IOException {}

  public final void readFrom(DataInputStream in) throws IOException 
  {
    // read AppPDU length
		int length = in.readInt();
    payload = readBytes( in, length );
    DataInputStream body = bodyStream();
    readBody( body );
    body.close();
  }
  
  public final void writeTo( DataOutputStream out ) throws IOException 
  {
    if ( payload == null ) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      writeBody( new DataOutputStream( b ) );
      payload = b.toByteArray();
		}
    
    out.writeInt( getGroup() );
    out.writeInt( getCode() );
    out.writeInt( payload.length );
    out.write(payload, 0, payload.length);
  }

  public DataInputStream bodyStream()
  {
    return new DataInputStream(new ByteArrayInput(payload));
  }
  
  /**
   * Layout is a length int, that many bytes, then zero padding to a multiple of four; e.g. a
   * 6-byte string is followed by 2 skipped bytes.
   */
  protected static String readString( DataInputStream in ) throws IOException 
  {
    int length = in.readInt();
    byte[] b = readBytes(in, length);
    in.skipBytes(padding(length));
    return new String(b, StandardCharsets.ISO_8859_1);
  }

  // Reads length bytes, growing the buffer only as data actually arrives
  private static byte[] readBytes( DataInputStream in, int length ) throws IOException
  {
    if (length < 0)
      throw new IOException("Invalid length: " + length);
    // Chunks of at most 8192 bytes keep a huge declared length from being allocated up front; a
    // stream that ends early raises EOFException.
    byte[] chunk = new byte[Math.min(length, 8192)];
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
    int remaining = length;
    while (remaining > 0) {
      int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
      if (n < 0)
        throw new EOFException();
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }
  
  protected static void writeString( DataOutputStream out, String s ) throws IOException 
  {
    out.writeInt( s.length() );
    out.writeBytes( s );
    out.write( PADDING, 0, padding( s.length() ) );
  }
  
  // Number of zero bytes needed to pad n bytes to a multiple of four
  private static final int padding( int n ) 
  {
    return (4 - n % 4) % 4;
  }
  
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
  
  /**
   * Reverses byte order, e.g. 0x11223344 becomes 0x44332211; the masks drop the sign bits that >>
   * copies in.
   */
  protected int swapEndian(int i)
  {
    return ((i << 24) & 0xff000000) + 
            ((i << 8) & 0x00ff0000) + 
            ((i >> 8) & 0x0000ff00) +
            ((i >> 24) & 0x000000ff);
  }
}
