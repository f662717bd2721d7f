/*
 * Defines a body-less Packet, sent by sendNack, that refuses a request on its channel.
 */
package com.jallanor.rsf.protocol;

import com.jallanor.rsf.Packet;

public class NackMessage extends Packet {
	public int getType() {
		return 0x4E41434B; //NACK
	}
}
