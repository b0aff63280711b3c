/*
 * Checks RF's signal level read and its listener, which is told of the level as it changes,
 * against a fresh Board.
 */
package telranor.io;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import standin.Board;

public class RFTest {

	@Test
	public void getRFSignalReadsTheLevel() throws Exception {
		Board board = Board.install();
		// The board sends 17 as 0x17, its decimal digits in hex, so getting 17 back means RF reads
		// the digits as decimal.
		board.rfLevel = 17;
		assertEquals(17, new RF().getRFSignal());
	}

	@Test(timeout = 30000)
	public void aBusThatCannotOpenGivesIOExceptionNotLevelZeroAndIsFreed() {
		SpiBus.breakDown();
		assertThrows(IOException.class, () -> new RF().getRFSignal());
		SpiBus.take();
		ManageSPI.freeSpi();
	}

	@Test
	public void listenerIsToldWhenTheLevelRisesFromZero() throws Exception {
		Board board = Board.install();
		final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
		new RF().addRFListener(new RFListener() {
			public void RFEvent(String data) {
				events.add(data);
			}
		});
		// The first event reports level 0; after the level rises to 5, the next event must be
		// "^RF: 1".
		assertEquals("^RF: 0\r\n", events.poll(10, TimeUnit.SECONDS));
		board.rfLevel = 5;
		assertEquals("^RF: 1\r\n", events.poll(10, TimeUnit.SECONDS));
	}
}
