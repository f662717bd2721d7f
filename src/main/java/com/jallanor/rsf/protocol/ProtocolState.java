/*
 * Base class for the handler's states: onEnter and onMessage must be implemented, while onExit and
 * the channel open and close hooks do nothing by default. sendAck and sendNack build a reply for a
 * given channel and queue it on the owning handler's sender.
 */
package com.jallanor.rsf.protocol;

import com.jallanor.rsf.Packet;

abstract class ProtocolState {

	abstract void onEnter(Packet msg);

	void onExit() {
	}

	abstract void onMessage(Packet msg);

	void onChannelOpen(int channel) {
	}

	void onChannelClose(int channel) {
	}

	void sendAck(int channel) {
		Packet msg = new AckMessage();
		msg.setChannel(channel);
		owner.getSender().put(msg, true);
	}

	void sendNack(int channel) {
		Packet msg = new NackMessage();
		msg.setChannel(channel);
		owner.getSender().put(msg, true);
	}

	private final ProtocolHandler owner;

	ProtocolState(ProtocolHandler owner) {
		this.owner = owner;
	}
}
