/*
 * Defines a body-less Packet whose channel field, not a body, names the channel requested.
 */
package com.jallanor.rsf.protocol;

import com.jallanor.rsf.Packet;

public class ChannelRequest extends Packet {

	public ChannelRequest() {
	}

	public int getType() {
		return 0x434F4E4E; //CONN
	}
}
