/*
 * Reads three nibbles per pixel, one per channel, and moves each to that channel's high nibble
 * with low bits 0x7, so 0xF00 gives 0xF70707.
 */
package com.jallanor.deltacodec;

public class Rgb12PixelReader
    extends NibbleStreamReader
{
    public int readValue()
    {
        int color = readNibbles(3);
        int red = ((color & 0xf00) >> 4) | 0x07;
        int green = (color & 0x0f0) | 0x07;
        int blue = ((color & 0x00f) << 4) | 0x07;
        return (red << 16) | (green << 8) | blue;
    }
}
