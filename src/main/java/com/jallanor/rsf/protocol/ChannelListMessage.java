/*
 * Serializes a DeviceRegistry as a device count, then each device's name, display name,
 * description, code and outputs, and rebuilds a registry from that same layout on read. Each
 * output carries a name, a unit, a three-field ValueType, an id and an enabled flag. The login
 * state sends one when a user asks for the list, and again from onNotify while the user is
 * listening for changes.
 */
package com.jallanor.rsf.protocol;

import com.jallanor.rsf.Device;
import com.jallanor.rsf.DeviceRegistry;
import com.jallanor.rsf.Output;
import com.jallanor.rsf.Packet;
import com.jallanor.rsf.ValueType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ChannelListMessage extends Packet {

	private DeviceRegistry channelList;

	public ChannelListMessage() {
	}

	public DeviceRegistry getChannelList() {
		return channelList;
	}

	public void setChannelList(DeviceRegistry list) {
		channelList = list;
	}

	public int getType() {
		return 0x4C495354;
	}  // LIST

	public void writeBody(DataOutputStream out) throws IOException {
		int deviceIndex;

		// A null registry is sent as zero devices, which readBody turns into an empty registry.
		if (channelList == null) {
			out.writeInt(0);
		} else {
			int deviceCount = channelList.deviceCount();
			out.writeInt(deviceCount);
			for (deviceIndex = 0; deviceIndex < deviceCount; ++deviceIndex) {
				Device device = channelList.getDevice(deviceIndex);
				writeString(out, device.getName());
				writeString(out, device.getDisplayName());
				writeString(out, device.getDescription());
				out.writeInt(device.getCode());
				int outputCount = device.getOutputCount();
				// The count is written as one byte, so only its low 8 bits are kept; for example
				// 300 is read back as 44.
				out.write(outputCount);
				for (int outputIndex = 0; outputIndex < outputCount; ++outputIndex) {
					Output output = device.getOutput(outputIndex);
					writeString(out, output.getName());
					writeString(out, output.getUnit());
					ValueType t = output.getType();
					// type and used go out as single bytes and max as a 2-byte short, matching the
					// unsigned reads in readBody.
					out.write(t.type);
					out.write(t.used);
					out.writeShort(t.max);
					out.writeInt(output.getId());
					out.write(output.isEnabled() ? 1 : 0);
				}
			}
		}
	}

	public void readBody(DataInputStream in) throws IOException {
		int deviceCount = in.readInt();
		if (channelList == null) {
			channelList = new DeviceRegistry();
		}
		// An existing registry is reused but emptied first, so afterwards it holds only the
		// devices in this message.
		channelList.clearDevices();

		while (deviceCount > 0) {
			String deviceName = readString(in);
			String displayName = readString(in);
			String desc = readString(in);
			int code = in.readInt();
			Device d = channelList.addDevice(deviceName, displayName, desc, code, null);
			int outs = in.read();
			while (outs > 0) {
				String oname = readString(in);
				String unit = readString(in);
				int baseType = in.readUnsignedByte();
				int precision = in.readUnsignedByte();
				int maxIndex = in.readUnsignedShort();
				ValueType type = new ValueType(baseType, precision, maxIndex);
				int id = in.readInt();

				boolean enable = in.read() != 0;

				Output o = d.addOutput(oname, unit, type, id);
				o.setEnabled(enable);
				outs--;
			}
			--deviceCount;
		}
	}
}
