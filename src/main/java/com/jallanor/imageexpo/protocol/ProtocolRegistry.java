/*
 * Registers one instance of each of the seven packet classes with the inherited reader.
 * ImageExpoClient's receiver calls readPdu on it to turn incoming bytes into packets.
 */
package com.jallanor.imageexpo.protocol;

import com.jallanor.rsf.AppPduReader;

/**
 * A PDU registry creates PDU's for incoming data.
 *
 */
public class ProtocolRegistry
  extends AppPduReader
{
  public ProtocolRegistry() {
    register(new ImageDataPacket());
    register(new PositionPacket());
    register(new ScreenPinPacket());
    register(new IntValuePacket());
    register(new FileChunkPacket());
    register(new PinPacket());
	register(new LogMessagePacket());
  }
}
