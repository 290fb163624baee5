/*
 * Receives messages as UDP datagrams on the configured port (default 8121) through a
 * UDPServerSupport subclass. Each datagram is decoded with the global MessageMarshalling, using
 * only the packet's filled length, then CRC-checked. A SynchMessage gets a reply datagram when
 * processing returns a response. Other messages are passed to "MessageProcessorService" directly
 * in the thread that called respond, with no ContextExecute wrapper. Failures in handling one
 * datagram are logged and do not reach the server loop.
 */
package net.dramerio.impl.services;

import com.welmevio.util.net.UDPServerSupport;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import net.dramerio.framework.message.CRCMessage;
import net.dramerio.framework.message.Message;
import net.dramerio.framework.message.MessageManager;
import net.dramerio.framework.message.MessageService;
import net.dramerio.framework.message.SynchMessage;
import net.dramerio.framework.message.SynchronousMessageService;
import net.dramerio.framework.service.ServiceManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

/**
 * UDP inbound (receiving) service. Receives messages and processes them using
 * <code>MessageProcessorService</code>
 * 
 */
public class IncomingUDPMessageService extends AbstractService {

	private static ClassLog log = ClassLogFactory.getLog("services");

	private int port;

	private UDPServer server;

	private boolean ignoreCRC = false;

	public void onInit() {
		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();

		// The same default as the TCP service; TCP and UDP ports are separate namespaces, so both
		// services can bind 8121.
		port = ch.getInt("port", 8121);

		ignoreCRC = ch.getBoolean("ignoreCRC", false);

	}

	/**
	 * A socket creation failure returns with running false so start can be retried; a
	 * startOperation failure also leaves running false.
	 */
	public synchronized void start() {
		if (!running) {
			log.info("Starting UDP server at port: " + port);

			try {
				server = new UDPServer(port);
				server.start();
			} catch (SocketException e) {
				e.printStackTrace();
				log
						.error("start() error starting server", e);
				return;
			}

			try {
				server.startOperation();
				running = true;
			} catch (Exception e) {
				log.error("Unable to start UDP server", e);
			}
		}
	}

	public synchronized void stop() {
		log.info("Service: stopping " + getServiceName() + "...");
		if (running) {
			this.server.stopOperation();
			running = false;
		}
	}

	/**
	 * Runs synchronously in the caller's thread; when no processor is registered the message is
	 * dropped with a warning.
	 */
	public void processMessage(Message message) {
		MessageService ms = (MessageService) ServiceManager.getGlobal()
				.getService("MessageProcessorService");
		if (ms == null) {
			log.warn("MessageService not defined.");
			return;
		}
		ms.processMessage(message);
	}

	/**
	 * Returns null when the processor is missing or does not implement SynchronousMessageService,
	 * which makes respond send no reply.
	 */
	public Message processMessageSynchronous(Message message) {
		MessageService ms = (MessageService) ServiceManager.getGlobal()
				.getService("MessageProcessorService");
		if (ms == null) {
			log.warn("MessageService not defined.");
			return null;
		}
		if (!(ms instanceof SynchronousMessageService)) {
			log
					.warn("MessageService does not allow synchronous messages.");
			return null;
		}
		return ((SynchronousMessageService) ms)
				.processMessageSynchronous(message);
	}

	private class UDPServer extends UDPServerSupport {

		public UDPServer(int port) throws SocketException {
			super(port);
		}

		/**
		 * @see com.welmevio.util.net.UDPServerSupport#respond(java.net.DatagramPacket,
		 *      java.net.DatagramSocket)
		 */
		public void respond(DatagramPacket request, DatagramSocket anothersocket)
				throws IOException {
			Message message;
			try {
				// getLength() limits decoding to the received bytes, since getData() returns the
				// whole buffer, which may hold leftovers from a longer earlier datagram.
				message = (Message) MessageManager.getMessageMarshalling()
						.fromXMapByte(request.getData(), request.getLength());
				if (message instanceof CRCMessage) {
					CRCMessage crcM = (CRCMessage) message;
					if (!crcM.verifyCRC()) {
						log.warn("CRC cannot be verifier for: "
								+ crcM);

						// With ignoreCRC false a message failing its CRC is dropped silently to
						// the sender; no error reply is sent.
						if (!ignoreCRC) {
							return;
						}
					}
				}

				if (message instanceof SynchMessage) {

					Message response = processMessageSynchronous(message);
					// A null response means no datagram is sent back, so a synchronous sender gets
					// no answer.
					if (response != null) {
						// the reply goes back to the sender's address and port, in the request's form
						byte[] bb = MessageManager.getMessageMarshalling().toXMapByteArray(response);
						anothersocket.send(new DatagramPacket(bb, bb.length, request.getSocketAddress()));
					}
				} else {
					processMessage(message);
				}
			} catch (Exception e) {
				log.error("Error parsing message.", e);

			}

		}

	}

}
