package com.jallanor.deltacodec;

public class Rgb565PixelReader
    extends NibbleStreamReader
{
    public int readValue()
    {
        int color = readNibbles(4);
        // Channels widen to 8 bits with the low three bits set: 0xF800 gives 0xFF0707, and 0xFFFF
        // gives 0xFFFFFF.
        int c1 = ((color & 0xf800) >> 11) << 3 | 0x07;
        int c2 = ((color & 0x07e0) >> 5) << 2 | 0x07;
        int c3 = ((color & 0x001f)) << 3 | 0x07;
        return (c1 << 16) | (c2 << 8) | c3;
    }
}
