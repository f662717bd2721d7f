/*
 * Defines a body-less Packet, sent by sendAck, that reports only its fixed type code.
 */
package com.jallanor.rsf.protocol;

import com.jallanor.rsf.Packet;

public class AckMessage extends Packet {
	public int getType() {
		return 0x41434B20; //ACK
	}
}
