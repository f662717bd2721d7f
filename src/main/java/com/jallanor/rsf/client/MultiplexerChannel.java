/*
 * Adds the channel stage to the base client's state machine. After login (state 5), openChannel
 * queues a channel request and moves to opening (6), and the server's replies, handled in send,
 * move the client to open (7) or back to logged in. While a channel is open, data payloads go to
 * the input buffer, and a release or Nack closes both streams. Channel list messages refresh the
 * device registry in each of these states, and every other state falls back to the base client.
 */
package com.jallanor.rsf.client;

import com.jallanor.rsf.DeviceRegistry;
import com.jallanor.rsf.Log;
import com.jallanor.rsf.Packet;
import com.jallanor.rsf.protocol.AckMessage;
import com.jallanor.rsf.protocol.ChannelListMessage;
import com.jallanor.rsf.protocol.ChannelRequest;
import com.jallanor.rsf.protocol.DataMessage;
import com.jallanor.rsf.protocol.NackMessage;
import com.jallanor.rsf.protocol.PingMessage;
import com.jallanor.rsf.protocol.ReleaseMessage;

/**
 * The client using a multiplexer channel.
 */
public class MultiplexerChannel extends BaseClient {

    // ================================================================== Fields
    private DeviceRegistry devices = new DeviceRegistry();
    private boolean listRequested = false;

    // ======================================================== Public methods
    public void login(String userToken, String password)
    throws ClientException {        
        super.login(userToken, password);
        // The server sends no list to a new login until it is asked.
        listRequested = false;
    }

    /**
     * Synchronized like send, so the state test and the move to 6 happen under the same lock that
     * send holds while it handles replies.
     */
    public synchronized void openChannel(int id)
    throws ClientException {
        if (state == 7) { // Channel open
            throw new ClientException("MultiplexerChannel already opened");
        } else if (state == 6) { // Channel opening
            throw new ClientException("MultiplexerChannel already opening");
        } else if (state != 5) { // Not logged in
            throw new ClientException("Not logged in or not connected");
        }
        // openingChannel holds the requested channel id until the server's Ack, when it is handed to
        // the ChannelWriter.
        openingChannel = id; // Save opening channel id
        state = 6;
        ChannelRequest request = new ChannelRequest();
        request.setChannel(id);
        getQueue().put(request, true);
    }

    public DeviceRegistry getDevices() {
        return devices;
    }

    public void setListRequested(boolean flag) {
        if (isLoggedIn()) {
            // A ChannelListMessage is queued only when logged in and the requested flag differs
            // from listRequested.
            if ((listRequested && !flag) || (!listRequested && flag)) {
                ChannelListMessage message = new ChannelListMessage();
                getQueue().put(message, true);
                listRequested = flag;
            }
        }
    }

    // ============================================== Overridden BaseClient
    public synchronized void send(Packet packet)
    throws InterruptedException {
        switch (state) {
        case 5: // Logged in
            if (packet instanceof ChannelListMessage) {
                devices.copyFrom(((ChannelListMessage)packet).getChannelList());
                devices.fireChanged();
            } else if (!(packet instanceof PingMessage)) {
                Log.severe(Log.className(packet) + " ignored (logged in)");
            }
            break;
        case 6: // Channel opening
            if (packet instanceof AckMessage) {
                // BaseClient.close sets both streams to null, so they are rebuilt here before a
                // channel can open after a close.
                if (inputBuffer == null) {
                    inputBuffer = new PduBuffer();
                }
                if (outputStream == null) {
                    outputStream = new ChannelWriter(this);
                }
                // reopen clears the closed flag and any chunks left from an earlier channel, and
                // scheduleFlush reopens the writer that the release path below had closed.
                inputBuffer.reopen();
                outputStream.scheduleFlush();
                // For example, openChannel(3) stores 3, and after the Ack every DataMessage the
                // writer sends is tagged with channel 3.
                outputStream.setChannelId(openingChannel);
                state = 7;
                fireStateChanged(new StateEvent(3)); // Channel opened
            } else if (packet instanceof ChannelListMessage) {
                devices.copyFrom(((ChannelListMessage)packet).getChannelList());
                devices.fireChanged();
            } else if (packet instanceof NackMessage) {
                // A Nack returns the client to logged in, so openChannel may be called again;
                // listeners see it as channel closed.
                state = 5;
                fireStateChanged(new StateEvent(4)); // Channel closed
            } else if (!(packet instanceof PingMessage)) {
                Log.severe(Log.className(packet) +
                                " ignored (channel opening)");
            }
            break;
        case 7: // Channel open
            if (packet instanceof DataMessage) {
                DataMessage dmsg = (DataMessage)packet;
                // enqueue may block while the buffer holds 25 chunks, and it does so while holding
                // this object's lock, so openChannel and other sends wait until the reader drains
                // a chunk.
                inputBuffer.enqueue(dmsg.getPayload());
            } else if (packet instanceof ChannelListMessage) {
                devices.copyFrom(((ChannelListMessage)packet).getChannelList());
                devices.fireChanged();
            } else if (packet instanceof ReleaseMessage || packet instanceof
                       NackMessage) {
                // The streams are closed but kept, so the next Ack reuses them through reopen and
                // scheduleFlush.
                if (inputBuffer != null) {
                    inputBuffer.close();
                }
                if (outputStream != null) {
                    Log.info("Close iOutputStream.");
                    outputStream.close();
                }
                state = 5;
                fireStateChanged(new StateEvent(4)); // Channel closed
            } else if (!(packet instanceof PingMessage)) {
                Log.severe(Log.className(packet) + " ignored (channel open)");
            }
            break;
        default:
            // Any other state, such as connecting or logging in, goes to BaseClient.send, which
            // handles the handshake and login replies.
            super.send(packet);
            break;
        }
    }
}
