/*
 * Reads 16-bit commands from a nibble stream and applies each one to an ARGB pixel array as a
 * skip, a literal run or a repeated run, stopping at the end command. The reader's readValue sets
 * how many nibbles one color takes, so the same loop serves every pixel format.
 */
package com.jallanor.deltacodec;

/**
 * Decoder that applies delta runs from nibble data to pixels.
 * 
 */
public final class DeltaRunDecoder
{
    private DeltaRunDecoder()
    {
    }
    
    /**
     * @param reader Nibble reader.
     * @param pixels Pixel data (ARGB).
     */
    public static boolean decodeRuns(
	NibbleStreamReader reader, 
	int[] pixels)
    {
        // Becomes true once any literal or repeat command runs, even one of length 0; skips alone
        // leave it false.
        boolean pixelsChanged = false;
	int pixelIndex = 0;
	int command = 0;
        while (true)
        {
            command = reader.readCommand();
            // The low 14 bits give the run length, 0 to 16383, and the top two bits choose the
            // command.
            int length = (command & 0x3fff);
            // Top bits 11 end the set. The reader returns 0xf nibbles past the end of the data, so
            // reading there gives 0xffff, which also ends the loop. For example, 0x8005 skips 5
            // pixels, 0x4003 reads 3 colors, and 0x0002 reads one color and draws it twice.
            if ((command & 0xc000) == 0xc000)
            {
                break; // end of command set
            }
            else if ((command & 0x8000) == 0x8000)
            {
                // skip
                pixelIndex += length;
            }
            else if ((command & 0x4000) == 0x4000)
            {
                // no repeat
                while (length > 0)
                {
                    int color = reader.readValue();
                    // A pixel out of range is not written, but its color is still read and the
                    // index still moves on, so the stream stays aligned.
                    if ((pixelIndex >= 0) && (pixelIndex < pixels.length))
                    {
                        // Alpha is forced to opaque, whatever the reader returned.
                        pixels[pixelIndex] = color | 0xff000000;
                    }
                    pixelIndex++;
                    --length;
                }
                pixelsChanged = true;
            }
            else
            {
                // repeat
                int color = reader.readValue() | 0xff000000;
                while (length > 0)
                {
                    if ((pixelIndex >= 0) && (pixelIndex < pixels.length))
                    {
                        pixels[pixelIndex] = color;
                    }
                    pixelIndex++;
                    --length;
                }
                pixelsChanged = true;
            }
        }
        return pixelsChanged;
    }
}
