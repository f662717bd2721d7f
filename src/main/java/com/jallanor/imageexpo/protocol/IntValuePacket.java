/*
 * Carries one int as a 4-byte big-endian body. ImageExpoClient.sendValue uses it.
 */
package com.jallanor.imageexpo.protocol;

import com.jallanor.rsf.AppPdu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A PDU for sending an integer value to a remote endpoint.
 *
 */
public class IntValuePacket
  extends AppPdu
{
  private int value;

  public IntValuePacket() {
  }

  public int getGroup() {
    return 0x4558504F;
  }

  public int getCode() {
    return 0x4D4F4445;
  }

  public void setValue(int value) {
    this.value = value;
  }

  /**
   * The body is exactly one int with no length prefix, matching writeBody.
   */
  public void readBody(DataInputStream in)
    throws IOException
  {
      this.value = in.readInt();
  }

  public void writeBody(DataOutputStream out)
    throws IOException
  {
      out.writeInt(this.value);
  }
}
