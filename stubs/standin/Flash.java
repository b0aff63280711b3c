/*
 * Stand-in of the module's flash, which can't be had here. install() registers it for the "file"
 * scheme: "file:///a:/NAME" is the file NAME in the folder that the system property flash.dir
 * names, by default "flash" under the working directory.
 */
package standin;

import com.cinterion.io.file.FileConnection;

import java.io.File;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public class Flash extends ConnectorAdapter {

	private static final String ROOT = "file:///a:/";

	public static void install() {
		ImplFactory.registerGCF("file", new Flash());
	}

	public Connection open(String name, int mode, boolean timeouts) {
		final File file = new File(System.getProperty("flash.dir", "flash"), name.substring(ROOT.length()));
		return new FileConnection() {
			public boolean exists() {
				return file.exists();
			}

			public void close() {
			}
		};
	}
}
