/*
 * Stands in for snaq.util.jclap.OptionException of the JCLAP command-line parser library
 * (snaq.net), which Maven Central does not serve. Only what this project uses.
 */
package snaq.util.jclap;

/**
 * Thrown when the command line does not match the defined options.
 */
public class OptionException extends Exception {

	public OptionException(String message) {
		super(message);
	}

	public OptionException(String message, Throwable cause) {
		super(message, cause);
	}
}
