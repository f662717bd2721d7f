/*
 * Stand-in for the Serialio serial port library, which is not served: writes the port's device
 * file.
 */
package Serialio;

import java.io.IOException;
import java.io.OutputStream;

public class SerOutputStream extends OutputStream
{
    private SerialPortLocal port;

    public SerOutputStream(SerialPortLocal port) throws IOException
    {
        this.port = port;
    }

    public void write(int b) throws IOException
    {
        port.getFile().write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        port.getFile().write(b, off, len);
    }
}
