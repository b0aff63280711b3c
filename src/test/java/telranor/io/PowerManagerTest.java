/*
 * Checks PowerManager's reboot and low-power acknowledgements, VIN scaling, the key input and how
 * each call behaves with a bus that cannot open.
 */
package telranor.io;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

import standin.Board;

public class PowerManagerTest {

	@Test
	public void rebootAndLowPowerModeAreAcknowledged() throws Exception {
		Board board = Board.install();
		PowerManager power = new PowerManager();
		assertEquals(1, power.setReboot());
		assertEquals(1, power.setLowPwrMode());
		assertTrue(board.lowPower);
	}

	@Test
	public void vinIsScaledAndZeroUnderTheMinimum() throws Exception {
		Board board = Board.install();
		PowerManager power = new PowerManager();
		board.rawVin = 3000;
		// VIN is raw × 43.16 / 4096: 3000 gives about 31.61 V, and the int form truncates this to
		// 31.
		assertEquals(43.16 * 3000 / 4096, power.getDoubleVIN(), 1e-9);
		assertEquals(31, power.getVIN());
		// 0x2ED is 749, about 7.89 V on the same scale, and reads as 0 because it is under the
		// minimum.
		board.rawVin = 0x2ED;
		assertEquals(0, power.getDoubleVIN(), 0);
	}

	@Test
	public void lowKeyReadsTheKey() throws Exception {
		Board board = Board.install();
		PowerManager power = new PowerManager();
		assertEquals(0, power.getLowKey());
		board.key = 1;
		assertEquals(1, power.getLowKey());
	}

	@Test(timeout = 30000)
	public void aBusThatCannotOpenGivesNoAcknowledgementOrIOExceptionAndIsFreed() throws Exception {
		SpiBus.breakDown();
		PowerManager power = new PowerManager();
		// With the bus down, the acknowledgements read as 0 while the readings throw.
		assertEquals(0, power.setReboot());
		assertEquals(0, power.setLowPwrMode());
		assertThrows(IOException.class, () -> power.getDoubleVIN());
		assertThrows(IOException.class, () -> power.getLowKey());
		SpiBus.take();
		ManageSPI.freeSpi();
	}
}
