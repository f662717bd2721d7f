/*
 * Runs one connection's session as a four-state machine held in an array: 0 is the handshake, 1 a
 * user login, 2 a registered device, and 3 closed. handleMessage, openChannel and closeChannel
 * each forward to whichever state is current. changeState runs the old state's onExit before the
 * new state's onEnter, and all replies go out through the connection's PacketQueue. stateIndex
 * starts at -1, so changeState must be called before any message or channel event; otherwise
 * currentState indexes states[-1] and throws.
 */
package com.jallanor.rsf.protocol;

import com.jallanor.rsf.DeviceRegistry;
import com.jallanor.rsf.Expirable;
import com.jallanor.rsf.Log;
import com.jallanor.rsf.NotifyListener;
import com.jallanor.rsf.Packet;
import com.jallanor.rsf.PacketQueue;
import com.jallanor.rsf.TimeoutScheduler;
import com.jallanor.rsf.server.ChannelManager;
import com.jallanor.rsf.server.Connection;
import com.jallanor.rsf.server.TcpConnection;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class ProtocolHandler {

	private PacketQueue sender;
	/**
	 * When true, each valid DataMessage forwarded in state 2 is acknowledged to its sender, and
	 * the handshake sends this flag to the peer.
	 */
	private boolean acknowledge = false;
	private Connection client;
	private ChannelManager channels;
	private int stateIndex;
	private ProtocolState[] states;
	/**
	 * Set from every ChannelRequest in the login state, even one that is refused; reset to -1 when
	 * that channel is closed.
	 */
	private int currentChannel = -1;

	public ProtocolHandler(Connection client, boolean isAcknowledged) {
		this.client = client;
		this.acknowledge = isAcknowledged;
		this.sender = client.getQueue();
		channels = ChannelManager.getInstance();
		states = new ProtocolState[4];
		states[0] = new HandshakeState();
		states[1] = new LoginState();

		// State 2 is a device that sent a ConnectRequest: entering it acks the request and
		// registers the device with the channel manager, and leaving it calls dispose for this
		// client.
		states[2] = new ProtocolState(this) {
			void onEnter(Packet msg) {
				sendAck(msg.getChannel());
				ConnectRequest request = (ConnectRequest) msg;
				channels.register(request.getName(), request.getDisplayName(),
						request.getDescription(), request.getCode(), client);
			}

			void onExit() {
				channels.dispose(client);
			}

			void onMessage(Packet msg) {
				if (msg instanceof OpenChannelRequest) {
					// allocateId returns -1 when no channel can be given. Otherwise the new id is
					// sent to the device, and then subscribe records the service on that channel.
					int channel = channels.allocateId(client);
					if (channel == -1) {
						Log.severe("NACK: Unable to allocate channel");
						sendNack(0);
					} else {
						OpenChannelRequest request = (OpenChannelRequest) msg;
						ChannelAssignMessage assign = new ChannelAssignMessage();
						assign.setChannelId(channel);
						assign.setService(request.getService());
						sender.put(assign, true);
						channels.subscribe(request.getService(), request.getUnit(), request.getValueType(), client, channel);
					}
				} else if (msg instanceof ChannelStatusMessage) {
					channels.releaseChannel(client, msg.getChannel());
				} else if (msg instanceof DataMessage
							|| msg instanceof AckMessage) {
					// Data and acks from the device go to the channel's peer. Only a DataMessage
					// is checked with isValid, and a failing one triggers a RetransmitRequest
					// instead of being forwarded; an AckMessage is forwarded whatever isValid
					// returns.
					Connection peerConnection = channels.getChannelPeer(msg.getChannel());
					if (peerConnection == null) {
						Log.info("NACK: no client for channel "
								+ msg.getChannel());
						sendNack(msg.getChannel());
					} else if (!msg.isValid() && msg instanceof DataMessage) {
						Log.info("CRC not OK -> resend");
						RetransmitRequest retransmitRequest = new RetransmitRequest(); 
						retransmitRequest.setChannel(msg.getChannel());
						sender.put(retransmitRequest, true);
					} else {
						if (acknowledge && msg instanceof DataMessage) {
							sendAck(msg.getChannel());
						}
						peerConnection.getQueue().put(msg, false);
					}
				} else if (msg instanceof DisconnectMessage
							|| msg instanceof AbortMessage) {
					// dispose runs here and again in this state's onExit during changeState(3), so
					// it is called twice for the same client.
					channels.dispose(client);
					changeState(3);
				} else if (!(msg instanceof PingMessage)) {
					Log.info("NACK for " + Log.className(msg));
					sendNack(msg.getChannel());
				}
			}

			// Passes a channel-open event on to the device as a ChannelRequest carrying that
			// channel number.
			void onChannelOpen(int channel) {
				Packet response = new ChannelRequest();
				response.setChannel(channel);
				sender.put(response, true);
			}

			void onChannelClose(int channel) {
				Packet msg = new ReleaseMessage();
				msg.setChannel(channel);
				sender.put(msg, true);
			}
		};

		// State 3: entering it closes the connection, and any packet that arrives afterwards is
		// only logged.
		states[3] = new ProtocolState(this) {
			void onEnter(Packet msg) {
				client.close();
			}

			void onMessage(Packet msg) {
				Log.info("PDU ignored: " + Log.className(msg));
			}
		};
		// -1 means no state yet, so the first changeState skips onExit.
		stateIndex = -1;
	}

	public void changeState(int newIndex) {
		changeState(newIndex, null);
	}

	/**
	 * Asking for the current state does nothing, and msg is then dropped. msg goes to the new
	 * state's onEnter: states 1 and 2 cast it to CredentialsMessage or ConnectRequest, so they
	 * must be entered with that packet, while states 0 and 3 ignore it.
	 */
	public void changeState(int newIndex, Packet msg) {
		if (newIndex != stateIndex) {
			if (stateIndex != -1) {
				currentState().onExit();
			}
			stateIndex = newIndex;
			Log.info(Log.className(currentState()));
			currentState().onEnter(msg);
		}
	}

	private ProtocolState currentState() {
		return states[stateIndex];
	}

	public void handleMessage(Packet msg) throws InterruptedException {
		currentState().onMessage(msg);
	}

	public void openChannel(int id) {
		currentState().onChannelOpen(id);
	}

	public void closeChannel(int id) {
		currentState().onChannelClose(id);
	}

	PacketQueue getSender() {
		return sender;
	}

	/**
	 * State 1 is a user session. Entering it checks the credentials and replies ACK or NACK, but
	 * stays in this state either way. Until the user is authenticated, only a DisconnectMessage is
	 * acted on, pings are ignored, and everything else gets a NACK.
	 */
	private class LoginState extends ProtocolState implements NotifyListener {

		/**
		 * True while this state is registered as a listener on the registry; each
		 * ChannelListMessage flips it.
		 */
		private boolean listening;
		private boolean authenticated;

		LoginState() {
			super(ProtocolHandler.this);
		}

		void onEnter(Packet msg) {
			CredentialsMessage request = (CredentialsMessage) msg;
			String caller = request.getUser();
			if (client instanceof TcpConnection) {
				// The caller label, with the remote address for TCP clients and " FAILED" on
				// refusal, is used only for the log line; credentials are checked with the bare
				// user name.
				caller = caller + "@" + ((TcpConnection) client).getRemoteAddress().getHostAddress();
			}
			authenticated = checkCredentials(request.getUser(), request.getPassword());
			if (authenticated) {
				sendAck(msg.getChannel());
			} else {
				caller = caller + " FAILED";
				sendNack(msg.getChannel());
			}
			Log.info("login: " + caller);
		}

		/**
		 * Leaving removes the listener and disconnects currentChannel, which is -1 if no channel
		 * was requested or the last one was closed.
		 */
		void onExit() {
			channels.getRegistry().removeListener(this);
			channels.disconnectChannel(client, currentChannel);
		}

		void onMessage(Packet msg) {
			if (!authenticated && !(msg instanceof DisconnectMessage)) {
				if (!(msg instanceof PingMessage)) {
					Log.info("NACK for " + Log.className(msg));
					sendNack(msg.getChannel());
				}
				return;
			}
			if (msg instanceof ChannelRequest) {
				currentChannel = msg.getChannel();
				// A false result means the channel is busy or does not exist; currentChannel keeps
				// the requested id either way.
				if (channels.reserveChannel(client, currentChannel)) {
					sendAck(msg.getChannel());
				} else {
					Log.info("NACK: Channel busy or nonexistent");
					sendNack(msg.getChannel());
				}
			} else if (msg instanceof ReleaseMessage) {
				int id = msg.getChannel();
				channels.disconnectChannel(client, id);
			} else if (msg instanceof ChannelListMessage) {
				DeviceRegistry reg = channels.getRegistry();
				if (listening) {
					reg.removeListener(this);
					listening = false;
				} else {
					onNotify();
					reg.addListener(this);
					listening = true;
				}
			} else if (msg instanceof DataMessage
					|| msg instanceof AckMessage) {
				// Data and acks from the user go to the channel's owner; a missing or closed owner
				// gets a NACK instead.
				Connection ownerConnection = channels.getChannelOwner(msg.getChannel());
				if (ownerConnection == null || ownerConnection.isClosed()) {
					sendNack(msg.getChannel());
				} else {
					ownerConnection.getQueue().put(msg, false);
				}
			} else if (msg instanceof DisconnectMessage) {
				if (listening) {
					channels.getRegistry().removeListener(this);
					listening = false;
				}
				changeState(3);
			} else if (!(msg instanceof PingMessage)) {
				Log.info("NACK for " + Log.className(msg));
				sendNack(msg.getChannel());
			}
		}

		void onChannelOpen(int channel) {
		}

		/**
		 * Tells the user the channel is released and clears currentChannel, so a later onExit
		 * disconnects -1 rather than this id.
		 */
		void onChannelClose(int channel) {
			Packet msg = new ReleaseMessage();
			msg.setChannel(channel);
			sender.put(msg, true);
			currentChannel = -1;
		}

		/**
		 * Called directly when listening starts, and by the registry through NotifyListener while
		 * this state is registered; it sends the whole registry each time.
		 */
		public void onNotify() {
			ChannelListMessage notify = new ChannelListMessage();
			notify.setChannelList(channels.getRegistry());
			sender.put(notify, true);
		}

		/**
		 * Loads /config/users.properties from the classpath on every call. If the file is missing,
		 * every login is allowed; if reading fails, the login is refused. Only when
		 * RequireAuthentication is exactly "true" must the password equal the property named by
		 * the user; otherwise any credentials pass. Example: with RequireAuthentication=true and
		 * user1=pw, user1 with pw passes, while user1 with another password, or user2 (no
		 * property, so null), fails.
		 */
		private boolean checkCredentials(String user, String passwd) {
			boolean accessAllowed = false;
			Properties properties = new Properties();
			try {
				URL usersUrl = getClass().getResource("/config/users.properties");

				if (usersUrl == null) {
					Log.severe("Unable to load user list from /config/users.properties, allowing all");
					return true;
				}
				try (InputStream in = usersUrl.openStream()) {
					properties.load(in);
				}
				if (properties.getProperty("RequireAuthentication", "false").equals("true")) {
					accessAllowed = passwd.equals(properties.getProperty(user));
				} else {
					accessAllowed = true;
				}
			} catch (Exception e) {
				Log.error("Unable to read /config/users.properties, login refused", e);
			}

			return accessAllowed;
		}
	}


	/**
	 * State 0 sends a HandshakeMessage and waits for the first packet, and any packet cancels the
	 * resend timer. A CredentialsMessage leads to state 1, a ConnectRequest to state 2 and a
	 * DisconnectMessage to state 3. An AbortMessage is ignored, and anything else, pings included,
	 * gets a NACK.
	 */
	private class HandshakeState extends ProtocolState implements Expirable {

		private int handshakeAttempts;

		HandshakeState() {
			super(ProtocolHandler.this);
		}

		void onEnter(Packet msg) {
			handshakeAttempts = 0;
			sendHandshake();
		}

		void onExit() {
			TimeoutScheduler.cancel(this);
		}

		void onMessage(Packet msg) {
			TimeoutScheduler.cancel(this);
			if (msg instanceof CredentialsMessage) {
				CredentialsMessage request = (CredentialsMessage) msg;
				changeState(1, request);
			} else if (msg instanceof ConnectRequest) {
				ConnectRequest request = (ConnectRequest) msg;
				changeState(2, request);
			} else if (msg instanceof AbortMessage) {
				// ignored during the handshake
			} else if (msg instanceof DisconnectMessage) {
				changeState(3);
			} else {
				Log.info("NACK for " + Log.className(msg));
				sendNack(msg.getChannel());
			}
		}

		/**
		 * Called by TimeoutScheduler after 500 ms. sendHandshake counts each send, including the
		 * first one in onEnter, so at most 10 handshakes go out. The tenth expiry, about 5 seconds
		 * after entry, moves the handler to state 3.
		 */
		public void expire() {
			if (handshakeAttempts < 10) {
				sendHandshake();
			} else {
				Log.info("Handshake timed out");
				changeState(3);
			}
		}

		private void sendHandshake() {
			Log.info("Sending handshake");
			HandshakeMessage msg = new HandshakeMessage();
			msg.setAcknowledged(acknowledge);
			sender.addUnlessDuplicate(msg, true);
			// Each send arms a new 500 ms timeout whose expiry calls expire.
			TimeoutScheduler.schedule(this, 500L);
			++handshakeAttempts;
		}
	}

}
