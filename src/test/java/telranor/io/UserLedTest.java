package telranor.io;

import static org.junit.Assert.*;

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
}
