/*
 * Receives movement event text such as "^MOVE: 1" from a sensor polling thread.
 */
package telranor.io;

public interface MovListener {
	public void movSensEvent (String str);
}
