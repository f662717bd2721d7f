/*
 * Reads six nibbles per pixel as 0xRRGGBB; DeltaRunDecoder adds the opaque alpha.
 */
package com.jallanor.deltacodec;

public class Rgb24PixelReader
    extends NibbleStreamReader
{
    public int readValue()
    {
        return readNibbles(6);
    }
}
