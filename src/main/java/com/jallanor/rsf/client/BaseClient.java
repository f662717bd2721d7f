package com.jallanor.rsf.client;

import com.jallanor.rsf.ConnectionReader;
import com.jallanor.rsf.ConnectionWriter;
import com.jallanor.rsf.Log;
import com.jallanor.rsf.Packet;
import com.jallanor.rsf.PacketQueue;
import com.jallanor.rsf.Transport;
import com.jallanor.rsf.protocol.AckMessage;
import com.jallanor.rsf.protocol.CredentialsMessage;
import com.jallanor.rsf.protocol.DisconnectMessage;
import com.jallanor.rsf.protocol.HandshakeMessage;
import com.jallanor.rsf.protocol.MessageRegistry;
import com.jallanor.rsf.protocol.NackMessage;
import com.jallanor.rsf.protocol.PingMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.EventListener;

import javax.swing.event.EventListenerList;

/**
 * Client side of the transport. It owns the socket and the reader and writer threads, and send
 * moves its state machine forward on each received packet.
 */
public class BaseClient implements Transport {

    // ================================================================== Fields
    protected PduBuffer inputBuffer; // Must be protected, used in subclasses
    protected ChannelWriter outputStream; // Must be protected, used in
                                          // subclasses
    protected int openingChannel;
    // 1 disconnected, 2 connecting, 3 connected, 4 logging in, 5 logged in,
    // 6 channel opening, 7 channel open
    protected int state;
    protected EventListenerList listeners = new EventListenerList();

    private Socket socket;
    private ConnectionReader reader;
    private ConnectionWriter writer;
    private PacketQueue queue;
    private boolean encrypted;

    // ================================================ Protected constructors
    protected BaseClient() {
        inputBuffer = new PduBuffer();
        outputStream = new ChannelWriter(this);
        queue = new PacketQueue();
        // Starts disconnected (1). An openingChannel of -1 means no channel id has been requested.
        state = 1;
        openingChannel = -1;
    }

    // ======================================================== Public methods
    public void close() {
        // Returns at once when already disconnected, so repeated calls queue only one
        // DisconnectMessage.
        if (state == 1) {
            return;
        }
        // State is set to 1 first, so packets that still arrive fall to the default branch of send
        // and are ignored.
        state = 1;
        DisconnectMessage pmsg = new DisconnectMessage();
        getQueue().put(pmsg, true);
        try {
            // The disconnect is only queued. The pause gives the writer thread time to send it
            // before being interrupted.
            Thread.sleep(1000); // Wait a little to flush outgoing data
        } catch (InterruptedException e) {
            // Nothing
        }

        try {
            if (reader != null)
                reader.interrupt();
            reader = null;
            if (writer != null)
                writer.interrupt();
            writer = null;
            socket.close();
            socket = null;
            inputBuffer.close();
            inputBuffer = null;
            outputStream.close();
            outputStream = null;
        } catch (Exception e) {
            // Nothing
        }
        // Listeners are told Disconnected also when closing after a failed connect or a refused
        // login.
        fireStateChanged(new StateEvent(2)); // Disconnected
    }

    /**
     * This method returns an input stream associated with the current channel.
     * If a channel has not been opened, a ClientException is thrown.
     * 
     * @return InputStream associated with the current channel
     */
    public InputStream getInputStream()
    throws ClientException {
        if (!isChannelOpen()) {
            throw new ClientException("MultiplexerChannel not open");
        }
        return inputBuffer;
    }

    /**
     * This method returns an ouput stream associated with the current channel.
     * If a channel has not been opened, a ClientException is thrown.
     * Data is sent when the buffer is full or when flush() is called.
     * 
     * @return OutputStream associated with the current channel
     */
    public OutputStream getOutputStream() throws ClientException {
        getInputStream(); // Check if channel is open
        // Arms the flush timer, so written data is sent within about 100 ms even without flush().
        outputStream.scheduleFlush();
        return outputStream;
    }

    // ================================================= Implements Transport

