/*
 * Every 3000 ms lists the local serial ports, opens each one not yet open and starts a
 * SerialSnifferThread on it. The sniffer calls connectionChanged with true once it reads an
 * AbortMessage, which wraps the port in a SerialConnection. It calls it with false when the
 * session or port ends, which closes the connection and the port and forgets the port, so the next
 * scan reopens it. Scanning stops when the port list fails, when it comes back empty or when the
 * serial classes are missing.
 */
package com.jallanor.rsf.server;

import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import com.jallanor.rsf.Log;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;

public class SerialDispatcherThread extends Thread implements SerialListener
{
    /**
     * Maps a port name to its open port; it is concurrent because sniffer and connection threads
     * remove entries while scans read it.
     */
    private AbstractMap openPorts = new ConcurrentHashMap();
    /**
     * Maps a port object to its SerialConnection; an entry exists only between the open and close
     * callbacks.
     */
    private AbstractMap connections = new ConcurrentHashMap();

    public SerialDispatcherThread()
    {
        super("SerialDispatcherThread");
    }


    public void run()
    {
        while (!interrupted())
        {
            try
            {
                scanPorts();
                Thread.sleep(3000);
            } catch (NoClassDefFoundError ex)
            {
                Log.severe("Serial support disabled, check classpath");
                this.interrupt();
            } catch (InterruptedException ex)
            {
                // An interrupt, also the one scanPorts raises when it stops, ends scanning; sleep has
                // cleared the flag that the loop test reads.
                break;
            }
        }
    }


    private void scanPorts()
    {
        String[] ports = null;

        try
        {
            ports = SerialPortLocal.getPortList();
        } catch (IOException ex)
        {
            Log.severe("Failed to get port list, check SerialIO setup");
            this.interrupt();
            return;
        }

        if (ports.length == 0)
        {
            Log.info("No serial ports found");
            this.interrupt();
            return;
        }

        for (int i = 0; i < ports.length; ++i)
        {
            String name = ports[i];

            if (!openPorts.containsKey(name))
            {
                // Fixed settings are applied to each newly found port; the transmit and receive
                // lengths are 8 * 1024 = 8192.
                SerialConfig config = new SerialConfig(name);
                config.setDataBits(3);
                config.setStopBits(0);
                config.setParity(0);
                config.setHandshake(2);
                config.setTxLen(8 * 1024);
                config.setRxLen(8 * 1024);

                try
                {
                    SerialPortLocal port = new SerialPortLocal(config);
                    port.setDTR(true);
                    // A port that fails to open is not recorded, so it is tried again on the next
                    // scan. It is recorded before its sniffer starts, so that a sniffer that fails
                    // at once still finds the entry to remove.
                    openPorts.put(name, port);
                    new SerialSnifferThread(this, port).start();
                    Log.info("Listening on port " + name);
                } catch (IOException ex1)
                {
                }
            }
        }
    }


    /**
     * Called from other threads: sniffers report both states, and SerialConnection.close reports
     * false.
     */
    public void connectionChanged(SerialPortLocal port, boolean isOpen)
    {
        if (isOpen)
        {
            try
            {
                Log.info("New connection to " + port.getDevName());
                SerialConnection connection = new SerialConnection(this, port);
                connections.put(port, connection);
            } catch (Exception ex)
            {
                // A connection that fails to start leaves the port open and recorded, with no
                // entry in connections.
                Log.error("Failed to start client connection", ex);
            }
        } else
        {
            if (connections.containsKey(port))
            {
                Log.info("Closing connection to " + port.getDevName());
                ((SerialConnection) connections.get(port)).close();
                connections.remove(port);
            }

            try
            {
                // This may repeat a close the connection already made; the exception is ignored.
                port.close();
            } catch (IOException ex1)
            {
            }

            Log.info("Not listening on " + port.getDevName());
            // Removing the name lets the next scan reopen the port.
            openPorts.remove(port.getDevName());
        }
    }
}
