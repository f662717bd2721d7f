/*
 * Stand-in for the Serialio serial port library, which is not served: a port's settings. The port
 * name is the path of a device file; the line settings are ignored.
 */
package Serialio;

public class SerialConfig
{
    private String portName;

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
    }

    public void setStopBits(int stopBits)
    {
    }

    public void setParity(int parity)
    {
    }

    public void setHandshake(int handshake)
    {
    }

    public void setTxLen(int txLen)
    {
    }

    public void setRxLen(int rxLen)
    {
    }
}
