/*
 * Reads an acceleration counter and three signed axis readings from a device over SPI. Each public
 * method spins on ManageSPI.getSpi() until it holds the bus, then sends a fixed command through
 * Global.sendSpiData. A reply is accepted only when Global.verifyID and Global.verifyChecksum both
 * pass, and each method makes up to five attempts. The payload is the four characters at reply
 * positions 9 to 12; the axis methods parse them with getHexValue as a 16-bit two's-complement
 * number and scale it by 1/16. Each method releases the bus with ManageSPI.freeSpi() before
 * returning or throwing IOException.
 */
package telranor.io;

import com.cinterion.io.SpiConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Accelerometer {
	
	/**
	 * Closed by the IOException handlers below when non-null, before the bus is released.
	 */
	InputStream inStream;
	OutputStream outStream;
	SpiConnection cc; 		
	
	/**
	 * In each command the first two hex characters are the ID that the reply must echo; each
	 * method passes that same ID to Global.verifyID.
	 */
	private static final String ACC_DATA = 	"60" + "05" + "0A" + "02";
	private static final String XDATA 	 = 	"71" + "05" + "0A" + "02";
	private static final String YDATA 	 = 	"72" + "05" + "0A" + "02";
	private static final String ZDATA 	 = 	"73" + "05" + "0A" + "02"; 
	
	/**
	 * Returns the four raw characters of a valid reply, unparsed, or "0" when none of the five
	 * attempts passes both checks. Failed attempts are retried at once, without the 30 ms pause
	 * the axis methods use.
	 */
	public String getAccelerationCounter() throws IOException {
		String counter = "0";
		int repeat = 5;
		try {
			while(!ManageSPI.getSpi()) {
					Global.wait_spi();
			}
			
			while(repeat != 0) {
				Global spi = new Global();
				
				String test = spi.sendSpiData(ACC_DATA);
				// Reply positions 9 to 12 are read from the default-encoded bytes; a reply shorter
				// than 13 characters throws ArrayIndexOutOfBoundsException.
				byte[] inBuf=test.getBytes();
				boolean cont = Global.verifyID(test, "60");
				boolean value = Global.verifyChecksum(test);
				
				if(value&&cont) {
					
					counter = new StringBuffer().append((char)inBuf[9]).
											     append((char)inBuf[10]).
											     append((char)inBuf[11]).
											     append((char)inBuf[12]).toString();
					
					// Setting repeat to 0 ends the loop after the first valid reply.
					repeat = 0;
				} else {
					repeat--;
				}
				
			}
				
			ManageSPI.freeSpi();
			return counter;
	
		} catch(IOException e) {
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
			// A fresh IOException without message or cause is thrown after the cleanup.
			throw new IOException();
			
		}
	}

	/**
	 * Returns the X reading in units of 1/16 of the raw 16-bit value. When all five attempts fail,
	 * the NumberFormatException thrown below is caught by this same try, so callers receive
	 * IOException; every handler releases the bus first.
	 */
	public int getX() throws IOException, NumberFormatException {
		int val = 0;
		int valMov = 0;
		int repeat = 5;
		boolean value = false;
		
		try {
			while(!ManageSPI.getSpi()) {
				Global.wait_spi();
			}
			
			while(repeat != 0) {
				Global spi = new Global();
				
				String test = spi.sendSpiData(XDATA);
				byte[] inBuf=test.getBytes();
				value = Global.verifyChecksum(test);
				boolean cont = Global.verifyID(test, "71");
				
				if(value&&cont) {
					
					repeat = 0;
					
					// The four hex characters are weighted 4096, 256, 16 and 1. Example: "0100"
					// gives 256, and 256/16 = 16.
					int num = getHexValue((char)inBuf[9]);
					val = num*4096;
					
					num = getHexValue((char)inBuf[10]);
					val = val + num*256;
					
					num = getHexValue((char)inBuf[11]);
					val = val + num*16;
					
					num = getHexValue((char)inBuf[12]);
					val = val + num;
					
					/* Per l'Accelerometro */
					if(val>=0 && val<=32767)
						valMov = val/16;
					else {
						// Values above 32767 are negative in 16 bits: inverting and masking gives
						// the magnitude minus one. Example: "FFF0" gives 65520, ~65520 & 0xFFFF =
						// 15, and -((15+1)/16) = -1.
						val = val ^ 0xffffffff;
						val = val & 0x0000FFFF;
						valMov = - ((val+1) / 16);
					}
					
					// The bus is released here because the return skips the handlers below.
					ManageSPI.freeSpi();
					return valMov;
				} else {
					
					repeat--;
					
					try {
						// Waits 30 ms before the next attempt; an interrupt only shortens the
						// wait.
						Thread.sleep(30);
					}
					catch (InterruptedException e) {}
				}
			}
			throw new NumberFormatException("getX() - SPI 5 recall");

						
		} catch(IOException e) {
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
	
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		} catch (NumberFormatException e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		} catch (Exception e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		// Every caught failure, including five failed attempts, ends in this IOException.
		throw new IOException();
	}

	/**
	 * Same protocol and decoding as getX, with YDATA and reply ID "72".
	 */
	public int getY() throws IOException, NumberFormatException {
		int val = 0;
		int valMov = 0;
		int repeat = 5;
		boolean value = false;
		
		try {
			while(!ManageSPI.getSpi()) {
					Global.wait_spi();
			}
			while(repeat != 0) {
				Global spi = new Global();
				
				String test = spi.sendSpiData(YDATA);
				byte[] inBuf=test.getBytes();
				value = Global.verifyChecksum(test);
				boolean cont = Global.verifyID(test, "72");
				
				if(value&&cont) {
					
					repeat = 0;
					
					int num = getHexValue((char)inBuf[9]);
					val = num*4096;
					
					num = getHexValue((char)inBuf[10]);
					val = val + num*256;
					
					num = getHexValue((char)inBuf[11]);
					val = val + num*16;
					
					num = getHexValue((char)inBuf[12]);
					val = val + num;
					
					/* Per l'Accelerometro */
					if(val>=0 && val<=32767)
						valMov = val/16;
					else {
						val = val ^ 0xffffffff;
						val = val & 0x0000FFFF;
						valMov = - ((val+1) / 16);
					}
					
					ManageSPI.freeSpi();
					return valMov;
				} else {
					
					repeat--;
					
					try {
						Thread.sleep(30);
					}
					catch (InterruptedException e) {}
				}
			}
			
			throw new NumberFormatException("getY() - SPI 5 recall");

		} catch(IOException e) {
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
		
		} catch (IndexOutOfBoundsException e) {	
			e.printStackTrace();
			ManageSPI.freeSpi();
		} catch (NumberFormatException e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		} catch (Exception e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		throw new IOException();
	}

	/**
	 * Same protocol and decoding as getX, with ZDATA and reply ID "73".
	 */
	public int getZ() throws IOException, NumberFormatException {
		int val = 0;
		int valMov = 0;
		int repeat = 5;
		boolean value = false;
		
		try {
			while(!ManageSPI.getSpi()) {
					Global.wait_spi();
			}
			while(repeat != 0) {
				Global spi = new Global();
				
				String test = spi.sendSpiData(ZDATA);
				byte[] inBuf=test.getBytes();
				value = Global.verifyChecksum(test);
				boolean cont = Global.verifyID(test, "73");
				
				if(value&&cont) {
					
					repeat = 0;
					
					int num = getHexValue((char)inBuf[9]);
					val = num*4096;
					
					num = getHexValue((char)inBuf[10]);
					val = val + num*256;
					
					num = getHexValue((char)inBuf[11]);
					val = val + num*16;
					
					num = getHexValue((char)inBuf[12]);
					val = val + num;
					
					/* Per l'Accelerometro */
					if(val>=0 && val<=32767)
						valMov = val/16;
					else {
						val = val ^ 0xffffffff;
						val = val & 0x0000FFFF;
						valMov = - ((val+1) / 16);
					}
					
					ManageSPI.freeSpi();
					return valMov;
				} else {
					
					repeat--;
					
					try {
						Thread.sleep(30);
					}
					catch (InterruptedException e) {}
				}
			}
			throw new NumberFormatException("getZ() - SPI 5 recall");		
			
		} catch(IOException e) {
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
			
		} catch (IndexOutOfBoundsException e) {	
			e.printStackTrace();
			ManageSPI.freeSpi();
		} catch (NumberFormatException e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		} catch (Exception e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		throw new IOException();
	}
	
	/**
	 * Maps the ASCII codes of '0'-'9', 'A'-'F' and 'a'-'f' to 0 to 15, and any other code to -1.
	 */
	private int getHexValue(int car) {
		int res = -1;
		
		switch(car) {
			case 0x30:
				res = 0;
				break;
				
			case 0x31:
				res = 1;
				break;
				
			case 0x32:
				res = 2;
				break;
				
			case 0x33:
				res = 3;
				break;
				
			case 0x34:
				res = 4;
				break;
				
			case 0x35:
				res = 5;
				break;
				
			case 0x36:
				res = 6;
				break;
				
			case 0x37:
				res = 7;
				break;
				
			case 0x38:
				res = 8;
				break;
				
			case 0x39:
				res = 9;
				break;
				
			case 0x41:
			case 0x61:
				res = 10;
				break;
				
			case 0x42:
			case 0x62:
				res = 11;
				break;
				
			case 0x43:
			case 0x63:
				res = 12;
				break;
				
			case 0x44:
			case 0x64:
				res = 13;
				break;
				
			case 0x45:
			case 0x65:
				res = 14;
				break;
				
			case 0x46:
			case 0x66:
				res = 15;
				break;
		}
		return res;
	}

}
