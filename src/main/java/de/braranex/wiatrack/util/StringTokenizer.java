/*
 * Splits a string on a delimiter, one token per nextToken call, keeping only the scan position as
 * state. Adjacent delimiters yield empty tokens, and once the end is reached each call returns
 * null.
 */
package de.braranex.wiatrack.util;

public class StringTokenizer {

	private String str = "";
	private String delimiter = "";
	private int lastPosition = 0;
	
	public StringTokenizer(String aString, String aDelimiter) {
		
		str = aString;
		delimiter = aDelimiter;
		
	}
	
	public String nextToken() {
		
		if (lastPosition == str.length()) {
			return null;
		}
		
		int foundPosition = str.indexOf(delimiter, lastPosition);
		String returnStr = null;
		
		if (foundPosition != -1) {
			returnStr = str.substring(lastPosition, foundPosition);
			lastPosition = foundPosition + 1; 
		}
		else {
			returnStr = str.substring(lastPosition, str.length());
			lastPosition = str.length();
		}
		
		return returnStr;
		
	}
	
}
