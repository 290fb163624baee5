/*
 * Holds a component's title, version and build date as three strings fixed at construction;
 * toString prints them as "title version (date)", and equality and hash both use all three fields,
 * any of which may be null.
 */
package net.dramerio.util;

import java.util.Objects;

/**
 * A component found in a jar manifest: its title, version and build date.
 */
public class Component
{
	private String title;
	private String version;
	private String date;

	public Component(String title, String version, String date)
	{
		this.title = title;
		this.version = version;
		this.date = date;
	}

	@Override
	public String toString()
	{
		return title + " " + version + " (" + date + ")";
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Component))
			return false;
		Component c = (Component) o;
		return Objects.equals(title, c.title) && Objects.equals(version, c.version) && Objects.equals(date, c.date);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(title, version, date);
	}
}
