package com.jallanor.rsf.server;

import com.jallanor.rsf.ConnectionReader;
import com.jallanor.rsf.ConnectionWriter;
import com.jallanor.rsf.Log;
import com.jallanor.rsf.Packet;
import com.jallanor.rsf.PacketQueue;
import com.jallanor.rsf.Transport;
import com.jallanor.rsf.protocol.MessageRegistry;
import com.jallanor.rsf.protocol.ProtocolHandler;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pairs a reader thread and a writer thread over one input and one output stream with a protocol
 * handler that takes outgoing packets and channel notices, plus a queue of requests. Subclasses
 * supply the streams, set their own fields and then call start. close stops both threads once and
 * disposes the queue; later calls return at once.
 */
public class Connection implements Transport
{
    private ProtocolHandler protocolHandler;
    private ConnectionReader reader;
    private ConnectionWriter writer;
    /**
     * Subclasses test this flag in their own close so that a second shutdown is skipped.
     */
    protected boolean closed = true;
    private PacketQueue requests;

    public Connection(InputStream localInput, OutputStream localOutput, boolean acknowledged)
    {
        requests = new PacketQueue();
        protocolHandler = new ProtocolHandler(this, acknowledged);
        protocolHandler.changeState(0);
        reader = new ConnectionReader(localInput, this, new MessageRegistry());
        writer = new ConnectionWriter(localOutput, this);
        // The connection is marked open only once every member exists. Both threads start in
        // start(), which the subclass calls once its own members are set too.
        closed = false;
    }


    protected void start()
    {
        reader.start();
        writer.start();
    }


    public void close()
    {
        Log.enter();

        if (closed)
        {
            return;
        }

        closed = true;

        // Any failure while stopping the threads is swallowed, so the queue below is still
        // disposed.
        try
        {
            protocolHandler.changeState(3);
            reader.interrupt();
            writer.interrupt();
            reader = null;
            writer = null;
            protocolHandler = null;
        } catch (Exception ex)
        {
        }

        requests.dispose();
        // After close, getQueue returns null.
        requests = null;

        Log.exit();
    }


    public PacketQueue getQueue()
    {
        return requests;
    }

    public boolean isClosed()
    {
        return closed;
    }


    public void send(Packet packet)
            throws InterruptedException
    {
        protocolHandler.handleMessage(packet);
    }

    /**
     * ChannelSlot.connect sends this to the owner when a peer joins; it asks the handler to open
     * the channel.
     */
    public void sendReset(int channel)
    {
        // send reset for just specific channel
        protocolHandler.openChannel(channel);
    }

    /**
     * Asks the handler to close the channel; ChannelSlot sends it to a peer when the owner
     * releases and to the owner when the peer leaves.
     */
    public void sendOpen(int channel)
    {
        protocolHandler.closeChannel(channel);
    }


}
