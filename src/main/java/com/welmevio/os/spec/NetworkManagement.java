package com.welmevio.os.spec;

import com.welmevio.framework.spec.ParameterHandler;
import com.welmevio.util.net.NetworkSettings;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Set;

/**
 * Handler for performing network-related operations.
 * 
 */
public interface NetworkManagement extends ParameterHandler {

	/**
	 * Gets the settings of the network device with a given name.
	 * 
	 * @param name
	 *            String the name of the network device (eth0, wlan1, etc.)
	 * @return NetworkSettings The settings or null if not found
	 */
	public NetworkSettings getSettings(String name);

	/**
	 * Gets the settings of the network devices whose address or subnet mask
	 * (both whichever set is found first) contains a given ip address.
	 * 
	 * @param address
	 *            the ip address to test
	 * @return NetworkSettings The settings or null if not found
	 */
	public NetworkSettings getSettingsForNetwork(InetAddress address);

	/**
	 * Gets the settings for the first network interface found in the underlying
	 * device Or null if no network interfaces are found.
	 * 
	 * @return The settings for the first network interface or null
	 */
	public NetworkSettings getFirst();

	/**
	 * Gets the name of the underlying network devices
	 * 
	 * @return Set the names
	 */
	public Set<String> getDevices();

	/**
	 * Gets the devices that are accepted by the <code>filter</code>
	 * 
	 * @param filter
	 *            DeviceFilter
	 * @return Set the names of the devices that are accepted by the
	 *         <code>filter</code>
	 */
	public Set<String> getDevices(DeviceFilter filter);

	/**
	 * Applies the changes made to the network settings.
	 * 
	 * @param settings
	 *            NetworkSettings
	 * @return <code>true</code> if changes were applied without error.
	 *         <code>false</code> if not.
	 */
	public boolean apply(NetworkSettings settings);

	/**
	 * Resets the network-settings state of this handler.
	 */
	public void reset();

	/**
	 * Gets the public InetAddress of the equipment.
	 * 
	 * @return InetAddress the public address
	 * @exception IOException
	 *                In case of any communication error.
	 */
	public InetAddress getPublicAddress() throws IOException;

	/**
	 * Predicate for getDevices(DeviceFilter): decides, from a device's settings, whether its name
	 * goes into the result.
	 */
	public static interface DeviceFilter {

		/**
		 * Returns true to include the device described by nw; false leaves it out.
		 */
		public boolean accepts(NetworkSettings nw);

	}

}
