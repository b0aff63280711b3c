/*
 * Drives Gps against a GpsReceiver whose written buffer holds what Gps sent and whose send() feeds
 * sentences in. Start, listener delivery, rate change and power down are checked in one sequence,
 * each step using the state the one before left.
 */
package telranor.io;

import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import standin.GpsReceiver;

public class GpsTest {

	private static final String PUBX00 = "$PUBX,00,081350.00,4717.113210,N,00833.915187,E,546.589,G3,2.1,2.0,0.007,77.52,0.007,,0.92,1.19,0.77,9,0,0*5F\r\n";
	private static final String PUBX04 = "$PUBX,04,073731.00,091202,113851.00,1196,15D,1930035,-2660.664,43,*3C\r\n";

	/**
	 * Searches for part as a contiguous run anywhere in all; an empty part is found at once.
	 */
	private static boolean contains(byte[] all, byte[] part) {
		for (int i = 0; i + part.length <= all.length; i++) {
			int j = 0;
			while (j < part.length && all[i + j] == part[j])
				j++;
			if (j == part.length)
				return true;
		}
		return false;
	}

	@Test
	public void startReadRateAndPowerDown() throws Exception {
		GpsReceiver receiver = GpsReceiver.install();
		Gps gps = new Gps();
		assertEquals(0, gps.getStatus());
		gps.startGps();
		assertEquals(1, gps.getStatus());
		byte[] written = receiver.written.toByteArray();
		assertTrue(contains(written, new byte[] {(byte) 0xFF, (byte) 0xB5, 0x62, 0x06, 0x11, 0x02, 0x00, 0x00}));
		assertTrue(new String(written).contains("$PUBX,40,04,0,1,0,0,0,0*1E\r\n"));

		final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		GpsListener listener = new GpsListener() {
			public void getGpsMessage(String message) {
				messages.add(message);
			}
		};
		gps.addGpsListener(listener);
		receiver.send(PUBX00);
		receiver.send(PUBX04);
		// The listener gets the PUBX,00 sentence with its eight-character "$PUBX,00" head replaced
		// by "$CH," and the date 091202 taken from the PUBX,04 sentence.
		assertEquals("$CH,091202" + PUBX00.substring(8), messages.poll(10, TimeUnit.SECONDS));

		receiver.written.reset();
		gps.changeRate(1);
		// E8 03 is 1000 in little-endian order, the value a rate of 1 must send.
		assertArrayEquals(new byte[] {(byte) 0xB5, 0x62, 0x06, 0x08, 0x06, 0x00, (byte) 0xE8, 0x03, 0x01, 0x00, 0x00, 0x00, 0x00, 0x37},
				receiver.written.toByteArray());

		gps.removeGpsListener(listener);
		receiver.send(PUBX04);
		// Once removed, the listener must get nothing within three seconds.
		assertNull(messages.poll(3, TimeUnit.SECONDS));

		receiver.written.reset();
		gps.gpsPowerDown();
		assertEquals(0, gps.getStatus());
		written = receiver.written.toByteArray();
		assertTrue(new String(written).startsWith("$PUBX,40,00,0,0,0,0,0,0*1B\r\n$PUBX,40,04,0,0,0,0,0,0*1F\r\n"));
		assertTrue(contains(written, new byte[] {(byte) 0xB5, 0x62, 0x06, 0x11, 0x02, 0x00, 0x00, 0x01, 0x1A, (byte) 0x82}));
	}
}
