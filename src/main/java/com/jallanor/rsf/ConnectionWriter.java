/*
 * Runs a named thread that takes packets from the session's queue, writes each one to the stream,
 * flushes, and pauses 10 ms before the next take. The loop ends on an interrupt, when the queue
 * reports no element, on an I/O failure or on any other exception. The stream is then closed. The
 * session is closed unless the thread's interrupt flag is still set, so a failure on the wire ends
 * the whole transport.
 */
package com.jallanor.rsf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.NoSuchElementException;

/**
 * Writes PDUs from PDU queue to OutputStream.
 */
public class ConnectionWriter extends Thread {

    // ================================================================== Fields
    private static int threadCount = 0;
    
    private DataOutputStream out;
    private Transport session;
    
    // ========================================================== Constructors
    public ConnectionWriter(OutputStream theOutputStream, Transport theSession) {
        super("ConnectionWriterThread-" + threadCount++);
        
        out = new DataOutputStream(theOutputStream);
        
        session = theSession;
    }

    // =================================================== Overridden methods
    @Override
    public void run() {
        PacketQueue queue = session.getQueue();
        try {
            while (!isInterrupted()) {
                queue.take().writeTo(out);
                out.flush();
                sleep(10);
            }
        } catch (InterruptedException e) {
            // Wake up; exit...
        } catch (NoSuchElementException e) {
            // Wake up; exit...
        } catch (IOException e) {
            Log.info("I/O failure: " + e.getMessage());
        } catch (Exception e) {
            Log.error("Internal error", e);
        }

        try {
            out.close();
            out = null;
        } catch (IOException e) {
            // Nothing
        }

        if (!isInterrupted()) {
            session.close();
        }
    }
}
