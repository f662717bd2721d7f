/*
 * Callback telling whoever watches a serial port that a session on it opened or ended.
 */
package com.jallanor.rsf.server;

import Serialio.SerialPortLocal;

public interface SerialListener
{
    public void connectionChanged(SerialPortLocal port, boolean isOpen);
}
