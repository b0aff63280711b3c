/*
 * Polls the RF signal level over the shared SPI bus on its own thread and reports changes to one
 * listener. The constructor starts the thread at once. Every two seconds run() calls
 * getRFSignal(), which takes the ManageSPI lock, retries the RFDATA exchange up to five times and
 * parses a two-digit decimal level. run() then fires "^RF: 0" when the level falls to zero and
 * "^RF: 1" when it rises above zero.
 */
package telranor.io;

import com.cinterion.io.SpiConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RF extends Thread{
	
	// Global parameters
	InputStream inStream;
	OutputStream outStream;
	SpiConnection cc;
	/**
	 * Receives the transition events; set by addRFListener.
	 */
	RFListener evento;
	
	boolean goTask=false;	
	boolean listener = false;
		
	// Global constants
	private static final String RFDATA = "40050A02";
	
	
	/*
	 *  Starts the RF polling thread
	 * 
	 */
	public RF(){
		goTask=true;		
		// Polling begins here, before addRFListener can supply a listener.
		this.start();	
	}

	/**
	 * @return the level RF signal
	 * @throws IOException when the exchange fails or no reply passes its checks
	 */
	public int getRFSignal() throws IOException{
		int valRF = 0;
		int repeat = 5;
		boolean value = false, cont = false;
		try {
			while (!ManageSPI.getSpi())
				Global.wait_spi();
			
			while (repeat != 0) {
				// Request RF data and convert to string
				Global spi = new Global();
				String test = spi.sendSpiData(RFDATA);
				byte[] inBuf = test.getBytes();
				value = Global.verifyChecksum(test);
				cont = Global.verifyID(test, "40");
				if (value&&cont) {
					repeat=0;
					// Bytes 9 and 10 are read as decimal digits; for example, "07" gives a level
					// of 7.
					String s =  new StringBuffer().append((char) (inBuf[9])).append((char) (inBuf[10]))
							.toString();
					try {
						// If a parse fails, the loop ends with both checks passed, so the method
						// returns whatever valRF held: 0, or the digit from byte 1.
						valRF = Integer.parseInt(new StringBuffer().append((char) (inBuf[1])).toString());
						valRF = Integer.parseInt(s);
					} catch (NumberFormatException e) {
						break;
					}
					repeat = 0;
					break;
				}
				repeat--;
			}
			// These flags hold only the last attempt's result.
			if (!value || !cont)
				throw new IOException("RF - 5 SPI recall");
			ManageSPI.freeSpi();
			return valRF;
		} catch (IOException e) {
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
		}catch (Exception e) {
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
		}
		throw new IOException();
	}
	
	public void addRFListener(RFListener name){
		listener = true;
		evento = name;
	}
	
	public void run () {
		int state=0;
		// Starting at -1 makes the first reading fire an event, whether it is 0 or above 0.
		int pre_state=-1;
		while (true) {
			if(goTask){				
				try {
					Thread.sleep(2000);
					state = getRFSignal();					
					// Events are edge-triggered, so repeated readings of the same state report
					// nothing.
					if(state==0&&pre_state!=0){
						evento.RFEvent("^RF: 0\r\n");					
					}else{
						if(state>0&&pre_state<=0){
							evento.RFEvent("^RF: 1\r\n");							
						}				
					}					
					pre_state = state;
				} catch (InterruptedException | IOException e) {					
				} catch (Exception e) {
				}
			}			
		}
	}
}
