/*
 * Decompresses an LZO stream from in, starting at inOffset, into out, starting at outOffset, and
 * returns 0 on success or a negative code. Each instruction byte t selects one of two actions: a
 * literal run copies bytes straight from the input, and a match copies earlier output bytes from a
 * distance back. After a match, the low two bits of the byte two positions before ip give 0 to 3
 * trailing literals. Indices are never checked against inLen or the array lengths while decoding,
 * so out must be sized for the whole result.
 */
package com.jallanor.imageexpo.lzo;

/**
 * <b>LzoDecoder</b> decompresses LZO compressed data.
 */
public final class LzoDecoder
{
    private LzoDecoder() {
    }

    /**
     * Java bytes are signed, so without the mask a byte such as 0x90 would read as -112 and
     * corrupt lengths and distances.
     */
    private final static int toUnsigned(byte value) {
        return value & 0xFF;
    }

    public final static int decompress(
            byte[] in, int inOffset, int inLen,
            byte[] out, int outOffset,
            MutableInt outLen) {
        int op = outOffset;
        int ip = inOffset;
        // A first byte above 17 is an initial literal run of t - 17 bytes, for example 20 gives 3
        // bytes. The byte after that run must be a match (16 or more), or -1 is returned before
        // outLen is set.
        int t = toUnsigned(in[ip++]);
        if (t > 17) {
            t -= 17;
            do {
                out[op++] = in[ip++];
            } while (--t > 0);
            t = toUnsigned(in[ip++]);
            if (t < 16) {
                return -1;
            }
        }
        
        outer:
        while (true) {
            int m = 0;
            int m_len = 0;

            // Below 16 at the top of the outer loop, t is a literal run of t + 3 bytes. A zero t
            // takes an extended length: each further zero byte adds 255, then the final byte adds
            // 15 plus its value. For example 0 then 5 gives 23 literals.
            if (t < 16) {
                if (t == 0) {
                    while (in[ip] == 0) { t += 255; ip++; }
                    t += 15 + toUnsigned(in[ip++]);
                }
                t += 3;
                do {
                    out[op++] = in[ip++];
                } while (--t > 0);
                t = toUnsigned(in[ip++]);
                if (t < 16) {
                    // A byte below 16 straight after a literal run is a 3-byte match at distance
                    // 0x801 + (t >> 2) + (next << 2). For example t = 4 and next = 1 copy from op
                    // - 2054.
                    m = op - 0x801 - (t >> 2) - (toUnsigned(in[ip++]) << 2);
                    if (m < outOffset) {
                        outLen.setValue(op - outOffset);
                        return -6;
                    }
                    m_len = 3;
                    do {
                        out[op++] = out[m++];
                    } while (--m_len > 0);
                    // in[ip - 2] is the instruction byte here, because one distance byte has been
                    // read since it.
                    t = in[ip - 2] & 3;
                    if (t == 0) {
                        t = toUnsigned(in[ip++]);
                        continue;
                    }
                    do {
                        out[op++] = in[ip++];
                    } while (--t > 0);
                    t = toUnsigned(in[ip++]);
                }
            }

            while (true) {
                // The copy goes one byte at a time, so a match may overlap its own output. For
                // example t = 64 with next byte 0 gives distance 1 and length 3, which repeats the
                // last byte three times.
                if (t >= 64) { // m_len >= 3
                    m_len = (t >> 5) - 1;
                    m = op - 1 - ((t >> 2) & 7) - (toUnsigned(in[ip++]) << 3);
                } else if (t >= 32) {
                    // distance up to 16384, length in the low 5 bits
                    m_len = t & 31;
                    if (m_len == 0) {
                        while (in[ip] == 0) { m_len += 255; ip++; }
                        m_len += 31 + toUnsigned(in[ip++]);
                    }
                    m = op - 1 - (toUnsigned(in[ip++]) >> 2);
                    m -= toUnsigned(in[ip++]) << 6;
                } else if (t >= 16) {
                    // distance of 16384 or more; a zero distance ends the stream
                    m = op - ((t & 8) << 11);
                    m_len = t & 7;
                    if (m_len == 0) {
                        while (in[ip] == 0) { m_len += 255; ip++; }
                        m_len += 7 + toUnsigned(in[ip++]);
                    }
                    m -= toUnsigned(in[ip++]) >> 2;
                    m -= toUnsigned(in[ip++]) << 6;
                    if (m == op) {
                        break;
                    }
                    m -= 0x4000;
                } else {
                    // else distance upto 1024
                    m = op - 1 - (t >> 2) - (toUnsigned(in[ip++]) << 2);
                    m_len = 0;
                }

                // A match reaching before outOffset stops decoding; -6 is carried out through
                // m_len.
                if (m < outOffset) {
                    m_len = -6;
                    break;
                }

                // Every length field is stored minus 2, and the lowest-distance branch stores 0,
                // giving 2-byte matches.
                m_len += 2;
                do {
                    out[op++] = out[m++];
                } while (--m_len > 0);
                // For the two-distance-byte forms, in[ip - 2] is the first distance byte; for the
                // others it is t.
                t = in[ip - 2] & 3;
                if (t == 0) {
                    // no trailer, the next byte starts a new instruction
                    t = toUnsigned(in[ip++]);
                    continue outer;
                }
                do {
                    out[op++] = in[ip++];
                } while (--t > 0);
                // After trailing literals, the next byte is always decoded as another match, never
                // as a literal run.
                t = toUnsigned(in[ip++]);
                continue;
            } // loop

            {
                // in_len includes the end marker. Input left over returns -8, and reading past
                // inLen returns -4.
                int in_len = ip - inOffset;
                outLen.setValue(op - outOffset);

                if (m_len < 0) return m_len;
                if (in_len < inLen) return -8;
                if (in_len > inLen) return -4;
                if (m_len != 1) return -1;
            }

            return 0;
        } // loop
    }
}
