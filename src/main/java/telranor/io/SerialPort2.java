/*
 * Drives a serial port that sits behind an SPI link by sending ASCII-hex command frames and
 * checking each reply's ID and checksum. Every public operation first spins on ManageSPI.getSpi(),
 * calling Global.wait_spi() between tries. It then retries its exchange a fixed number of times
 * and releases the bus with ManageSPI.freeSpi(). The openPort flag sets the call order: confPort()
 * works only while it is false, open() sets it, available() and read() require it, close() clears
 * it, and write() and writeString() never consult it. Only read() opens its own SPI connection
 * into the shared stream fields; the other methods go through Global.sendSpiData().
 */
package telranor.io;

import com.cinterion.io.SpiConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

public class SerialPort2 {
	
	/**
	 * The stream and connection fields are assigned only in read(), once per attempt; the
	 * IOException handlers of every method except confPort() close whatever they hold.
	 */
	InputStream inStream; // Input Stream.
	OutputStream outStream; // Output Stream.
	SpiConnection cc; // Spi Connection.
	/**
	 * Overwritten with the raw reply in available() and with a length-and-payload summary in
	 * read(); nothing in this class reads it.
	 */
	String debug;
	
	/**
	 * read() builds its first frame by hand as PREHEAD + command + two checksum hex digits +
	 * POSTTAIL.
	 */
	private static final String PREHEAD = "<0000000"; // Head.
	private static final String POSTTAIL = "00>"; // Tail.
	
	/**
	 * The first two characters of each command are the ID its reply is checked against, e.g. "12"
	 * for SERIALEON in open().
	 */
	private static final String SERIALEON = "12050A02"; // Abilita la seriale.
	private static final String SERIALEOFF = "13050A02"; // Disabilita la seriale.
	private static final String SERIALE_AVAILABLE_DATA = "14050A02"; // Verifica presenza dati in seriale.
	/**
	 * Only a prefix: write() and writeString() append the length fields, payload and trailer.
	 */
	private static final String SERIALE_DATA_TX = "16"; // Invia alla EuroTile una stringa da trasmettere sulla seriale.
	/**
	 * Only a prefix: setPortConfiguration() appends three two-digit codes and the same trailer as
	 * the write frames.
	 */
	private static final String SERIALE_CONF = "1808"; // Configura la seriale.
	private static final String SERIALE_DATA_RX_BUF = "22050A02"; // Verifica lunghezza del dato in arrivo.
	private static final String RX_ACK_BUF = "23050A02";
	private static final String RX_NACK_BUF = "2305AA02"; 
	
	private static final int SPI_TIMEOUT = 500; // Timeout massimo nella lettura dei dati dalla EuroTile in risposta
												// alle operazioni seriale.
	private static final int BUFFER_SIZE = 1026;
	
	/**
	 * Set only after a verified reply in open() and cleared only after one in close();
	 * setPortConfiguration() refuses to run while it is true.
	 */
	boolean openPort = false; //Indica la presenza di una seriale aperta.

