/*
 * Builds a PduReader with one instance of each of the sixteen message classes in this package, all
 * registered through addHandler in the constructor. A message class in this package is handled
 * only if it is added to this list.
 */
package com.jallanor.rsf.protocol;

import com.jallanor.rsf.PduReader;

public class MessageRegistry extends PduReader {

	public MessageRegistry() {
		addHandler(new DataMessage());
		addHandler(new AckMessage());
		addHandler(new PingMessage());
		addHandler(new ChannelListMessage());
		addHandler(new OpenChannelRequest());
		addHandler(new ChannelAssignMessage());
		addHandler(new ChannelStatusMessage()); //DREG
		addHandler(new ChannelRequest()); //CONN
		addHandler(new ReleaseMessage()); //DISC
		addHandler(new CredentialsMessage()); //ULOG
		addHandler(new ConnectRequest()); //DLOG
		addHandler(new DisconnectMessage()); //OUT
		addHandler(new HandshakeMessage()); //RDY
		addHandler(new NackMessage()); //NACK
		addHandler(new RetransmitRequest());
		addHandler(new AbortMessage());
	}
}
