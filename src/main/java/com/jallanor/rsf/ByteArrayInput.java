/*
 * Serves the bytes of one array as an InputStream by moving a single cursor, pos, up to count,
 * which is the array length. Mark and reset only save and restore pos and ignore the read-ahead
 * limit. Reset without an earlier mark goes back to the start. Close does nothing, so reads still
 * work after it.
 */
package com.jallanor.rsf;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is used to read bytes from a byte array.
 */
public class ByteArrayInput extends InputStream {

    // ================================================================== Fields

    protected byte[] buf;

    protected int pos;

    protected int markPos = 0;

    protected int count;

    // ======================================================== Public methods
    public ByteArrayInput(byte[] buf) {
        this.buf = buf;
        this.pos = 0;
        this.count = buf.length;
    }

    public int read() {
        // Masking with 0xff turns a stored byte of -1 into 255, so -1 is returned only at the end
        // of the data.
        return (pos < count) ? (buf[pos++] & 0xff) : -1;
    }

    public int read(byte[] b, int off, int len) {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len < 0 ||
                off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }

        if (pos >= count) {
            return -1;
        }

        // Clamps the copy to what remains: with 10 bytes, pos 7 and len 5, len becomes 3 and pos
        // ends at 10.
        if (pos + len > count) {
            len = count - pos;
        }

        if (len <= 0) {
            return 0;
        }
        System.arraycopy(buf, pos, b, off, len);
        pos += len;
        return len;
    }

    public long skip(long n) {
        if (pos + n > count) {
            n = count - pos;
        }

        if (n < 0) {
            return 0;
        }

        pos += n;
        return n;
    }

    public int available() {
        return count - pos;
    }

    public boolean markSupported() {
        return true;
    }

    public void mark(int readAheadLimit) {
        markPos = pos;
    }

    public void reset() {
        pos = markPos;
    }

    public void close()
    throws IOException {
    }
}
