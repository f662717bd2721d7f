/*
 * Connection contract: its outgoing packet queue, packet delivery and closing.
 */
package com.jallanor.rsf;

public interface Transport {
    public PacketQueue getQueue();
    public void send(Packet packet) throws InterruptedException;
    public void close();
}
