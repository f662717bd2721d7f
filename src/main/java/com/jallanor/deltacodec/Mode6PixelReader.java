package com.jallanor.deltacodec;

public class Mode6PixelReader
    extends NibbleStreamReader
{
    public int readValue()
    {
        int color = readNibbles(2);
        // One byte as RRRGGGBB; each channel widens to the top of its byte with the low three bits
        // set, so 0xE0 gives 0xE70707.
        int red = (color & 0xe0) | 0x07;
        int green = ((color & 0x1c) << 3) | 0x07;
        int blue = ((color & 0x03) << 6) | 0x07;
        return (red << 16) | (green << 8) | blue;
    }
}
