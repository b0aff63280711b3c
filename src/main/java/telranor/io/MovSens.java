package telranor.io;

import com.cinterion.io.SpiConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Background poller for the movement sensor. Each SPI method takes the ManageSPI flag and tries
 * its exchange up to five times, 30 ms apart.
 */
public class MovSens extends Thread {
	
	InputStream inStream;
	OutputStream outStream;
	SpiConnection cc;
	
	MovListener evento;
	/**
	 * goTask turns polling on in run(); movSensOn sets it and movSensOff clears it. evento must be
	 * set through addMovListener before polling starts, because run() calls it without checking
	 * listener.
	 */
	boolean goTask = false, listener = false;
	
	private final static String MOVON = "01050A02";
	private final static String MOVOFF = "02050A02";
	private final static String MOVTHR = "0305";
	private final static String MOVDATA = "04050A02";
	private final static String MOVSTATE = "20050A02";
	private final static String MOVTHVALUE = "21050A02";
	
	
	
	/**
	 * Construction of the MovSens class
	 */
	public MovSens() {
		try{
			// The thread starts here, before any listener is added, and idles until goTask is set.
			this.start();	
		}
		catch(IllegalThreadStateException e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Switch on the data retrieval from movement sensors
	 * @throws IOException when SPI communication fails
	 */
	public void movSensOn () throws IOException {
		
		// Sets goTask once a reply passes both checks, so run() starts polling. Throws IOException
		// when no reply passed both checks.
		int repeat = 5;
		boolean cont = false, value = false;
		String test;
		
		try {
			while (!ManageSPI.getSpi()) {Global.wait_spi();}
			while (repeat != 0) {
				
				Global spi = new Global();
				test = spi.sendSpiData(MOVON);
				
				value = Global.verifyChecksum(test);
				cont = Global.verifyID(test, "01");
				
				if (value && cont) {
					repeat = 0;
					if (!goTask) {
						goTask = true;
					}
				}
				else{
					repeat--;
					try {
						Thread.sleep(30);
					} catch (InterruptedException e){}
				}
			}
			ManageSPI.freeSpi();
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
		}
		catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		
		if (!value || !cont) {throw new IOException();}
	}
	
	
	/**
	 * Switch off the data retrieval from movement sensors
	 * @throws IOException when SPI communication fails
	 */
	public void movSensOff () throws IOException {
		
		// Clears goTask on an acknowledged reply, which stops polling in run().
		int repeat = 5;
		boolean cont = false, value = false;
		String test;
		
		try {
			while (!ManageSPI.getSpi()) {Global.wait_spi();}
			while (repeat != 0) {
				
				Global spi = new Global();
				test = spi.sendSpiData(MOVOFF);
				
				value = Global.verifyChecksum(test);
				cont = Global.verifyID(test, "02");
				
				if (value && cont) {
					repeat = 0;
					if (goTask) {
						goTask = false;
					}
				}
				else{
					repeat--;
					try {
						Thread.sleep(30);
					} catch (InterruptedException e){}
				}
			}
			ManageSPI.freeSpi();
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
		}
		catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		
		if (!value || !cont) {throw new IOException();}		
	}
	
	/**
	 * Set the threshold value to be compare for the movement sense detection
	 * @param Value - threshold (accepted between 1 and 125)
	 * @throws IOException - when SPI communication fails or the threshold
	 * is out of range
	 * @throws NumberFormatException - declared for an out of range threshold
	 */
	public void setMovSens (int Value) throws IOException, NumberFormatException {
		
		// Within 1-125 the sent value is Value + 2, which is 3-127 and always two lowercase hex
		// digits. For example, 100 gives 102, then "66", then "03056602".
		int tempValue, repeat = 5;
		boolean cont = false, value = false;
		String DataValue = "", data, test;
		
		try {
			while (!ManageSPI.getSpi()) {Global.wait_spi();}
			while (repeat != 0) {				
				
				tempValue = Value;
				data = MOVTHR;
				
				// threshold out of range
				if (tempValue < 1 || tempValue > 125) {
					data = "";
				}
				
				else {	
					tempValue += 2; // "02" to avoid confusion with discrimination bytes
					DataValue = Integer.toHexString(tempValue);
		
					// keep only the last 2 hex digits
					if (DataValue.length() < 2) {
						DataValue = "0" + DataValue;
					}
					else {
						DataValue = DataValue.substring(DataValue.length() - 2);
					}
					data = data + DataValue + "02";
				}
				
				if (data.equals("")) {
					// This is caught below, so an out-of-range threshold reaches the caller as
					// IOException, because value is still false.
					throw new NumberFormatException("\r\nsetMovSens - parameter not valid");
				}
				else {
					Global spi = new Global();
					test = spi.sendSpiData(data);
					
					value = Global.verifyChecksum(test);
					cont = Global.verifyID(test, "03");
					
					if (value && cont) {repeat = 0;}
					else{
						repeat--;
						try {
							Thread.sleep(30);
						} catch (InterruptedException e){}
					}
				}				
			}
			ManageSPI.freeSpi();
		}
		catch (IOException e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		if (!value || !cont) {throw new IOException();}
	}
	
		
	/**
	 * Private method to retrieve data from Movement sensors
	 * @return - int value indicating the global movement detected
	 * @throws IOException - when SPI communication fails
	 * @throws NumberFormatException - Problem on ASCII to int conversion
	 */
	private int getMovSens() throws IOException, NumberFormatException {

		// Reads reply chars 9-10 as one hex byte. A value of 64 or more is returned as is,
		// anything lower as 0: "4A" gives 74, while "3F" gives 63 and returns 0. Exhausted retries
		// and parse errors both end in IOException.
		int val = 0, valMov = 0, repeat = 5, num;
		boolean cont, value = false;
		byte[] inBuf;
		String test;
		
		try {
			while (!ManageSPI.getSpi()) {Global.wait_spi();}
			while (repeat != 0) {
				
				Global spi = new Global();
				test = spi.sendSpiData(MOVDATA);
				inBuf = test.getBytes();
				
				value = Global.verifyChecksum(test);
				cont = Global.verifyID(test, "04");
				
				if (value && cont) {
					
					repeat = 0;					
					
					num = getHexValue((char)inBuf[9]);
					if (num == -1)
						throw new NumberFormatException("getBad() - getHexValue");
					else val = 16 * num;
					
					num = getHexValue((char)inBuf[10]);
					if (num == -1)
						throw new NumberFormatException("getBad() - getHexValue");
					else val = val + num;
					
					if (val >= 64) {  // bit setted
						valMov = val;
					}
					else{			// bit cleared
						valMov = 0;
					}
					
					// The flag is freed here because this return skips the release after the loop.
					ManageSPI.freeSpi();
					return valMov;
				}
				else{
					repeat--;
					try {
						Thread.sleep(30);
					} catch (InterruptedException e){}
				}
			}
			throw new NumberFormatException("getMovSens() - SPI 5 recall");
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
		}
		catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		catch (Exception e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		throw new IOException();
	}
	
	
	/**
	 * Public method to retrieve data from Movement sensors
	 * @return - int value indicating the presence (value == 1) or absence
	 * (value == 0) of movement detected
	 * @throws IOException - when SPI communication fails
	 * @throws NumberFormatException - Problem on ASCII to int conversion
	 * @throws Exception - When an unknown exception is raised
	 */
	public int getMovSensValue() throws IOException, NumberFormatException, Exception {
		
		// Collapses the reading to 0 or 1; every failure becomes IOException.
		int value;
		
		try {
			value = getMovSens();
			if (value == 0) return 0;
			else return 1;
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		throw new IOException();
	}
	
	
	/**
	 * Get the state of movement sensor
	 * @return - true (state greater than 0) / false (state 0) 
	 * @throws IOException - when SPI communication fails
	 * @throws NumberFormatException - Problem on ASCII to int conversion
	 */
	public boolean getMovSensState() throws IOException, NumberFormatException {

		int valMov = 0, repeat = 5;
		boolean cont, value = false;
		byte[] inBuf;
		String test, digitPair;
		
		try {
			while (!ManageSPI.getSpi()) {Global.wait_spi();}
			while (repeat != 0) {
				
				Global spi = new Global();
				test = spi.sendSpiData(MOVSTATE);
				inBuf = test.getBytes();
				
				value = Global.verifyChecksum(test);
				cont = Global.verifyID(test, "20");
				
				if (value && cont) {
						// Parsed as decimal, not hex. "05" gives true, and a pair holding a hex
						// letter fails the parse and counts as a retry.
						digitPair =  ((char)inBuf[9] + "" + (char)inBuf[10]);			
						try {
							valMov = Integer.parseInt(digitPair);
							repeat = 0;
							ManageSPI.freeSpi();
							if (valMov > 0) {
								return true;
							}
							else {
								return false;
							}
						}
						catch (NumberFormatException e) {
							e.printStackTrace();
							repeat--;
							try {
								Thread.sleep(30);
							} catch (InterruptedException ex){}
						}
						
				}
				else{
					repeat--;
					try {
						Thread.sleep(30);
					} catch (InterruptedException e){}
				}
			}
			ManageSPI.freeSpi();
			// This is caught by the generic handler below, which frees the flag again and ends in
			// IOException. Freeing twice just leaves the flag free.
			throw new NumberFormatException("getMovSensState - 5 SPI recall") ;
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
		}
		catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		catch (Exception e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		throw new IOException();
	}
	
	
	/**
	 * Get the value of threshold for movement sensors
	 * @return - threshold value
	 * @throws IOException - when SPI communication fails or the value
	 * cannot be converted
	 */
	public int getMovthValue() throws IOException {

		int valMov = 0, repeat = 5;
		boolean cont, value = false;
		byte[] inBuf;
		String test, digitPair;
		
		try {
			while (!ManageSPI.getSpi()) {Global.wait_spi();}
			while (repeat != 0) {
				
				Global spi = new Global();
				test = spi.sendSpiData(MOVTHVALUE);
				inBuf = test.getBytes();
				
				value = Global.verifyChecksum(test);
				cont = Global.verifyID(test, "21");
				
				if (value && cont) {
						digitPair =  ((char)inBuf[9] + "" + (char)inBuf[10]);			
						try {
							// Decimal parse again. Unlike getMovSensState, a parse failure here
							// stops retrying at once and ends in IOException.
							valMov = Integer.parseInt(digitPair);
							repeat = 0;
							ManageSPI.freeSpi();
							return valMov;										
						}	
						catch (NumberFormatException e) {
							repeat = 0;
						}						
				}
				else{
					repeat--;
					try {
						Thread.sleep(30);
					} catch (InterruptedException e){}
				}
			}
			ManageSPI.freeSpi();
			throw new NumberFormatException("getMovthValue - 5 SPI recall") ;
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
		}
		catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		catch (Exception e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		throw new IOException();
	}
	
	
	/**
	 * Get the threashold setted by the "setMovSens" method
	 * @return - int value which represent threashold
	 * @throws IOException - when SPI communication fails or on a problem
	 * on ASCII to int conversion raised by the getHexValue method
	 */
	public int getBad() throws IOException {
		
		// Sends the same command as getMovthValue but reads chars 7-8 as a hex byte. For example,
		// "1E" gives 30.
		int valMov = 0, repeat = 5, num;
		boolean cont, value = false;
		byte[] inBuf;
		String test;
		
		try {
			while (!ManageSPI.getSpi()) {Global.wait_spi();}
			while (repeat != 0) {
				
				Global spi = new Global();
				test = spi.sendSpiData(MOVTHVALUE);
				inBuf = test.getBytes();
				
				value = Global.verifyChecksum(test);
				cont = Global.verifyID(test, "21");
				
				if (value && cont) {
					repeat = 0;
					
					num = getHexValue((char)inBuf[7]);
					if (num == -1)
						throw new NumberFormatException("getBad() - getHexValue");
					else valMov = 16 * num;
					
					num = getHexValue((char)inBuf[8]);
					if (num == -1)
						throw new NumberFormatException("getBad() - getHexValue");
					else valMov = valMov + num;
					
					ManageSPI.freeSpi();
					return valMov;
				}
				else{
					repeat--;
					try {
						Thread.sleep(30);
					} catch (InterruptedException e){}
				}
			}
			throw new NumberFormatException("getBad() - getHexValue");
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
		}
		catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		catch (Exception e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		throw new IOException();
	}
	
	
	/**
	 * Add a listener for the movement sensors event
	 */
	public void addMovListener (MovListener name) {
		listener = true;
		evento = name;
	}
	
	
	public void run() {		
				
		// Starting at -1 makes the first successful poll always raise an event, whether it reads 0
		// or a positive value.
		int state, pre_state = -1;
		
		while (true) {
			try {
				if (goTask) try {
					
					sleep(5 * 1000); // 5 seconds of delay for poll the sensor status
					state = getMovSens();	

					// Events fire only on a change between zero and non-zero. A new positive value
					// after a positive one raises nothing.
					if (state == 0 && pre_state != 0)
						evento.movSensEvent("^MOVE: 0\r\n");
					else if (state > 0 && pre_state <= 0) 
						evento.movSensEvent("^MOVE: 1\r\n");
										
					pre_state = state;

				} catch (InterruptedException e) {
					e.printStackTrace();
					
				} catch (IOException e) {
					// A failed poll leaves pre_state untouched, so the next good reading is
					// compared with the last good one.
					e.printStackTrace();
				}
				else try {
					// Sleeps two milliseconds while disabled, so the loop does not spin hard while
					// waiting for goTask.
					sleep(2);
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			} 
			catch (NullPointerException e) {
				e.printStackTrace();
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
			}		
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Convert an HEX number from ASCII to int number
	 * @param car - Hex character to convert
	 * @return - integer number
	 */
	private int getHexValue(int car) {
		// Same mapping as InfoMicro.getHexValue: one ASCII hex digit of either case maps to 0-15,
		// anything else to -1.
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