	/**
	 * Asks the board how many bytes are waiting and reads reply positions 9 to 12 as four hex
	 * digits, most significant first: "01F4" gives 256 + 15*16 + 4 = 500. There are up to five
	 * tries, 5 ms apart, and each reply that fails the ID or checksum check costs one.
	 */
	public int available() throws IOException, IndexOutOfBoundsException{
		
		int repeat = 5; // Macchina a stati.
		if(openPort){
			try { 
				while(!ManageSPI.getSpi())
				{
					Global.wait_spi();
				}
	
				
				while(true){
					// ----------------- STATI ---------------
					if(repeat == 0){
						// Thrown inside the try after five rejected replies, so the catch below
						// frees the bus and replaces it with a message-less IOException.
						throw new IOException("Wrong read");
					}
					// ---------------------------------------
					Global spi = new Global();
					String test = spi.sendSpiData(SERIALE_AVAILABLE_DATA);	
					// A reply shorter than 13 bytes makes the indexing below throw; the
					// IndexOutOfBoundsException handler frees the bus and rethrows a bare one.
					byte[] inBuf = test.getBytes();
					boolean cont = Global.verifyID(test, "14");
					debug = test;
					boolean ver = Global.verifyChecksum(test);
					if(ver && cont){	
						// ----------------- STATO 3 -----------------
						int value = 4096*getHexValue((char)inBuf[9]);
						value += 256*getHexValue((char)inBuf[10]);
						value += 16*getHexValue((char)inBuf[11]);
						value += getHexValue((char)inBuf[12]);
						repeat = 0; 
						ManageSPI.freeSpi();
						return value;
					}
					else{
						// ----------------- STATO 2 -----------------
						try {
							Thread.sleep(5);
						} 
						catch (InterruptedException e) {}
						repeat--;
						// -------------------------------------------
					}
				}			
							

			} catch (IOException e){
				// Frees the bus before rethrowing, so the original message is only printed, never
				// passed to the caller.
				e.printStackTrace();
				if (inStream != null)
					inStream.close();
				if (outStream != null)
					outStream.close();
				if (cc != null)
					cc.close();
				ManageSPI.freeSpi();
				throw new IOException();
			}catch (IndexOutOfBoundsException e){
				e.printStackTrace();
				ManageSPI.freeSpi();
				throw new IndexOutOfBoundsException();
			}
		}
		else throw new IOException("Port is closed");
	}

	/**
	 * Sends the enable command until a reply carries ID "12" and a valid checksum, up to five
	 * tries with no pause. On success openPort becomes true and the next pass takes the repeat ==
	 * 0 branch with ver true. After five failures ver is false, and the IOException raised there
	 * reaches the catch, which frees the bus.
	 */
	public void open() throws IOException, IndexOutOfBoundsException{

		int repeat = 5; // Macchina a stati.
		boolean ver = false;
		
		// Checked before the bus is taken, so this throw needs no freeSpi().
		if(openPort) throw new IOException("Serial Port already opened");
		try {
			if(!openPort){
				while(!ManageSPI.getSpi())
				{
					Global.wait_spi();
				}
					
				
				while(true)	{
					// ----------------- STATI -----------------
					if(repeat == 0){
						if(ver){
							// ----------------- STATO 3 -----------------------
							ManageSPI.freeSpi();
							return;
							// ------------------------------------------------		
						}
						else throw new IOException();
					}
					// -----------------------------------------	
					Global spi = new Global();
					String test = spi.sendSpiData(SERIALEON);
					boolean cont = Global.verifyID(test, "12");
					ver = Global.verifyChecksum(test);
					if(ver && cont){
						// ----------------- STATO 2 -------------------------------------
						openPort = true;
						repeat = 0;
						// ---------------------------------------------------------------
					}
					else{
						// ----------------- STATO 1 --------------
						repeat--;
						// ----------------------------------------
					}					
				}
			}

		} catch (IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
			throw new IOException();
		}catch (IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
			throw new IndexOutOfBoundsException();
		}
	}
	
	/**
	 * Mirrors open(): sends the disable command, expects ID "13", and clears openPort on the first
	 * verified reply; five bad replies end in a message-less IOException with the bus freed.
	 */
	public void close() throws IOException, IndexOutOfBoundsException{
		
		int repeat = 5; // Macchina a stati.
		boolean ver = false;
		
		if(!openPort) throw new IOException("Serial Port already closed");
		try {
			if(openPort){				
				while(!ManageSPI.getSpi())
				{
					Global.wait_spi();
				}
							
				
				while(true)	{
					// ----------------- STATI -----------------
					if(repeat == 0){
						if(ver){
							// ----------------- STATO 3 -----------------------
							ManageSPI.freeSpi();
							return;
							// ------------------------------------------------		
						}
						else throw new IOException();
					}
					// -----------------------------------------	
					Global spi = new Global();
					String test = spi.sendSpiData(SERIALEOFF);
					boolean cont = Global.verifyID(test, "13");
					ver = Global.verifyChecksum(test);
					if(ver && cont){
						// ----------------- STATO 2 -------------------------------------
						openPort = false;
						repeat = 0;
						// ---------------------------------------------------------------
					}
					else{
						// ----------------- STATO 1 --------------
						repeat--;
						// ----------------------------------------
					}					
				}
			}

		} catch (IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
			throw new IOException();
		}catch (IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
			throw new IndexOutOfBoundsException();
		}
	}
	
