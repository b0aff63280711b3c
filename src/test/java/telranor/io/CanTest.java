/*
 * Runs Can against a freshly installed Board in each test. Each test checks either the state the
 * board records or the bytes that Can returns. The tests that break the bus end by taking and then
 * freeing the bus lock. Taking it waits forever if a failed call kept the lock, so those tests
 * carry a timeout.
 */
package telranor.io;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import standin.Board;

public class CanTest {

	@Test
	public void switchesTheLineOnAndOff() throws Exception {
		Board board = Board.install();
		Can can = new Can();
		can.canOn();
		assertTrue(board.canOn);
		assertTrue(can.canState());
		can.canOff();
		assertFalse(can.canState());
	}

	@Test
	public void setCanConfiguresTheLineAndTheGettersReadItBack() throws Exception {
		Board.install();
		Can can = new Can();
		// The board keeps the mode, speed, type and node codes from this command, and the getters
		// read them back through its state query, so each round trip checks Can's encoding and
		// decoding together.
		can.setCan("EXT", 500, "USRFMS", "SILENT");
		assertEquals("EXT", can.getCanMode());
		assertEquals(500, can.getCanSpeed());
		assertEquals("USRFMS", can.getCanType());
		assertEquals("SILENT", can.getCanNodeState());
		can.setCan("STD", 125, "STD", "ACTIVE");
		assertEquals("STD", can.getCanMode());
		assertEquals(125, can.getCanSpeed());
		assertEquals("STD", can.getCanType());
		assertEquals("ACTIVE", can.getCanNodeState());
		can.setCan("STD", 50, "FMS", "ACTIVE");
		assertEquals("FMS", can.getCanType());
	}

	@Test
	public void readsFmsDataVehicleDriverAndTime() throws Exception {
		Board board = Board.install();
		// Index 75 is the last byte of the 76-byte FMS block and index 39 the last of the 40-byte
		// driver block, so these checks show whole blocks are carried, not prefixes.
		board.fmsData[0] = 1;
		board.fmsData[75] = (byte) 0xC8;
		// Arrays.copyOf pads the ten ASCII bytes with zeros to the board's 32-byte field.
		board.vehicleId = Arrays.copyOf("WDB1234567".getBytes(), 32);
		board.driverId[39] = 7;
		board.timeDate = new byte[] {12, 30, 45, 17, 12, 26};
		Can can = new Can();
		assertArrayEquals(board.fmsData, can.getFMSdata());
		assertArrayEquals(board.vehicleId, can.getVehicleID());
		assertArrayEquals(board.driverId, can.getDriverID());
		assertArrayEquals(board.timeDate, can.getTimeDate());
	}

	@Test
	public void watchListAddDeleteClearAndRead() throws Exception {
		Board board = Board.install();
		Can can = new Can();
		// CIDs go in both as ints and as eight-digit hex strings, and they land on the board's
		// list in call order.
		can.setAddress(0x18FEF100);
		can.setAddress("0CF00400");
		can.setAddress(0x123);
		assertEquals(Arrays.asList(0x18FEF100, 0x0CF00400, 0x123), board.watchList);
		can.deleteAddress("18FEF100");
		can.deleteAddress(0x123);
		// The list is 72 bytes, or 18 slots of one four-byte big-endian CID each; after the two
		// deletes only 0x0CF00400 fills slot 0 and the rest stays zero.
		byte[] list = can.getWatchList();
		assertArrayEquals(new byte[] {0x0C, (byte) 0xF0, 0x04, 0x00}, Arrays.copyOf(list, 4));
		assertArrayEquals(new byte[68], Arrays.copyOfRange(list, 4, 72));
		can.deleteAllAddress();
		assertTrue(board.watchList.isEmpty());
	}

	@Test
	public void standardDataIsReadAsBytesAndIntsAndDeleted() throws Exception {
		Board board = Board.install();
		Can can = new Can();
		can.setAddress(0x0CF00400);
		// The board keeps a heard frame only when its CID is watched, so the 0x18FEF100 frame is
		// dropped.
		board.hear(0x0CF00400, new byte[] {1, 2, 3, 4, 5, 6, 7, (byte) 0xFF});
		board.hear(0x18FEF100, new byte[] {9, 9, 9, 9, 9, 9, 9, 9});
		// Standard data is 216 bytes, 18 entries of 12: four CID bytes, then eight data bytes.
		byte[] data = can.getStandardData();
		assertArrayEquals(new byte[] {0x0C, (byte) 0xF0, 0x04, 0x00, 1, 2, 3, 4, 5, 6, 7, (byte) 0xFF}, Arrays.copyOf(data, 12));
		assertArrayEquals(new byte[204], Arrays.copyOfRange(data, 12, 216));
		// The int form gives bytes unsigned, so the last data byte 0xFF reads as 255.
		assertEquals(255, can.getIntStandardData()[11]);
		can.deleteStandardData();
		assertArrayEquals(new byte[216], can.getStandardData());
	}