    public PacketQueue getQueue() {
        return queue;
    }

    public void send(Packet packet)
    throws InterruptedException {
        switch (state) {
        case 2: // Connecting
            if (packet instanceof HandshakeMessage) {
                // Only the handshake moves connecting (2) to connected (3), and login is refused
                // until then.
                state = 3;
                encrypted = ((HandshakeMessage)packet).isEncrypted();
                fireStateChanged(new StateEvent(1)); // Connected
            } else if (!(packet instanceof PingMessage)) {
                Log.severe(Log.className(packet) + " ignored (connecting)");
            }
            break;
        case 4: // Logging in
            if (packet instanceof AckMessage) {
                state = 5;
                fireStateChanged(new StateEvent(5)); // Logged in
            } else if (packet instanceof NackMessage) {
                // Listeners see Login refused before close reports Disconnected.
                fireStateChanged(new StateEvent(6)); // Login refused
                close();
            } else if (!(packet instanceof PingMessage || packet instanceof
                         HandshakeMessage)) {
                Log.severe(Log.className(packet) + " ignored (logging in)");
            }
            break;
        default:
            if (!(packet instanceof PingMessage)) {
                Log.severe(Log.className(packet) + " ignored (default)");
            }
            break;
        }
    }

    /**
     * This method checks if the client is logged in and has no channel open
     * or opening.
     * 
     * @return {@code true} if logged in without a channel
     */
    public boolean isLoggedIn() {
        return state == 5;
    }

    public boolean isChannelOpen() {
        return state == 7;
    }

    // ======================================================= Protected methods
    protected void login(String userToken, String password)
    throws ClientException {
        if (state != 3) {
            throw new ClientException("Not connected or already logged in");
        }

        // State moves to 4 before the credentials are queued, so the server's reply is handled in
        // the logging-in branch.
        state = 4;

        CredentialsMessage cmsg = new CredentialsMessage();

        // Username
        cmsg.setUser(userToken);
        cmsg.setPassword(password);

        getQueue().put(cmsg, true);
    }

    public void connect(String host) throws ClientException {
        connect(host, 1200);
    }
    
    /**
     * This method ties together the transport layer.  It opens a socket
     connection to the server and initializes the reader and writer threads.
     * 
     * @param host The name of the server machine
     * @param port The port on which the server is listening
     */
    public void connect(String host, int port) throws ClientException {
        try {
            // State 2 is set before the socket opens, so the handshake is accepted as soon as the
            // reader starts.
            state = 2;
            // Drops what an earlier close left queued, such as the disconnect of a failed connect,
            // so that it is not the first thing this connection sends.
            queue.clear();

            socket = new Socket(host, port);
            // A blocked read times out after 30 seconds.
            socket.setSoTimeout(30000);

            InputStream inStream = socket.getInputStream();
            OutputStream outStream = socket.getOutputStream();
            reader = new ConnectionReader(inStream, this,
                    new MessageRegistry());
            writer = new ConnectionWriter(outStream, this);

            reader.start();
            writer.start();

        } catch (UnknownHostException e) {
            // close runs in state 2 here, so it queues a disconnect and waits about 1 s before the
            // exception is thrown.
            close();
            throw new ClientException("Unknown host " + host);
        } catch (Exception e) {
            close();
            throw new ClientException("Unable to establish socket connection");
        }
    }

    // =======================================================  Connection state
    public void addStateListener(StateListener l) {
        listeners.add(StateListener.class, l);
    }

    public void removeStateListener(StateListener l) {
        listeners.remove(StateListener.class, l);
    }

    protected void fireStateChanged(StateEvent event) {
        EventListener l;
        Object v[] = listeners.getListeners(StateListener.class);
         // Listeners run synchronously on the thread that changed state. For MultiplexerChannel
         // this is inside send's lock.
         for ( int i=0; i<v.length; i++ ){
             l = (EventListener)v[i];
             ((StateListener) l).onStateChanged(event);
        }

    }
}
