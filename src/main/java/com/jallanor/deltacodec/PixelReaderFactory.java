/*
 * Maps a mode number to a new pixel reader on each call, and that reader's readValue sets how many
 * nibbles a color takes. Any other number, such as -1, yields null, which DeltaFrameRenderer
 * treats as drawing nothing.
 */
package com.jallanor.deltacodec;

public class PixelReaderFactory
{
    private PixelReaderFactory()
    {
    }
    
    /**
     * Create pixel reader.
     * 
     */
    public static NibbleStreamReader createReader(int type)
    {
        NibbleStreamReader reader = null;
        // Nibbles per color: mode 8 reads six, 7 reads four, 10 reads three, 4 reads two and 3
        // reads one.
        switch(type)
        {
        case 8:     // 24-bit RGB
            reader = new Rgb24PixelReader();
            break;
        case 7:     // 16-bit RGB (5-6-5)
            reader = new Rgb565PixelReader();
            break;
        case 10:    // 12-bit RGB
            reader = new Rgb12PixelReader();
            break;
        case 6:
            reader = new Mode6PixelReader();
            break;
        case 4:     // 8-bit gray
            reader = new Gray8PixelReader();
            break;
        case 3:     // 4-bit gray
            reader = new Gray4PixelReader();
            break;
        }
        return reader;
    }
}
