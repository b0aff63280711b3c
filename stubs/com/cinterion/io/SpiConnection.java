/*
 * Stand-in of the Cinterion module's SPI connection type, which no registry serves: what
 * Connector.open("spi:...") returns. The library only opens its streams and closes it.
 */
package com.cinterion.io;

import javax.microedition.io.StreamConnection;

public interface SpiConnection extends StreamConnection {
}