	/**
	 * Copies one chunk buffered by the board into b and returns its byte count. Each attempt runs
	 * four frame exchanges on its own SPI connection. When no length header comes back, or the
	 * frame fails its checksum, it retries up to 7 times, 50 ms apart.
	 */
	public int read (byte[] b) throws IOException, IndexOutOfBoundsException{

		int spiCKS = 0;
		int repeat = 7; // Macchina a stati.
		boolean ver = false;
		boolean answer_check = false;
		int timeout = 0; 
		int inBufLen = 0;
		int value = 0;
		// The chunk is decoded into tempArray and copied into b only on success, so failed
		// attempts leave b untouched; b must be at least as long as the chunk, or the decode loop
		// throws.
		int tempSize = b.length;
		byte[] tempArray = new byte[tempSize];

		
		if(openPort){
			try {
				while(!ManageSPI.getSpi()){
					Global.wait_spi();						
				}
				
				
				while(true)	{
					// ----------------- STATI -----------------
					if(repeat == 0){
						if(ver){
							// ----------------- STATO 8 -----------------------
							ManageSPI.freeSpi();
							int x = 0;
							// Copies all of tempArray, so every entry of b past the chunk length
							// is overwritten with zero.
							for(x = 0; x < tempSize; x++)
								b[x] = tempArray[x];
							return value;
							// ------------------------------------------------		
						}
						else throw new IOException();
					}
					// -----------------------------------------
					
					//--------- apro la connessione SPI ----
					try { 
						// A fresh connection is opened on every attempt and closed at its end; a
						// failure here becomes an IOException, and the outer handler frees the bus
						// for it.
						cc = (SpiConnection)Connector.open("spi:0;baudrate=250;clockMode=3");
					} catch(IOException e) {
						e.printStackTrace();
						throw new IOException("\r\nread - Spi.Connection exception");
					}
					
					inStream = cc.openInputStream();
					outStream = cc.openOutputStream();
					byte[] inBuf = new byte[BUFFER_SIZE];
					//--------------------------------------------------
					
					// ----------------- STATO 1 ----------------------------------------
					String data = SERIALE_DATA_RX_BUF;
					// The checksum is cut to its last two hex digits or padded to two: 0x1A3
					// becomes "A3", 0x7 becomes "07".
					spiCKS = Global.calcCks(data);
					String cksString = Integer.toHexString(spiCKS).toUpperCase();
					if (cksString.length() >= 2)
						cksString = cksString.substring(cksString.length() - 2);
					else
						cksString = "0" + cksString;
					data = PREHEAD + data + cksString.toUpperCase() + POSTTAIL;
					outStream.write(data.getBytes(), 0, data.length());
					outStream.flush();
					inBuf = new byte[BUFFER_SIZE];
					// Polls for up to 500 passes of at least 1 ms each. Once data arrives, timeout
					// is forced to the limit, so the loop ends after draining. Every read here
					// starts at inBuf[0]: this reply is thrown away. The replies parsed below are
					// read chunk after chunk into their buffer.
					while(timeout < SPI_TIMEOUT){ // Polling su valore di timeout
						while(inStream.available() > 0){ // Se ricevo dati esco dal while.
							inStream.read(inBuf);
							timeout = SPI_TIMEOUT;
						}
						timeout++;
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {}
					}
					// Every poll loop shares these counters, and timeout ends a loop at 501, so
					// without this reset the next loop would not poll at all.
					timeout = inBufLen = 0;
					// -----------------------------------------------------------------
					
					
					// ----------------- STATO 2 ----------------------------------------
					data = "<0000005>";
					// Sends a fixed frame and collects its reply from offset inBufLen, so partial
					// reads append; this reply carries the length header parsed next.
					outStream.write(data.getBytes(), 0, data.length());
					outStream.flush();
					inBuf = new byte[BUFFER_SIZE];
					while(timeout < SPI_TIMEOUT){
						while(inStream.available() > 0 && inBufLen < BUFFER_SIZE){
							inBufLen += inStream.read(inBuf, inBufLen, BUFFER_SIZE - inBufLen);
							timeout = SPI_TIMEOUT;
						}
						timeout++;
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {}
					}
					timeout = inBufLen = 0;
					// -----------------------------------------------------------------
					

					// ----------------- STATO 3 ----------------------------------------
					String test = new String(inBuf);
					String first = test;
					// Accepted only if "+22" appears after the first character; otherwise the else
					// branch sends its own fixed frame and the attempt counts as a failure.
					if(test.indexOf("+22") > 0){
						// The chunk length is the four hex digits at positions 9 to 12, e.g.
						// "0003" gives 3; the same four characters are echoed back in the next
						// frame as <000 + digits + >.
						int len = 4096*getHexValue((char)inBuf[9]);
						len +=256*getHexValue((char)inBuf[10]);
						len +=16*getHexValue((char)inBuf[11]);
						len += getHexValue((char)inBuf[12]); 
						test = test.substring(9,13); 
						data = "<000" + test + ">";
						outStream.write(data.getBytes(), 0, data.length());
						outStream.flush();
						inBuf = new byte[BUFFER_SIZE];
						while(timeout < SPI_TIMEOUT){
							while(inStream.available() > 0 && inBufLen < BUFFER_SIZE){
								inBufLen += inStream.read(inBuf, inBufLen, BUFFER_SIZE - inBufLen);
								timeout = SPI_TIMEOUT;
							}
							timeout++;
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {}
						}
						timeout = inBufLen = 0;
						test = new String(inBuf);
						debug = "LUNGH "+len+" DATO: "+test;
						// first gathers the text for the checksum check: the 13-character header,
						// then each later reply minus its first three characters.
						first = first.substring(0,13);
						test = test.substring(3);
						first = first + test;
					
						// ----------------- STATO 4 ----------------------------------------
						int y = 0;
						tempArray = new byte[tempSize];
						// Each payload byte is two hex digits starting at reply position 3: with
						// len 3 and "0A1BFF" there, tempArray begins 10, 27, -1 (0xFF cast to
						// byte).
						for(int x = 0; x < len; x++){
							value = 16*getHexValue((char)inBuf[3+y]); 
							value += getHexValue((char)inBuf[4+y]);
							y+=2;
							tempArray[x] = (byte)value;
						}
						// ----------------- STATO 5 ----------------------------------------
						data = "<0000003>";
						// A further fixed frame fetches the trailer; only timeout is reset after
						// it, because the next attempt resets inBufLen before using it again.
						outStream.write(data.getBytes(), 0, data.length());
						outStream.flush();
						inBuf = new byte[BUFFER_SIZE];
						while(timeout < SPI_TIMEOUT){
							while(inStream.available() > 0 && inBufLen < BUFFER_SIZE){
								inBufLen += inStream.read(inBuf, inBufLen, BUFFER_SIZE - inBufLen);
								timeout = SPI_TIMEOUT;
							}
							timeout++;
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {}
						}
						timeout = 0;
						// -----------------------------------------------------------------
												
						// ----------------- STATO 6 ----------------------------------------
						test = new String(inBuf);
						// Keeps the header plus 2*len payload digits, dropping whatever followed
						// the payload in the data reply, then appends the trailer reply; with len
						// 3 the first 19 characters are kept.
						first = first.substring(0, 13+2*len);
						test = test.substring(3);
						first = first + test;
						ver = Global.verifyChecksumSeriale(first);
						// value served as a scratch byte during decoding and becomes the chunk
						// length that the success branch returns.
						if(ver){
							value = len;
							repeat = 0;
						}
						// ----------------- STATO 8 -----------------------
						inStream.close();
						outStream.close();
						cc.close();
						
						// ------------------------------------------------	
						// Each attempt closes its connection. After success repeat is already zero,
						// so continue goes straight to the copy-and-return branch and skips the 50 ms
						// pause. A failed checksum counts as one attempt.
						if(ver) continue;
						// ------------------------------------------------------------
						
					}  // Fine IF
					else{
						// ----------------- STATO 7 ----------------------------------------
						data = "<00000FF>";
						// Reached when no length header came back: sends a fixed frame, drains its
						// reply into a buffer that is then dropped, and closes the connection.
						outStream.write(data.getBytes(), 0, data.length());
						outStream.flush(); 
						inBuf = new byte[BUFFER_SIZE];
						while(timeout < SPI_TIMEOUT){
							while(inStream.available() > 0){ 
								inStream.read(inBuf);
								timeout = SPI_TIMEOUT;
							}
							timeout++;
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {}
						}
						timeout=0;
						test = new String(inBuf);
						// ----------------- STATO 8 --------------------------------
						inStream.close();
						outStream.close();
						cc.close();
						
						// -------------------------------------------------------------						
					}
					
					// ----------------- STATO 9 ----------------------------------------
					try {
						// Pause before the next attempt; repeat drops below, so after seven failed
						// attempts the next pass throws with ver false.
						Thread.sleep(50);
					} catch (InterruptedException e) {}
					
					// ----------------- STATO 1 --------------
					repeat--;
					// ----------------------------------------
				}
				
			}catch (IOException e) {
				// The IndexOutOfBoundsException handler here also closes the streams, because
				// read() can hold an open connection when decoding goes out of range.
				e.printStackTrace();
				if (inStream != null)
					inStream.close();
				if (outStream != null)
					outStream.close();
				if (cc != null)
					cc.close();
				ManageSPI.freeSpi();
				throw new IOException();
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				if (inStream != null)
					inStream.close();
				if (outStream != null)
					outStream.close();
				if (cc != null)
					cc.close();
				ManageSPI.freeSpi();
				throw new IndexOutOfBoundsException();
			}
		}
		else throw new IOException("Port Closed");
	} 
	
