/*
 * Stands in for snaq.util.jclap.CLAParser of the JCLAP command-line parser library (snaq.net),
 * which Maven Central does not serve. A small working parser with only the members this project
 * uses (SendFile, TCPEchoClient).
 */
package snaq.util.jclap;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Command-line parser. Options are given as "-s value", "--long value" or "--long=value"; a
 * boolean option takes no value and is true when present.
 */
public class CLAParser {

	private enum Kind { STRING, INTEGER, BOOLEAN }

	private static final class Option {
		final Kind kind;
		final String shortName;
		final String longName;
		final String description;
		final boolean mandatory;
		final boolean allowMany;
		final List<Object> values = new ArrayList<>();

		Option(Kind kind, String shortName, String longName, String description, boolean mandatory, boolean allowMany) {
			this.kind = kind;
			this.shortName = shortName;
			this.longName = longName;
			this.description = description;
			this.mandatory = mandatory;
			this.allowMany = allowMany;
		}

		String display() {
			return "-" + shortName + (longName != null ? ", --" + longName : "");
		}
	}

	private final Map<String, Option> options = new LinkedHashMap<>();

	public void addStringOption(String shortName, String longName, String description, boolean mandatory, boolean allowMany) {
		add(new Option(Kind.STRING, shortName, longName, description, mandatory, allowMany));
	}

	public void addIntegerOption(String shortName, String longName, String description, boolean mandatory, boolean allowMany) {
		add(new Option(Kind.INTEGER, shortName, longName, description, mandatory, allowMany));
	}

	public void addBooleanOption(String shortName, String longName, String description, boolean allowMany) {
		add(new Option(Kind.BOOLEAN, shortName, longName, description, false, allowMany));
	}

	private void add(Option o) {
		options.put(o.shortName, o);
	}

	private Option find(String name) {
		Option o = options.get(name);
		if (o != null)
			return o;
		for (Option opt : options.values()) {
			if (name.equals(opt.longName))
				return opt;
		}
		return null;
	}

	/**
	 * Parses the arguments; values from an earlier parse are dropped.
	 */
	public void parse(String[] args) throws OptionException {
		for (Option o : options.values())
			o.values.clear();

		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			String name;
			String value = null;
			if (arg.startsWith("--") && arg.length() > 2) {
				name = arg.substring(2);
				int eq = name.indexOf('=');
				if (eq >= 0) {
					value = name.substring(eq + 1);
					name = name.substring(0, eq);
				}
			} else if (arg.startsWith("-") && arg.length() > 1) {
				name = arg.substring(1);
			} else {
				throw new OptionException("Unexpected argument: " + arg);
			}

			Option o = find(name);
			if (o == null)
				throw new OptionException("Unknown option: " + arg);
			if (!o.allowMany && !o.values.isEmpty())
				throw new OptionException("Option given more than once: " + o.display());

			if (o.kind == Kind.BOOLEAN) {
				if (value != null)
					throw new OptionException("Option takes no value: " + o.display());
				o.values.add(Boolean.TRUE);
				continue;
			}

			if (value == null) {
				if (i + 1 >= args.length)
					throw new OptionException("Missing value for option: " + o.display());
				value = args[++i];
			}
			if (o.kind == Kind.INTEGER) {
				try {
					o.values.add(Integer.valueOf(value));
				} catch (NumberFormatException e) {
					throw new OptionException("Invalid integer for option " + o.display() + ": " + value, e);
				}
			} else {
				o.values.add(value);
			}
		}

		for (Option o : options.values()) {
			if (o.mandatory && o.values.isEmpty())
				throw new OptionException("Missing mandatory option: " + o.display());
		}
	}

	private Object value(String name, Kind kind, Object defaultValue) throws OptionException {
		Option o = find(name);
		if (o == null || o.kind != kind)
			throw new OptionException("No " + kind.name().toLowerCase() + " option defined: " + name);
		return o.values.isEmpty() ? defaultValue : o.values.get(0);
	}

	/**
	 * First value given for the option (by short or long name), or defaultValue if absent.
	 */
	public String getStringOptionValue(String name, String defaultValue) throws OptionException {
		return (String) value(name, Kind.STRING, defaultValue);
	}

	public Integer getIntegerOptionValue(String name, Integer defaultValue) throws OptionException {
		return (Integer) value(name, Kind.INTEGER, defaultValue);
	}

	public Boolean getBooleanOptionValue(String name, Boolean defaultValue) throws OptionException {
		return (Boolean) value(name, Kind.BOOLEAN, defaultValue);
	}

	/**
	 * Prints the option synopsis; verbose adds one line per option with its description.
	 */
	public void printUsage(PrintStream out, boolean verbose) {
		StringBuilder sb = new StringBuilder("Usage:");
		for (Option o : options.values()) {
			String s = "-" + o.shortName + (o.kind == Kind.BOOLEAN ? "" : " <" + o.kind.name().toLowerCase() + ">");
			sb.append(' ').append(o.mandatory ? s : "[" + s + "]");
		}
		out.println(sb);
		if (verbose) {
			for (Option o : options.values()) {
				out.println("  " + o.display() + (o.kind == Kind.BOOLEAN ? "" : " <" + o.kind.name().toLowerCase() + ">")
						+ "\t" + o.description + (o.mandatory ? " (mandatory)" : "") + (o.allowMany ? " (may repeat)" : ""));
			}
		}
	}
}
