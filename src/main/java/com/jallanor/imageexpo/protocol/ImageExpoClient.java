/*
 * Connects the application to a MultiplexerChannel. State events from the channel drive login, the
 * start and stop of the receiver, and close notifications to the app. startReceiver creates the
 * input and output streams that every send method writes to, so sending needs state 3 to have been
 * handled first. A background ReceiverTask reads packets through ProtocolRegistry, passes pin and
 * image packets to the app, and reports connectionClosed when it ends.
 */
package com.jallanor.imageexpo.protocol;

import com.jallanor.imageexpo.ImageExpoApp;
import com.jallanor.rsf.AppPdu;
import com.jallanor.rsf.DeviceRegistry;
import com.jallanor.rsf.client.ClientException;
import com.jallanor.rsf.client.MultiplexerChannel;
import com.jallanor.rsf.client.StateEvent;
import com.jallanor.rsf.client.StateListener;

import java.awt.Point;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The application specific implementation of the image expo protocol.
 *
 */
public class ImageExpoClient
  implements StateListener
{
  private ImageExpoApp app;

  private MultiplexerChannel connection;
  private ProtocolRegistry registry;
  private Thread receiverThread;
  private DataInputStream input;
  private DataOutputStream output;

  /**
   * Creates a new client for the given application.
   */
  public ImageExpoClient(ImageExpoApp app) {
    super();
    this.app = app;

    this.connection = new MultiplexerChannel();
    this.connection.addStateListener(this);

    this.registry = new ProtocolRegistry();
  }

  /**
   * Removes this listener from the old channel and closes it before adopting the new one, so the
   * old channel's events no longer reach this client.
   */
  public void setConnection(MultiplexerChannel connection) {
      this.connection.removeStateListener(this);
      this.connection.close();
    this.connection = connection;
    this.connection.addStateListener(this);
  }

    public void connect(String host) throws ClientException {
    connection.connect(host);
  }
    public void openChannel(int id) throws ClientException {
        connection.openChannel(id);
  }

  /**
   * Process connection state change events.
   */
  public void onStateChanged(StateEvent event) {
      // A ClientException from any case, such as a failed login, is reported to the app as a
      // closed connection.
      try {
          switch (event.state) {
          case 1:
              // Login credentials come from the system properties imageexpo.login and
              // imageexpo.password, and each defaults to an empty string.
              connection.login(System.getProperty("imageexpo.login", ""),
                  System.getProperty("imageexpo.password", ""));
              break;

          case 2:
              app.connectionClosed();
              break;

          case 3:
              startReceiver();
              break;

          case 4:
              stopReceiver();
              app.connectionClosed();
              break;

          case 5:
              connection.setListRequested(true);
              break;
          }
      } catch (ClientException ex) {
          app.connectionClosed();
      }
  }

  public void sendSettingValue(int type, int value) {
    PositionPacket pdu = new PositionPacket();
    pdu.setType(type);
    pdu.setValue(value);
    sendMessage(pdu);
  }

  public void sendSettingPoint(int type, Point point) {
    PositionPacket pdu = new PositionPacket();
    pdu.setType(type);
    pdu.setPoint(point);
    sendMessage(pdu);
  }

  public void sendValue(int value) {
    IntValuePacket pdu = new IntValuePacket();
    pdu.setValue(value);
    sendMessage(pdu);
  }

  public void sendPin(String pin) {
    PinPacket pdu = new PinPacket();
    pdu.setPin(pin);
    sendMessage(pdu);
  }

  /**
   * Writes each chunk directly and flushes it. The file length is taken once before reading, and
   * that int limits the loop.
   */
  public void sendFile(String path, String name)
    throws FileNotFoundException, IOException
  {
    File file = new File(path);
    int size = (int) file.length();

    try (FileInputStream is = new FileInputStream(file)) {
      // Chunk size shrinks with the name so a whole packet stays near 4000 bytes. For example, a
      // 12-character name gives 3960-byte chunks.
      int chunkSize = 4000 - (name.length() + 28);
      byte[] data = new byte[chunkSize];

      int chunkIndex = 1;
      // Ceiling division: 10000 bytes at 3960 per chunk gives (10000 + 3959) / 3960 = 3 chunks.
      int totalChunks = (size + chunkSize - 1) / chunkSize;
      int pos = 0;
      while (pos < size) {
        int blockSize = is.read(data);

        FileChunkPacket pdu = new FileChunkPacket();
        pdu.setName(name);
        pdu.setData(data, blockSize);
        pdu.setChunkInfo(totalChunks, chunkIndex++);
        // Written here rather than by sendMessage, so a failed write ends the transfer and
        // reaches the caller.
        pdu.writeTo(this.output);
        this.output.flush();

        pos += blockSize;
      }
    }
  }

  /**
   * A write failure is not thrown; the app is told the connection closed instead.
   */
  private void sendMessage(AppPdu pdu) {
    try {
      pdu.writeTo(this.output);
      this.output.flush();
    } catch (IOException ex) {
      app.connectionClosed();
    }
  }

  private void startReceiver()
    throws ClientException
  {
    // Both streams exist before the thread starts, so the receiver and the send methods see them.
    this.input = new DataInputStream(connection.getInputStream());
    this.output = new DataOutputStream(connection.getOutputStream());

    this.receiverThread =
      new Thread(new ReceiverTask(this), "ReceiverThread");
    this.receiverThread.start();
  }

  private void stopReceiver() {
    // The interrupt ends the loop either at its Thread.interrupted check or by breaking
    // Thread.sleep out with an InterruptedException.
    this.receiverThread.interrupt();
    this.receiverThread = null;

    this.input = null;
    this.output = null;
  }

  public void disconnect() {
    this.connection.close();
  }

  public DeviceRegistry getDevices() {
    return this.connection.getDevices();
  }

  private static class ReceiverTask
    implements Runnable
  {
    private final ImageExpoClient owner;

    private ReceiverTask(ImageExpoClient owner) {
      this.owner = owner;
    }

    /**
     * Any exception, including a read failure or an interrupt during sleep, ends the loop.
     * connectionClosed runs after the loop however it ends.
     */
    public void run() {
      while (!Thread.interrupted()) {
        try {
          AppPdu obj = this.owner.registry.readPdu(this.owner.input);

          if (obj instanceof ScreenPinPacket) {
            ScreenPinPacket pdu = (ScreenPinPacket) obj;
            this.owner.app.showPin(pdu.getSize(), pdu.getY(), pdu.getX(), pdu.getPin());
          } else if (obj instanceof ImageDataPacket) {
            ImageDataPacket pdu = (ImageDataPacket) obj;
            this.owner.app.showImage(pdu.getSize(),
                      pdu.getX(), pdu.getY(), pdu.getData(), pdu.getFlags());
	  } else if (obj instanceof LogMessagePacket) {
	  }
          // Pauses 10 ms between packets.
          Thread.sleep(10);
        } catch (Exception e) {
          break;
        }
      }
      this.owner.app.connectionClosed();
    }
  }
}
