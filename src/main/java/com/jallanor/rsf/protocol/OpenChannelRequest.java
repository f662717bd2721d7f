/*
 * Asks for a new channel for a service, carrying a ValueType, a service name and a unit. The body
 * puts the ValueType first, as type and used bytes and a 2-byte max, then the service and unit
 * strings. readBody reads them in the same order into the existing ValueType instance. In state 2
 * the handler answers with a ChannelAssignMessage and subscribes the service.
 */
package com.jallanor.rsf.protocol;

import com.jallanor.rsf.Packet;
import com.jallanor.rsf.ValueType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class OpenChannelRequest extends Packet {

	private String service;
	private String unit;
	private ValueType valueType;

	public OpenChannelRequest() {
		service = "";
		unit = "";
		valueType = new ValueType();
	}

	public String getService() {
		return service;
	}

	public String getUnit() {
		return unit;
	}

	public ValueType getValueType() {
		return valueType;
	}

	public int getType() {
		return 0x52454720;//REG
	}

	public void writeBody(DataOutputStream out) throws IOException {
		out.write(valueType.type);
		out.write(valueType.used);
		out.writeShort(valueType.max);
		writeString(out, service);
		writeString(out, unit);
	}

	public void readBody(DataInputStream in) throws IOException {
		valueType.type = in.read();
		valueType.used = in.read();
		valueType.max = in.readUnsignedShort();
		service = readString(in);
		unit = readString(in);
	}
}
