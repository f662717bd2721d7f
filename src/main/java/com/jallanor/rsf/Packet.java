/*
 * Base for protocol packets made of a fixed header and a CRC-checked payload padded to four bytes.
 * writeTo writes a magic int and the type int, then channel, options, payload length and CRC-16 as
 * shorts, then the payload and padding. readFrom starts at the channel field, so the magic and
 * type must already be consumed. Subclasses build the payload in writeBody and parse it in
 * readBody, which runs only when the checksum matches.
 */
package com.jallanor.rsf;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

// Base class for protocol packets
public abstract class Packet implements Cloneable  
{
  protected int channel;
  protected int options;
  /**
   * Last CRC read or written; readFrom compares it with crc16(payload).
   */
  protected int checksum; 
  /**
   * Encoded body; once set, writeTo sends it as is instead of calling writeBody.
   */
  protected byte[] payload; 
  
  private static final byte[] PADDING = { 0, 0, 0 };
  /**
   * Stays false until readFrom sees a matching checksum, so a packet built locally stays false.
   */
  private boolean valid = false;
  
  public abstract int getType();  // message type
  
  public void writeBody(DataOutputStream out) throws IOException {}
  
  public void readBody(DataInputStream in) throws IOException {}

  public byte[] getPayload()
  {
    return payload;
  }

  /**
   * Copies the first length bytes, so the caller may reuse array; a length above array.length
   * throws.
   */
  public void setPayload(byte[] array, int length)
  {
    payload = new byte[length];
    System.arraycopy(array, 0, payload, 0, length);
  }

  public final void readFrom(DataInputStream in) throws IOException 
  {
    // Each short is masked to 0..65535, so 0xFFFF on the wire reads as 65535 rather than -1.
    channel = in.readShort() & 0xffff;
		options = in.readShort() & 0xffff;
    payload = new byte[in.readShort() & 0xffff];
    checksum = in.readShort() & 0xffff;
    
    // E.g. a 6-byte payload is followed by 2 pad bytes that are skipped.
    if ( payload.length > 0 ) {
      in.readFully( payload );
      in.skipBytes(padding(payload.length));
	}

    // On a mismatch readBody is skipped, so subclass fields keep their earlier values and callers
    // must check isValid.
    valid = checksum == crc16( payload );
    if ( valid ) 
    {
      DataInputStream body = payloadStream();
      readBody(body);
      body.close();
	  }
  }
  
  public final void writeTo(DataOutputStream out) throws IOException 
  {
    // writeBody runs only while payload is null; later changes to subclass fields are not encoded
    // until payload is reset.
    if (payload == null) 
    {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      writeBody(new DataOutputStream(b));
      payload = b.toByteArray();
	  }
    
    // Checked before any byte is written, so a rejected packet leaves out untouched.
    if (payload.length > 8176)
      throw new IOException("Payload too long, " + payload.length + " bytes");
    
    out.writeInt(1381189120);			// write magic
    out.writeInt(getType());			// write message type

    out.writeShort(channel);			// write channel
    out.writeShort(options);			// write options
    out.writeShort(payload.length);		// write payload size
    // The stored checksum is refreshed to match what was sent.
    checksum = crc16(payload);		// calculate checksum
    out.writeShort( checksum );		// write checksum

    out.write(payload, 0, payload.length);	// write payload
    out.write(PADDING, 0, padding( payload.length));
  }

  public int getChannel()
  {
    return channel;
  }

  public void setChannel(int channel)
  {
    this.channel = channel;
  }
  
  public DataInputStream payloadStream()
  {
    return new DataInputStream(new ByteArrayInput(payload));
  }
  
  public boolean isValid()
  {
    return valid;
  }
  
  /**
   * Length int, bytes, then padding to four, e.g. "abcde" takes 4+5+3 = 12 bytes; ISO-8859-1 maps
   * each byte to one char.
   */
  protected static String readString(DataInputStream in) throws IOException 
  {
    int length = in.readInt();
    byte[] b = readBytes(in, length);
    in.skipBytes(padding(length));
    return new String(b, StandardCharsets.ISO_8859_1);
  }

  // Reads length bytes, growing the buffer only as data actually arrives
  private static byte[] readBytes(DataInputStream in, int length) throws IOException
  {
    // Chunks of at most 8192 bytes mean a large declared length costs memory only as data arrives;
    // an early end raises EOFException.
    if (length < 0)
      throw new IOException("Invalid length: " + length);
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
  
  /**
   * writeBytes keeps only the low byte of each char, matching the ISO-8859-1 decoding in
   * readString.
   */
  protected static void writeString(DataOutputStream out, String s) throws IOException 
  {
    out.writeInt( s.length() );
    out.writeBytes( s );
    out.write( PADDING, 0, padding( s.length() ) );
  }
  
  // CRC-16 (polynomial 0x1021, initial value 0xFFFF), most significant bit first
  private static int crc16(byte[] data)
  {
    // For each bit, most significant first, the top CRC bit is XORed with the data bit, and a
    // difference XORs the shifted CRC with 0x1021; an empty array gives 0xFFFF.
    int crc = 0x0000FFFF;

    for (int i = 0; i < data.length; i++)
    {
      byte b = data[i];
      for (int j = 0; j < 8; j++)
      {
        boolean c1 = ((crc >> 15) & 1) == 1;
        boolean c2 = ((b >> (7-j)) & 1) == 1;
        crc <<= 1;
        if (c1 ^ c2) crc ^= 0x1021;
      }
    }

    return crc & 0x0000FFFF;
  }

  // Number of zero bytes needed to pad n bytes to a multiple of four
  private static final int padding(int n) 
  {
    // E.g. 5 gives 3 and 8 gives 0; the final % 4 turns a would-be 4 into 0.
    return (4 - n % 4) % 4;
  }

  /**
   * Shallow copy: the clone shares the payload array until readFrom or setPayload replaces it.
   */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
