/*
 * Round-trip tests of Util's fixed-width field converters and byte-array helpers.
 */
package com.garvelia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilTest {

	@Test
	public void fieldsRoundTrip() {
		// Type-9 fields are right-aligned digits padded with '0' on the left. A longer string
		// keeps its first characters.
		assertEquals("00042", new String(Util.convertToType9(42, 5)));
		assertEquals("1234", new String(Util.convertToType9("123456", 4)));
		// Reads 5 characters starting at offset 1. Text that is not digits gives
		// Integer.MIN_VALUE.
		assertEquals(42, Util.restoreFromType9("x00042".getBytes(), 1, 5));
		assertEquals(Integer.MIN_VALUE, Util.restoreFromType9("AB".getBytes(), 0, 2));
		// Type-X fields are padded with spaces on the right and cut off on the right.
		assertEquals("AB  ", new String(Util.convertToTypeX("AB", 4)));
		assertEquals("ABC", new String(Util.convertToTypeX("ABCDE", 3)));
		assertEquals("BC", Util.restoreTypeX("ABCD".getBytes(), 1, 2));
		// Two Hangul syllables fit in 4 bytes only if the charset in use gives each syllable two
		// bytes.
		assertEquals("한글", Util.restoreTypeX(Util.convertToTypeX("한글", 4), 0, 4));
		assertEquals("0A1BFF", Util.bytesToHexString(Util.hexStringToBytes("0a1bff")));
	}

	@Test
	public void packetBytes() {
		byte[] body = {0x30, 0x31, 0x06, 0x03};
		assertEquals((byte)(0x30 ^ 0x31 ^ 0x06 ^ 0x03), Util.getLRC(body));
		assertArrayEquals(new byte[] {0x02, 0x30, 0x31, 0x06, 0x03}, Util.insertBytes(body, 0, (byte)0x02));
		assertArrayEquals(new byte[] {0x30, 0x31, 0x41, 0x42, 0x06, 0x03}, Util.insertBytes(body, 2, "AB".getBytes()));
		// subBytes takes a start index and a length.
		assertArrayEquals(new byte[] {0x31, 0x06}, Util.subBytes(body, 1, 2));
	}

	@Test
	public void deleteBytesAtStartAndMiddle() {
		byte[] bytes = {1, 2, 3, 4, 5};
		assertArrayEquals(new byte[] {3, 4, 5}, Util.deleteBytes(bytes, 0, 2));
		// This call gets {1,2,4,5} from the original array, which shows the first call left its
		// input as it was.
		assertArrayEquals(new byte[] {1, 2, 4, 5}, Util.deleteBytes(bytes, 2, 1));
	}
}