	/**
	 * Sends the configuration command built from three codes, up to five tries with no pause. It
	 * runs only while the port is closed; otherwise it throws "Port already set" without touching
	 * the bus. With codes 2, 1 and 3 the command is "18080201030A02".
	 */
	private void setPortConfiguration(int speedCode, int stopBitsCode, int parityCode) throws IOException, IndexOutOfBoundsException{

		String data = ""; 
		String hex = "";
		int repeat = 5; // Macchina a stati.
		boolean ver = false;
		
		if(!openPort){ 
			try {
				while(!ManageSPI.getSpi())
				{
					Global.wait_spi();
				}
				
				
				while(true)	{
					// ----------------- STATI -----------------
					if(repeat == 0){
						if(ver){
							// ----------------- STATO 2 -----------------------
							ManageSPI.freeSpi();
							return;
							// ------------------------------------------------		
						}
						else throw new IOException();
					}
					// -----------------------------------------
					
					// ----------------- STATO 1 ----------------------------------------
					data = SERIALE_CONF; 
					// Each code gets a single leading 0, which yields two digits only because
					// confPort() passes values from 1 to 6, 1 to 2 and 1 to 3.
					hex = Integer.toHexString(speedCode).toUpperCase();
					hex = "0" + hex; 
					data += hex;
					hex = Integer.toHexString(stopBitsCode).toUpperCase();
					hex = "0" + hex;
					data += hex;
					hex = Integer.toHexString(parityCode).toUpperCase();
					hex = "0" + hex;
					data += hex; 
					data +="0A02";
					Global spi = new Global();
					String test = spi.sendSpiData(data);
					boolean cont = Global.verifyID(test, "18");
					ver = Global.verifyChecksum(test);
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
			} catch (IOException e){
				e.printStackTrace();
				if (inStream != null)
					inStream.close();
				if (outStream != null)
					outStream.close();
				if (cc != null)
					cc.close();
				ManageSPI.freeSpi();
				throw new IOException();
			} catch (IndexOutOfBoundsException e){
				e.printStackTrace();
				ManageSPI.freeSpi();
				throw new IndexOutOfBoundsException();
			}
		}
		else throw new IOException("Port already set");
	}
	
	
	/**
	 * Parses a descriptor of the exact form comm:ASC2;baudrate=N;stopbits=N;parity=even|odd|none,
	 * fields in that order, and configures the board with the matching codes. It returns false on
	 * a wrong prefix, wrong field order, unsupported value or trailing text after the parity word,
	 * and true only once setPortConfiguration() succeeds.
	 */
	public boolean confPort(String name) throws IOException, IndexOutOfBoundsException, NullPointerException, NumberFormatException {		
		int res0 = 0,res2 = 0,res3 = 0;
		int value = 0;
		int i = 0;
		String piece = "";
		
		try {
			if(name.indexOf("comm:ASC2;baudrate=") != 0) return false;
			else name = name.substring("comm:ASC2;baudrate=".length());
	
			// A missing ";" makes indexOf return -1 and substring throw, which surfaces as a bare
			// IndexOutOfBoundsException rather than false; a non-numeric value surfaces as
			// NumberFormatException.
			i = name.indexOf(";");
			piece = name.substring(0, i); 
			value = Integer.parseInt(piece);
			res0 = getSpeed(value);
			name = name.substring(i+1);
			
			if(name.indexOf("stopbits=") != 0) return false;
			else name = name.substring("stopbits=".length());
			
			i = name.indexOf(";");
			piece = name.substring(0, i);
			value = Integer.parseInt(piece);
			res2 = getStopbits(value);
			name = name.substring(i+1);
			
			if(name.indexOf("parity=") != 0)
				return false;
			else{	
				piece = name.substring("parity=".length());
				// even, odd and none map to 1, 2 and 3; the comparison is exact, so "NONE" returns
				// false.
				if(piece.equals("even")) res3 = 1;
				else if(piece.equals("odd")) res3 = 2;
				else if(piece.equals("none")) res3 = 3;
				else return false;	
			}				
			
			// 0 is what getSpeed() and getStopbits() return for unsupported values.
			if (res0 == 0 || res2 == 0 || res3 == 0) 
				return false;
			
			try {
				// If the port is open, setPortConfiguration() throws, and this rethrows a
				// message-less IOException instead of returning false.
				setPortConfiguration(res0,res2,res3);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				throw new IOException();
			}
		}catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			throw new IndexOutOfBoundsException();
		} catch (NullPointerException e) {
			e.printStackTrace();
			throw new NullPointerException();
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new NumberFormatException();
		}
	}