	@Test
	public void sendPutsAFrameOnTheBus() throws Exception {
		Board board = Board.install();
		Can can = new Can();
		// The string is a four-byte CID and eight data bytes in hex; the board records the bytes
		// between header and trailer, so the frame must arrive unchanged.
		can.send("0CF00400A1B2C3D4E5F60708");
		assertEquals(1, board.sentFrames.size());
		assertArrayEquals(new byte[] {0x0C, (byte) 0xF0, 0x04, 0x00, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4,
				(byte) 0xE5, (byte) 0xF6, 0x07, 0x08}, board.sentFrames.get(0));
	}

	@Test
	public void tco1BufferIsReadOverSeveralRounds() throws Exception {
		Board board = Board.install();
		// The board hands out at most 240 TCO1 bytes per request, so 300 bytes take two rounds
		// (240 + 60) and the buffer ends empty.
		byte[] heard = new byte[300];
		for (int i = 0; i < heard.length; i++)
			heard[i] = (byte) i;
		board.tco1.write(heard);
		byte[] b = new byte[300];
		assertEquals(299 & 0xFF, new Can().read_TCO1_Buffer(b));
		assertArrayEquals(heard, b);
		assertEquals(0, board.tco1.size());
	}

	@Test(timeout = 30000)
	public void refusedCallsThrowIOExceptionAndFreeTheBus() throws Exception {
		Board board = Board.install();
		Can can = new Can();
		can.canOn();
		try {
			can.setCan("STD", 250, "STD", "ACTIVE");
			fail();
		} catch (IOException e) {
		}
		try {
			can.setAddress("123");
			fail();
		} catch (IOException e) {
		}
		try {
			can.send("0CF004001");
			fail();
		} catch (IOException e) {
		}
		try {
			can.deleteAllAddress();
			fail();
		} catch (IOException e) {
		}
		try {
			can.deleteStandardData();
			fail();
		} catch (IOException e) {
		}
		assertTrue(can.canState());
		assertEquals(0, board.canSpeed);
		assertTrue(board.watchList.isEmpty());
		assertTrue(board.sentFrames.isEmpty());
	}

	@Test(timeout = 30000)
	public void aSpeedCodeThatIsNotDecimalGivesIOException() {
		// The board returns the stored speed code as is; 0x0A has a hex digit that is not a
		// decimal digit, so getCanSpeed must throw rather than return a value.
		Board.install().canSpeed = 0x0A;
		assertThrows(IOException.class, () -> new Can().getCanSpeed());
	}

	@Test
	public void repliesThatArriveInPiecesAreReadWhole() throws Exception {
		Board board = Board.install();
		// chunk = 5 makes each stream read hand out at most five bytes, so every reply below
		// arrives in pieces and Can must gather it whole.
		board.chunk = 5;
		board.fmsData[75] = 1;
		board.vehicleId[31] = 2;
		board.driverId[39] = 3;
		board.timeDate[5] = 4;
		Can can = new Can();
		can.setAddress(0x123);
		board.hear(0x123, new byte[] {5, 6, 7, 8, 9, 10, 11, 12});
		board.tco1.write(new byte[] {1, 2, 3});
		assertArrayEquals(board.fmsData, can.getFMSdata());
		assertArrayEquals(board.vehicleId, can.getVehicleID());
		assertArrayEquals(board.driverId, can.getDriverID());
		assertArrayEquals(board.timeDate, can.getTimeDate());
		// CID 0x123 is stored big-endian as 00 00 01 23, so byte 3 is 0x23.
		assertEquals(0x23, can.getWatchList()[3]);
		// Index 11 is the last of the eight data bytes that follow the four CID bytes, here 12.
		assertEquals(12, can.getStandardData()[11]);
		assertEquals(12, can.getIntStandardData()[11]);
		byte[] b = new byte[3];
		assertEquals(3, can.read_TCO1_Buffer(b));
		assertArrayEquals(new byte[] {1, 2, 3}, b);
	}

	@Test(timeout = 30000)
	public void aBusThatCannotOpenGivesIOExceptionAndIsFreed() {
		// The bus now refuses every open, so each call must surface IOException instead of a
		// value.
		SpiBus.breakDown();
		Can can = new Can();
		assertThrows(IOException.class, () -> can.canOn());
		assertThrows(IOException.class, () -> can.canOff());
		assertThrows(IOException.class, () -> can.canState());
		assertThrows(IOException.class, () -> can.getCanMode());
		assertThrows(IOException.class, () -> can.getCanSpeed());
		assertThrows(IOException.class, () -> can.getCanNodeState());
		assertThrows(IOException.class, () -> can.getCanType());
		assertThrows(IOException.class, () -> can.getFMSdata());
		assertThrows(IOException.class, () -> can.getVehicleID());
		assertThrows(IOException.class, () -> can.getDriverID());
		assertThrows(IOException.class, () -> can.getTimeDate());
		assertThrows(IOException.class, () -> can.getStandardData());
		assertThrows(IOException.class, () -> can.getIntStandardData());
		assertThrows(IOException.class, () -> can.getWatchList());
		assertThrows(IOException.class, () -> can.read_TCO1_Buffer(new byte[240]));
		// take() returns only if every failed call let go of the lock; freeSpi() then hands it
		// back for later tests.
		SpiBus.take();
		ManageSPI.freeSpi();
	}
}
