/*
 * Defines a body-less Packet sent back when a forwarded DataMessage fails its validity check.
 */
package com.jallanor.rsf.protocol;

import com.jallanor.rsf.Packet;

public class RetransmitRequest extends Packet {
	public int getType() {
		return 0x52534E44; //RSND
	}
}
