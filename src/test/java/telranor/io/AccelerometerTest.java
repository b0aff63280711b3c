/*
 * Checks how Accelerometer turns the board's raw registers into its counter string and axis
 * values.
 */
package telranor.io;

import static org.junit.Assert.*;

import org.junit.Test;

import standin.Board;

public class AccelerometerTest {

	@Test
	public void readsTheCounterAndTheSignedAxes() throws Exception {
		Board board = Board.install();
		board.accelerationCounter = 0x12AB;
		// Axes are read as signed 16-bit values divided by 16: 800 gives 50, 0xFFF0 (-16) gives -1
		// and 0x7FFE (32766) gives 2047.
		board.rawX = 800;
		board.rawY = 0xFFF0;
		board.rawZ = 0x7FFE;
		Accelerometer acc = new Accelerometer();
		assertEquals("12AB", acc.getAccelerationCounter());
		assertEquals(50, acc.getX());
		assertEquals(-1, acc.getY());
		assertEquals(2047, acc.getZ());
	}
}
