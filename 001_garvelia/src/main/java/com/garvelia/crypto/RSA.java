/*
 * Encrypts a byte array with an RSA public key read from a PEM resource beside this class. Any
 * failure, in loading the key or in the cipher, comes out as an IllegalStateException.
 */
package com.garvelia.crypto;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 암호화 클래스. Encrypts with the VAN's public key, the PEM resource van_public_key.pem.
 */
public class RSA {

	/**
	 * A missing or broken key throws IllegalStateException.
	 */
	public static byte[] encrypt(byte[] data) {
		try {
			// PKCS#1 v1.5 padding limits the plaintext to the key's byte length minus 11.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// The PEM resource is read and parsed again on every call.
			cipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException("RSA encryption failed", e);
		}
	}

	private static PublicKey getPublicKey() throws Exception {
		ByteArrayOutputStream pem = new ByteArrayOutputStream();
		try (InputStream in = RSA.class.getResourceAsStream("van_public_key.pem")) {
			byte[] buffer = new byte[4096];
			for (int len; (len = in.read(buffer)) > 0; )
				pem.write(buffer, 0, len);
		}

		// Removing the BEGIN and END marker lines leaves only Base64 text, and the MIME decoder
		// skips the line breaks left inside it.
		String strBase64 = pem.toString("US-ASCII").replaceAll("-----[A-Z ]+-----", "");
		byte[] der = java.util.Base64.getMimeDecoder().decode(strBase64);
		// The key must be an X.509 SubjectPublicKeyInfo structure, the usual "PUBLIC KEY" PEM.
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
	}
}
