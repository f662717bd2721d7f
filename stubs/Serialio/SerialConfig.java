/*
 * Stand-in for the Serialio serial port library, which is not served: a port's settings. The port
 * name is the path of a device file; the line settings are kept and not applied.
 */
package Serialio;

public class SerialConfig
{
    private String portName;
    private int dataBits, stopBits, parity, handshake, txLen, rxLen;

    public SerialConfig(String portName)
    {
        this.portName = portName;
    }

    public String getPortNameString()
    {
        return portName;
    }

    public void setDataBits(int dataBits)
    {
        this.dataBits = dataBits;
    }

    public void setStopBits(int stopBits)
    {
        this.stopBits = stopBits;
    }

    public void setParity(int parity)
    {
        this.parity = parity;
    }

    public void setHandshake(int handshake)
    {
        this.handshake = handshake;
    }

    public void setTxLen(int txLen)
    {
        this.txLen = txLen;
    }

    public void setRxLen(int rxLen)
    {
        this.rxLen = rxLen;
    }
}
