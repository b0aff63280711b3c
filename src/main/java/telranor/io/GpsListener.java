/*
 * Receives each "$CH," line built by the reading thread in Gps.
 */
package telranor.io;

public interface GpsListener
{
	public void getGpsMessage(String message);
}
