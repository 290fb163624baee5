/*
 * Fills the device map of NetworkManagementSupport on macOS by running a configured command that
 * prints XML of array, dict, key and string elements, then reading each interface dict into a
 * DummyNetworkInterface. onInit must run before init, because it loads the command and the
 * validation flag. Parsing relies on each value sitting two child nodes after its key, with a
 * whitespace text node between them. The class is also its parser's ErrorHandler, turning errors
 * into SAXException, which parse catches. Applying settings is not supported here.
 */
package com.welmevio.os.macosx;

import com.welmevio.framework.spec.Parameter;
import com.welmevio.os.OSUtil;
import com.welmevio.os.all.NetworkManagementSupport;
import com.welmevio.util.impl.net.DummyNetworkInterface;
import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.NetworkUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class OSXNetworkManagement extends NetworkManagementSupport implements
		ErrorHandler {

	private static ClassLog log = ClassLogFactory.getLog("OSXNetworkManagement");

	/**
	 * Set whenever parse returns normally, including its early returns and the cases where it
	 * printed a caught XML exception. An exception thrown out of parse leaves it false.
	 */
	protected boolean inited = false;
	
	/**
	 * Loaded from the "ifaceCommand" configuration key in onInit and run by init.
	 */
	protected String ifaceCommand;

	/**
	 * Loaded in onInit with a default of true.
	 */
	private boolean disableValidation;
	
	
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		ifaceCommand = ch.getString("ifaceCommand");
		disableValidation = ch.getBoolean("disableValidation", true);
	}

	/**
	 * Parses the given reader instead of running ifaceCommand. Any exception is logged, not
	 * thrown.
	 */
	public void test(Reader r) {
		try {
			initReal(r);
		} catch (Exception e) {
			log.error("Error parsing ipconfig.", e);
		}
	}

	@Override
	public boolean apply(NetworkSettings settings) {
		throw new RuntimeException("NOT_IMPLEMENED_IN_OSX");
	}

	/**
	 * Every failure is logged and swallowed, so devices may stay null or keep earlier entries.
	 */
	@Override
	protected void init() {
		try {
			BufferedReader br = OSUtil.runOSCommand(ifaceCommand);
			initReal(br);
		} catch (Exception e) {
			log.error("Error setting up network management: " + e.getMessage());
			log.error("Is the network up?");
			if (log.isDebugEnabled()) {
				log.debug("", e);
			}
		}
	}

	/**
	 * Wraps the reader only when it is not already buffered.
	 */
	private void initReal(Reader reader) throws Exception {
		BufferedReader br = null;
		if (reader instanceof BufferedReader) {
			br = (BufferedReader) reader;
		} else {
			br = new BufferedReader(reader);
		}

		parse(br);
		inited = true;
	}

	private void parse(BufferedReader br) throws IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);

		// Do not resolve external entities.
		try {
			// If the parser rejects these features, parsing goes ahead with only a warning.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e3) {
			log.warn("Unable to disable external entities: " + e3.getMessage());
		}

		// When validation is on, error() turns every validity problem into a SAXException, so one
		// validity error aborts the whole parse.
		if (disableValidation) {
			dbf.setValidating(false);
			try {
				dbf.setFeature(
						"http://apache.org/xml/features/nonvalidating/load-external-dtd",
						false);
				dbf.setFeature("http://xml.org/sax/features/validation", false);
			} catch (ParserConfigurationException e2) {
				e2.printStackTrace();
			}
		} else {
			dbf.setValidating(true);
		}

		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(this);
			
			Document doc = db.parse(new InputSource(br));
			
			doc.getDocumentElement().normalize();

			// The first array is the fallback root, used when the first dict has no direct
			// "_items" key.
			NodeList arrays = doc.getElementsByTagName("array");
			if (arrays.getLength() == 0) {
				return;
			}

			Node root = arrays.item(0);
			NodeList dicts = doc.getElementsByTagName("dict");
			if (dicts.getLength() == 0) {
				return;
			}

			// Only direct children of the first dict are scanned. For <key>_items</key>,
			// whitespace, <array>, item(i+2) is the array.
			Node tmp = dicts.item(0);
			NodeList roots = tmp.getChildNodes();
			for (int i = 0; i < roots.getLength(); i++) {
				Node candidateKey = roots.item(i);
				if (candidateKey.getTextContent().equals("_items")) {
					root = roots.item(i + 2);
					break;
				}
			}

			NodeList list = root.getChildNodes();
			// Each dict child of root becomes one interface. The map is created lazily, and a
			// later interface with the same name replaces the earlier one.
			for (int i = 0; i < list.getLength(); i++) {
				Node candidateKey = list.item(i);
				if (candidateKey.getNodeName().equals("dict")) {
					// A RuntimeException from parseInterface, such as a missing IPv4 section, is
					// not caught here. It leaves parse with earlier interfaces already stored and
					// the later ones skipped.
					NetworkSettings ns = parseInterface(candidateKey);
					if (ns == null) {
						log.error("Unable to parse interface for: " + tmp);
					} else {
						log.debug("Found device[" + ns.getName() + "]"
								+ ns);
						if (devices == null) {
							devices = new HashMap<String, NetworkSettings>();
						}
						devices.put(ns.getName(), ns);
					}
				}
			}

			// Updated only after every interface has been read.
			lastAccess = System.currentTimeMillis();

		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * ConfigMethod maps as follows: DHCP to DHCP, manual to STATIC, INFORM to DHCP_WITH_STATIC_IP,
	 * PPP to PPP, and anything else to UNKNOWN.
	 */
	private NetworkSettings parseInterface(Node node)
			throws UnknownHostException {
		
		DummyNetworkInterface device = new DummyNetworkInterface();
		device.setName(getTextNodeContent(node, "interface"));
		device.setDesc(getTextNodeContent(node, "_name") + " ("
				+ getTextNodeContent(node, "type") + ")");
		Node ipv4 = getNode(node, "IPv4");
		if (ipv4 == null) {
			throw new RuntimeException("IPV4 NOT CONFIGURED");
		}

		String mode = getTextNodeContent(ipv4, "ConfigMethod");
		if ("DHCP".equals(mode)) {
			device.setType(NetworkSettings.Type.DHCP);
		} else if ("manual".equals(mode)) {
			device.setType(NetworkSettings.Type.STATIC);
		} else if ("INFORM".equals(mode)) {
			device.setType(NetworkSettings.Type.DHCP_WITH_STATIC_IP);
		} else if ("PPP".equals(mode)) {
			device.setType(NetworkSettings.Type.PPP);
		} else {
			device.setType(NetworkSettings.Type.UNKNOWN);
		}

		Node ipv4Node = getNode(ipv4, "Addresses");
		if (ipv4Node != null) {
			// For an address literal, InetAddress.getByName only checks its format and does no
			// name lookup.
			device.setAddress(InetAddress.getByName(getIPAddress(ipv4Node)));
		}
		// Active means an IPv4 address was found, not that the link is up.
		device.setActive(device.getAddress() != null);

		ipv4Node = getNode(ipv4, "SubnetMasks");
		if (ipv4Node != null) {
			device.setMask(InetAddress.getByName(getIPAddress(ipv4Node)));
		}

		String s = getTextNodeContent(ipv4, "Router");

		if (s != null) {
			device.setGateway(InetAddress.getByName(s));
		}

		// The MAC is read only when an Ethernet section exists; otherwise it is left unset.
		ipv4Node = getNode(node, "Ethernet");

		if (ipv4Node != null) {
			String mac = getTextNodeContent(ipv4Node, "MAC Address");
			device.setMacAddress(NetworkUtil.macFromFormattedString(mac));
		}

		return device;

	}

	/**
	 * Returns the first string child, which is the first entry of an address array. It falls back
	 * to the text under the last child's first child.
	 */
	private String getIPAddress(Node ipv4) {
		NodeList list = ipv4.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node candidateKey = list.item(i);
			if (candidateKey.getNodeName().equals("string")) {
				return candidateKey.getTextContent();
			}
		}
		Node n = ipv4.getLastChild();
		return n.getFirstChild().getTextContent();
	}

	/**
	 * Every child's whole text content is compared, so a value element whose text equals the key
	 * also matches. The result is null when nothing matches.
	 */
	private String getTextNodeContent(Node node, String key) {
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node candidateKey = list.item(i);
			if (candidateKey.getTextContent().equals(key)) {
				// The value element comes two nodes after its key, past the whitespace text node.
				return list.item(i + 2).getTextContent();
			}
		}
		return null;
	}

	/**
	 * Same key search as getTextNodeContent, but it returns the value node itself so nested dicts
	 * can be searched.
	 */
	private Node getNode(Node node, String key) {
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node candidateKey = list.item(i);
			if (candidateKey.getTextContent().equals(key)) {
				return list.item(i + 2);
			}
		}
		return null;
	}

	/**
	 * No parameters are supported, so every key reports false.
	 */
	@Override
	public boolean applyParameter(String key, Object value) {
		return false;
	}

	@Override
	public Iterator<Parameter> getKeys() {
		return null;
	}

	/**
	 * A missing system id is printed as "null".
	 */
	private String getParseExceptionInfo(SAXParseException spe) {
		String systemId = spe.getSystemId();
		if (systemId == null) {
			systemId = "null";
		}
		return "URI=" + systemId + " Line=" + spe.getLineNumber() + ": "
				+ spe.getMessage();
	}

	/**
	 * Warnings go to stdout and do not stop parsing.
	 */
	@Override
	public void warning(SAXParseException spe) throws SAXException {
		System.out.println("Warning: " + getParseExceptionInfo(spe));
	}

	/**
	 * Throwing here stops db.parse, and parse then catches and prints the exception, so no devices
	 * are read from that document.
	 */
	@Override
	public void error(SAXParseException spe) throws SAXException {
		String message = "Error: " + getParseExceptionInfo(spe);
		throw new SAXException(message);
	}

	@Override
	public void fatalError(SAXParseException spe) throws SAXException {
		String message = "Fatal Error: " + getParseExceptionInfo(spe);
		throw new SAXException(message);
	}
}
