/*
 * Blocking input stream that enqueue fills with whole byte-array chunks and read drains one byte
 * at a time, with offset marking the position in the first chunk. Both sides share the object's
 * monitor. Read waits while the queue is empty, enqueue waits while it holds 25 chunks, and each
 * addition or removal notifies the other side. Close empties the queue and makes read return -1
 * until reopen.
 */
package com.jallanor.rsf.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class PduBuffer extends InputStream {

    private Vector chunks = new Vector(25);
    private int offset = 0;
    private boolean closed = false;

    PduBuffer() {
        //Nothing
    }

    public synchronized int read()
    throws IOException {
        if (closed) {
            return -1;
        }
        while (chunks.size() == 0) {
            try {
                wait();
                if (closed) {
                    return -1;
                }
            } catch (InterruptedException dummy) {
                return -1;
            }
        }
        byte[] chunk = (byte[])chunks.firstElement();
        int retVal = chunk[offset++] & 0xff;
        if (offset >= chunk.length) {
            chunks.remove(0);
            offset = 0;
            notify();
        }
        return retVal;
    }

    synchronized void enqueue(byte[] buffer)
    throws InterruptedException {
        if (chunks.size() >= 25) {
            wait();
        }
        chunks.add(buffer);
        notify();
    }

    public synchronized void close() {
        closed = true;
        chunks.removeAllElements();
        notify();
    }

    public void reopen() {
        closed = false;
        chunks.removeAllElements();
    }

    public int available()
    throws IOException {
        if (!chunks.isEmpty()) {
            byte[] chunk = (byte[])chunks.firstElement();
            // Only the first chunk counts: with chunks of 4 and 6 bytes and offset 1, the result
            // is 3.
            return chunk.length - offset;
        } else {
            return 0;
        }
    }
}
