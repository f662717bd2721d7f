/*
 * Decodes incoming PDUs by scanning the stream for the protocol's sync marker, skipping one byte
 * and reading a 4-byte type id. It then clones the first registered prototype packet of that type,
 * and the clone reads the body. Prototypes are added in order through addHandler, so the earlier
 * handler wins if two share an id. An unknown id is logged and the scan restarts at the next
 * marker. End of stream or an interrupt ends reading with an IOException.
 */
package com.jallanor.rsf;

import com.jallanor.rsf.protocol.ProtocolHeader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * This class reads PDUs from a data input stream.
 */
public class PduReader {

    // ================================================================== Fields
    private ArrayList handlers = new ArrayList();

    // ================================================= Protected constructors
    protected PduReader() {
        // Nothing
    }

    // ==================================================== Protected methods
    protected void addHandler(Packet handler) {
        handlers.add(handler);
    }

    // ======================================================== Public methods
    public Packet readPdu(DataInputStream in)
    throws IOException, CloneNotSupportedException, CrcException {
        while (!Thread.currentThread().isInterrupted()) {
            skipToSyncMarker(in);
            in.read(); // Skip the byte after the marker
            int id = in.readInt();
            for (Packet handler : (ArrayList<Packet>)handlers) {
                if (handler.getType() == id) {
                    // Cloning leaves the registered prototype untouched, so it can decode later
                    // PDUs of the same type.
                    Packet packet = (Packet) handler.clone();
                    packet.readFrom(in);
                    return packet;
                }
            }
            Log.severe("Unknown PDU: " + Integer.toHexString(id));
            Thread.yield();
        }
        throw new IOException("No valid PDU received");
    }

    // Reads until the marker bytes have been seen in sequence
    private void skipToSyncMarker(InputStream in)
    throws IOException {
        int currentByteValue = 0;
        int state = 0;
        boolean found = false;
        // state counts how many marker bytes have matched in a row and drops to zero on any
        // mismatch; a -1 from the stream stops the scan.
        while (!found && currentByteValue != -1) {
            currentByteValue = in.read();
            if (currentByteValue == ProtocolHeader.magic[state]) {
                ++state;
                if (state >= ProtocolHeader.magic.length) {
                    found = true;
                }
            } else {
                state = 0;
            }
        }
        if (currentByteValue == -1)
            throw new IOException("Stream closed");
    }
}
