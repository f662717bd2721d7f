/*
 * Carries two flags, encrypted and acknowledged, each written as a 2-byte short of 1 or 0. On
 * read, any nonzero short becomes true. The handshake state sends it with acknowledged taken from
 * the handler's option, and resends it until the peer answers or the attempts run out.
 */
package com.jallanor.rsf.protocol;

import com.jallanor.rsf.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HandshakeMessage extends Packet {

	private boolean encrypted;
	private boolean acknowledged;

	public HandshakeMessage() {
		encrypted = false;
		acknowledged = false;
	}

	public int getType() {
		return 0x52445920; //RDY
	}

	public boolean isEncrypted() {
		return this.encrypted;
	}

	public void setAcknowledged(boolean enabled) {
		this.acknowledged = enabled;
	}

	public void writeBody(DataOutputStream out) throws IOException {
		out.writeShort(encrypted ? 1 : 0);
		out.writeShort(acknowledged ? 1 : 0);
	}

	public void readBody(DataInputStream in) throws IOException {
		this.encrypted = in.readShort() != 0;
		this.acknowledged = in.readShort() != 0;
	}
}
