package com.jallanor.rsf.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class TcpConnection extends Connection
{
    private Socket socket;

    public TcpConnection(Socket socket)
            throws IOException
    {
        super(socket.getInputStream(), socket.getOutputStream(), true);
        this.socket = socket;
        // Reads time out after 30 s. The threads start only now, so a login already finds the
        // socket for its remote address.
        this.socket.setSoTimeout(30000);
        start();
    }


    public void close()
    {
        if (!closed)
        {
            super.close();

            try
            {
                socket.close();
                socket = null;
            } catch (Exception ex)
            {
            }

        }
    }


    public InetAddress getRemoteAddress()
    {
        return socket.getInetAddress();
    }

}
