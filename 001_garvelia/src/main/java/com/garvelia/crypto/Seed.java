/*
 * SEED encryption and decryption through Bouncy Castle. Both public methods call crypt, which
 * builds a new padded CBC cipher for each call.
 */
package com.garvelia.crypto;

import java.util.Arrays;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SEED 암/복호화 클래스: CBC mode, PKCS#7 padding and an IV of 16 zero bytes.
 */
public class Seed {

	public static byte[] SeedEncryptCBC(byte[] data, byte[] key) {
		return crypt(true, data, key);
	}

	/**
	 * Returns null when the data does not decrypt.
	 */
	public static byte[] SeedDecryptCBC(byte[] data, byte[] key) {
		return crypt(false, data, key);
	}

	private static byte[] crypt(boolean encrypt, byte[] data, byte[] key) {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()), new PKCS7Padding());
		cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), new byte[16]));

		// getOutputSize is an upper bound: decrypting 32 bytes reserves room for 32, but after the
		// padding is removed fewer remain, so the result is cut to len.
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		try {
			int len = cipher.processBytes(data, 0, data.length, out, 0);
			len += cipher.doFinal(out, len);
			return Arrays.copyOf(out, len);
		} catch (Exception e) {
			// Any failure, such as a bad final padding block on decryption, gives null, so callers
			// must check for null.
			return null;
		}
	}
}
