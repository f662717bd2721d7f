package com.jallanor.rsf.protocol;

import com.jallanor.rsf.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectRequest extends Packet {

	private String application;
	private String user;
	private String token;
	private int flags;

	public ConnectRequest() {
		application = "";
		user = "";
		token = "";
		flags = 0;
	}

	public String getUser() {
		return user;
	}

	public int getFlags() {
		return flags;
	}

	public String getToken() {
		return token;
	}

	public String getApplication() {
		return application;
	}

	public int getType() {
		return 0x444C4F47; //DLOG
	}

	public void readBody(DataInputStream in) throws IOException {
		this.application = readString(in);
		this.user = readString(in);
		this.token = readString(in);
		this.flags = in.readInt();
	}

	public void writeBody(DataOutputStream out) throws IOException {
		writeString(out, this.application);
		writeString(out, this.user);
		writeString(out, this.token);
		out.writeInt(flags);
	}

}
