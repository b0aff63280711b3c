/*
 * Callback for RF state changes, receiving lines like "^RF: 1\r\n".
 */
package telranor.io;

public interface RFListener {
	
	public void RFEvent(String data);

}
