/*
 * Sends power commands and voltage and key reads to a device over a shared SPI link. Each public
 * method spins on ManageSPI.getSpi() until it holds the bus, sends a fixed command string through
 * a new Global, retries up to five times until the reply passes its checks, and calls
 * ManageSPI.freeSpi() before returning. getVIN truncates getDoubleVIN, and getHexValue turns reply
 * characters into digit values.
 */
package telranor.io;

import com.cinterion.io.SpiConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PowerManager {

	// Global parameters
	InputStream inStream;
	/**
	 * In the shown code these handles are only closed, in the IOException handlers, and only when
	 * non-null.
	 */
	OutputStream outStream;
	SpiConnection cc;		

	// Global constants

	private static final String REBOOT = "05050A02";
	private static final String PWRDOWN = "19050A02";
	private static final String READ_VIN = "24050A02";
	private static final String RESET_KEY = "25050A02";

	/*
	 * Function: - Force reboot on SPI - Returns: int 1 - Reboot forced 0 - SPI
	 * Error
	 * 
	 * */
	public int setReboot() throws IOException {
		boolean success = false;
		int repeat = 5;		
		try {
			// Busy-waits for the bus lock; every path that returns normally must call
			// ManageSPI.freeSpi(), or the other methods here keep looping on getSpi().
			while (!ManageSPI.getSpi())
				Global.wait_spi();

			// Up to five exchanges, with no pause between them; if no reply contains the
			// acknowledgement, the method returns 0.
			while (repeat != 0) {
				// Send reboot command
				Global spi = new Global();
				String test = spi.sendSpiData(REBOOT);
				// Drops the first three characters before the search; a reply shorter than three
				// characters makes substring throw, and that exception is not caught here.
				test=test.substring(3);
				if(test.indexOf("050801111101") >= 0){
					success = true;
					break;
				}
				repeat--;
			}
			// The lock is released before the five-second wait, so the bus is not held while the
			// device reboots.
			ManageSPI.freeSpi();
			if(success){
				// Wait 5 seconds
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return 1;
			}else{
				return 0;
			}			
		} catch (IOException e) {
			// On an SPI failure the handles are closed and the lock freed, and the method falls
			// through to return 0; an exception from close() propagates instead.
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
		} 
		return 0;
	}

	/*
	 * Function: Force power down on SPI Returns: - 1 command acknowledged
	 * - 0 no acknowledgement or SPI Error
	 */
	public int setLowPwrMode() throws IOException {
		boolean success = false;
		int repeat = 5;		
		try {
			while (!ManageSPI.getSpi())
				Global.wait_spi();
			while (repeat != 0) {
				// Send power down command
				Global spi = new Global();
				String test = spi.sendSpiData(PWRDOWN);
				test=test.substring(3);

				// Same acknowledgement test as setReboot, but with no wait after success.
				if(test.indexOf("190801014001") >= 0){
					success=true;
					break;
				}
				repeat--;
			}
			ManageSPI.freeSpi();
			if(success){
				return 1;
			}else{
				return 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();		
		} 
		return 0;
	}

	/*
	 * @return the double VIN. If the VIN is less than the minimum, then it
	 * returns zero
	 */
	public double getDoubleVIN() throws IOException {
		double valVIN = 0;
		int val=0;
		int repeat = 5;
		try {
			while (!ManageSPI.getSpi())
				Global.wait_spi();			
			while (repeat != 0) {
				// Send read VIN command
				Global spi = new Global();
				String test = spi.sendSpiData(READ_VIN);
				// Bytes 9 to 12 of the reply are four hexadecimal digit characters, most
				// significant first.
				byte[] inBuf = test.getBytes();
				boolean cont = Global.verifyID(test, "24");
				boolean value = Global.verifyChecksum(test);				
				if (value&&cont) {
					repeat=0;
					// Example: the characters "0ABC" give 0*4096 + 10*256 + 11*16 + 12 = 2748, and
					// then 43.16*2748/4096 ≈ 28.96.
					int num=getHexValue(inBuf[9]);
					if(num==-1){throw new NumberFormatException("Error Format VIN Value");}
					val=num*16*16*16;
					num=getHexValue(inBuf[10]);
					if(num==-1){throw new NumberFormatException("Error Format VIN Value");}
					val+=num*16*16;
					num=getHexValue(inBuf[11]);
					if(num==-1){throw new NumberFormatException("Error Format VIN Value");}
					val+=num*16;
					num=getHexValue(inBuf[12]);
					if(num==-1){throw new NumberFormatException("Error Format VIN Value");}
					val+=num;
					
					// Readings below 0x02EE (750) report 0; at exactly 750 the result is
					// 43.16*750/4096 ≈ 7.90.
					if(val>=0x02EE){
						valVIN = (43.16*val)/4096;			
					}else{
						valVIN=0;
					}
					ManageSPI.freeSpi();
					return valVIN;
				}
				repeat--;
				try {
					// 30 ms pause before the next attempt, used only when a reply fails its ID or
					// checksum test.
					Thread.sleep(30);
				} catch (InterruptedException e) {
				}				
			}
			// After five rejected replies this exception is caught below and ends as an
			// IOException.
			throw new NumberFormatException("getVIN() - SPI 5 recall");
		} catch (IOException e) {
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
		}catch (Exception e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		// Every caught failure reaches this bare IOException, so callers cannot tell a bad reply
		// from a bus error.
		throw new IOException();
	}

	public int getVIN() throws IOException {
		// Truncates toward zero, so 28.96 volts becomes 28.
		return (int)getDoubleVIN();
	}
    /*
     * @return 1 if the key is activated, otherwise 0
     */
	public int getLowKey() throws IOException, NumberFormatException {
		int valKey = 0;
		int repeat = 5;
		boolean value=false;
		try {
			while (!ManageSPI.getSpi())
				Global.wait_spi();
			while (repeat != 0) {
				// Send Reset for key
				Global spi = new Global();
				String test = spi.sendSpiData(RESET_KEY);
				byte[] inBuf = test.getBytes();
				value = Global.verifyChecksum(test);
				boolean cont = Global.verifyID(test, "25");
				if (value&&cont) {
					repeat = 0;
					// Only byte 10 is read: any digit 1 to F gives 1, while '0' or a non-hex byte
					// (-1) gives 0.
					int num=getHexValue(inBuf[10]);
					if(num>0){
						valKey=1;
					}else{
						valKey=0;
					}
					ManageSPI.freeSpi();
					return valKey;
				}
				repeat--;
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {					
				}
			}
			throw new NumberFormatException("SPI 5 recall");
		} catch (IOException e) {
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
		}catch (Exception e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		throw new IOException();
	}
	
	/**
	 * Maps an ASCII hex digit code, upper or lower case, to 0–15; any other byte returns -1.
	 */
	private int getHexValue(int car){
		int res=-1;
		switch(car){
		case 0x30: res=0;break;
		case 0x31: res=1;break;
		case 0x32: res=2;break;
		case 0x33: res=3;break;
		case 0x34: res=4;break;
		case 0x35: res=5;break;
		case 0x36: res=6;break;
		case 0x37: res=7;break;
		case 0x38: res=8;break;
		case 0x39: res=9;break;
		case 0x41: res=10;break;
		case 0x42: res=11;break;
		case 0x43: res=12;break;
		case 0x44: res=13;break;
		case 0x45: res=14;break;
		case 0x46: res=15;break;
		case 0x61: res=10;break;
		case 0x62: res=11;break;
		case 0x63: res=12;break;
		case 0x64: res=13;break;
		case 0x65: res=14;break;
		case 0x66: res=15;break;
		default:
			break;		
		}
		return res;
	}

}
