package com.jallanor.imageexpo.video;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.media.Buffer;
import javax.media.Control;
import javax.media.Format;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferStream;

/**
 * Push stream that redraws one source Image into every frame, so each frame shows the image as it
 * is when read.
 */
public class ImageBufferStream implements PushBufferStream {
  protected int frameSize; //Size of this frame in bytes
  protected int[] pixels; //The array to store the pixels needed to create the image from

  protected VideoFormat format; //The format of this stream

  protected BufferTransferHandler transferHandler; //The handler where the buffers should be sent

  // The dimensions of the video
  protected int width, height;
  protected Image source;


  //This BufferedImage holds the image data to be fed to the transferHandler
  protected BufferedImage buffer;
  protected Graphics2D graphics;
    int sequence;
    private boolean started;
    private long startTime;

    public ImageBufferStream(int width, int height, Image source) {
        //Store the incoming width and height, and the source image
        this.width = width;
        this.height = height;
        this.source = source;

        //Calculate the frame size, as width*height*depth.
        //Here, the depth is three, since we're only using 3 colors, RGB
        Dimension size = new Dimension(this.width, this.height);
        // Width*height*3, e.g. 320x240 gives 230400. The format describes 32-bit int pixels with
        // red, green and blue masks, pixel stride 1 and line stride width. Any data array of at
        // least frameSize ints therefore holds the width*height ints that getRGB writes.
        frameSize = size.width * size.height * 3;

        //Create the new format
        format = new RGBFormat(size, frameSize, Format.intArray, 0, 32, 0xFF0000, 0xFF00, 0xFF, 1, size.width,
                VideoFormat.FALSE, VideoFormat.NOT_SPECIFIED);


        //Create an array of ints to hold frame data
        pixels = new int[frameSize];

        // Create a new buffered image of the video size
        buffer = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_RGB);
        //Initialize its graphics object
        graphics = buffer.createGraphics();
    }

    /**
     * The method to get the ContentDescriptor
     * @return The <CODE>ContentDescriptor</CODE> of the specified media content type.
     */
    public ContentDescriptor getContentDescriptor() {
        //The stream is sent as "raw" content
        return new ContentDescriptor(ContentDescriptor.RAW);
    }

  /**
   * The content length is not known here.
   * @return Always 0.
   */
  public long getContentLength() {
    return 0;
  }

  public boolean endOfStream() {
      return !started;
  }

  public Format getFormat() {
    return format;
  }

    /**
     * Make the source feed the buffer
     * @param buffer The <CODE>Buffer</CODE> to fill with the new data
     * @throws IOException Thrown if the source can not be read
     */
    public void read(Buffer buffer) throws IOException {

        synchronized (this) {

            // Once stopped, read returns an end-of-media buffer with zero length instead of a
            // frame.
            if (started) {

                // Increase the sequence number
                sequence++;

                //Get data from buffer
                Object data = buffer.getData();

                //Check if data is null or if it is not an int array of length at least frame size,
                // create a new int array of length frameSize
                if (data == null || data.getClass() != Format.intArray ||
                    ((int[]) data).length < frameSize) {

                    // The caller's array is reused only when it is an int[] of at least frameSize.
                    // Otherwise a new one is allocated so getRGB cannot overrun it.
                    data = new int[frameSize];
                    buffer.setData(data);
                }

                // Set the info of the new buffer
                buffer.setFormat(format);
                // Milliseconds since start() scaled to nanoseconds, e.g. 40 ms after start gives
                // 40000000.
                buffer.setTimeStamp(1000000 * (System.currentTimeMillis()-startTime));

                // Scales the source to the stream size. With a null observer, an image still
                // loading is drawn partly or not at all.
                graphics.drawImage(source,0,0,this.width, this.height, null);         

                // Store pixel values to the data buffer
                this.buffer.getRGB(0, 0, width, height, (int[]) data, 0, width);

                // Store info of this buffer to inform processors the next time
                // it asks for a buffer.
                buffer.setSequenceNumber(sequence);
                buffer.setLength(frameSize);
                buffer.setHeader(null);
            } else {
                buffer.setEOM(true);
                buffer.setOffset(0);
                buffer.setLength(0);
            }
        }


    }
    public void setTransferHandler(BufferTransferHandler transferHandler) {
        this.transferHandler = transferHandler;
    }

    /**
     * Resets the sequence so the first frame read after start is numbered 1, and restarts the
     * timestamp base.
     */
    public void start() {
        synchronized( this ) {
            sequence = 0;
            startTime = System.currentTimeMillis();
            started = true;
        }
    }

    /**
     * transferHandler must be set before this or stop is called; it is not checked for null.
     */
    public void fireTransfer() {
        transferHandler.transferData( this );
    }

    public void stop() {
        // Clearing started before firing makes the handler's next read get the end-of-media
        // buffer.
        started = false;
        fireTransfer();
    }



  /**
   * No controls, return zero length array
   */
  public Object [] getControls() {
    return new Control[0];
  }

  public Object getControl(String type) {
    return null;
  }
}
