/*
 * Switches the board's LED on or off over the shared SPI bus by sending one fixed command and
 * checking that the reply carries the matching ID and a valid checksum.
 */
package telranor.io;

import com.cinterion.io.SpiConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UserLed {

	InputStream inStream; // Input Stream.
	OutputStream outStream; // Output Stream.
	SpiConnection cc; // Spi Connection. 
	
	private static final String LEDON = "10050A02"; // Accende il Led della scheda.
	private static final String LEDOFF = "11050A02"; // Spegne il led della scheda.
	
	/**
	 * Tries up to five times with no pause, then returns normally whether or not a verified reply
	 * came back; only an IOException from the exchange reports failure, and the bus is freed
	 * first.
	 */
	public void setLed(boolean x) throws IOException{
		
		int repeat = 5; // Macchina a stati.
		
		try {
			while(!ManageSPI.getSpi())
			{
				Global.wait_spi();
			}
			
			
			while(true)	{
				// ----------------- STATI -----------------
				if(repeat == 0){
					// ----------------- STATO 2 -----------------------
					ManageSPI.freeSpi();
					return;
					// ------------------------------------------------		
				}
				// -----------------------------------------
	
				String data;
				
				if(x)
					data = LEDON;
				else 
					data = LEDOFF;
				Global spi = new Global();
				String test = spi.sendSpiData(data);
				
				boolean cont;
				// The expected ID is the first two characters of the command that was sent.
				if(x) cont = Global.verifyID(test, "10");
				else cont = Global.verifyID(test, "11");
				
				boolean ver = Global.verifyChecksum(test);
				if(ver && cont){
					// ----------------- STATO 2 -------------------------------------
					repeat = 0;
					// ---------------------------------------------------------------
				} 
				else{
					// ----------------- STATO 1 --------------
					repeat--;
					// ----------------------------------------
				}
			}
		}catch (IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
			throw new IOException();
		}
	}
}
