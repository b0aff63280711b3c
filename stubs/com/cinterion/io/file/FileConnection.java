/*
 * Stand-in of the Cinterion module's file connection type, which no registry serves: what
 * Connector.open("file:///a:/...") returns. The library only asks whether the file exists.
 */
package com.cinterion.io.file;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface FileConnection extends Connection {

	public boolean exists() throws IOException;
}
