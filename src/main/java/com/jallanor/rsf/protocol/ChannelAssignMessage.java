/*
 * Carries a channel id and a service name. writeBody sends them as a 4-byte int followed by the
 * string, and readBody reads them back in the same order. A fresh instance starts with an empty
 * service and channel 0, and in state 2 the handler sends one to tell a device which channel it
 * was given.
 */
package com.jallanor.rsf.protocol;

import com.jallanor.rsf.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ChannelAssignMessage extends Packet {

	private String service;
	private int channelId;

	public ChannelAssignMessage() {
		service = "";
		channelId = 0x00;
	}

	public void setService(String service) {
		this.service = service;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public int getType() {
		return 0x52454724; // REG$
	}

	public void writeBody( DataOutputStream out ) throws IOException {
		out.writeInt(channelId);
		writeString(out, service);
	}

	public void readBody( DataInputStream in ) throws IOException {
		this.channelId = in.readInt();
		this.service = readString(in);
	}
}
