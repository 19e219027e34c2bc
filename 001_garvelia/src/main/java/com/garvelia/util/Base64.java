/*
 * Encodes bytes as standard padded Base64 and returns the text as a char array.
 */
package com.garvelia.util;

/**
 * Base64 인코딩.
 */
public class Base64 {

	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}
}
