/*
 * Checks MovSens against a fresh Board: switching the sensor, setting and reading the threshold,
 * the movement value, listener events and a bus that cannot open. The last test takes the SPI lock
 * to show each failed call released it.
 */
package telranor.io;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import standin.Board;

public class MovSensTest {

	@Test
	public void switchesOnAndOffAndReportsTheState() throws Exception {
		Board board = Board.install();
		MovSens sensor = new MovSens();
		sensor.movSensOn();
		assertTrue(board.movOn);
		assertTrue(sensor.getMovSensState());
		sensor.movSensOff();
		assertFalse(sensor.getMovSensState());
	}

	@Test
	public void thresholdIsSetAndReadBackAndRefusedOutOfRange() throws Exception {
		Board board = Board.install();
		MovSens sensor = new MovSens();
		// The board stores the byte it gets minus 2, so board.threshold being 30 pins down the
		// byte MovSens sends.
		sensor.setMovSens(30);
		assertEquals(30, board.threshold);
		assertEquals(30, sensor.getMovthValue());
		// The board answers the threshold both raw and as decimal digits in hex (30 becomes 0x30),
		// and both getters must yield 30.
		assertEquals(30, sensor.getBad());
		try {
			sensor.setMovSens(126);
			fail();
		} catch (IOException e) {
			// A refused value leaves the board's threshold unchanged.
			assertEquals(30, board.threshold);
		}
	}

	@Test
	public void movementCountsFrom64Up() throws Exception {
		Board board = Board.install();
		MovSens sensor = new MovSens();
		// 0x40 is 64, the first value that reads as 1; 0x3F (63) reads as 0.
		board.movement = 0x40;
		assertEquals(1, sensor.getMovSensValue());
		board.movement = 0x3F;
		assertEquals(0, sensor.getMovSensValue());
	}

	@Test
	public void listenerIsToldOfMovement() throws Exception {
		Board board = Board.install();
		board.movement = 0x50;
		final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
		MovSens sensor = new MovSens();
		sensor.addMovListener(new MovListener() {
			public void movSensEvent(String str) {
				events.add(str);
			}
		});
		sensor.movSensOn();
		// The event comes from another thread, so the poll waits up to 15 seconds for it.
		assertEquals("^MOVE: 1\r\n", events.poll(15, TimeUnit.SECONDS));
	}

	@Test(timeout = 30000)
	public void aBusThatCannotOpenGivesIOExceptionAndIsFreed() {
		SpiBus.breakDown();
		MovSens sensor = new MovSens();
		assertThrows(IOException.class, () -> sensor.movSensOn());
		assertThrows(IOException.class, () -> sensor.movSensOff());
		assertThrows(IOException.class, () -> sensor.getMovSensValue());
		assertThrows(IOException.class, () -> sensor.getMovSensState());
		assertThrows(IOException.class, () -> sensor.getMovthValue());
		assertThrows(IOException.class, () -> sensor.getBad());
		SpiBus.take();
		ManageSPI.freeSpi();
	}
}
