/*
 * Collects bytes written to an open channel. On flush it wraps them in a DataMessage tagged with
 * the channel id and queues it on the owning transport. A timeout scheduler calls expire 100 ms
 * after the stream is opened or flushed, so buffered data goes out without an explicit flush.
 * scheduleFlush opens the stream and must run before any write. Close flushes, cancels the timer
 * and resets the channel id.
 */
package com.jallanor.rsf.client;

import com.jallanor.rsf.Expirable;
import com.jallanor.rsf.TimeoutScheduler;
import com.jallanor.rsf.Transport;
import com.jallanor.rsf.protocol.DataMessage;

import java.io.IOException;
import java.io.OutputStream;

public class ChannelWriter extends OutputStream implements Expirable {

    // ================================================================== Fields
    private Transport owner;
    private byte[] buffer;
    private int count;
    private int channelId = -1;
    private boolean open;

    // Constructors

    ChannelWriter(Transport owner) {
        this.owner = owner;
        // Write flushes once the 8176-byte buffer is full, so no payload built here is larger than
        // that.
        buffer = new byte[8176];
        count = 0;
        open = false;

    }

    // Methods

    void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void close() {
        if (open) {
            try {
                flush();
            } catch (IOException e) {
                // Nothing
            }
            TimeoutScheduler.cancel(this);
            open = false;
            channelId = -1;
        }
    }

    public synchronized void flush()
    throws IOException {
        if (!open) {
            throw new IOException("Stream closed");
        }
        // Cancelling and then rescheduling restarts the 100 ms timer, so an explicit flush pushes
        // back the next automatic one.
        TimeoutScheduler.cancel(this);
        if (count > 0) {
            DataMessage message = new DataMessage();
            message.setPayload(buffer,
                    count);
            message.setChannel(channelId);
            count = 0;
            owner.getQueue().put(message,
                    false);
        }
        TimeoutScheduler.schedule(this, 100);
    }

    public synchronized void write(int b)
    throws IOException {
        if (!open) {
            throw new IOException("Stream closed");
        }
        buffer[count++] = (byte)b;
        if (count >= buffer.length) {
            flush();
        }
    }

    // Implements Expirable

    public void expire() {
        try {
            flush();
        } catch (IOException e) // NOPMD
        {
            // Nothing
        }
    }

    // ==================================================== Package protected

    void scheduleFlush() {
        // The open check keeps a second call from scheduling another timer while the stream is
        // already open.
        if (!open) {
            open = true;
            TimeoutScheduler.schedule(this, 100);
        }
    }
}
