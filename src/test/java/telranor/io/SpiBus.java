package telranor.io;

import java.io.IOException;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * The SPI bus as the tests handle it: breakDown() installs, for the "spi" scheme, a bus that
 * can't be opened; take() waits for the bus lock and takes it, so it hangs while a failed call
 * still holds the lock.
 */
class SpiBus extends ConnectorAdapter {

	static void breakDown() {
		ImplFactory.registerGCF("spi", new SpiBus());
	}

	static void take() {
		while (!ManageSPI.getSpi())
			Global.wait_spi();
	}

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		throw new IOException("SPI bus down");
	}
}
