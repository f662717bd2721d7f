/*
 * Defines a body-less Packet that releases the channel named in its channel field.
 */
package com.jallanor.rsf.protocol;

import com.jallanor.rsf.Packet;

public class ReleaseMessage extends Packet {
	public int getType() {
		return 0x44495343; //DISC
	}
}
