/*
 * Reads two nibbles per pixel as a gray level copied to all three channels, so 0x80 gives
 * 0x808080.
 */
package com.jallanor.deltacodec;

public class Gray8PixelReader
    extends NibbleStreamReader
{
    public int readValue()
    {
        int color = readNibbles(2);
        return (color << 16) | (color << 8) | color;
    }
}
