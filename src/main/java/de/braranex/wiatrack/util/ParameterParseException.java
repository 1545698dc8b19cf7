/*
 * Checked exception type, created with or without a detail message, for parameter parsing
 * failures.
 */
package de.braranex.wiatrack.util;

public class ParameterParseException extends Exception {

	private static final long serialVersionUID = 773342019508088066L;

	public ParameterParseException() {
		super();
	}

	public ParameterParseException(String message) {
		super(message);
	}

}
