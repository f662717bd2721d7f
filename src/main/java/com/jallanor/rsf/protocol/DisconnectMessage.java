/*
 * Defines a body-less Packet that moves the handler to state 3, which closes the connection.
 */
package com.jallanor.rsf.protocol;

import com.jallanor.rsf.Packet;

public class DisconnectMessage extends Packet {
	public int getType() {
		return 0x4F555420; //OUT
	}
}
