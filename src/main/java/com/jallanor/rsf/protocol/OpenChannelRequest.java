package com.jallanor.rsf.protocol;

import com.jallanor.rsf.Packet;
import com.jallanor.rsf.ValueType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class OpenChannelRequest extends Packet {

	private String service;
	private String method;
	private ValueType frame;

	public OpenChannelRequest() {
		service = "";
		method = "";
		frame = new ValueType();
	}

	public String getService() {
		return service;
	}

	public String getMethod() {
		return method;
	}

	public ValueType getFrame() {
		return frame;
	}

	public int getType() {
		return 0x52454720;//REG
	}

	public void writeBody(DataOutputStream out) throws IOException {
		out.write(frame.type);
		out.write(frame.used);
		out.writeShort(frame.max);
		writeString(out, service);
		writeString(out, method);
	}

	public void readBody(DataInputStream in) throws IOException {
		frame.type = in.read();
		frame.used = in.read();
		frame.max = in.readUnsignedShort();
		service = readString(in);
		method = readString(in);
	}
}
