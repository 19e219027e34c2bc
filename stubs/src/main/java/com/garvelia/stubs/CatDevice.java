/*
 * Stand-in for the CAT terminal, a device that can't be had here. It answers each request frame with an ACK frame
 * (a NAK frame when the LRC is wrong) and a trade-result frame whose body is the request's body. Nothing more.
 */
package com.garvelia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Usage: CatDevice device-path, the terminal's end of a serial line (for example a socat pty).
 */
public class CatDevice {

	private static final int STX = 0x02;
	private static final int ETX = 0x03;

	public static void main(String[] args) {
		try (DataInputStream in = new DataInputStream(new FileInputStream(args[0]));
				OutputStream out = new FileOutputStream(args[0])) {
			System.out.println("CAT stand-in on " + args[0]);

			while (true) {
				if (in.readUnsignedByte() != STX)
					continue;

				byte[] length = new byte[4];
				in.readFully(length);
				byte[] bodyAndEtx = new byte[Integer.parseInt(new String(length, "US-ASCII"))];
				in.readFully(bodyAndEtx);
				byte lrc = in.readByte();

				if (lrc != (byte)(lrc(length) ^ lrc(bodyAndEtx))) {
					out.write(frame(new byte[] {0x15}));
				}
				else {
					out.write(frame(new byte[] {0x06}));
					out.write(frame(Arrays.copyOf(bodyAndEtx, bodyAndEtx.length - 1)));
				}
				out.flush();
			}
		}
		catch (IOException e) {
			System.out.println("CAT stand-in: the line is closed");
		}
	}

	/**
	 * STX, 4 digits giving the length of body and ETX, body, ETX, LRC (XOR of the bytes between STX and LRC), '\n'.
	 */
	private static byte[] frame(byte[] body) {
		byte[] length = String.format("%04d", body.length + 1).getBytes();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(STX);
		frame.write(length, 0, length.length);
		frame.write(body, 0, body.length);
		frame.write(ETX);
		frame.write(lrc(length) ^ lrc(body) ^ ETX);
		frame.write('\n');
		return frame.toByteArray();
	}

	private static int lrc(byte[] bytes) {
		int lrc = 0;
		for (byte b : bytes)
			lrc ^= b;
		return lrc;
	}
}
