/*
 * Stand-in for a phone running the ImageExpo service, since no phone can be had here. It speaks to
 * the RSF server as a device, over TCP or over a serial device file (sending HELO first),
 * registers the "ImageExpo" output and, while a viewer is attached, streams a screen that it draws
 * itself (its name, a clock and the last input it received) as LZO-compressed delta runs. It logs
 * and acts on what the viewer sends: input, colour mode, activation code (always refused) and
 * files, which it writes to its folder.
 *
 * java -cp target/imageexpo.jar phone.PhoneStandIn [--host H] [--port N] [--serial DEVICE]
 *   [--name S] [--imei S] [--description S] [--model HEX] [--size WxH] [--dir FOLDER]
 */
package phone;

import com.jallanor.rsf.AppPdu;
import com.jallanor.rsf.ConnectionReader;
import com.jallanor.rsf.ConnectionWriter;
import com.jallanor.rsf.Log;
import com.jallanor.rsf.Packet;
import com.jallanor.rsf.PacketQueue;
import com.jallanor.rsf.Transport;
import com.jallanor.rsf.protocol.AbortMessage;
import com.jallanor.rsf.protocol.ChannelAssignMessage;
import com.jallanor.rsf.protocol.ChannelRequest;
import com.jallanor.rsf.protocol.DataMessage;
import com.jallanor.rsf.protocol.HandshakeMessage;
import com.jallanor.rsf.protocol.MessageRegistry;
import com.jallanor.rsf.protocol.NackMessage;
import com.jallanor.rsf.protocol.ReleaseMessage;
import com.jallanor.imageexpo.protocol.ProtocolRegistry;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoCompressor;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;

public class PhoneStandIn implements Transport
{
  private static final int FRAM = 0x4652414D, OPEN = 0x4F50454E, LOG = 0x4C4F4720;
  private static final int RAWE = 0x52415745, MODE = 0x4D4F4445, STOR = 0x53544F52,
      UPLD = 0x55504C44;

