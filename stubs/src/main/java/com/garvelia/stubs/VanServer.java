/*
 * Stand-in for the VAN approval server, which can't be had here. It approves by echo: the response is the decrypted
 * request itself. No approval rules and no stored state.
 */
package com.garvelia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Usage: VanServer port [--no-eot]. With --no-eot the ACK is answered with NAK instead of EOT.
 */
public class VanServer implements Runnable {

	private final ServerSocket serverSocket;
	private final boolean answerEot;
	private final PrivateKey privateKey;

	public VanServer(int port, boolean answerEot) throws Exception {
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.answerEot = answerEot;
		this.privateKey = loadPrivateKey();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	/**
	 * Serves connections one after another until closed.
	 */
	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				serve(socket);
			} catch (Exception e) {
				// this connection is over; the next one is served
			}
		}
	}

	private void serve(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();

		byte[] encKey = readField(in);	// '2' + RSA(session key)
		byte[] encData = readField(in);	// SEED('2' + request)

		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, privateKey);
		byte[] key = rsa.doFinal(encKey, 1, encKey.length - 1);
		byte[] request = seed(false, encData, key);

		byte[] response = seed(true, Arrays.copyOfRange(request, 1, request.length), key);
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write(String.format("%06d", response.length).getBytes());
		answer.write(response);
		out.write(answer.toByteArray());
		out.flush();

		if (in.read() == 0x06) {
			out.write(answerEot ? 0x04 : 0x15);
			out.flush();
		}
	}

	private static byte[] readField(DataInputStream in) throws IOException {
		byte[] length = new byte[6];
		in.readFully(length);
		byte[] field = new byte[Integer.parseInt(new String(length))];
		in.readFully(field);
		return field;
	}

	private static byte[] seed(boolean encrypt, byte[] data, byte[] key) throws Exception {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()), new PKCS7Padding());
		cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), new byte[16]));
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int len = cipher.processBytes(data, 0, data.length, out, 0);
		len += cipher.doFinal(out, len);
		return Arrays.copyOf(out, len);
	}

	private static PrivateKey loadPrivateKey() throws Exception {
		ByteArrayOutputStream pem = new ByteArrayOutputStream();
		try (InputStream in = VanServer.class.getResourceAsStream("/van_private_key.pem")) {
			byte[] buffer = new byte[4096];
			for (int len; (len = in.read(buffer)) > 0; )
				pem.write(buffer, 0, len);
		}
		String base64 = pem.toString("US-ASCII").replaceAll("-----[A-Z ]+-----", "");
		byte[] der = java.util.Base64.getMimeDecoder().decode(base64);
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
	}

	public static void main(String[] args) throws Exception {
		VanServer server = new VanServer(Integer.parseInt(args[0]), !(args.length > 1 && args[1].equals("--no-eot")));
		System.out.println("VAN stand-in listening on 127.0.0.1:" + server.getPort());
		server.run();
	}
}
