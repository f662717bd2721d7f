/*
 * Waits on its own thread for one bridge process to exit, then tells the listener which port
 * closed so the listener can forget that port.
 */
package com.jallanor.rsf.server;

public class BridgeSnifferThread extends Thread
{
    private static int count = 0;

    private Process process;
    private String portName;
    private BridgeListener listener;

    public BridgeSnifferThread(Process process, String portName, BridgeListener listener)
    {
        super("SerialTcpBridgeSnifferThread-" + count++);
        this.process = process;
        this.portName = portName;
        this.listener = listener;
    }


    public void run()
    {
        try
        {
            process.waitFor();
        } catch (InterruptedException ex)
        {
            process.destroy();
        }

        // Runs after a normal exit and after an interrupt alike, so the listener hears of every
        // ending.
        listener.portClosed(portName);
    }
}