  private final PacketQueue queue = new PacketQueue();
  private final LzoCompressor compressor =
      LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X, null);
  private String host = "localhost", serial, name = "Phone", imei = "000000000000000",
      description = "Phone stand-in";
  private int port = 1200, model = 0x5a01, width = 176, height = 208;
  private File folder = new File("received");

  private boolean registered;
  private volatile int channel = -1;
  private volatile boolean attached;
  private volatile int mode = 6;
  private volatile int[] previous;
  private volatile String lastInput = "none";
  private volatile int pointX = -1, pointY = -1;
  private BlockingQueue<byte[]> incoming;

  public static void main(String[] args) throws IOException
  {
    PhoneStandIn phone = new PhoneStandIn();
    for (int i = 0; i + 1 < args.length; i += 2) {
      String value = args[i + 1];
      switch (args[i]) {
        case "--host": phone.host = value; break;
        case "--port": phone.port = Integer.parseInt(value); break;
        case "--serial": phone.serial = value; break;
        case "--name": phone.name = value; break;
        case "--imei": phone.imei = value; break;
        case "--description": phone.description = value; break;
        case "--model": phone.model = Integer.parseInt(value, 16); break;
        case "--size":
          phone.width = Integer.parseInt(value.split("x")[0]);
          phone.height = Integer.parseInt(value.split("x")[1]);
          break;
        case "--dir": phone.folder = new File(value); break;
        default: throw new IllegalArgumentException("Unknown option " + args[i]);
      }
    }
    phone.start();
  }

  public void start() throws IOException
  {
    InputStream in;
    OutputStream out;
    if (serial != null) {
      RandomAccessFile device = new RandomAccessFile(serial, "rw");
      in = new FileInputStream(device.getFD());
      out = new FileOutputStream(device.getFD());
      queue.put(new AbortMessage(), true);
    } else {
      Socket socket = new Socket(host, port);
      in = socket.getInputStream();
      out = socket.getOutputStream();
    }
    Log.info(name + " connecting to " + (serial != null ? serial : host + ":" + port));
    new ConnectionReader(in, this, new MessageRegistry()).start();
    new ConnectionWriter(out, this).start();
    Thread frames = new Thread(this::streamFrames, "FrameThread");
    frames.setDaemon(true);
    frames.start();
  }

  public PacketQueue getQueue()
  {
    return queue;
  }

  public void close()
  {
    Log.info("Connection closed");
    System.exit(0);
  }

  /**
   * Packets from the server.
   */
  public synchronized void send(Packet packet) throws InterruptedException
  {
    try {
      if (packet instanceof HandshakeMessage && !registered) {
        registered = true;
        queue.put(packet(0x444C4F47, out -> {
          Wire.putString(out, name);
          Wire.putString(out, imei);
          Wire.putString(out, description);
          out.writeInt(model);
        }), true);
        queue.put(packet(0x52454720, out -> {
          out.writeInt(0);
          Wire.putString(out, "ImageExpo");
          Wire.putString(out, "screen");
        }), true);
      } else if (packet instanceof ChannelAssignMessage) {
        channel = packet.payloadStream().readInt();
        Log.info("Registered ImageExpo on channel " + channel);
      } else if (packet instanceof ChannelRequest && packet.getChannel() == channel) {
        attach();
      } else if (packet instanceof ReleaseMessage && packet.getChannel() == channel) {
        Log.info("Viewer detached");
        attached = false;
        if (incoming != null) {
          incoming.add(new byte[0]);
        }
      } else if (packet instanceof DataMessage && attached) {
        incoming.add(packet.getPayload());
      } else if (packet instanceof NackMessage) {
        Log.info("NACK from server on channel " + packet.getChannel());
      }
    } catch (IOException e) {
      Log.error("Failed to handle " + Log.className(packet), e);
    }
  }

  private void attach() throws IOException
  {
    Log.info("Viewer attached");
    final BlockingQueue<byte[]> pdus = new LinkedBlockingQueue<byte[]>();
    incoming = pdus;
    new Thread(() -> readPdus(pdus), "PduThread").start();
    String pin = String.format("%05d", new Random().nextInt(100000));
    sendPdu(LOG, out -> Wire.putString(out, name + " (" + imei + ") attached, PIN " + pin));
    sendPdu(OPEN, out -> {
      out.writeShort(0);
      out.writeShort(width);
      out.writeShort(height);
      out.writeShort(0);
      out.writeBytes(pin);
    });
    previous = null;
    attached = true;
  }

  /**
   * Reads the application PDUs of one attached session; its DATA payloads are one byte stream.
   */
  private void readPdus(BlockingQueue<byte[]> pdus)
  {
    try {
      DataInputStream in = new DataInputStream(new SequenceInputStream(
          new Enumeration<InputStream>() {
            private byte[] next;

            public boolean hasMoreElements()
            {
              try {
                next = pdus.take();
              } catch (InterruptedException e) {
                next = new byte[0];
              }
              return next.length > 0;
            }

            public InputStream nextElement()
            {
              return new ByteArrayInputStream(next);
            }
          }));
      ProtocolRegistry registry = new ProtocolRegistry();
      while (true) {
        handlePdu(registry.readPdu(in));
      }
    } catch (Exception e) {
      Log.info("PDU stream ended: " + e);
    }
  }

  private void handlePdu(AppPdu pdu) throws IOException
  {
    DataInputStream body = pdu.bodyStream();
    switch (pdu.getCode()) {
      case RAWE:
        int type = Integer.reverseBytes(body.readInt());
        body.readInt();
        int first = Integer.reverseBytes(body.readInt());
        if (type == 1 || type == 10 || type == 11) {
          pointX = first;
          pointY = Integer.reverseBytes(body.readInt());
          lastInput = (type == 10 ? "press" : type == 1 ? "drag" : "release")
              + " " + pointX + "," + pointY;
        } else if (type == 3 || type == 4) {
          lastInput = "key " + first + (type == 3 ? " down" : " up");
        } else {
          lastInput = "char '" + (char) first + "'";
        }
        Log.info("Input: " + lastInput);
        break;
      case MODE:
        int newMode = body.readInt();
        if (digits(newMode) == 0) {
          Log.info("Unknown colour mode " + newMode);
        } else {
          Log.info("Colour mode " + newMode);
          mode = newMode;
          previous = null;
        }
        break;
      case STOR:
        byte[] code = new byte[5];
        body.readFully(code);
        String refusal = "Activation code " + new String(code) + " refused";
        Log.info(refusal);
        sendPdu(LOG, out -> Wire.putString(out, refusal));
        break;
      case UPLD:
        int length = body.readInt();
        int total = body.readInt();
        int index = body.readInt();
        File file = new File(folder, new File(Wire.getString(body)).getName());
        byte[] data = new byte[length];
        body.readFully(data);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file, index > 1)) {
          out.write(data);
        }
        Log.info(file.getName() + ": chunk " + index + " of " + total + ", " + length + " bytes");
        if (index == total) {
          Log.info(file.getName() + " received, " + file.length() + " bytes");
        }
        break;
      default:
        Log.info("PDU " + Integer.toHexString(pdu.getCode()) + " ignored");
    }
  }

  private void streamFrames()
  {
    SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss");
    BufferedImage screen = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Color[] bars = { Color.red, Color.green, Color.blue, Color.cyan, Color.magenta, Color.yellow };
    while (true) {
      try {
        Thread.sleep(200);
        if (!attached) {
          continue;
        }
        Graphics2D g = screen.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);
        for (int i = 0; i < bars.length; i++) {
          g.setColor(bars[i]);
          g.fillRect(i * width / bars.length, 0, width / bars.length + 1, 24);
        }
        for (int x = 0; x < width; x++) {
          g.setColor(new Color(x * 255 / width, x * 255 / width, 255 - x * 255 / width));
          g.fillRect(x, 24, 1, 12);
        }
        g.setColor(Color.black);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        g.drawString(name, 6, 58);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
        g.drawString(clock.format(new Date()), 6, 96);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        g.drawString("Mode " + mode, 6, 122);
        g.drawString("Input: " + lastInput, 6, 142);
        if (pointX >= 0) {
          g.setColor(Color.red);
          g.drawLine(pointX - 5, pointY, pointX + 5, pointY);
          g.drawLine(pointX, pointY - 5, pointX, pointY + 5);
        }
        g.dispose();
        sendFrame(screen.getRGB(0, 0, width, height, null, 0, width));
      } catch (Exception e) {
        Log.error("Frame failed", e);
      }
    }
  }

  /**
   * Sends the delta from the last frame sent, or the whole frame after attach and mode changes.
   */
  private void sendFrame(int[] rgb) throws IOException
  {
    int frameMode = mode;
    int[] before = previous;
    int[] values = new int[rgb.length];
    for (int i = 0; i < rgb.length; i++) {
      values[i] = value(rgb[i], frameMode);
    }
    int digits = digits(frameMode);
    Nibbles runs = new Nibbles();
    boolean changed = false;
    for (int i = 0, j; i < values.length; i = j) {
      j = i;
      if (before != null && values[i] == before[i]) {
        while (j < values.length && j - i < 16383 && values[j] == before[j]) {
          j++;
        }
        runs.put(0x8000 | (j - i), 4);
        continue;
      }
      changed = true;
      while (j < values.length && j - i < 16383 && values[j] == values[i]) {
        j++;
      }
      if (j - i >= 3) {
        runs.put(j - i, 4);
        runs.put(values[i], digits);
        continue;
      }
      j = i + 1;
      while (j < values.length && j - i < 16383 && (before == null || values[j] != before[j])
          && !(j + 2 < values.length && values[j] == values[j + 1] && values[j] == values[j + 2])) {
        j++;
      }
      runs.put(0x4000 | (j - i), 4);
      for (int k = i; k < j; k++) {
        runs.put(values[k], digits);
      }
    }
    runs.put(0xc000, 4);
    previous = values;
    if (!changed) {
      return;
    }
    byte[] raw = runs.bytes();
    byte[] packed = new byte[raw.length + compressor.getCompressionOverhead(raw.length)];
    lzo_uintp packedLength = new lzo_uintp(packed.length);
    compressor.compress(raw, 0, raw.length, packed, 0, packedLength);
    sendPdu(FRAM, out -> {
      out.writeShort(width);
      out.writeShort(height);
      out.writeShort(0);
      out.writeShort(0);
      out.writeInt(frameMode);
      out.writeInt(packedLength.value);
      out.write(packed, 0, packedLength.value);
    });
  }

  /**
   * A pixel as the mode's pixel reader reads it.
   */
  static int value(int rgb, int mode)
  {
    int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
    int grey = (r * 30 + g * 59 + b * 11) / 100;
    switch (mode) {
      case 3: return grey >> 4;
      case 4: return grey;
      case 6: return (r & 0xe0) | (g & 0xe0) >> 3 | b >> 6;
      case 7: return (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
      case 10: return (r >> 4) << 8 | (g >> 4) << 4 | b >> 4;
      default: return rgb & 0xffffff;
    }
  }

  /**
   * Nibbles a pixel takes in the mode, 0 for an unknown mode.
   */
  static int digits(int mode)
  {
    switch (mode) {
      case 3: return 1;
      case 4: case 6: return 2;
      case 10: return 3;
      case 7: return 4;
      case 8: return 6;
      default: return 0;
    }
  }

  private static class Nibbles
  {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int pending = -1;

    void put(int value, int count)
    {
      for (int shift = (count - 1) * 4; shift >= 0; shift -= 4) {
        int nibble = value >> shift & 0xf;
        if (pending < 0) {
          pending = nibble;
        } else {
          out.write(pending << 4 | nibble);
          pending = -1;
        }
      }
    }

    byte[] bytes()
    {
      if (pending >= 0) {
        put(0, 1);
      }
      return out.toByteArray();
    }
  }

  private interface Body
  {
    void write(DataOutputStream out) throws IOException;
  }

  private static byte[] bytes(Body body) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    body.write(new DataOutputStream(bytes));
    return bytes.toByteArray();
  }

  private static Packet packet(int type, Body body) throws IOException
  {
    byte[] data = bytes(body);
    return new Packet() {
      {
        payload = data;
      }

      public int getType()
      {
        return type;
      }
    };
  }

  /**
   * Writes one application PDU to the attached channel as DATA messages of at most 8176 bytes.
   */
  private synchronized void sendPdu(int code, Body body) throws IOException
  {
    byte[] payloadBytes = bytes(body);
    AppPdu pdu = new AppPdu() {
      {
        payload = payloadBytes;
      }

      public int getGroup()
      {
        return 0x4558504F;
      }

      public int getCode()
      {
        return code;
      }
    };
    byte[] data = bytes(pdu::writeTo);
    for (int offset = 0; offset < data.length; offset += 8176) {
      DataMessage message = new DataMessage();
      byte[] chunk = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + 8176));
      message.setPayload(chunk, chunk.length);
      message.setChannel(channel);
      queue.put(message, false);
    }
  }

  /**
   * Reaches the packets' own string layout: int length, bytes, zero padding to four.
   */
  private abstract static class Wire extends Packet
  {
    static void putString(DataOutputStream out, String s) throws IOException
    {
      writeString(out, s);
    }

    static String getString(DataInputStream in) throws IOException
    {
      return readString(in);
    }
  }
}
