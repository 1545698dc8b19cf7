/*
 * Checked exception thrown by routes.dat parsing when a line doesn't fit.
 */
package de.braranex.wiatrack.pro.util;

class ParseException extends Exception {

	private static final long serialVersionUID = 5582798999377503703L;

	public ParseException(String detailMessage) {
		super(detailMessage);
	}
}
