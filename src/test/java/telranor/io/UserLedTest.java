/*
 * Checks that UserLed switches the board's LED both ways and that, with a bus that cannot open, it
 * throws IOException and frees the SPI lock.
 */
package telranor.io;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

import standin.Board;

public class UserLedTest {

	@Test
	public void setLedSwitchesTheBoardsLed() throws Exception {
		Board board = Board.install();
		UserLed led = new UserLed();
		led.setLed(true);
		assertTrue(board.led);
		led.setLed(false);
		assertFalse(board.led);
	}

	@Test(timeout = 30000)
	public void aBusThatCannotOpenGivesIOExceptionAndIsFreed() {
		SpiBus.breakDown();
		assertThrows(IOException.class, () -> new UserLed().setLed(true));
		SpiBus.take();
		ManageSPI.freeSpi();
	}
}
