/*
 * Decides at construction whether to send the firmware image bundled as the resource
 * /Greenwich.bin to a device over SPI, and sends it if so. The constructor sums the image bytes
 * into an eight-digit hex checksum, asks the device for its own checksum through getChecksum, and
 * then calls setUpgrade with true or false. After an upgrade command the image goes out through
 * writeWordData, one frame per four bytes, and setEndUpgrade closes the transfer. Each helper
 * takes the bus with ManageSPI.getSpi(), opens its own connection into the shared inStream,
 * outStream and cc fields, sends a framed command followed by the frame "<0000008>", and releases
 * the bus.
 */
package telranor.io;

import com.cinterion.io.SpiConnection;
import com.cinterion.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

public class CheckUpgrade {

	/**
	 * Hold the connection of the exchange in progress; each helper reassigns them and closes them
	 * before releasing the bus.
	 */
	InputStream inStream;
	OutputStream outStream;
	SpiConnection cc; 		

	/**
	 * An image smaller than this still counts as 32k when rev32k.ver exists.
	 */
	private static final int BOOT_SIZE = 8000;
	
	/**
	 * Every command frame is PREHEAD, the hex payload, two hex checksum characters, then POSTTAIL,
	 * for example "<0000000" + "09050A02" + cks + "00>" for GETCKSM.
	 */
	private static final String PREHEAD 	= 	"<0000000";
	private static final String POSTTAIL 	= 	"00>";

	private static final String UPGRADE 	= 	"05" + "05" + "0A" + "02";
	private static final String DONTUPGRADE = 	"06" + "05" + "0A" + "02";
	private static final String GETCKSM 	= 	"09" + "05" + "0A" + "02";
	/**
	 * Followed by eight hex characters for four image bytes and "02" before the checksum is added.
	 */
	private static final String WRITEDATA 	= 	"07" + "08";
	private static final String ENDDATA 	= 	"08" + "08" + "0A" + "0A" + "0A" + "0A" + "02";
	
	/**
	 * Counts polls 5 ms apart, so a wait with no data lasts about 500 ms; once data arrives the
	 * loop ends after draining it.
	 */
	private static final int SPI_TIMEOUT 	= 	100;

