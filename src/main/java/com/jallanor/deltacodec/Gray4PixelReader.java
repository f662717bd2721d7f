/*
 * Reads one nibble per pixel and expands it to an equal-channel gray, so 0xA gives 0xA7A7A7.
 */
package com.jallanor.deltacodec;

public class Gray4PixelReader
    extends NibbleStreamReader
{
    public int readValue()
    {
        int color = readNibbles(1);
        color = (color << 4) | 0x07;
        return (color << 16) | (color << 8) | color;
    }
}
