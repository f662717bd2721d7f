/*
 * Round-trips rsf packets through writeTo and MessageRegistry.readPdu. It checks the framing and
 * CRC, that the reader resynchronises past junk and packets of unknown type, that an overlong
 * payload is refused before any byte is written, and that a channel list carries devices, outputs
 * and value types.
 */
package com.jallanor.rsf.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jallanor.rsf.Device;
import com.jallanor.rsf.DeviceRegistry;
import com.jallanor.rsf.Output;
import com.jallanor.rsf.Packet;
import com.jallanor.rsf.ValueType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class PacketTest
{
  private static byte[] bytes(Packet packet) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    packet.writeTo(new DataOutputStream(out));
    return out.toByteArray();
  }

  private static Packet read(byte[] wire) throws Exception
  {
    // Each call reads from a new registry and stream, returning the first packet the reader
    // accepts.
    return new MessageRegistry().readPdu(new DataInputStream(new ByteArrayInputStream(wire)));
  }

  private static DataMessage data(int channel, String text)
  {
    DataMessage message = new DataMessage();
    // The length passed is the string's char count, which equals its byte count only for
    // single-byte text such as the ASCII used here.
    message.setPayload(text.getBytes(), text.length());
    message.setChannel(channel);
    return message;
  }

  @Test
  public void framingCarriesChannelPayloadAndCrcOverThePayload() throws Exception
  {
    byte[] wire = bytes(data(7, "hello"));
    // magic, type, channel, options, size, crc, payload padded to four
    assertEquals(16 + 8, wire.length);
    assertEquals(0x52534600, new DataInputStream(new ByteArrayInputStream(wire)).readInt());

    Packet packet = read(wire);
    assertTrue(packet instanceof DataMessage);
    assertTrue(packet.isValid());
    assertEquals(7, packet.getChannel());
    assertArrayEquals("hello".getBytes(), packet.getPayload());

    // Flips one bit of the first payload byte. The packet still parses, but the CRC over the
    // payload no longer matches, so isValid is false.
    wire[16] ^= 1;
    assertFalse(read(wire).isValid());
  }

  @Test
  public void readerSkipsNoiseAndUnknownTypesToTheNextPacket() throws Exception
  {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // Junk that includes a partial start of a packet, which the reader has to pass over without
    // losing the next real packet.
    stream.write("xxRSRSF".getBytes());
    byte[] unknown = bytes(data(1, "lost"));
    // Overwrites the last byte of the type field, so the registry does not know this packet's type
    // and skips it whole.
    unknown[7] = 'Z';
    stream.write(unknown);
    stream.write(bytes(data(2, "found")));
    Packet packet = read(stream.toByteArray());
    assertEquals(2, packet.getChannel());
    assertArrayEquals("found".getBytes(), packet.getPayload());
  }

  @Test
  public void overlongPayloadIsRefusedBeforeAnyByteIsWritten() throws Exception
  {
    DataMessage message = new DataMessage();
    // 8177 bytes are over the limit. The IOException comes before the header is written, so the
    // stream stays empty.
    message.setPayload(new byte[8177], 8177);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      message.writeTo(new DataOutputStream(out));
      fail();
    } catch (IOException e) {
      assertEquals(0, out.size());
    }
  }

  @Test
  public void channelListCarriesDevicesAndOutputValueTypes() throws Exception
  {
    DeviceRegistry registry = new DeviceRegistry();
    Device device = registry.addDevice("phone", "350000111122223", "desc", 0x5a01, null);
    device.addOutput("ImageExpo", "screen", new ValueType(2, 16, 300), 12);
    // The enabled flag is set per output id and travels with the list.
    device.setOutputEnabled(12, true);
    ChannelListMessage message = new ChannelListMessage();
    message.setChannelList(registry);

    // Reads the list back from bytes into a new registry, so every value checked below made the
    // round trip.
    DeviceRegistry copy = ((ChannelListMessage) read(bytes(message))).getChannelList();
    assertEquals(1, copy.deviceCount());
    Device got = copy.getDevice(0);
    assertEquals("350000111122223", got.getDisplayName());
    assertEquals("Phone stand-in", got.getCodeLabel());
    Output output = got.findOutputById(12);
    assertEquals("screen", output.getUnit());
    assertTrue(output.isEnabled());
    ValueType type = output.getType();
    assertEquals(2, type.type);
    assertEquals(16, type.used);
    assertEquals(300, type.max);
  }
}
