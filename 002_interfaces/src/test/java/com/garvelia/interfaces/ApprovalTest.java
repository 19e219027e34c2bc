package com.garvelia.interfaces;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvelia.crypto.DES;
import com.garvelia.stubs.VanServer;
import com.garvelia.util.Util;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ApprovalTest {

	private static final String HOST = "127.0.0.1";
	private static final int TIMEOUT = 3000;

	private static VanServer van;
	private static VanServer vanWithoutEot;

	/**
	 * JUnit makes a new instance for each test, so every test starts with an all-zero response
	 * buffer.
	 */
	private final Approval approval = new Approval();
	/**
	 * requestErrors shows that a 2047-byte buffer is refused with -1, so 2048 is the smallest size
	 * that passes.
	 */
	private final byte[] response = new byte[2048];

	@BeforeClass
	public static void startVan() throws Exception {
		// Port 0 lets the system choose a free port, which getPort reports.
		van = startVan(true);
		vanWithoutEot = startVan(false);
	}

	private static VanServer startVan(boolean answerEot) throws Exception {
		VanServer server = new VanServer(0, answerEot);
		Thread thread = new Thread(server);
		// A daemon thread keeps a server blocked in accept from holding the JVM open after the
		// tests.
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	@AfterClass
	public static void stopVan() throws Exception {
		van.close();
		vanWithoutEot.close();
	}

	/** A 200-byte credit request with the code at 1-2, the mark at 27 and an FS at 40. */
	private static byte[] creditRequest(String code, char mark) {
		return request(200, 0, code, mark);
	}

	/** The same fields shifted by offs, which is 4 for the length that starts a membership or coupon request. */
	private static byte[] request(int length, int offs, String code, char mark) {
		byte[] request = new byte[length];
		// A cycling A–Z fill makes every copied field recognisable, e.g. index 70 holds 'S', since
		// 70 % 26 = 18.
		for (int i = 0; i < request.length; i++)
			request[i] = (byte)('A' + i % 26);
		// The two-letter code sits at offs+1 and offs+2, so at 1–2 for credit requests and at 5–6
		// for membership or coupon requests.
		System.arraycopy(code.getBytes(), 0, request, offs + 1, 2);
		request[offs + 27] = (byte)mark;
		request[offs + 40] = 0x1C;
		return request;
	}

	@Test
	public void requestExchangesWithTheVan() {
		// marked 'O': a missing EOT would take the conversion path and give -100
		byte[] request = creditRequest("CA", 'O');

		assertEquals(200, approval.request(HOST, van.getPort(), 1, request, response, TIMEOUT));
		assertArrayEquals(request, Arrays.copyOf(response, 200));
	}

	@Test
	public void requestWithoutEotResendsTheConvertedRequest() {
		byte[] request = creditRequest("CA", 'O');

		assertEquals(-100, approval.request(HOST, vanWithoutEot.getPort(), 1, request, response, TIMEOUT));
		// FS at 40: the request up to 79, then 반환번호 and 결과코드 from the first response, 121 bytes in all
		assertEquals("CC", new String(response, 1, 2));
		assertArrayEquals(Arrays.copyOfRange(request, 3, 79), Arrays.copyOfRange(response, 3, 79));
		assertArrayEquals(Arrays.copyOfRange(request, 70, 78), Arrays.copyOfRange(response, 79, 87));
		assertArrayEquals(Arrays.copyOfRange(request, 28, 34), Arrays.copyOfRange(response, 87, 93));
		assertEquals("  ", new String(response, 117, 2));
		assertEquals(0, response[121]);

		// An unknown code marked 'O' gives -9.
		assertEquals(-9, approval.request(HOST, vanWithoutEot.getPort(), 1, creditRequest("ZZ", 'O'), response, TIMEOUT));
		// Without the 'O' mark, the NAK is ignored and the plain response length comes back.
		assertEquals(200, approval.request(HOST, vanWithoutEot.getPort(), 1, creditRequest("CA", ' '), response, TIMEOUT));
	}

	@Test
	public void membershipRequestWithoutEotTakesFieldsAfterTheLength() {
		// With offs 4, the code lands at 5–6 and the FS at 44.
		byte[] request = request(260, 4, "bq", 'O');

		assertEquals(-100, approval.request(HOST, vanWithoutEot.getPort(), 2, request, response, TIMEOUT));
		assertEquals("bs", new String(response, 5, 2));
		assertArrayEquals(Arrays.copyOfRange(request, 252, 254), Arrays.copyOfRange(response, 275, 277));

		// FS at 44: 12 bytes from 74 and 6 from 32 of the first response, which echoes the request
		request = request(260, 4, "ba", 'O');
		assertEquals(-100, approval.request(HOST, vanWithoutEot.getPort(), 2, request, response, TIMEOUT));
		assertEquals("bc", new String(response, 5, 2));
		assertArrayEquals(Arrays.copyOfRange(request, 74, 86), Arrays.copyOfRange(response, 56, 68));
		assertArrayEquals(Arrays.copyOfRange(request, 32, 38), Arrays.copyOfRange(response, 68, 74));
	}

	@Test
	public void requestDiffConvertsPaycoWithoutEot() {
		byte[] payco = new byte[40];
		Arrays.fill(payco, (byte)'0');
		System.arraycopy("B1=".getBytes(), 0, payco, 11, 3);
		// requestDiff takes hex text, here 80 characters for the 40 bytes.
		byte[] hexRequest = Util.bytesToHexString(payco).getBytes();

		assertEquals(-100, approval.requestDiff(HOST, vanWithoutEot.getPort(), 10, hexRequest, response, TIMEOUT));
		assertEquals("$$", new String(response, 1, 2));
		assertEquals('R', response[13]);
		assertEquals("B1", new String(response, 11, 2));

		assertEquals(40, approval.requestDiff(HOST, van.getPort(), 10, hexRequest, response, TIMEOUT));
		// The echoed response equals the raw 40 bytes, not their hex text.
		assertArrayEquals(payco, Arrays.copyOf(response, 40));
	}

	@Test
	public void requestErrors() throws Exception {
		int closedPort;
		// Opening and closing a server socket gives a port that nothing listens on, so the connect
		// fails and -3 is expected.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}

		assertEquals(-3, approval.request(HOST, closedPort, 1, creditRequest("CA", ' '), response, TIMEOUT));
		assertEquals(-1, approval.request(HOST, van.getPort(), 1, creditRequest("CA", ' '), new byte[2047], TIMEOUT));
	}

	private static byte[] des(int mode, byte[] data, byte[] key, String padding) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/" + padding);
		cipher.init(mode, new SecretKeySpec(key, "DES"));
		return cipher.doFinal(data);
	}

	private static byte[] workingKey() throws Exception {
		// The working key is table key 83 DES-decrypted, ECB without padding, under table key 0.
		return des(Cipher.DECRYPT_MODE, DES.getKey(83), DES.getKey(0), "NoPadding");
	}

	@Test
	public void encryptPINGivesTheEncryptedX98Block() throws Exception {
		String encPIN = approval.encryptPIN("1234567890123456", "1234");

		assertEquals(16, encPIN.length());
		// PIN field 041234FFFFFFFFFF xor PAN field 0000456789012345
		byte[] block = des(Cipher.DECRYPT_MODE, Util.hexStringToBytes(encPIN), workingKey(), "NoPadding");
		// XOR byte by byte: 04^00, 12^00, 34^45=71, FF^67=98, FF^89=76, FF^01=FE, FF^23=DC,
		// FF^45=BA.
		assertEquals("0412719876FEDCBA", Util.bytesToHexString(block));

		// 12 digits leave only 11 beside the check digit
		assertNull(approval.encryptPIN("123456789012", "1234"));
		// An empty PIN also gives null.
		assertNull(approval.encryptPIN("1234567890123456", ""));
	}

	@Test
	public void encryptSignEncryptsTheSignData() throws Exception {
		byte[] sign = new byte[1086];
		for (int i = 0; i < sign.length; i++)
			sign[i] = (byte)i;

		String encSign = approval.encryptSign(sign);

		assertTrue(encSign.startsWith("LOTE"));
		byte[] data = des(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(encSign.substring(4)), workingKey(), "PKCS5Padding");
		// Only the 1024 bytes from 62 to 1085 are encrypted. A 1085-byte sign gives null.
		assertArrayEquals(Arrays.copyOfRange(sign, 62, 1086), data);
		assertNull(approval.encryptSign(new byte[1085]));
	}
}
