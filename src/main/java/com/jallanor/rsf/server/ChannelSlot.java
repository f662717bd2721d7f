/*
 * Holds one channel's owning connection and at most one peer, and sends the protocol notices when
 * a peer joins or leaves or when the owner gives the channel up. Every method is synchronized on
 * the slot, so a connect and a release cannot interleave.
 */
package com.jallanor.rsf.server;

import com.jallanor.rsf.Log;

/**
 *  A reserved channel with an owning connection and an optional peer
 */

public class ChannelSlot
{
    // Connection which reserved this slot

    private Connection owner = null;

    // Connection which connected to this slot

    private Connection peer = null;

    private int channelId = -1;


    ChannelSlot(Connection owner, int channelId)
    {
        this.owner = owner;
        this.peer = null;
        this.channelId = channelId;
    }


    synchronized boolean isConnected()
    {
        return (peer != null);
    }


    synchronized boolean isOwnedBy(Connection connection)
    {
        return (owner == connection);
    }


    synchronized boolean isPeer(Connection connection)
    {
        return (peer == connection);
    }


    /**
     * Only the owner may release. A connected peer is told the channel is closed before the id is
     * cleared, because the notice is sent with the id.
     */
    synchronized boolean release(Connection connection)
    {
        boolean ok = false;

        if (isOwnedBy(connection))
        {
            owner = null;

            if (isConnected())
            {
                peer.sendOpen(channelId);
                peer = null;
            }

            // After a release the slot keeps id -1 and no owner; the manager drops it from its
            // table.
            channelId = -1;
            ok = true;
        } else
        {
            Log.info("Tried to free nonreserved channel");
        }

        return ok;
    }


    /**
     * Accepts any connection as the peer while none is set and asks the owner to reset the
     * channel; a second connect fails until disconnect runs.
     */
    synchronized boolean connect(Connection connection)
    {
        boolean success = false;

        if (!isConnected())
        {
            this.peer = connection;
            // Send reset, to initialize channel
            owner.sendReset(channelId);

            success = true;
        } else
        {
            Log.info("Tried to connect already connected channel");
        }

        return success;
    }


    /**
     * Only the current peer may leave; the owner then gets the same notice that release sends to a
     * peer.
     */
    synchronized boolean disconnect(Connection connection)
    {
        boolean ok = false;

        if (isPeer(connection))
        {
            this.peer = null;
            owner.sendOpen(channelId);
            ok = true;
        } else
        {
            Log.info("Tried to disconnect unowned channel");
        }
        return ok;
    }


    synchronized Connection getOwner()
    {
        return owner;
    }


    synchronized Connection getPeer()
    {
        return peer;
    }

}
