/*
 * Holds the three-byte magic sequence as one public static array shared by all its users.
 */
package com.jallanor.rsf.protocol;

public class ProtocolHeader {
	public static final byte[] magic = new byte[] {
		(byte)'R', (byte)'S', (byte)'F'
	};
}
