/*
 * Scans every META-INF/MANIFEST.MF visible to the system class loader and turns each one whose
 * Implementation-Vendor contains the configured company name into a Component of title, version
 * and date. getFormattedComponents renders that set one entry per line.
 */
package net.dramerio.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class EnvManager {
	
	public static String COMPANY_NAME = ConfigurationHelper.getGlobal().getString("company.name", "Vendorco").toUpperCase();
	
	public static Application findVersion() {
		return ApplicationUtil.findApplication();
	}
	
	public static Set<Component> getComponents() {
		Set<Component> comps = new HashSet<Component>();
		try {
			// Only the system class loader is asked, so manifests visible solely to other class
			// loaders are not found.
			Enumeration<URL> e = ClassLoader.getSystemClassLoader().getResources("META-INF/MANIFEST.MF");
			while (e.hasMoreElements()) {
				URL file = e.nextElement();
				Manifest m;
				try (InputStream in = file.openStream()) {
					m = new Manifest(in);
				}
				Attributes atts = m.getMainAttributes();
				String value = atts.getValue("Implementation-Vendor");
				if ((value != null) && (value.toUpperCase().indexOf(COMPANY_NAME) != -1)) {
					String component = atts.getValue("Implementation-Title");
					String version = atts.getValue("Implementation-Version");
					String date = atts.getValue("Implementation-Date");
					comps.add(new Component(
						component, version, date
					));
				}
			}
		} catch (IOException e) {
			// An IOException ends the scan early, and the components gathered so far are still
			// returned.
			e.printStackTrace();
		}
		return comps;
	}
	
	public static String getFormattedComponents() {
		StringBuffer sb = new StringBuffer("");
		Set<Component> comps = getComponents();
		for (Component c:comps) {
			sb.append(c.toString() + System.getProperty("line.separator"));
		}
		return sb.toString();
	}

	public static final void main(final String[] args) {
		Set<Component> comps = EnvManager.getComponents();
		System.out.println(comps);
	}
		
}