	/**
	 * cks is the expected image checksum in hex; it is upper-cased before the comparison with the
	 * file's, so its case does not matter. IOException and InterruptedException are printed rather
	 * than thrown.
	 */
	public CheckUpgrade(String cks) {

		int dimBin = 0;
		boolean bin32k = false;
		boolean ver32k = false;
		
		try {
			// Opened twice: the first stream is consumed by the checksum pass, and the second is
			// read for size and data.
			InputStream is = getClass().getResourceAsStream("/Greenwich.bin");
			
			int data[] = new int[4];
			int ck32 = 0;
			int calcChecksum = 0;
			String checksumFile = "";
			String checksumFw = "";

			if (is == null){
				// Without an image the device is still queried, then told not to upgrade after one
				// second.
				getChecksum();
				Thread.sleep(1000);
				setUpgrade(false);
			}			
			else{
				try {
					// Sums every byte value, each 0 to 255 as returned by read, for as long as
					// available() reports data.
					while (is.available() > 0)
						calcChecksum = calcChecksum + is.read();

					// Left-padded to eight digits to match the eight characters getChecksum
					// returns; for example a sum of 0x1A2B becomes "00001A2B".
					checksumFile = Integer.toHexString(calcChecksum).toUpperCase();
					int length = checksumFile.length();
					if(length < 8){
						for(int count =length; count < 8; count++){
							checksumFile = "0" + checksumFile;
						}
					}

					is.close();

					checksumFw = getChecksum().toUpperCase();

					is = getClass().getResourceAsStream("/Greenwich.bin");
					
					// The byte count available on the fresh stream is taken as the image size.
					dimBin = is.available();
					
					// Images over 12272 bytes count as 32k.
					if(dimBin > 12272)
						bin32k = true;
					
					//Leggo il file rev32k.ver che informa se le routines sono state scritte con una versione del disco da 16 o 32k

					FileConnection fconn = (FileConnection) Connector.open ("file:///a:/rev32k.ver");
			        
			        // Only the file's existence is checked, not its content.
			        if (fconn.exists()) {
			        	ver32k = true;
			        }
			        
			        fconn.close();
					
					// Example: with rev32k.ver present and a 6000-byte image, bin32k becomes true,
					// so both flags agree and the upgrade may go ahead.
					if(ver32k && dimBin < BOOT_SIZE)
						bin32k = true;
					
					// The upgrade runs only if the firmware checksum differs from the file's, the
					// cks argument matches the file's, and the 32k flags agree. Every other case,
					// and an exchange that fails on the way, sends "don't upgrade".
					if (!checksumFw.equals(checksumFile)) {
					    if ((cks.toUpperCase()).equals(checksumFile)) {
					    	if((bin32k == true && ver32k == true) || (bin32k == false && ver32k == false)){
					    		setUpgrade(true);

								// Three seconds pass between the upgrade command and the first
								// data frame.
								Thread.sleep(3000);

								calcChecksum = 0;
								int count=0;

								// The image is sent four bytes per SPI frame, in file order. A last word
								// shorter than four bytes is padded with zeros.
								while(is.available() > 0)
								{
									data = new int[4];
									for(count = 0; (count < 4) && (is.available() > 0); count++){
										int value = is.read();
										calcChecksum = calcChecksum + value;
										data[count] = value;
									}
									writeWordData(data);
									ck32 = ck32 + data[0] + data[1]*256 + data[2]*65536 + data[3]*16777216;
								}
								
								setEndUpgrade();
								is.close();
					    	}
					    	else{
					    		is.close();
					    		setUpgrade(false);
					    	}
					    }
					    else{
					    	is.close();
					    	setUpgrade(false);
					    }
					}
					else{
						is.close();
						setUpgrade(false);
					}
				} 
				catch (IOException e) {
					// A failed exchange in this block, including one thrown by writeWordData,
					// still tries to send the "don't upgrade" command.
					e.printStackTrace();
					setUpgrade(false);
				} catch (InterruptedException e) {
					// An interrupted pause ends the constructor without sending any further
					// command.
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				setUpgrade(false);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Sends UPGRADE or DONTUPGRADE, then the poll frame; both replies are read and discarded.
	 * Failures after the bus is taken, including the rethrown open failure, land in the handler
	 * below, so a caller only sees IOException if a close there fails.
	 */
	private void setUpgrade (boolean upgrade) throws IOException {

		int inBufLen = 0;
		int spiCKS = 0;
		int timeout = 0;
		
		try {
			while(!ManageSPI.getSpi()) {
				Global.wait_spi();
			}

			try {
				// SPI bus 0 at baud rate 250 and clock mode 3, the same settings every helper
				// uses.
				cc = (SpiConnection)Connector.open("spi:0;baudrate=250;clockMode=3");
			} catch (IOException e) {
				e.printStackTrace();
				throw new IOException("\r\nsetUpgrade - Spi.Connection exception");
			}

			inStream = cc.openInputStream();
			outStream = cc.openOutputStream();

			byte[] inBuf=new byte[300];

			String data = null;

			if (upgrade)
				data = UPGRADE;
			else
				data = DONTUPGRADE;

			// Global.calcCks runs over the payload text; only its last two hex digits are kept, so
			// 0x1A3 becomes "A3" and 0x7 becomes "07".
			spiCKS = Global.calcCks(data);

			String cksString = Integer.toHexString(spiCKS).toUpperCase();
			if(cksString.length() < 2)
				cksString = "0" + cksString;
			else
				cksString = cksString.substring(cksString.length() - 2);

			data = PREHEAD + data +cksString.toUpperCase()+ POSTTAIL;

			outStream.write(data.getBytes(), 0, data.length());    

			outStream.flush();

			inBuf=new byte[300];

			// The inner loop drains whatever has arrived, and setting timeout to SPI_TIMEOUT ends
			// the outer loop after this pass. inBufLen keeps only the length of the last read.
			while(timeout < SPI_TIMEOUT) {
				while (inStream.available() > 0) {
					inBufLen=inStream.read(inBuf);
					timeout = SPI_TIMEOUT;
				}

				timeout++;

				try{
					Thread.sleep(5);
				}
				catch (InterruptedException e) {}
			}

			timeout = inBufLen = 0;

			// The second, fixed frame; the reply read after it is the one getChecksum and
			// writeWordData examine.
			data = "<0000008>";

			outStream.write(data.getBytes(), 0, data.length());

			outStream.flush();

			inBuf=new byte[300];

			while(timeout < SPI_TIMEOUT) {
				while (inStream.available() > 0) {
					inBufLen=inStream.read(inBuf);
					timeout = SPI_TIMEOUT;
				}

				timeout++;

				try{
					Thread.sleep(5);
				}
				catch (InterruptedException e) {}
			}

			timeout = 0;

			inStream.close();
			outStream.close();
			cc.close();

			ManageSPI.freeSpi();

		} catch(IOException e) {
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();

		}
	}

	/**
	 * Returns the firmware checksum: characters 7 to 14 of the reply to the poll frame. A reply
	 * shorter than 15 characters throws IOException.
	 */
	private String getChecksum() throws IOException {

		int inBufLen = 0;
		int spiCKS = 0;
		int timeout = 0;
		
		try {
			while(!ManageSPI.getSpi()) {
				Global.wait_spi();
			}

			try {
				cc = (SpiConnection)Connector.open("spi:0;baudrate=250;clockMode=3");
			} catch (IOException e) {
				e.printStackTrace();
				if (cc != null)
					cc.close();
				throw new IOException("\r\ngetChecksum - Spi.Connection exception");
			}

			inStream = cc.openInputStream();
			outStream = cc.openOutputStream();

			byte[] inBuf=new byte[300];

			String data = GETCKSM;

			spiCKS = Global.calcCks(data);

			String cksString = Integer.toHexString(spiCKS).toUpperCase();
			if(cksString.length() < 2)
				cksString = "0" + cksString;
			else
				cksString = cksString.substring(cksString.length() - 2);

			data = PREHEAD + data +cksString.toUpperCase()+ POSTTAIL;

			outStream.write(data.getBytes(), 0, data.length());    

			outStream.flush();

			inBuf=new byte[300];

			while(timeout < SPI_TIMEOUT) {
				while (inStream.available() > 0) {
					inBufLen=inStream.read(inBuf);
					timeout = SPI_TIMEOUT;
				}

				timeout++;

				try{
					Thread.sleep(5);
				}
				catch (InterruptedException e) {}
			}

			timeout = inBufLen = 0;

			data = "<0000008>";

			outStream.write(data.getBytes(), 0, data.length());

			outStream.flush();

			inBuf=new byte[300];

			// The reply may come in several chunks; each is stored after the one before.
			while(timeout < SPI_TIMEOUT) {
				while (inStream.available() > 0 && inBufLen < inBuf.length) {
					inBufLen+=inStream.read(inBuf, inBufLen, inBuf.length - inBufLen);
					timeout = SPI_TIMEOUT;
				}

				timeout++;

				try{
					Thread.sleep(5);
				}
				catch (InterruptedException e) {}
			}
			timeout = 0;

			// Checked before closing so that the handler below releases the streams and the bus;
			// substring(7, 15) needs at least 15 characters.
			if (inBufLen < 15)
				throw new IOException("\r\ngetChecksum - short reply");

			inStream.close();
			outStream.close();
			cc.close();

			ManageSPI.freeSpi();

			String res = new String(inBuf, 0, inBufLen);
			return res.substring(7, 15);

		} catch(IOException e) {
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
			// Every failure, including the short reply, leaves as this generic IOException.
			throw new IOException("Spi.Connection exception");

		}
	}

	/**
	 * Sends ENDDATA and the poll frame the same way setUpgrade does; replies are discarded, and
	 * failures are printed after cleanup rather than thrown.
	 */
	private void setEndUpgrade() throws IOException {

		int inBufLen = 0;
		int spiCKS = 0;
		int timeout = 0;
		
		try {
			while(!ManageSPI.getSpi()) {
				Global.wait_spi();
			}

			try {
				cc = (SpiConnection)Connector.open("spi:0;baudrate=250;clockMode=3");
			} catch (IOException e) {
				e.printStackTrace();
				if (cc != null)
					cc.close();
				throw new IOException("\r\nsetEndUpgrade - Spi.Connection exception");
			}

			inStream = cc.openInputStream();
			outStream = cc.openOutputStream();

			byte[] inBuf=new byte[300];

			String data = ENDDATA;

			spiCKS = Global.calcCks(data);

			String cksString = Integer.toHexString(spiCKS).toUpperCase();
			if(cksString.length() < 2)
				cksString = "0" + cksString;
			else
				cksString = cksString.substring(cksString.length() - 2);

			data = PREHEAD + data +cksString.toUpperCase()+ POSTTAIL;

			outStream.write(data.getBytes(), 0, data.length());  

			outStream.flush();

			inBuf=new byte[300];

			while(timeout < SPI_TIMEOUT) {
				while (inStream.available() > 0) {
					inBufLen=inStream.read(inBuf);
					timeout = SPI_TIMEOUT;
				}

				timeout++;

				try{
					Thread.sleep(5);
				}
				catch (InterruptedException e) {}
			}

			timeout = inBufLen = 0;

			data = "<0000008>";

			outStream.write(data.getBytes(), 0, data.length());

			outStream.flush();

			inBuf=new byte[300];

			while(timeout < SPI_TIMEOUT) {
				while (inStream.available() > 0) {
					inBufLen=inStream.read(inBuf);
					timeout = SPI_TIMEOUT;
				}

				timeout++;

				try{
					Thread.sleep(5);
				}
				catch (InterruptedException e) {}
			}
			timeout = 0;

			inStream.close();
			outStream.close();
			cc.close();

			ManageSPI.freeSpi();

		} catch(IOException e) {
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
		}
	}

	/**
	 * Sends one four-byte word and returns 1 when the reply to the poll frame equals the frame
	 * without its PREHEAD and POSTTAIL, ignoring case, else 0. Unlike setUpgrade and setEndUpgrade
	 * it rethrows failures, which sends the constructor to its "don't upgrade" path.
	 */
	private int writeWordData(int[] array) throws IOException {

		int i = 0;
		int inBufLen = 0;
		int spiCKS = 0;
		int timeout = 0;
		
		try {
			while(!ManageSPI.getSpi()) {
					Global.wait_spi();
			}

			// Not wrapped in its own try as in the other helpers; an open failure goes straight to
			// the handler below.
			cc = (SpiConnection)Connector.open("spi:0;baudrate=250;clockMode=3");

			inStream = cc.openInputStream();
			outStream = cc.openOutputStream();
			
			String data = "";
			String num = "";

			byte[] inBuf=new byte[300];

			for (i = 0; i < 4; i++){
				// Each value, 0 to 255 from read or 0 for padding, becomes two lowercase hex
				// digits: {0x0A, 0xFF, 0x00, 0x3C} gives "0aff003c".
				num = Integer.toHexString(array[i]);
				if(num.length() < 2)
					num = "0" + num;
				data += num;
			}
			spiCKS = Global.calcCks(WRITEDATA + data + "02");

			String cksString = Integer.toHexString(spiCKS).toUpperCase();
			if(cksString.length() < 2)
				cksString = "0" + cksString;
			else
				cksString = cksString.substring(cksString.length() - 2);
			
			// The expected echo: the frame between PREHEAD and POSTTAIL.
			String dataToCompare =  WRITEDATA + data + "02" + cksString.toUpperCase();

			data = PREHEAD + WRITEDATA + data + "02" +cksString.toUpperCase()+ POSTTAIL;

			outStream.write(data.getBytes(), 0, data.length());
			outStream.flush();

			inBuf=new byte[300];

			while(timeout < SPI_TIMEOUT) {
				while (inStream.available() > 0) {
					inBufLen=inStream.read(inBuf);
					timeout = SPI_TIMEOUT;
				}

				timeout++;

				try{
					Thread.sleep(5);
				}
				catch (InterruptedException e) {}
			}
			
			timeout = inBufLen = 0;

			data = "<0000008>";

			outStream.write(data.getBytes(), 0, data.length());

			outStream.flush();

			inBuf=new byte[300];

			while(timeout < SPI_TIMEOUT) {
				while (inStream.available() > 0) {
					inBufLen=inStream.read(inBuf);
					timeout = SPI_TIMEOUT;
				}

				timeout++;

				try{
					Thread.sleep(5);
				}
				catch (InterruptedException e) {}
			}

			timeout = 0;

			inStream.close();
			outStream.close();
			cc.close();

			ManageSPI.freeSpi();

			// Only the chunk from the last read of the second wait is compared.
			if (dataToCompare.equalsIgnoreCase(new String(inBuf, 0, inBufLen)))
				return 1;
			else
				return 0;

		} catch(IOException e) {
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
			throw new IOException("Spi.Connection exception");
		}
	}

}
