/*
 * Checks Global's frame helpers on literal frames, and checks sendSpiData against a fresh Board
 * while the test holds the SPI lock.
 */
package telranor.io;

import static org.junit.Assert.*;

import org.junit.Test;

import standin.Board;

public class GlobalTest {

	@Test
	public void frameHelpersAcceptAGoodFrameAndRefuseABrokenOne() {
		// calcCks adds the bytes named by the hex pairs: 0x10 + 0x05 + 0x0A + 0x02 = 0x21.
		assertEquals(0x10 + 0x05 + 0x0A + 0x02, Global.calcCks("10050a02"));
		assertEquals(0x3F, Global.getHex("3F"));
		assertEquals(500, Global.getHexSeriale("01F4"));
		// Replies are read into a larger buffer, so a frame is always followed by more characters.
		String good = "00+100801000000021B\0";
		assertTrue(Global.verifyID(good, "10"));
		assertFalse(Global.verifyID(good, "11"));
		assertTrue(Global.verifyChecksum(good));
		assertFalse(Global.verifyChecksum("00+100801000000021C\0"));
		assertFalse(Global.verifyChecksum("00+10FF01000000021B\0"));
		// Serial frames carry two-byte lengths; BD = 0x22 + 0x0A + 0x02 + 0x41 + 0x42 + 0x0A +
		// 0x02.
		String serial = "00+22000A000241420A02BD\0";
		assertTrue(Global.verifyChecksumSeriale(serial));
		assertFalse(Global.verifyChecksumSeriale(serial.replace("4142", "4143")));
	}

	@Test
	public void sendSpiDataExchangesACommandUnderTheBusLock() throws Exception {
		Board board = Board.install();
		while (!ManageSPI.getSpi())
			Global.wait_spi();
		try {
			String reply = new Global().sendSpiData("10050A02");
			assertTrue(Global.verifyID(reply, "10"));
			assertTrue(Global.verifyChecksum(reply));
			assertTrue(board.led);
		} finally {
			ManageSPI.freeSpi();
		}
	}

	@Test
	public void sendSpiDataReadsAReplyThatArrivesInPieces() throws Exception {
		Board.install().chunk = 4;
		SpiBus.take();
		try {
			String reply = new Global().sendSpiData("11050A02");
			assertTrue(Global.verifyID(reply, "11"));
			assertTrue(Global.verifyChecksum(reply));
		} finally {
			ManageSPI.freeSpi();
		}
	}
}
