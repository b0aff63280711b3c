/*
 * Checks the firmware and boot release strings that InfoMicro builds from the board's replies.
 */
package telranor.io;

import static org.junit.Assert.*;

import org.junit.Test;

import standin.Board;

public class InfoMicroTest {

	@Test
	public void readsTheFirmwareAndBootReleases() throws Exception {
		Board board = Board.install();
		board.release = "02.19";
		board.beta = true;
		// The board returns bootRelease as two bytes, high first: 2100 is 0x0834 and 65535 is
		// 0xFFFF, and the test pins the string each must give.
		board.bootRelease = 2100;
		InfoMicro info = new InfoMicro();
		assertEquals("02.19B", info.getRelease());
		assertEquals("02.10", info.getBootRelease());
		board.beta = false;
		board.bootRelease = 65535;
		assertEquals("02.19", info.getRelease());
		assertEquals("01.01", info.getBootRelease());
	}

	@Test(timeout = 30000)
	public void aBusThatCannotOpenReadsAsNoReleaseAndIsFreed() throws Exception {
		SpiBus.breakDown();
		InfoMicro info = new InfoMicro();
		// With the bus down, both reads give "00.00" rather than throwing.
		assertEquals("00.00", info.getRelease());
		assertEquals("00.00", info.getBootRelease());
		SpiBus.take();
		ManageSPI.freeSpi();
	}
}
