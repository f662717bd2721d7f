/*
 * Holds one shared device registry and a table of channel slots keyed by channel id, reached
 * through getInstance. A connection first registers a device. Then allocateId creates a slot that
 * the connection owns, and subscribe adds an output to its device under that id. Another
 * connection reserves the channel to become its peer, which enables the owner's output, and
 * disconnects to disable it again. Releasing a channel removes its slot and its output, and
 * dispose does this for every output of a device before dropping the device.
 */
package com.jallanor.rsf.server;

import com.jallanor.rsf.Device;
import com.jallanor.rsf.DeviceRegistry;
import com.jallanor.rsf.Log;
import com.jallanor.rsf.Output;
import com.jallanor.rsf.ValueType;
import com.jallanor.rsf.Version;

import java.util.HashMap;

/**
 *    Keeps the device registry and the channel slots
 */

public class ChannelManager
{
    /**
     * Devices are found by the connection that registered them, so register must run before
     * subscribe or release for that connection.
     */
    private DeviceRegistry registry = new DeviceRegistry();
    // singleton
    private static ChannelManager instance;
    // counter for generating channel ids
    private int nextId;

    /**
     * Maps an Integer channel id to its ChannelSlot; every access happens inside a method
     * synchronized on this manager.
     */
    private HashMap channels = new HashMap();


    // private constructor for singleton
    private ChannelManager()
    {
        nextId = 1;
    }


    /**
     * Synchronized so that two threads calling it for the first time at once still share a single
     * instance.
     */
    public static synchronized ChannelManager getInstance()
    {
        if (instance == null)
        {
            instance = new ChannelManager();
        }

        return instance;
    }


    // get DeviceRegistry of this instance
    public DeviceRegistry getRegistry()
    {
        return registry;
    }


    // add a device with given attributes
    public void register(String device, String name, String description, int code, Connection connection)
    {
        Log.info(device + " " + name);

        registry.addDevice(device, name, description, code, connection);
    }


    // remove a device
    public void dispose(Connection connection)
    {
        // find the device of given transport
        Device dev = registry.findDevice(connection);

        // A connection with no registered device leaves the registry unchanged.
        if (dev != null)
        {
            // release the channels of the outputs, last first, as each is removed from the list
            for (int i = dev.getOutputCount() - 1; i >= 0; --i)
            {
                Output out = dev.getOutput(i);
                dev.removeOutput(out);

                int id = out.getId();

                // Frees the slot of each output; the slot is removed only if this device's
                // connection owns it.
                releaseChannel((Connection) dev.getTransport(), id);
            }

            // remove the device
            Log.info(dev.getName() + " " + dev.getDisplayName());
            registry.removeDevice(dev);
        }
    }


    // add an output in the DeviceRegistry with given attributes
    public void subscribe(String outputName, String unit, ValueType valueType, Connection connection, int id)
    {
        Log.info(outputName + " " + valueType);
        // find the device using it's transport
        Device dev = registry.findDevice(connection);
        // add an output with given parameters
        dev.addOutput(outputName, unit, valueType, id);
    }


    /**
     * Only the slot's owner can release it. The slot then tells any peer that the channel is
     * closed, and the output is dropped from the owner's device before the slot leaves the table.
     * Unknown channels and non-owners change nothing.
     */
    public synchronized void releaseChannel(Connection connection, int channel)
    {
        ChannelSlot slot = findSlot(channel);

        if ((slot != null) && slot.release(connection))
        {
            Output output = registry.findDevice(connection).
                    findOutputById(channel);
            if (output != null) Log.info(output.getName());
            registry.findDevice(connection).removeOutputById(channel);
            // Boxing gives an equal Integer key, so the matching entry is found and removed.
            channels.remove(new Integer(channel));
        }
    }


    /**
     * Makes the given connection the slot's peer when the channel exists and has no peer yet; true
     * means the owner was sent a reset and its output was enabled. When Version.isDebug() is true,
     * no slot is touched and false is returned.
     */
    public boolean reserveChannel(Connection connection, int channel)
    {
        boolean ok = false;

        ChannelSlot slot = findSlot(channel);

        if (slot != null && !Version.isDebug())
        {
            ok = slot.connect(connection);
            if (ok)
            {
                // Open the Output
                registry.findDevice(slot.getOwner()).setOutputEnabled(channel,true);
            }
        }

        return ok;
    }


    /**
     * Only the current peer can disconnect; the owner is then sent the close notice and the output
     * is disabled.
     */
    public void disconnectChannel(Connection connection, int channel)
    {
        ChannelSlot slot = findSlot(channel);

        if (slot != null && slot.disconnect(connection))
        {
            // Send close to Outputs of this device
            Device dev = registry.findDevice(slot.getOwner());
            if (dev != null)
                dev.setOutputEnabled(channel, false);
        }
    }


    /**
     * Returns null for an unknown channel, including an id whose slot was already released and
     * removed.
     */
    public Connection getChannelPeer(int channel)
    {
        Connection peer = null;
        ChannelSlot slot = findSlot(channel);
        if (slot != null)
        {
            peer = slot.getPeer();
        }
        return peer;
    }


    public Connection getChannelOwner(int channel)
    {
        Connection owner = null;
        ChannelSlot slot = findSlot(channel);
        if (slot != null)
        {
            owner = slot.getOwner();
        }
        return owner;
    }


    /**
     * Tries at most 32767 candidates starting from nextId, skips ids that already have a slot, and
     * returns -1 only when none is free. nextId wraps to 1 on reaching 32767, so ids stay within 1
     * to 32766: with nextId at 32766 that id is tried, and the next call starts again at 1.
     */
    public synchronized int allocateId(Connection connection)
    {
        int next, id = -1;

        for (int i = 0; i < 32767; ++i)
        {
            next = nextId++;

            if (nextId >= 32767)
                nextId = 1;

            if (findSlot(next) == null)
            {
                channels.put(new Integer(next), new ChannelSlot(connection, next));
                id = next;
                break;
            }
        }

        return id;
    }


    /**
     * Synchronized so that reserve, disconnect and the peer and owner getters, which hold no lock
     * of their own, still read the table under the manager's lock.
     */
    private synchronized ChannelSlot findSlot(int channelId)
    {
        return (ChannelSlot) channels.get(new Integer(channelId));
    }

}
