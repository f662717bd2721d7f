/*
 * Carries the screen PIN and its placement. The body is x, width, height and y as 16-bit values,
 * then 5 PIN bytes with no length prefix. ImageExpoClient's receiver passes these to app.showPin.
 */
package com.jallanor.imageexpo.protocol;

import com.jallanor.rsf.AppPdu;

import java.awt.Dimension;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A PDU containing the screen pin used with ImageExpo.
 *
 */
public class ScreenPinPacket
  extends AppPdu
{
  private String pin;
  private int width;
  private int height;
  private int y;
  private int x;

  public ScreenPinPacket() {
  }

  public int getGroup() {
    return 0x4558504F;
  }

  public int getCode() {
    return 0x4F50454E;
  }

  String getPin() {
    return this.pin;
  }

  public int getX() {
    return this.x;
  }

  public Dimension getSize() {
    return new Dimension( this.width, this.height );
  }

  int getY() {
    return this.y;
  }

  public void readBody(DataInputStream in)
    throws IOException
  {
    // x comes before width here, unlike ImageDataPacket, and writeBody keeps the same order.
    this.x = in.readShort();
    this.width = in.readShort();
    this.height = in.readShort();
    this.y = in.readShort();

     byte[] bytes = new byte[5];
     in.readFully(bytes);

     this.pin = new String(bytes);
  }

  public void writeBody(DataOutputStream out)
    throws IOException
  {
    out.writeShort(this.x);
    out.writeShort(this.width);
    out.writeShort(this.height);
    out.writeShort(this.y);

    // Exactly 5 characters are required because readBody always reads 5 bytes. The check runs
    // after the four shorts are already written.
    if (this.pin.length() != 5)
      throw new IOException("Invalid PIN length");
    out.writeBytes(this.pin);
  }
}
