package com.garvelia.interfaces;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garvelia.comm.CommEvent;
import com.garvelia.comm.SerialComm;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Cat and SerialComm over a pseudo-terminal pair made by socat: the POS end is the port, the DEV end plays the
 * terminal.
 */
public class CatTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Process socat;
	private static String pos;
	private static DataInputStream devIn;
	private static FileOutputStream devOut;

	private final BlockingQueue<CommEvent> events = new LinkedBlockingQueue<CommEvent>();

	@BeforeClass
	public static void startSocat() throws Exception {
		pos = new File(folder.getRoot(), "pos").getPath();
		File dev = new File(folder.getRoot(), "dev");
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pos, "pty,raw,echo=0,link=" + dev).start();
		for (int i = 0; i < 50 && !(new File(pos).exists() && dev.exists()); i++)
			Thread.sleep(100);

		// nrjavaserial lists a pty only when it is named here before the first port look-up
		System.setProperty("gnu.io.rxtx.SerialPorts", pos);
		devIn = new DataInputStream(new FileInputStream(dev));
		devOut = new FileOutputStream(dev);
	}

	@AfterClass
	public static void stopSocat() throws Exception {
		devIn.close();
		devOut.close();
		socat.destroy();
	}

	/** STX, length of body and ETX, body, ETX, LRC of the bytes between STX and LRC (XOR lrcError), then '\n'. */
	private static byte[] frame(byte[] body, int lrcError) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x02);
		frame.write(String.format("%04d", body.length + 1).getBytes(), 0, 4);
		frame.write(body, 0, body.length);
		frame.write(0x03);
		byte[] bytes = frame.toByteArray();
		int lrc = lrcError;
		for (int i = 1; i < bytes.length; i++)
			lrc ^= bytes[i];
		frame.write(lrc);
		frame.write('\n');
		return frame.toByteArray();
	}

	private byte[] readAtDev(int length) throws Exception {
		byte[] bytes = new byte[length];
		devIn.readFully(bytes);
		return bytes;
	}

	private CommEvent answer(byte[] line) throws Exception {
		devOut.write(line);
		devOut.flush();
		return events.poll(3, TimeUnit.SECONDS);
	}

	@Test(timeout = 10000)
	public void requestIsFramedAndWritten() throws Exception {
		Cat cat = new Cat(events::add);
		assertEquals(0, cat.openPort(pos, 9600, 1000));
		try {
			assertEquals(0, cat.requestEncPcPosWrite("0100TRADE1".getBytes(), true));

			byte[] expected = {0x02, '0', '0', '1', '1', '0', '1', '0', '0', 'T', 'R', 'A', 'D', 'E', '1', 0x03, 0x75};
			assertArrayEquals(expected, readAtDev(expected.length));
		} finally {
			cat.closePort();
		}
	}

	@Test(timeout = 30000)
	public void terminalLinesBecomeTypedEvents() throws Exception {
		Cat cat = new Cat(events::add);
		assertEquals(0, cat.openPort(pos, 9600, 1000));
		try {
			// a line without STX, such as the tail of a cut frame, is dropped
			devOut.write("TAIL\n".getBytes());
			CommEvent event = answer(frame(new byte[] {0x06}, 0));
			assertEquals(CommEvent.ACK, event.getEventType());
			assertArrayEquals(new byte[] {0x06}, event.getEventData());

			event = answer(frame("0100TRADE1".getBytes(), 0));
			assertEquals(CommEvent.CAT_TRADE_RESULT, event.getEventType());
			assertEquals("00110100TRADE1", new String(event.getEventData()));

			// the frame with a wrong LRC gives nothing, so the NAK after it comes first
			devOut.write(frame(new byte[] {0x06}, 1));
			assertEquals(CommEvent.NAK, answer(frame(new byte[] {0x15}, 0)).getEventType());

			assertEquals(CommEvent.CAT_SIGN_START, answer(frame(new byte[] {0x39}, 0)).getEventType());
			devOut.write(frame("0100TRADE1".getBytes(), 0));
			assertEquals(CommEvent.CAT_SIGN_END, answer(frame(new byte[] {0x3A}, 0)).getEventType());
		} finally {
			cat.closePort();
		}
	}

	@Test
	public void portErrors() {
		Cat cat = new Cat(events::add);
		assertEquals(-200, cat.requestEncPcPosWrite("0100TRADE1".getBytes(), true));
		assertEquals(-200, cat.openPort(new File(folder.getRoot(), "none").getPath(), 9600, 1000));

		// the port is released after a rate it can't take, so a right rate opens it
		assertEquals(-203, cat.openPort(pos, -1, 1000));
		assertEquals(0, cat.openPort(pos, 9600, 1000));
		cat.closePort();
	}

	@Test(timeout = 10000)
	public void timedWriteReportsNoneResponseOnlyWithoutAnswer() throws Exception {
		SerialComm serialComm = new SerialComm(events::add);
		assertEquals(0, serialComm.openPort(pos, 9600, 500));
		try {
			serialComm.write("REQ1".getBytes(), true);
			assertArrayEquals("REQ1".getBytes(), readAtDev(4));
			assertEquals(CommEvent.ERROR_NONE_RESPONSE, events.poll(3, TimeUnit.SECONDS).getEventType());

			serialComm.write("REQ2".getBytes(), true);
			assertArrayEquals("REQ2".getBytes(), readAtDev(4));
			CommEvent event = answer("ANSWER\n".getBytes());
			assertEquals(CommEvent.ERROR_NONE, event.getEventType());
			assertEquals("ANSWER", new String(event.getEventData()));
			assertNull(events.poll(1500, TimeUnit.MILLISECONDS));
		} finally {
			serialComm.closePort();
		}
	}
}
