/*
 * Defines a Packet with no body that reports only its fixed 32-bit type code.
 */
package com.jallanor.rsf.protocol;

import com.jallanor.rsf.Packet;

public class AbortMessage extends Packet {
	public int getType() {
		return 0x48454C4F; //HELO
	}
}
