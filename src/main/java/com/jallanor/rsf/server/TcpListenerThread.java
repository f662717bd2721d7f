/*
 * Binds a server socket on the given port and exits the JVM if that fails. It then accepts clients
 * in a loop and wraps each socket in a TcpConnection that runs its own threads.
 */
package com.jallanor.rsf.server;

import com.jallanor.rsf.Log;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpListenerThread extends Thread
{
    private int port;

    public TcpListenerThread(int port)
    {
        super("TcpDispatcherThread");
        this.port = port;
    }


    public void run()
    {
        ServerSocket serverSocket = null;

        try
        {
            serverSocket = new ServerSocket(port);
            InetAddress addr = InetAddress.getLocalHost();
            Log.info("Listening on " + addr + ":" + port);
        } catch (Exception ex)
        {
            Log.error("Failed to listen on TCP port " + port, ex);
            System.exit(-1);
        }

        while (!isInterrupted())
        {
            Socket client = null;

            try
            {
                client = serverSocket.accept();
                // The connection is not stored here; its reader and writer threads carry it on.
                new TcpConnection(client);
            } catch (Exception ex)
            {
                try
                {
                    // When accept itself failed, client is still null and this close throws, which
                    // is ignored; either way the loop goes on.
                    client.close();
                } catch (Exception ex1)
                {
                }

                Log.error("Failed to start client connection", ex);
            }
        }
    }
}
