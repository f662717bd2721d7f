/*
 * Keeps one ARGB pixel buffer wrapped in an animated image and draws each frame's delta runs onto
 * it, so pixels a frame does not touch keep their earlier values. decodeFrame first lets prepare
 * resize the buffer or swap the pixel reader. It then hands the data to the reader and runs
 * DeltaRunDecoder. It pushes the result to the image only when runs were drawn.
 */
package com.jallanor.deltacodec;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.util.Arrays;

public class DeltaFrameRenderer
{
    private int mode = -1;
    private MemoryImageSource imageSource;
    private Image image;
    private Dimension size = new Dimension();
    private int pixels[];
    private NibbleStreamReader reader;
    
    public DeltaFrameRenderer(Dimension size)
    {
        // The factory does not list mode -1, so the reader stays null until a frame names a listed
        // mode.
        prepare(size, -1);
    }
    
    public boolean decodeFrame(Dimension size, byte[] data, int mode)
    {
        prepare(size, mode);
        if (reader == null)
        {
            // A mode the factory does not list draws nothing.
            return false;
        }
        // setData also rewinds the reader, so a reader kept from the previous frame starts at the
        // new data's first nibble.
        reader.setData(data);
        boolean pixelsChanged = DeltaRunDecoder.decodeRuns(
            reader, 
            pixels);
        if (pixelsChanged)
        {
            // newPixels tells the image's consumers that the buffer changed; without it the image
            // would not show the new pixels.
            imageSource.newPixels();
        }
        return pixelsChanged;
    }
    
    public Image getImage()
    {
        return image;
    }
    
    private void prepare(Dimension size, int mode)
    {
        // The stored size starts as 0x0, so the first non-empty size allocates the buffer. Any
        // later change of size throws away the drawn picture and starts again from opaque black.
        if (!size.equals(this.size))
        {
            pixels = new int[size.width * size.height];
            Arrays.fill(pixels, 0xff000000);
            imageSource = new MemoryImageSource(
                size.width, size.height,
                pixels,
                0, size.width);
            // A MemoryImageSource sends newPixels updates only when it is animated.
            imageSource.setAnimated(true);
            image = Toolkit.getDefaultToolkit().createImage(
                imageSource);
            // Stores the caller's Dimension object itself, so if the caller later changes that
            // object, later size comparisons change too.
            this.size = size;
        }
        // A null reader is requested again on every call, because an unlisted mode leaves it null.
        if ((this.mode != mode) || (reader == null))
        {
            reader = PixelReaderFactory.createReader(mode);
            this.mode = mode;
        }
    }
}
