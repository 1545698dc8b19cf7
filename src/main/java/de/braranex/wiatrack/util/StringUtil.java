/*
 * Formats bytes as lowercase hex pairs, each followed by a space. For example, {0x0A, 0xFF}
 * becomes "0a ff " with a trailing space.
 */
package de.braranex.wiatrack.util;

import java.io.UnsupportedEncodingException;

/**
 * Class to help with handling of strings
 * 
 */
public class StringUtil {

	static final byte[] HEX_CHAR_TABLE = { (byte) '0', (byte) '1',
			(byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6',
			(byte) '7', (byte) '8', (byte) '9', (byte) 'a', (byte) 'b',
			(byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f' };

	public static String getHexString(byte[] raw) {
		byte[] hex = new byte[3 * raw.length];
		int index = 0;

		for (byte b : raw) {
			// Masking with 0xFF maps negative bytes to 128..255, so both nibble lookups stay
			// within 0..15.
			int v = b & 0xFF;
			hex[index++] = HEX_CHAR_TABLE[v >>> 4];
			hex[index++] = HEX_CHAR_TABLE[v & 0xF];
			hex[index++] = (byte) ' ';
		}
		String retVal = null;
		try {
			retVal = new String(hex, "ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			retVal = "Unsupported Encoding: ASCII";
		}
		return retVal;
	}
}
