/*
 * Defines a body-less Packet; in state 2 the handler releases the channel named in its channel
 * field.
 */
package com.jallanor.rsf.protocol;

import com.jallanor.rsf.Packet;

public class ChannelStatusMessage extends Packet {
	public int getType() {
		return 0x44524547; //DREG
	}
}
