package com.garvelia.comm;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * TCP 통신 클래스. Every method throws on failure; the caller decides what a failure means.
 */
public class SocketComm {

	private static final int SIZE_OF_READ_BUFFER = 8192;

	private Socket socket = null;

	/**
	 * Both timeouts are in milliseconds; 0 waits forever.
	 */
	public void connect(String host, int port, int connectTimeout, int readTimeout) throws IOException {
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), connectTimeout);
		socket.setSoTimeout(readTimeout);
	}

	public void send(byte[] data) throws IOException {
		socket.getOutputStream().write(data);
		socket.getOutputStream().flush();
	}

	/**
	 * Returns the bytes of one read, at most 8192. A read timeout throws SocketTimeoutException.
	 */
	public byte[] recv() throws IOException {
		byte[] buffer = new byte[SIZE_OF_READ_BUFFER];
		int len = socket.getInputStream().read(buffer);

		if (len < 0)
			throw new IOException("end of stream");

		return Arrays.copyOf(buffer, len);
	}

	public void disConnect() throws IOException {
		socket.close();
	}
}
