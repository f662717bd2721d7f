/*
 * Stand-in for the Serialio serial port library, which is not served: a serial port is a device
 * file (a tty or a pseudo-terminal). The ports are the device files named, comma-separated, in the
 * system property serialio.ports (none by default); the port opens its file for reading and
 * writing, and carrier detect is "the device file exists".
 */
package Serialio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SerialPortLocal
{
    private SerialConfig config;
    private RandomAccessFile file;

    public SerialPortLocal(SerialConfig config) throws IOException
    {
        this.config = config;
        // "rw" would create a missing file: a port that is not there fails to open instead.
        if (!sigCD()) {
            throw new FileNotFoundException(config.getPortNameString());
        }
        file = new RandomAccessFile(config.getPortNameString(), "rw");
    }

    public static String[] getPortList() throws IOException
    {
        String ports = System.getProperty("serialio.ports", "").trim();
        return ports.length() == 0 ? new String[0] : ports.split("\\s*,\\s*");
    }

    public String getDevName()
    {
        return config.getPortNameString();
    }

    public boolean sigCD() throws IOException
    {
        return new File(config.getPortNameString()).exists();
    }

    public void setDTR(boolean on)
    {
    }

    public void setTimeoutRx(int ms)
    {
    }

    public void setTimeoutTx(int ms)
    {
    }

    public void close() throws IOException
    {
        file.close();
    }

    RandomAccessFile getFile()
    {
        return file;
    }
}
