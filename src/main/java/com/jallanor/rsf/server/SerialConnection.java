/*
 * Connects over a local serial port. It sets the port's timeouts, starts the threads, and on close
 * shuts the port and tells the listener that the session ended.
 */
package com.jallanor.rsf.server;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialPortLocal;

import java.io.IOException;

public class SerialConnection extends Connection
{
    private SerialPortLocal port;
    private SerialListener listener;

    public SerialConnection(SerialListener listener, SerialPortLocal port)
            throws IOException
    {
        super(openInputStream(port), new SerOutputStream(port), true);
        this.port = port;
        this.port.setTimeoutRx(30000);
        this.port.setTimeoutTx(30000);
        this.listener = listener;
        start();
    }


    /**
     * Static because it must build the input stream for the super call, before any instance field
     * exists.
     */
    private final static SerInputStream openInputStream(SerialPortLocal port)
            throws IOException
    {
        SerInputStream input = new SerInputStream(port);
        input.setNativeBlock(true);
        input.setRcvTimeout(30000);

        return input;
    }


    public synchronized void close()
    {
        if (!closed)
        {
            super.close();

            try
            {
                port.close();
            } catch (IOException ex)
            {
            }

            // The dispatcher's callback calls close on this connection again; closed is already
            // true, so that second call does nothing.
            listener.connectionChanged(port, false);
        }
    }

}
