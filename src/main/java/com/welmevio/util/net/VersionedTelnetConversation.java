package com.welmevio.util.net;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.log.ClassLog;

/**
 * Class used to handle several versions of related telnet conversations.
 *
 * For example when you need to do something on a remote device based on the current firmware.
 *
 */
public class VersionedTelnetConversation extends TelnetConversation {

	private static final ClassLog log = ClassLog
			.getClassLog("TelnetConversation");

	/**
	 * Keyed by conversation id. Insertion order is kept, so the fallback path tries the
	 * conversations in configuration order.
	 */
	private Map<String, TelnetConversation> conversations = new LinkedHashMap<String, TelnetConversation>();

	/**
	 * Holds the expected version for each id. When the configuration gives only one of id and
	 * expectedVersion, both hold the same value.
	 */
	private Map<String, String> conversationsVersions = new LinkedHashMap<String, String>();

	private String convId = null;

	/**
	 * Allows to create a new instances of a class using the global configuration.
	 * Usefull when you want to create your own class to handle the data, for example
	 * passing an existing connection, handling errors, etc.
	 *
	 * Object will try to find a section in your cofiguration file called like the ID set
	 * and will instantiate a new class with the properties and values defined for this section
	 *
	 * @param id
	 * @param host
	 * @param port
	 * @return instance of telnet conversation.
	 */
	public static VersionedTelnetConversation load(String id, String host,
			int port) {
		// Looks up the configuration section "TELNET_" + id. The cast throws ClassCastException if
		// that section builds a different class.
		VersionedTelnetConversation tc = (VersionedTelnetConversation) ClassFactoryManager
				.getGlobal().getInstance("TELNET_" + id);

		tc.host = host;
		tc.port = port;

		return tc;
	}

	/**
	 * Allows to create a new instances of a class using the global configuration. The
	 * port is left as configured for the instance.
	 *
	 * Usefull when you want to create your own class to handle the data, for example
	 * passing an existing connection, handling errors, etc.
	 *
	 * Object will try to find a section in your cofiguration file called like the ID set
	 * and will instantiate a new class with the properties and values defined for this section
	 *
	 * @param id
	 * @param host
	 * @return instance of telnet conversation.
	 */
	public static VersionedTelnetConversation load(String id, String host) {
		VersionedTelnetConversation tc = (VersionedTelnetConversation) ClassFactoryManager
				.getGlobal().getInstance("TELNET_" + id);

		tc.host = host;

		return tc;
	}

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		List<Map<?, ?>> l = ch.getList("conversations", "conversation");
		// A conversation whose instantiation throws is skipped before either map is written, so
		// both maps always hold the same ids.
		for (Map<?, ?> m : l) {
			String expectedVersion = (String) m.get("expectedVersion");
			String id = (String) m.get("id");
			if (ObjectHelper.isVoid(id)) {
				id = expectedVersion;
			}
			if (ObjectHelper.isVoid(expectedVersion)) {
				expectedVersion = id;
			}
			try {
				conversations.put(id, (TelnetConversation)ClassFactoryManager.getGlobal()
						.getInstance(m));
				conversationsVersions.put(id, expectedVersion);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (debug) {
			log.info("Loaded " + conversations.size() + " telnet conversations.");
		}

		if (conversations.size() == 0) {
			log.warn("onInit() no conversatiopn defined.");
		}
	}

	@Override
	public Object execute(Map<String, Object> params) throws SocketException,
			UnknownHostException, IOException {
		TelnetConversation tc = null;
		Iterator<TelnetConversation> conv = conversations.values().iterator();
		if (this.response != null) {
			// The first expected version found in the previous response selects the conversation.
			// The id of the matched version is used as the key into conversations.
			for (Map.Entry<String, String> entry : conversationsVersions.entrySet()) {
				String version = entry.getValue();
				if (version != null && this.response.contains(version)) {
					tc = conversations.get(entry.getKey());
					break;
				}
			}
		} else {
			// With no previous response, conversations run in order on this object's connection,
			// without reconnecting. An empty map falls through and returns null.
			if (conversations.size() > 0)
				return executeConversation(conv, params, false);
		}
		// Reached when no version matched or no conversation is stored under the matched key.
		// Every conversation is then tried in order, with reconnect.
		if (tc == null) {
			conv = conversations.values().iterator();
			return executeConversation(conv, params, true);
		}
		return tc.execute(new TelnetContext(client, lt), params);

	}

	/**
	 * Runs the iterator's next conversation, using this object's host and port. Reconnects only
	 * when asked and that conversation's client is missing or disconnected; otherwise it shares
	 * this object's client. A failed connect returns null without trying later conversations. An
	 * exhausted iterator also returns null.
	 */
	private Object executeConversation(Iterator<TelnetConversation> conv,
			Map<String, Object> params, boolean reconnect) throws IOException {
		if (conv != null && conv.hasNext()) {
			TelnetConversation tc = conv.next();
			tc.host = this.host;
			tc.port = this.port;
			TelnetContext ctx = null;
			if (reconnect
					&& (tc.client == null || (tc.client != null && !tc.client.isConnected()))) {
				if (tc.connect() == null)
					return null;
				ctx = new TelnetContext(tc.client, tc.lt);
			} else
				ctx =  new TelnetContext(this.client, this.lt);

			Object ret;
			try {
				ret = tc.execute(ctx, params);
			} catch (IOException e) {
				throw e;
			} finally {
				// Runs even when execute throws, so each tried conversation is closed before the
				// next is attempted.
				tc.close();
			}
			// try the next conversation when this one does not match the device version
			if ("INVALID_VERSION".equals(ret)) {
				return executeConversation(conv, params, true);
			}
			return ret;

		}
		return null;
	}
}
