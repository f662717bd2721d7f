/*
 * Defines a Packet type that the handler forwards between the two ends of a channel.
 */
package com.jallanor.rsf.protocol;

import com.jallanor.rsf.Packet;

public class DataMessage extends Packet {
	public int getType() {
		return 0x44415441; //DATA
	}
}
