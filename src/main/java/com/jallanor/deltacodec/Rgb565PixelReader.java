/*
 * Reads four nibbles per pixel as 5-6-5 RGB and widens each field to 8 bits with the low bits set
 * to 0x07, so 0xF800 gives 0xFF0707.
 */
package com.jallanor.deltacodec;

public class Rgb565PixelReader
    extends NibbleStreamReader
{
    public int readValue()
    {
        int color = readNibbles(4);
        int red = ((color & 0xf800) >> 11) << 3 | 0x07;
        int green = ((color & 0x07e0) >> 5) << 2 | 0x07;
        int blue = ((color & 0x001f)) << 3 | 0x07;
        return (red << 16) | (green << 8) | blue;
    }
}
