/*
 * Every 3000 ms lists the serial ports and starts an external python bridge.py process for each
 * port whose name begins with usb or SerialPort and has no bridge running. A BridgeSnifferThread
 * for each process reports its exit through portClosed, which drops the port so the next scan
 * starts a new bridge. Scanning stops when the port list fails, when it comes back empty or when
 * the serial classes are missing.
 */
package com.jallanor.rsf.server;

import Serialio.SerialPortLocal;

import com.jallanor.rsf.Log;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class SerialBridgeThread extends Thread implements BridgeListener
{
    /**
     * Maps a port name to its running bridge process; it is concurrent because portClosed runs on
     * the watcher threads while scans read it.
     */
    private AbstractMap processes = new ConcurrentHashMap();
    private AbstractMap portStates = new HashMap();

    public SerialBridgeThread()
    {
        super("SerialTcpBridgeThread");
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
            boolean validName = (name.startsWith("usb") || name.startsWith("SerialPort"));

            if (validName && !processes.containsKey(name))
            {
                try
                {
                    Process process = startBridgeProcess(name);
                    // Recorded before the watcher starts, so even an immediate exit finds the
                    // entry to remove.
                    processes.put(name, process);
                    new BridgeSnifferThread(process, name, this).start();
                    Log.info("Listening on port /dev/cu." + name);
                } catch (IOException ex1)
                {
                    ex1.printStackTrace();
                }
            }
        }
    }


    public void portClosed(String name)
    {
        if (processes.containsKey(name))
        {
            Log.info("Not listening on /dev/cu." + name);
            processes.remove(name);
        }
    }

    private Process startBridgeProcess(String port)
            throws IOException
    {
        // The process inherits the server's environment and working directory, so bridge.py is
        // looked up there.
        String[] commandLine = new String[]{"python", "bridge.py", "--port=/dev/cu." + port};
        Runtime rt = Runtime.getRuntime();
        return rt.exec(commandLine, null);
    }
}
