/*
 * Carries one setting: an int type, a reserved int written as zero, then a point or a single int
 * depending on the type. writeBody passes every field except the reserved zero through swapEndian.
 * ImageExpoClient fills it through sendSettingValue and sendSettingPoint.
 */
package com.jallanor.imageexpo.protocol;

import com.jallanor.rsf.AppPdu;

import java.awt.Point;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A PDU for sending a position update message to a remote endpoint.
 *
 */
class PositionPacket
  extends AppPdu
{
  private int type;
  private int value;
  private int otherValue;
  /**
   * Starts non-null so readBody can assign x and y directly.
   */
  private Point point = new Point();

  public PositionPacket() {
  }

  public int getGroup() {
    return 0x4558504F;
  }

  public int getCode() {
    return 0x52415745;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void setPoint(Point point) {
    this.point = point;
  }

  public void setValue(int value) {
    this.value = value;
  }

  public void readBody(DataInputStream in)
    throws IOException
  {
    type = in.readInt();

    // Reads and discards the reserved int.
    in.readInt();
    // types 1, 10 and 11 carry a point, the others a single value
    if (type == 1 ||
	type == 10 ||
	type == 11) {
      point.x = in.readInt();
      point.y = in.readInt();
    } else if (type == 3 || type == 4 || type == 0) {
	    this.value = in.readInt();
    } else {
	    this.otherValue = in.readInt();
    }
  }

  public void writeBody(DataOutputStream out)
    throws IOException
  {
    out.writeInt(swapEndian(type));
    out.writeInt(0);
    // The branches must match readBody's. For example, type 10 writes type, 0, x and y, which is
    // 16 bytes, while type 3 writes type, 0 and value, which is 12 bytes. Any type in neither list
    // takes its third field from otherValue.
    if (this.type == 1 ||
	this.type == 10 ||
	this.type == 11) {
      out.writeInt(swapEndian(this.point.x));
      out.writeInt(swapEndian(this.point.y));
    } else if (type == 3 || type == 4 || type == 0) {
	    out.writeInt(swapEndian(this.value));
    } else {
	    out.writeInt(swapEndian(this.otherValue));
    }
  }
}
