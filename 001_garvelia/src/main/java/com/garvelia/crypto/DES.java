/*
 * Static DES helpers built on the JCE Cipher, with a key table read from a properties resource.
 * encrypt and decrypt differ only in the opmode they hand to crypt, which builds the
 * transformation string from the block mode and padding enums and runs one doFinal. getKey reloads
 * the whole table on every call and turns the hex text at the given index into key bytes.
 */
package com.garvelia.crypto;

import com.garvelia.crypto.Common.BlockMode;
import com.garvelia.crypto.Common.Padding;
import com.garvelia.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES 암/복호화 클래스. The key table is the resource des_keys.properties: index = key in hex.
 */
public class DES {

	public static byte[] encrypt(byte[] data, byte[] key, BlockMode mode, Padding padding) throws Exception {
		return crypt(Cipher.ENCRYPT_MODE, data, key, mode, padding);
	}

	public static byte[] decrypt(byte[] data, byte[] key, BlockMode mode, Padding padding) throws Exception {
		return crypt(Cipher.DECRYPT_MODE, data, key, mode, padding);
	}

	private static byte[] crypt(int opmode, byte[] data, byte[] key, BlockMode mode, Padding padding) throws Exception {
		// With Padding.NONE the data length must be a multiple of the 8-byte DES block, or doFinal
		// throws.
		String strPadding = (padding == Padding.PKCS5) ? "PKCS5Padding" : "NoPadding";
		// The enum name goes straight into the transformation, so ECB with PKCS5 gives
		// "DES/ECB/PKCS5Padding".
		Cipher cipher = Cipher.getInstance("DES/" + mode.name() + "/" + strPadding);
		cipher.init(opmode, new SecretKeySpec(key, "DES"));
		return cipher.doFinal(data);
	}

	/**
	 * Throws IOException when the table has no entry at index.
	 */
	public static byte[] getKey(int index) throws IOException {
		Properties keys = new Properties();
		// The resource name has no leading slash, so it is looked up beside this class in
		// com/garvelia/crypto.
		try (InputStream in = DES.class.getResourceAsStream("des_keys.properties")) {
			keys.load(in);
		}

		// The index is looked up as its decimal text, so getKey(83) reads the entry named "83".
		String strKey = keys.getProperty(String.valueOf(index));
		if (strKey == null)
			throw new IOException("no DES key at index " + index);

		return Util.hexStringToBytes(strKey);
	}
}
