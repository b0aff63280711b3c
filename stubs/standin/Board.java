/*
 * Stand-in of the board's microcontroller, which can't be had here. install() registers it for
 * the "spi" scheme; every connection opened there talks to this one board. It works the frames
 * that telranor.io writes: it checks a command frame's checksum, builds the reply frame of the
 * last good command and hands out its next N bytes on each fetch "<NNNNNNN>". Every frame is
 * answered at once, each answer starting with "00+".
 * The public fields are what commands set and the board's physical inputs, which a caller sets.
 */
package standin;

import com.cinterion.io.SpiConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public class Board extends ConnectorAdapter implements SpiConnection {

	// Physical inputs.
	public int rfLevel, accelerationCounter, rawX, rawY, rawZ, movement, rawVin, key, bootRelease;
	public String release = "00.00";
	public boolean beta;
	public byte[] fmsData = new byte[76], vehicleId = new byte[32], driverId = new byte[40], timeDate = new byte[6];
	/** The most bytes one read hands out, as the module's SPI driver may pass an answer on in pieces. */
	public int chunk = Integer.MAX_VALUE;
	/** Bytes arriving on the serial line and TCO1 messages heard, not yet read by the library. */
	public final ByteArrayOutputStream serialIn = new ByteArrayOutputStream(), tco1 = new ByteArrayOutputStream();

	// What commands set.
	public boolean led, movOn, serialOpen, canOn, lowPower;
	public int threshold, serialSpeed, serialStopBits, serialParity, canMode, canSpeed, canType, canNode;
	public final ByteArrayOutputStream serialOut = new ByteArrayOutputStream();
	public final List<Integer> watchList = new ArrayList<Integer>();
	public final Map<Integer, byte[]> standardData = new LinkedHashMap<Integer, byte[]>();
	public final List<byte[]> sentFrames = new ArrayList<byte[]>();
	public byte[] firmware = new byte[0];
	private ByteArrayOutputStream upgrade;

	private final StringBuffer frame = new StringBuffer();
	private byte[] reply = new byte[0], answer = new byte[0];
	private int cursor, answered;

	public static Board install() {
		Board board = new Board();
		ImplFactory.registerGCF("spi", board);
		return board;
	}

	/** A CAN frame heard on the bus: kept as standard data when its CID is on the watch list. */
	public synchronized void hear(int cid, byte[] data) {
		if (watchList.contains(cid))
			standardData.put(cid, Arrays.copyOf(data, 8));
	}

	public Connection open(String name, int mode, boolean timeouts) {
		return this;
	}

	public InputStream openInputStream() {
		return new InputStream() {
			public int available() {
				synchronized (Board.this) {
					return answer.length - answered;
				}
			}

			public int read() {
				synchronized (Board.this) {
					return answered < answer.length ? answer[answered++] & 0xFF : -1;
				}
			}

			public int read(byte[] b, int off, int len) {
				synchronized (Board.this) {
					int n = Math.min(Math.min(len, chunk), answer.length - answered);
					System.arraycopy(answer, answered, b, off, n);
					answered += n;
					return n;
				}
			}
		};
	}

	public OutputStream openOutputStream() {
		return new OutputStream() {
			public void write(int b) {
				synchronized (Board.this) {
					frame.append((char) b);
					if (b == '>') {
						answer = handle(frame.toString());
						answered = 0;
						frame.setLength(0);
					}
				}
			}
		};
	}

	public DataInputStream openDataInputStream() {
		return new DataInputStream(openInputStream());
	}

	public DataOutputStream openDataOutputStream() {
		return new DataOutputStream(openOutputStream());
	}

	/**
	 * Closing does nothing here, and open() hands back this same board, so its streams stay
	 * usable; a GCF connection, once closed, throws IOException on any further I/O.
	 */
	public void close() {
	}

	private byte[] handle(String f) {
		StringBuffer out = new StringBuffer("00+");
		if (f.length() == 9) {
			for (int n = Integer.parseInt(f.substring(1, 8), 16); n > 0; n--)
				out.append(hex(cursor < reply.length ? reply[cursor++] : 0));
			return out.toString().getBytes();
		}
		String body = f.substring(8, f.length() - 3);
		byte[] b = new byte[body.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(body.substring(2 * i, 2 * i + 2), 16);
		cursor = 0;
		reply = b.length > 2 && (sum(b, b.length - 1) & 0xFF) == (b[b.length - 1] & 0xFF) ? command(b) : new byte[0];
		return out.toString().getBytes();
	}

	private byte[] command(byte[] b) {
		int[] d = {1, 0, 0, 0};
		switch (b[0]) {
		case 0x01: movOn = true; break;
		case 0x02: movOn = false; break;
		case 0x03: threshold = (b[2] & 0xFF) - 2; break;
		case 0x04: d[1] = movement; break;
		case 0x05: upgrade = new ByteArrayOutputStream(); d = new int[] {1, 0x11, 0x11, 1}; break;
		case 0x06: upgrade = null; break;
		case 0x07: if (upgrade != null) upgrade.write(b, 2, 4); break;
		case 0x08: if (upgrade != null) firmware = upgrade.toByteArray(); upgrade = null; break;
		case 0x09: int s = sum(firmware, firmware.length); d = new int[] {s >>> 24, s >> 16, s >> 8, s}; break;
		case 0x10: led = true; break;
		case 0x11: led = false; break;
		case 0x12: serialOpen = true; break;
		case 0x13: serialOpen = false; break;
		case 0x14: d[1] = serialIn.size() >> 8; d[2] = serialIn.size(); break;
		case 0x16: serialOut.write(b, 3, b[2] & 0xFF); break;
		case 0x17:
			d = new int[] {1, Integer.parseInt(release.substring(0, 2), 16), Integer.parseInt(release.substring(3, 5), 16), beta ? 0x33 : 0};
			break;
		case 0x18: serialSpeed = b[2]; serialStopBits = b[3]; serialParity = b[4]; break;
		case 0x19: lowPower = true; d = new int[] {1, 1, 0x40, 1}; break;
		case 0x20: d[1] = movOn ? 1 : 0; break;
		case 0x21: d[0] = threshold; d[1] = decimal(threshold); break;
		case 0x22:
			byte[] payload = take(serialIn, 511);
			int len = payload.length + 8;
			return finish(concat(new byte[] {0x22, (byte) (len >> 8), (byte) len, (byte) (payload.length >> 8), (byte) payload.length}, payload, new byte[] {0x0A}));
		case 0x24: d[1] = rawVin >> 8; d[2] = rawVin; break;
		case 0x25: d[1] = key; break;
		case 0x26: d[1] = bootRelease >> 8; d[2] = bootRelease; break;
		case 0x40: d[1] = decimal(rfLevel); break;
		case 0x51: canOn = true; break;
		case 0x52: canOn = false; break;
		case 0x53: d[1] = new int[] {0, canOn ? 1 : 0, canMode, canSpeed, canType, canNode}[b[2]]; break;
		case 0x54:
			if (canOn) d[1] = 1;
			else { canMode = b[2]; canSpeed = b[3]; canType = (b[4] >> 4) & 0xF; canNode = b[4] & 0xF; }
			break;
		case 0x55: return whole(b[0], fmsData);
		case 0x56: return whole(b[0], vehicleId);
		case 0x57: return whole(b[0], driverId);
		case 0x58:
			if (canOn) d[1] = 1;
			else if (!watchList.contains(cid(b, 2)) && watchList.size() < 18) watchList.add(cid(b, 2));
			break;
		case 0x59:
			byte[] data = new byte[216];
			Iterator<Map.Entry<Integer, byte[]>> heard = standardData.entrySet().iterator();
			for (int i = 0; i < 216 && heard.hasNext(); i += 12) {
				Map.Entry<Integer, byte[]> e = heard.next();
				System.arraycopy(concat(cidBytes(e.getKey()), e.getValue()), 0, data, i, 12);
			}
			return whole(b[0], data);
		case 0x60:
			if (b[1] == 5) { d[1] = accelerationCounter >> 8; d[2] = accelerationCounter; }
			else if (canOn) d[1] = 1;
			else watchList.remove(Integer.valueOf(cid(b, 2)));
			break;
		case 0x61: if (canOn) d[1] = 1; else watchList.clear(); break;
		case 0x62:
			byte[] list = new byte[72];
			for (int i = 0; i < watchList.size(); i++)
				System.arraycopy(cidBytes(watchList.get(i)), 0, list, 4 * i, 4);
			return whole(b[0], list);
		case 0x63: if (canOn) d[1] = 1; else standardData.clear(); break;
		case 0x64: sentFrames.add(Arrays.copyOfRange(b, 2, b.length - 3)); break;
		case 0x65: return whole(b[0], timeDate);
		case 0x66:
			byte[] tco = take(tco1, 240);
			return finish(concat(new byte[] {0x66, (byte) (tco.length + 5), (byte) tco.length}, tco));
		case 0x71: d[1] = rawX >> 8; d[2] = rawX; break;
		case 0x72: d[1] = rawY >> 8; d[2] = rawY; break;
		case 0x73: d[1] = rawZ >> 8; d[2] = rawZ; break;
		default: return new byte[0];
		}
		return finish(new byte[] {b[0], 8, (byte) d[0], (byte) d[1], (byte) d[2], (byte) d[3]});
	}

	/** ID LEN DATA... 02 CK, LEN counting every byte. */
	private static byte[] whole(byte id, byte[] data) {
		return finish(concat(new byte[] {id, (byte) (data.length + 4)}, data));
	}

	private static byte[] finish(byte[] head) {
		byte[] f = concat(head, new byte[] {2, 0});
		f[f.length - 1] = (byte) sum(f, f.length - 1);
		return f;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] p : parts)
			all.write(p, 0, p.length);
		return all.toByteArray();
	}

	private static byte[] take(ByteArrayOutputStream queue, int max) {
		byte[] all = queue.toByteArray();
		int n = Math.min(max, all.length);
		queue.reset();
		queue.write(all, n, all.length - n);
		return Arrays.copyOf(all, n);
	}

	private static int sum(byte[] b, int len) {
		int s = 0;
		for (int i = 0; i < len; i++)
			s += b[i] & 0xFF;
		return s;
	}

	private static int cid(byte[] b, int at) {
		return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
	}

	private static byte[] cidBytes(int cid) {
		return new byte[] {(byte) (cid >> 24), (byte) (cid >> 16), (byte) (cid >> 8), (byte) cid};
	}

	/** A value 0-99 as the byte whose two hex digits are its decimal digits. */
	private static int decimal(int value) {
		return Integer.parseInt(String.valueOf(value % 100), 16);
	}

	private static String hex(byte b) {
		String h = Integer.toHexString(b & 0xFF).toUpperCase();
		return h.length() < 2 ? "0" + h : h;
	}
}
