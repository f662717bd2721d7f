/*
 * Carries a PIN as exactly 5 bytes with no length prefix; both directions depend on that fixed
 * size.
 */
package com.jallanor.imageexpo.protocol;

import com.jallanor.rsf.AppPdu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A PDU for sending a PIN number to a remote endpoint.
 *
 */
public class PinPacket
  extends AppPdu
{
  private String pin;

  public PinPacket() {
  }

  public int getGroup() {
    return 0x4558504F;
  }

  public int getCode() {
    return 0x53544F52;
  }

  public void setPin(String pin) {
    this.pin = pin;
  }

  public void readBody(DataInputStream in)
    throws IOException
  {
     byte[] bytes = new byte[5];
     in.readFully(bytes);

     // Decodes with the platform default charset.
     this.pin = new String(bytes);
  }

  public void writeBody(DataOutputStream out)
    throws IOException
  {
    // The reader always takes 5 bytes, so any other length would misalign the rest of the stream.
    // writeBytes keeps only the low byte of each char.
    if (this.pin.length() != 5)
      throw new IOException("Invalid PIN length");
    out.writeBytes(this.pin);
  }
}
