/*
 * Runs CheckUpgrade, whose work happens in its constructor, against a fresh Board whose firmware
 * starts as four 9s, with the image written beside the test classes and flash.dir set to a
 * temporary folder. A matching image must become the firmware. The firmware must stay the same
 * array object when there is no image, when the given checksum is already the firmware's, when it
 * doesn't match the image, or when the image doesn't fit.
 */
package telranor.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Board;
import standin.Flash;

public class CheckUpgradeTest {

	@Rule
	public TemporaryFolder flash = new TemporaryFolder();

	private Board board;
	private File image;

	@Before
	public void setUp() throws Exception {
		board = Board.install();
		// These four bytes sum to 36, or 0x24, which is the checksum the board reports, so
		// "00000024" matches the current firmware.
		board.firmware = new byte[] {9, 9, 9, 9};
		Flash.install();
		System.setProperty("flash.dir", flash.getRoot().getPath());
		image = new File(new File(CheckUpgradeTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "Greenwich.bin");
	}

	@After
	public void tearDown() {
		image.delete();
	}

	/** Bundles an image of the given size and returns its checksum as the MIDlet passes it. */
	private String bundle(int size) throws Exception {
		byte[] bytes = new byte[size];
		int sum = 0;
		// Bytes run 200, 207, 214 and so on, wrapping at 256; the checksum is their unsigned sum
		// as eight lowercase hex digits.
		for (int i = 0; i < size; i++)
			sum += (bytes[i] = (byte) (i * 7 + 200)) & 0xFF;
		FileOutputStream out = new FileOutputStream(image);
		out.write(bytes);
		out.close();
		return String.format("%08x", sum);
	}

	@Test
	public void withoutAnImageNothingIsWritten() {
		byte[] before = board.firmware;
		new CheckUpgrade("00000024");
		assertSame(before, board.firmware);
	}

	@Test
	public void aNewImageWithTheMatchingCksBecomesTheFirmware() throws Exception {
		new CheckUpgrade(bundle(16));
		assertArrayEquals(Files.readAllBytes(image.toPath()), board.firmware);

		byte[] before = board.firmware;
		new CheckUpgrade(bundle(16));
		assertSame("same checksum: no upgrade", before, board.firmware);
	}

	@Test
	public void aLastPartialWordIsPaddedWithZeros() throws Exception {
		// The board takes four image bytes per write command, so 18 bytes become five words: 20
		// bytes ending in two zeros.
		new CheckUpgrade(bundle(18));
		assertArrayEquals(Arrays.copyOf(Files.readAllBytes(image.toPath()), 20), board.firmware);
	}

	@Test
	public void aChecksumReplyThatArrivesInPiecesIsReadWhole() throws Exception {
		board.chunk = 5;
		new CheckUpgrade(bundle(16));
		assertArrayEquals(Files.readAllBytes(image.toPath()), board.firmware);
	}

	@Test(timeout = 30000)
	public void aBusThatCannotOpenIsFreed() {
		SpiBus.breakDown();
		new CheckUpgrade("00000024");
		SpiBus.take();
		ManageSPI.freeSpi();
	}

	@Test
	public void aCksThatDoesNotMatchTheImageIsRefused() throws Exception {
		bundle(16);
		byte[] before = board.firmware;
		new CheckUpgrade("00001234");
		assertSame(before, board.firmware);
	}

	@Test
	public void withRev32kAnImageBetweenTheSizesDoesNotFit() throws Exception {
		// An empty rev32k.ver in the flash folder must make a 10000-byte image too large to write.
		flash.newFile("rev32k.ver");
		byte[] before = board.firmware;
		new CheckUpgrade(bundle(10000));
		assertSame(before, board.firmware);
	}
}
