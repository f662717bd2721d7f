/*
 * Callback through which a bridge watcher reports that the bridge process for a port has ended.
 */
package com.jallanor.rsf.server;

public interface BridgeListener
{
    public void portClosed(String portName);
}