	/**
	 * Sends the string's bytes for transmission and returns 0 once the board answers with ID "16"
	 * and a valid checksum, or -1 after five rejected replies; the bus is freed either way.
	 */
	public int writeString(String stringa)throws IOException, IndexOutOfBoundsException{
				
		byte[] out_buff;
		String data = "";
		String hex = "";
		int repeat = 5; // Macchina a stati.
		boolean ver = false;
		
		// 249 keeps both length fields within two hex digits: 249 + 6 = 255 = FF.
		if(stringa.length() > 249) throw new IndexOutOfBoundsException();
		try { 
			while(!ManageSPI.getSpi())
			{
				Global.wait_spi();
			}
			
			
			while(true)	{
				// ----------------- STATI -----------------
				if(repeat == 0){
					if(ver){
						// ----------------- STATO 2 -----------------------
						ManageSPI.freeSpi();
						return 0;
						// ------------------------------------------------		
					}
					else{						
						ManageSPI.freeSpi();
						return -1;
					}
				}
				// -----------------------------------------
				
				out_buff = stringa.getBytes();
				// ----------------- STATO 1 ----------------------------------------
				data = SERIALE_DATA_TX;
				// Frame: 16, then byte count plus 6, then byte count, each as two hex digits, then
				// two digits per byte, then 0A02. "Hi" (0x48, 0x69) gives 16 08 02 48 69 0A02.
				int x = out_buff.length;
				int y = x + 6;
				if(x < 16) hex = "0"+Integer.toHexString(x).toUpperCase();
				else hex = Integer.toHexString(x).toUpperCase();
				String lungPack;
				if(y < 16) lungPack = "0"+Integer.toHexString(y).toUpperCase();
				else lungPack = Integer.toHexString(y).toUpperCase();
				data += lungPack + hex;
				for(int ind=0; ind < out_buff.length; ind++){
					
					// Java bytes are signed, so a negative one widens to eight hex digits and the
					// last two are kept: -23 gives FFFFFFE9, then E9.
					x = out_buff[ind];
					if(x < 16){
						if(x < 0){	
							hex = Integer.toHexString(x).toUpperCase();
							hex = hex.substring(6);}
						else hex = "0"+Integer.toHexString(x).toUpperCase();
					}
					else hex = Integer.toHexString(x).toUpperCase();
					data += hex;
				}
				data += "0A02";
				Global spi = new Global();
				String test = spi.sendSpiData(data);
				boolean cont = Global.verifyID(test, "16");
				ver = Global.verifyChecksum(test);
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
		} catch (IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
			throw new IOException();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
			throw new IndexOutOfBoundsException();
		} 		
	}

	/**
	 * Builds the same frame as writeString() from raw bytes, with the same 249 limit. Where
	 * writeString() returns -1 after five failed attempts, this throws IOException.
	 */
	public void write(byte[] b) throws IOException, IndexOutOfBoundsException{
		
		String data = "";
		String hex = "";
		int repeat = 5; // Macchina a stati.
		boolean ver = false;
		
		if(b.length > 249) throw new IndexOutOfBoundsException();
		try { 
			while(!ManageSPI.getSpi())
			{
				Global.wait_spi();
			}
			
			
			while(true)	{
				// ----------------- STATI -----------------
				if(repeat == 0){
					if(ver){
						// ----------------- STATO 2 -----------------------
						ManageSPI.freeSpi();
						return;
						// ------------------------------------------------		
					}
					else throw new IOException();
				}
				// -----------------------------------------
	
				// ----------------- STATO 1 ----------------------------------------
				data = SERIALE_DATA_TX;
				int x = b.length;
				int y = x + 6;
				if(x < 16) hex = "0"+Integer.toHexString(x).toUpperCase();
				else hex = Integer.toHexString(x).toUpperCase();
				String lungPack;
				if(y < 16) lungPack = "0"+Integer.toHexString(y).toUpperCase();
				else lungPack = Integer.toHexString(y).toUpperCase();
				data += lungPack + hex; 
				for(int ind=0; ind < b.length; ind++){
					x = b[ind];
					if(x < 16){
						if(x < 0){	
							hex = Integer.toHexString(x).toUpperCase();
							hex = hex.substring(6);}
						else hex = "0"+Integer.toHexString(x).toUpperCase();
					}
					else hex = Integer.toHexString(x).toUpperCase();
					data += hex;
				}
				data += "0A02";
				Global spi = new Global();
				String test = spi.sendSpiData(data);
				boolean cont = Global.verifyID(test, "16");
				ver = Global.verifyChecksum(test);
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
		} catch (IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
			throw new IOException();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
			throw new IndexOutOfBoundsException();
		} 		
	}

	/**
	 * Maps a baud rate to the board's speed code, 1 for 4800 up to 6 for 115200; any other rate
	 * gives 0, which confPort() rejects.
	 */
	private int getSpeed(int baud) {
		int ret;
		switch(baud) { 
			case 4800: ret = 1; break; 
			case 9600: ret = 2; break; 
			case 19200: ret = 3; break; 
			case 38400: ret = 4; break; 
			case 57600: ret = 5; break;
			case 115200: ret = 6; break; 
			
			default: ret = 0; 
		} 
		return ret; 
	}
	
	/**
	 * 1 and 2 stop bits map to themselves; anything else gives 0 for confPort() to reject.
	 */
	private int getStopbits(int bits) {
		int ret = 0;
		switch(bits) { 
			case 1: ret = 1; break; 
			case 2: ret = 2; break; 

			default: ret = 0;
		} 
		return ret; 
	}
	
	/**
	 * Converts one hex digit character to its value. Only 0-9 and uppercase A-F are recognised;
	 * anything else, lowercase included, gives -1, which callers add into their totals without
	 * checking.
	 */
	private int getHexValue(int car){ 
		int res = -1;
		switch((char)car) { 
			case '0': res = 0; break; 
			case '1': res = 1; break;
			case '2': res = 2; break; 
			case '3': res = 3; break;
			case '4': res = 4; break;
			case '5': res = 5; break;
			case '6': res = 6; break;
			case '7': res = 7; break;
			case '8': res = 8; break;
			case '9': res = 9; break;
			case 'A': res = 10; break;
			case 'B': res = 11; break;
			case 'C': res = 12; break;
			case 'D': res = 13; break;
			case 'E': res = 14; break;
			case 'F': res = 15; break;
		}
		return res;
	}
}
