/*
 * Reads protocol units from one serial port until one is an AbortMessage, then reports the port
 * open and waits for carrier detect to drop before reporting it closed. The thread ends after that
 * one session; any exception while reading reports the port closed instead.
 */
package com.jallanor.rsf.server;

import Serialio.SerInputStream;
import Serialio.SerialPortLocal;

import com.jallanor.rsf.PduReader;
import com.jallanor.rsf.protocol.AbortMessage;
import com.jallanor.rsf.protocol.MessageRegistry;

import java.io.DataInputStream;
import java.io.IOException;

public class SerialSnifferThread extends Thread
{
    private static int count = 0;
    private SerialPortLocal port;
    private SerialListener listener;
    private PduReader parser;

    public SerialSnifferThread(SerialListener listener, SerialPortLocal port)
    {
        super("SerialSnifferThread-" + count++);
        this.port = port;
        this.listener = listener;
        this.parser = new MessageRegistry();
    }


    public void run()
    {
        try
        {
            SerInputStream sin = new SerInputStream(port);
            sin.setNativeBlock(true);
            DataInputStream in = new DataInputStream(sin);

            while (!interrupted())
            {
                // Other units are read and dropped while waiting.
                if (parser.readPdu(in) instanceof AbortMessage)
                {
                    listener.connectionChanged(port, true);
                    if (waitForCarrierDrop())
                    {
                        listener.connectionChanged(port, false);
                    }
                    // Ends the loop after one session, whether or not a drop was seen.
                    interrupt();
                }
            }
        } catch (Exception ex)
        {
            listener.connectionChanged(port, false);
        }
    }


    /**
     * Polls carrier detect every 500 ms and returns true once it drops or reading it fails. It
     * returns false when the carrier is already absent at the start or when the thread is
     * interrupted first.
     */
    private boolean waitForCarrierDrop()
    {
        boolean isCarrier = true;

        try
        {
            isCarrier = port.sigCD();
        } catch (IOException ex)
        {
            isCarrier = false;
        }

        while (isCarrier && !interrupted())
        {
            try
            {
                if (!port.sigCD())
                {
                    return true;
                }
            } catch (IOException ex1)
            {
                return true;
            }
            try
            {
                Thread.sleep(500);
            } catch (InterruptedException e)
            {
            }
        }

        return false;
    }
}
