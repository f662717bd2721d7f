/*
 * Reads an optional TCP port from the first argument and starts the TCP listener, plus one serial
 * thread chosen by operating system.
 */
package com.jallanor.rsf.server;

import com.jallanor.rsf.Log;
import com.jallanor.rsf.Version;

public class Main
{


    public static void main(String[] args)
    {
        Thread.currentThread().setName("MainThread");
        // This default is kept when the argument is not a number or lies outside 1 to 65534, for
        // example 70000 or 0.
        int port = 1200;

        if (args.length > 0)
        {
            int temp = -1;
            try
            {
                temp = Integer.parseInt(args[0]);
            } catch (NumberFormatException ex)
            {
                // Not a number keeps the default port too
            }
            if (temp > 0 && temp < 65535)
            {
                port = temp;
            } else
            {
                Log.info("Invalid port specified (" + args[0] + "), reverting to default.");
            }
        }

        startServer(port);
    }


    static public void startServer(int port)
    {
        Log.info("RPM Server v" + Version.getVersion() + " starting");
        // Started first; each thread runs on its own, so main returns while they keep serving.
        new TcpListenerThread(port).start();

        String name = System.getProperty("os.name");

        // On Mac OS X, matched ignoring case, ports go through external bridge processes;
        // elsewhere they are opened directly.
        if (name.equalsIgnoreCase("Mac OS X"))
        {
            /*
             *   Use an external python bridge program to forward
             *   the serial data to a TCP port.
             */
            Log.info("Starting Mac OS X serial<->TCP bridge");
            new SerialBridgeThread().start();
        } else
        {
            new SerialDispatcherThread().start();
        }
    }

}
