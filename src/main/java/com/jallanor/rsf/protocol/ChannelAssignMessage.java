package com.jallanor.rsf.protocol;

import com.jallanor.rsf.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ChannelAssignMessage extends Packet {

	private String service;
	private int channel;

	public ChannelAssignMessage() {
		service = "";
		channel = 0x00;
	}

	public void setService(String service) {
		this.service = service;
	}

	public void padding(int channel) {
		this.channel = channel;
	}

	public int getType() {
		return 0x52454724; // REG$
	}

	public void writeBody( DataOutputStream out ) throws IOException {
		out.writeInt(channel);
		writeString(out, service);
	}

	public void readBody( DataInputStream in ) throws IOException {
		this.channel = in.readInt();
		this.service = readString(in);
	}
}
