/*
 * Stand-in for the Serialio serial port library, which is not served: reads the port's device
 * file. Blocking and receive timeout are accepted and not applied.
 */
package Serialio;

import java.io.IOException;
import java.io.InputStream;

public class SerInputStream extends InputStream
{
    private SerialPortLocal port;

    public SerInputStream(SerialPortLocal port) throws IOException
    {
        this.port = port;
    }

    public void setNativeBlock(boolean block)
    {
    }

    public void setRcvTimeout(int ms)
    {
    }

    public int read() throws IOException
    {
        return port.getFile().read();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        return port.getFile().read(b, off, len);
    }
}
