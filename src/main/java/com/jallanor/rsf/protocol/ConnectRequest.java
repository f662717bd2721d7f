/*
 * Holds a device's name, display name, description and integer code, read as three strings then a
 * 4-byte int and written in the same order. There are no setters, so outside readBody the fields
 * stay empty and zero. When it arrives during the handshake, the handler enters state 2 and passes
 * these four values to the channel manager's register call.
 */
package com.jallanor.rsf.protocol;

import com.jallanor.rsf.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectRequest extends Packet {

	private String name;
	private String displayName;
	private String description;
	private int code;

	public ConnectRequest() {
		name = "";
		displayName = "";
		description = "";
		code = 0;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return 0x444C4F47; //DLOG
	}

	public void readBody(DataInputStream in) throws IOException {
		this.name = readString(in);
		this.displayName = readString(in);
		this.description = readString(in);
		this.code = in.readInt();
	}

	public void writeBody(DataOutputStream out) throws IOException {
		writeString(out, this.name);
		writeString(out, this.displayName);
		writeString(out, this.description);
		out.writeInt(code);
	}

}
