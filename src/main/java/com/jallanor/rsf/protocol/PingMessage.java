/*
 * Defines a body-less Packet that the login and connected states accept without any reply.
 */
package com.jallanor.rsf.protocol;

import com.jallanor.rsf.Packet;

public class PingMessage extends Packet {
	public int getType() {
		return 0x414C4956; //ALIV
	}
}
