/*
 * Stand-in of the GPS receiver on com1, which can't be had here. install() registers it for the
 * "comm" scheme and it is the connection that opens there: it records the bytes written to it
 * and delivers on its input side the NMEA lines a caller hands to send().
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public class GpsReceiver extends ConnectorAdapter implements CommConnection {

	/** Every byte written to the receiver. */
	public final ByteArrayOutputStream written = new ByteArrayOutputStream();
	private byte[] lines = new byte[0];
	private int delivered, baudRate;

	public static GpsReceiver install() {
		GpsReceiver receiver = new GpsReceiver();
		ImplFactory.registerGCF("comm", receiver);
		return receiver;
	}

	public synchronized void send(String line) {
		byte[] more = line.getBytes();
		byte[] all = new byte[lines.length - delivered + more.length];
		System.arraycopy(lines, delivered, all, 0, lines.length - delivered);
		System.arraycopy(more, 0, all, lines.length - delivered, more.length);
		lines = all;
		delivered = 0;
	}

	public Connection open(String name, int mode, boolean timeouts) {
		return this;
	}

	public InputStream openInputStream() {
		return new InputStream() {
			public int available() {
				synchronized (GpsReceiver.this) {
					return lines.length - delivered;
				}
			}

			public int read() {
				synchronized (GpsReceiver.this) {
					return delivered < lines.length ? lines[delivered++] & 0xFF : -1;
				}
			}
		};
	}

	public OutputStream openOutputStream() {
		return written;
	}

	public DataInputStream openDataInputStream() {
		return new DataInputStream(openInputStream());
	}

	public DataOutputStream openDataOutputStream() {
		return new DataOutputStream(written);
	}

	public int getBaudRate() {
		return baudRate;
	}

	public int setBaudRate(int baudrate) {
		return baudRate = baudrate;
	}

	public void close() {
	}
}
