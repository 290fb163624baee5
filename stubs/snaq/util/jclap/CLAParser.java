/*
 * Stands in for snaq.util.jclap.CLAParser of the JCLAP command-line parser library (snaq.net),
 * which Maven Central does not serve. Only the members this project uses (SendFile,
 * TCPEchoClient), handing on to Apache Commons CLI.
 */
package snaq.util.jclap;

import java.io.PrintStream;
import java.io.PrintWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Command-line parser. Options are given as "-s value" or "--long value"; a boolean option takes
 * no value and is true when present.
 */
public class CLAParser {

	private final Options options = new Options();
	private CommandLine line;

	public void addStringOption(String shortName, String longName, String description, boolean mandatory, boolean allowMany) {
		options.addOption(Option.builder(shortName).longOpt(longName).desc(description).required(mandatory).hasArg().build());
	}

	public void addIntegerOption(String shortName, String longName, String description, boolean mandatory, boolean allowMany) {
		options.addOption(Option.builder(shortName).longOpt(longName).desc(description).required(mandatory).hasArg().type(Number.class).build());
	}

	public void addBooleanOption(String shortName, String longName, String description, boolean allowMany) {
		options.addOption(Option.builder(shortName).longOpt(longName).desc(description).build());
	}

	public void parse(String[] args) throws OptionException {
		try {
			line = new DefaultParser().parse(options, args);
		} catch (ParseException e) {
			throw new OptionException(e.getMessage(), e);
		}
	}

	public String getStringOptionValue(String name, String def) {
		return line.getOptionValue(name, def);
	}

	public Integer getIntegerOptionValue(String name, Integer def) throws OptionException {
		String s = line.getOptionValue(name);
		try {
			return s == null ? def : Integer.valueOf(s);
		} catch (NumberFormatException e) {
			throw new OptionException("Option -" + name + " needs a whole number: " + s, e);
		}
	}

	public Boolean getBooleanOptionValue(String name, Boolean def) {
		return line.hasOption(name) ? Boolean.TRUE : def;
	}

	public void printUsage(PrintStream out, boolean verbose) {
		PrintWriter pw = new PrintWriter(out);
		new HelpFormatter().printHelp(pw, 80, "java <main class>", null, options, 2, 4, null, true);
		pw.flush();
	}
}
