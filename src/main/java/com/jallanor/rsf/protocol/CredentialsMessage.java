/*
 * Carries a user name and a password, written and read as two strings in that order. When one
 * arrives during the handshake, the handler moves into the login state, which checks these values
 * against the user list and answers with ACK or NACK.
 */
package com.jallanor.rsf.protocol;

import com.jallanor.rsf.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CredentialsMessage extends Packet {

	private String user;
	private String password;

	public CredentialsMessage() {
		user = "";
		password = "";
	}

	public String getPassword() {
		return password;
	}

	public String getUser() {
		return user;
	}

	public void setPassword(String val) {
		password = val;
	}

	public void setUser(String val) {
		user = val;
	}

	public int getType() {
		return 0x554C4F47;
	}

	public void writeBody(DataOutputStream out) throws IOException {
		writeString(out, user);
		writeString(out, password);
	}

	public void readBody(DataInputStream in) throws IOException {
		user = readString(in);
		password = readString(in);
	}
}
