/*
 * Checks SerialPort2 against a fresh Board. The tests cover the port name parsed into speed,
 * stop-bit and parity codes; open, write, read and close; refusal of a second open or close; reads
 * in pieces; the write size limit; and a bus that cannot open.
 */
package telranor.io;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

import standin.Board;

public class SerialPort2Test {

	@Test
	public void confPortSendsAGoodNameAndRefusesAMalformedOne() throws Exception {
		Board board = Board.install();
		SerialPort2 port = new SerialPort2();
		// Parity mark and 1200 baud are refused before anything reaches the board, whose speed
		// stays 0.
		assertFalse(port.confPort("comm:ASC2;baudrate=9600;stopbits=1;parity=mark"));
		assertFalse(port.confPort("comm:ASC2;baudrate=1200;stopbits=1;parity=none"));
		assertEquals(0, board.serialSpeed);
		assertTrue(port.confPort("comm:ASC2;baudrate=115200;stopbits=2;parity=odd"));
		// 115200 baud, two stop bits and odd parity arrive as codes 6, 2 and 2.
		assertEquals(6, board.serialSpeed);
		assertEquals(2, board.serialStopBits);
		assertEquals(2, board.serialParity);
	}

	@Test
	public void openWriteReadAndClose() throws Exception {
		Board board = Board.install();
		SerialPort2 port = new SerialPort2();
		port.open();
		assertTrue(board.serialOpen);
		assertEquals(0, port.writeString("AB"));
		// Bytes go out raw, and 0x80 keeps its value.
		port.write(new byte[] {1, (byte) 0x80});
		assertArrayEquals(new byte[] {'A', 'B', 1, (byte) 0x80}, board.serialOut.toByteArray());

		board.serialIn.write(new byte[] {'h', 'i', (byte) 0xFF});
		assertEquals(3, port.available());
		byte[] b = new byte[8];
		// read fills b from index 0 and returns the count, leaving the rest of b as it was.
		assertEquals(3, port.read(b));
		assertArrayEquals(new byte[] {'h', 'i', (byte) 0xFF, 0, 0, 0, 0, 0}, b);
		assertEquals(0, port.available());

		port.close();
		assertFalse(board.serialOpen);
	}

	@Test
	public void openingAnOpenPortOrClosingAClosedOneThrowsIOException() throws Exception {
		Board board = Board.install();
		SerialPort2 port = new SerialPort2();
		port.open();
		// The test holds the bus lock itself, so the refusal must come without the bus; getSpi()
		// failing afterwards shows the refused call neither took nor freed the lock.
		SpiBus.take();
		try {
			port.open();
			fail();
		} catch (IOException e) {
			assertTrue(board.serialOpen);
		}
		assertFalse("the bus stays with its holder", ManageSPI.getSpi());
		ManageSPI.freeSpi();
		port.close();
		SpiBus.take();
		try {
			port.close();
			fail();
		} catch (IOException e) {
			assertFalse(board.serialOpen);
		}
		assertFalse("the bus stays with its holder", ManageSPI.getSpi());
		ManageSPI.freeSpi();
	}

	@Test
	public void aReadThatArrivesInPiecesIsReadWhole() throws Exception {
		Board board = Board.install();
		// Replies come in pieces of at most seven bytes; the six-byte buffer takes the five
		// waiting bytes and keeps its last zero.
		board.chunk = 7;
		SerialPort2 port = new SerialPort2();
		port.open();
		board.serialIn.write("hello".getBytes());
		byte[] b = new byte[6];
		assertEquals(5, port.read(b));
		assertArrayEquals("hello\0".getBytes(), b);
	}

	@Test
	public void writeRefusesMoreThan249Bytes() throws Exception {
		Board board = Board.install();
		SerialPort2 port = new SerialPort2();
		port.open();
		// A 250-byte write must throw before any byte is sent.
		assertThrows(IndexOutOfBoundsException.class, () -> port.write(new byte[250]));
		assertEquals(0, board.serialOut.size());
	}

	@Test(timeout = 30000)
	public void aBusThatCannotOpenGivesIOExceptionAndIsFreed() throws Exception {
		Board.install();
		SerialPort2 port = new SerialPort2();
		// The port is opened before the bus breaks, so the calls below meet the broken bus with an
		// open port.
		port.open();
		SpiBus.breakDown();
		assertThrows(IOException.class, () -> port.available());
		assertThrows(IOException.class, () -> port.read(new byte[8]));
		assertThrows(IOException.class, () -> port.writeString("AB"));
		assertThrows(IOException.class, () -> port.write(new byte[] {1}));
		assertThrows(IOException.class, () -> port.close());
		assertThrows(IOException.class, () -> new SerialPort2().confPort("comm:ASC2;baudrate=9600;stopbits=1;parity=none"));
		SpiBus.take();
		ManageSPI.freeSpi();
	}
}
