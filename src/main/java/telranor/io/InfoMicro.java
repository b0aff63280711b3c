/*
 * Reads the firmware and boot release of a microcontroller over SPI and reports a fixed Java-side
 * version. getRelease and getBootRelease each spin until ManageSPI grants the shared SPI lock.
 * Each then sends a fixed command through Global.sendSpiData, up to five times, until a reply
 * passes both Global.verifyID and Global.verifyChecksum. It parses reply characters from index 9
 * onward and releases the lock before returning. A failed exchange yields "00.00".
 */
package telranor.io;

import com.cinterion.io.SpiConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InfoMicro {
	
	/**
	 * Closed, when not null, after an exchange throws IOException.
	 */
	InputStream inStream;
	OutputStream outStream;
	SpiConnection cc;
	
	private final static String VERSION = "02.19";
	private final static String FW_REV = "17050A02";
	private final static String BOOT_REV = "26050A02";
	
	
	
	public String getRelease() throws IOException {
		
		boolean cont, value;
		int repeat = 5;
		byte[] inBuf;
		String beta, release = "00.00";
		String test;
		
		try {
			// Spins until ManageSPI grants the shared lock; every exit below must call freeSpi or
			// later callers spin forever.
			while (!ManageSPI.getSpi()) {Global.wait_spi();}
			while (repeat != 0) {
				
				Global spi = new Global();
				test = spi.sendSpiData(FW_REV);
				inBuf = test.getBytes();
				
				// repeat counts the attempts left; setting it to 0 on success ends the loop.
				cont = Global.verifyID(test, "17");
				value = Global.verifyChecksum(test);
				
				if (value && cont) {
					// Reply characters 9 to 14 carry the version; for example "021933" gives
					// "02.19B".
					release =  ((char)inBuf[9] + "" + (char)inBuf[10] + "." + 
								(char)inBuf[11] + "" + (char)inBuf[12]);	
												
					beta = ((char)inBuf[13] + "" + (char)inBuf[14]);
					if (beta.equalsIgnoreCase("33")) 
						release = release + 'B'; // indicate that is a beta version
					
					repeat = 0;
				}
				else{
					// A reply failing either check resets the result, so five failures in a row
					// return "00.00".
					release = "00.00";
					repeat--;
				}
			} 
					
			ManageSPI.freeSpi();
			return release;
		}
		catch (IOException e) {
			e.printStackTrace();

			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
			return "00.00";
		}
	}
	
	
	
	public String getBootRelease() throws IOException {
		// These are the place values of four hex digits, so "0801" becomes 8*256+1 = 2049.
		final int EXP_3 = 4096, EXP_2 = 256, EXP_1 = 16, EXP_0 = 1;
		boolean cont, value;
		int repeat = 5, num = 0, rel_num = 0;
		byte[] inBuf;
		String release = "00.00";
		String test;
		
		try {
			while (!ManageSPI.getSpi()) {Global.wait_spi();}
			while (repeat != 0) {
				
				Global spi = new Global();
				test = spi.sendSpiData(BOOT_REV);
				inBuf = test.getBytes();
				
				cont = Global.verifyID(test, "26");		
				value = Global.verifyChecksum(test);
				
				if (value && cont) {
					
					// Ends the retry loop once this reply is accepted, even if parsing it then
					// fails.
					repeat = 0;
					
					// A non-hex char gives -1 and raises NumberFormatException, which ends like
					// a failed exchange, in "00.00".
					num = getHexValue((char)inBuf[9]);
					if (num == -1)
						throw new NumberFormatException("getBooRelease() - getHexValue");
					else rel_num = EXP_3 * num;
					
					num = getHexValue((char)inBuf[10]);
					if (num == -1)
						throw new NumberFormatException("getBooRelease() - getHexValue");
					else rel_num = rel_num + (EXP_2 * num);
					
					num = getHexValue((char)inBuf[11]);
					if (num == -1)
						throw new NumberFormatException("getBooRelease() - getHexValue");
					else rel_num = rel_num + (EXP_1 * num);
					
					num = getHexValue((char)inBuf[12]);
					if (num == -1)
						throw new NumberFormatException("getBooRelease() - getHexValue");
					else rel_num = rel_num + (EXP_0 * num);
					
					release = rel_num + "";
					// Pads short results so the substrings below have enough characters: "513"
					// becomes "00513", which formats as "00.05".
					if (release.length() < 4) {
						release = "00" + release;
					}
					
					try {
						// Uses the first digit as major and the next two as minor: 2049 gives
						// "02.04". A major other than 0 or 2 is replaced by "01.01", as with 5000,
						// which gives "05.00".
						release = "0" + release.substring(0, 1) + "." + release.substring(1, 3);
						if (!release.substring(0, 2).equals("02") && !release.substring(0, 2).equals("00")) {
							release = "01.01";
						}			
						
					} catch (IndexOutOfBoundsException e) {
						release = "00.00";
					}
				}
				else{
					release = "00.00";
					repeat--;
				}
			} 
			
			ManageSPI.freeSpi();
			return release;
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
			return "00.00";
		}
	}
	
	
	
	/**
	 * Returns the built-in constant with no SPI traffic.
	 */
	public String getJavaRelease() {		
		return VERSION;
	}
	
	
	/**
	 * Convert an HEX number from ASCII to int number
	 * @param car - Hex character to convert
	 * @return - integer number
	 */
	private int getHexValue(int car) {
		// Stays -1 for any code outside 0-9, A-F and a-f, which the callers treat as a parse
		// error.
		int res = -1;
		switch(car){
		case 48: { // 0
			res = 0;
			break;
			}
		case 49: { // 1
			res = 1;
			break;
			}
		case 50: { // 2
			res = 2;
			break;
			}
		case 51: { // 3
			res = 3;
			break;
			}
		case 52: { // 4
			res = 4;
			break;
			}
		case 53: { // 5
			res = 5;
			break;
			}
		case 54: { // 6
			res = 6;
			break;
			}
		case 55: { // 7
			res = 7;
			break;
			}
		case 56: { // 8
			res = 8;
			break;
			}
		case 57: { // 9
			res = 9;
			break;
			}
		case 65: { // A
			res = 10;
			break;
			}
		case 66: { // B
			res = 11;
			break;
			}
		case 67: { // C
			res = 12;
			break;
			}
		case 68: { // D
			res = 13;
			break;
			}
		case 69: { // E
			res = 14;
			break;
			}
		case 70: { // F
			res = 15;
			break;
			}
		case 97: { // a
			res = 10;
			break;
			}
		case 98: { // b
			res = 11;
			break;
			}
		case 99: { // c
			res = 12;
			break;
			}
		case 100: { // d
			res = 13;
			break;
			}
		case 101: { // e
			res = 14;
			break;
			}
		case 102: { // f
			res = 15;
			break;
			}
		}
		return res;
	}
}
