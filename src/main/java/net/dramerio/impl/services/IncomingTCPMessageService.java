/*
 * Receives messages over TCP on the configured port (default 8121) through a TCPServerSupport
 * subclass. Each connection is decoded with MessageUtil.fromSocket and CRC-checked. A SynchMessage
 * is answered on the same socket with the result of processMessageSynchronous; any other message
 * goes to processMessage. Both methods look up "MessageProcessorService" in the global
 * ServiceManager inside a ContextExecute. running, guarded by the instance lock in start and stop,
 * records whether the server was fully started.
 */
package net.dramerio.impl.services;

import com.welmevio.util.MessageUtil;
import com.welmevio.util.net.TCPServerSupport;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

import net.dramerio.context.ContextExecute;
import net.dramerio.framework.message.CRCMessage;
import net.dramerio.framework.message.Message;
import net.dramerio.framework.message.MessageService;
import net.dramerio.framework.message.SynchMessage;
import net.dramerio.framework.message.SynchronousMessageService;
import net.dramerio.framework.service.ServiceManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

/**
 * TCP inbound (receiving) service. Receives messages and processes them using
 * <code>MessageProcessorService</code>
 * 
 */
public class IncomingTCPMessageService extends AbstractService {

	private static ClassLog log = ClassLogFactory.getLog("services");

	private int port;

	private TCPServer server;

	/**
	 * When true, a message whose CRC check fails is still processed after the warning; when false
	 * it is dropped.
	 */
	private boolean ignoreCRC = false;

	public void onInit() {
		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();

		port = ch.getInt("port", 8121);

		ignoreCRC = ch.getBoolean("ignoreCRC", false);

	}

	/**
	 * If the socket cannot be created, start returns with running still false, so a later start
	 * retries. A failure in startOperation also leaves running false.
	 */
	public synchronized void start() {
		if (!running) {
			log.info("Starting TCP server at port: " + port);

			try {
				server = new TCPServer(port);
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
				log.error("Unable to start TCP server", e);
			}
		}
	}

	/**
	 * The server is only asked to stop when start completed; after a failed start this just logs.
	 */
	public synchronized void stop() {
		log.info("Service: stopping " + getServiceName() + "...");
		if (running) {
			this.server.stopOperation();
			running = false;
		}
	}

	/**
	 * The processor is looked up on every call, so a service registered later is picked up; when
	 * none is registered the message is dropped with a warning.
	 */
	public void processMessage(Message message) {
		new ContextExecute((String) null) {

			@Override
			protected Object run(Object param) {
				MessageService ms = (MessageService) ServiceManager
						.getGlobal().getService("MessageProcessorService");
				if (ms == null) {
					log.warn("MessageService not defined.");
					return null;
				}
				ms.processMessage(message);
				return null;
			}
		}.start();

	}

	/**
	 * Returns null when no processor is registered or it does not implement
	 * SynchronousMessageService; otherwise the result of ContextExecute.start() is cast to
	 * Message.
	 */
	public Message processMessageSynchronous(Message message) {
		return (Message) new ContextExecute((String) null) {

			@Override
			protected Object run(Object param) {
				MessageService ms = (MessageService) ServiceManager
						.getGlobal().getService("MessageProcessorService");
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
		}.start();
	}

	private class TCPServer extends TCPServerSupport {

		public TCPServer(int port) throws SocketException {
			super(port);
		}

		/**
		 * The finally block closes the socket on every path, including CRC rejection and errors.
		 * Any reply therefore has to be written before respond returns.
		 */
		public void respond(Socket socket) throws IOException {
			Message message;
			log.info("responding...");
			System.out.println("eoooo");
			try {
				message = MessageUtil.fromSocket(socket);
				if (message instanceof CRCMessage) {
					CRCMessage crcM = (CRCMessage) message;
					if (!crcM.verifyCRC()) {
						log.warn("CRC cannot be verified for: "
								+ crcM);

						if (!ignoreCRC) {
							return;
						}
					}
				}

				if (message instanceof SynchMessage) {

					Message response = processMessageSynchronous(message);
					log.info("response: " + response);
					MessageUtil.toSocket(response, socket);
				} else {
					processMessage(message);
				}
			} catch (Exception e) {
				log.error("Error parsing message.", e);

			}finally{
				socket.close();
			}

		}

	}

}
