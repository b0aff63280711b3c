/*
 * Builds and checks ASCII hex frames exchanged over SPI. A checksum is the sum of the two-digit
 * hex byte values in a string, cut to its last two hex digits. calcCks does the summing, and
 * getHex, getHexSeriale and makeHexToInt turn hex digits into ints. The two verify methods
 * recompute a received frame's checksum and compare it with the one the frame carries. sendSpiData
 * opens a new SPI connection on each call, wraps the command with PREHEAD, its checksum and
 * POSTTAIL, sends it, then sends a second fixed frame and returns whatever arrives after that.
 */
package telranor.io;

import com.cinterion.io.SpiConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

public class Global {
		
	 /**
	  * Frames of this many characters or fewer are rejected by every verify method before any
	  * parsing.
	  */
	 private static final int MIN_LENGTH=12;
	 /**
	  * Count of leading characters dropped before the length field and the checksummed data are
	  * located.
	  */
	 private static final int FIRST_DATA=3;
	 private static final int LENGTH_DATA=2;
	 
	 /**
	  * Number of 1 ms polling rounds each receive loop in sendSpiData allows, so roughly one
	  * second per wait.
	  */
	 private static final int SPI_TIMEOUT=1000;
	 
	 private static final String PREHEAD = "<0000000";
	 private static final String POSTTAIL = "00>";
	
	/**
	 * Assigned by sendSpiData on each call and closed before it returns, so they carry nothing
	 * from one call to the next.
	 */
	InputStream inStream;
	 OutputStream outStream;
	 SpiConnection cc ;

	
	/**
	 * calcCks			calculate checksum
	 *
	 * @param String                        buffer
	 * @return int  checksum
	 */
	 public static int calcCks(String buf) {
	int ret = 0;
	 int x = 0;
	 
        try {
            // Adds each two-character pair as a hex byte, from the left: "0A1F" gives 0x0A + 0x1F
            // = 41. The sum is not reduced here; callers keep only its last two hex digits.
            for (x = 0; x < buf.length(); x = x + 2) {
                if (x != buf.length() - 2) {
                    ret = ret + Global.getHex(buf.substring(x, x + 2));
                } else {
                    ret = ret + Global.getHex(buf.substring(x));
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return ret;
    }
	 
	 /**
		 * getHex			convert 2 characters in int value
		 *
		 * @param String                        buffer of pairs of chabracter
		 * @return int converted to int 
		 */
	public static int getHex(String num) {
		int ret = 0;

		try {
			// The second character is the low digit and the first the high one, so "3F" gives 15 +
			// 16 * 3 = 63, and characters past the second are ignored. An empty string throws in
			// substring and yields 0.
			ret = makeHexToInt(num.substring(1)) + 16 * makeHexToInt(num.substring(0));
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		return ret;
	}
	
    /**
     * getHexSeriale		convert a seral of 4 characters in int value
     *
     * @param String                        buffer of pairs of character
     * @return int converted to int
     */
    public static int getHexSeriale(String num) {
        int ret = 0;

        try {
            // Four hex digits, most significant first: "01A4" gives 4 + 16 * 10 + 256 * 1 + 0 =
            // 420.
            ret = makeHexToInt(num.substring(3)) + 16 * makeHexToInt(num.substring(2))
                    + (16 * 16) * makeHexToInt(num.substring(1))
                    + (16 * 16 * 16) * makeHexToInt(num.substring(0));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return ret;
    }
	
	 /**
	 * makeHexToInt		convert a character in a number
	 *
	 * @param String                        buffer with single character
	 * @return int converted value 
	 */
	public static int makeHexToInt(String stringa) {
		int num = 0;
		int ret = 0;
		// Only the first character counts, and uppercasing lets 'a' to 'f' match the cases below.
		// Any other character, or an empty string whose charAt throws, leaves num at 0 and so
		// returns 0.
		stringa = stringa.toUpperCase();

		try {
			num = stringa.charAt(0);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		switch (num) {

		case '0':
			ret = 0;

			break;

		case '1':
			ret = 1;

			break;

		case '2':
			ret = 2;

			break;

		case '3':
			ret = 3;

			break;

		case '4':
			ret = 4;

			break;

		case '5':
			ret = 5;

			break;

		case '6':
			ret = 6;

			break;

		case '7':
			ret = 7;

			break;

		case '8':
			ret = 8;

			break;

		case '9':
			ret = 9;

			break;

		case 'A':
			ret = 10;

			break;

		case 'B':
			ret = 11;

			break;

		case 'C':
			ret = 12;

			break;

		case 'D':
			ret = 13;

			break;

		case 'E':
			ret = 14;

			break;

		case 'F':
			ret = 15;

			break;

		default:
			ret = 0;
		}

		return ret;
	}
	
	 /**
	 * verifyChecksum	verify the checkum in the receibed message
	 *
	 * @param String                        string to check
	 * @return true or false 
	 */
	 public static boolean verifyChecksum(String dato) {
int max=dato.length();
 int spiCKSValue=0;
try
{
if(max<=Global.MIN_LENGTH)return false;

// After dropping FIRST_DATA characters, characters 2 and 3 hold the byte count n of the frame,
// counted from the start of this remainder and including the checksum byte.
dato=dato.substring(Global.FIRST_DATA);
String lengthDato=dato.substring(2,4);
int intLengthDato=Global.getHex(lengthDato);
// The 2n hex characters must fit in what follows the prefix. n = 0 makes the next substring start
// at -2, which throws and returns false.
if((intLengthDato*2)>=(max-Global.FIRST_DATA))return false;
// The nth byte is the checksum and covers bytes 0 to n-2, length field included. With n = 3, a
// remainder starting "100313" sums 0x10 + 0x03 = 0x13 and matches "13".
String checksumDato=dato.substring((intLengthDato*2)-2,(intLengthDato*2));
spiCKSValue = Global.calcCks(dato.substring(0, (intLengthDato * 2) - 2));

String cksStr = Integer.toHexString(spiCKSValue).toUpperCase();

            // Keeps the sum modulo 256 as two uppercase digits: 0x1A3 becomes "A3", and 0x7
            // becomes "07".
            if (cksStr.length() < 2) {
                cksStr = '0' + cksStr;
            } else {
                cksStr = cksStr.substring(cksStr.length() - 2);
            }

            if (!checksumDato.equalsIgnoreCase(cksStr)) {
                return false;
            }

            return true;
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * verifyChecksumSeriale		verify the checkum in the receibed message
     *
     * @param String                        string to check
     * @return true or false
     */
    public static boolean verifyChecksumSeriale(String dato) {
        int max = dato.length();
        int spiCKSValue = 0;

        try {
            if (max <= Global.MIN_LENGTH) {
                return false;
            }

            dato = dato.substring(Global.FIRST_DATA);

            // Same check as verifyChecksum, but the byte count is four hex digits at characters 2
            // to 5 of the remainder, and those four characters are part of the checksummed data.
            String lengthDato = dato.substring(2, 6);
            int intLengthDato = Global.getHexSeriale(lengthDato);

            if ((intLengthDato * 2) >= (max - Global.FIRST_DATA)) {
                return false;
            }

            String checksumDato = dato.substring((intLengthDato * 2) - 2, (intLengthDato * 2));

            spiCKSValue = Global.calcCks(dato.substring(0, (intLengthDato * 2) - 2));

            String cksStr = Integer.toHexString(spiCKSValue).toUpperCase();

            if (cksStr.length() < 2) {
                cksStr = '0' + cksStr;
            } else {
                cksStr = cksStr.substring(cksStr.length() - 2);
            }

            if (!checksumDato.equalsIgnoreCase(cksStr)) {
                return false;
            }

            return true;
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }
	
	 /**
	 * verifyID			message answer verification
	 *
	 * @param String                        string to check
	 * @return true or false 
	 */
	 public static boolean verifyID(String dato,String id) {
int max=dato.length();
String pack="";
try
{
if(max<=Global.MIN_LENGTH)return false;

// The id is the two characters right after the first '+'. Too few characters after it makes
// substring throw, and the method returns false.
int index=dato.indexOf("+");

pack=dato.substring(index+1);

pack=pack.substring(0,2);

            if (!pack.equalsIgnoreCase(id)) {
                return false;
            }

            return true;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return false;
    }
	 
	
	/**sendSpiData	spi communication method to send command
	 *
	 * 
	 * @param String, dato command
	 * @return message receibed from the software
	 */
	public String sendSpiData(String dato) throws IOException
	{
		
		int inBufLen=0;
		int spiCKS=0;
		int timeout = 0;
 
		try
		{
			// A new connection with fixed bus settings is opened per call. Any open failure is
			// rethrown as an IOException carrying a short label.
			cc = (SpiConnection)Connector.open("spi:0;baudrate=250;clockMode=3");
			
		}
		catch(IOException e)
		{
			   e.printStackTrace();
			  throw new IOException("\r\nSpi.Connection exception");
			
		}
	 
	try
	{
		inStream = cc.openInputStream();
	}
	catch(IOException e)
	{
		  e.printStackTrace();
		  throw new IOException("\r\nSpi.InputStream exception");
	}
	 
	try
	{
		outStream = cc.openOutputStream();
	}
	catch(IOException e)
	{
		 e.printStackTrace();
		  throw new IOException("\r\nSpi.OutputStream exception");
	}

	
	String data ="";
byte[] inBuf=new byte[520];
data=dato;
// The checksum covers only the command text, not PREHEAD or POSTTAIL. For command "0A1F" the frame
// is "<0000000" + "0A1F" + "29" + "00>".
spiCKS= Global.calcCks(data);

String cksString=Integer.toHexString(spiCKS).toUpperCase();
if(cksString.length()>=2)    cksString=cksString.substring(cksString.length()-2);
else cksString=new StringBuffer("0").append(cksString).toString();

data=new StringBuffer(Global.PREHEAD).append(data).append(cksString.toUpperCase()).append(Global.POSTTAIL).toString();

try{
outStream.write(data.getBytes(), 0, data.length());
outStream.flush();
}
catch(IOException e)
{
	e.printStackTrace();
	 throw new IOException("\r\nSpi.OutputStream - write1 exception");
}

// Short pause after the write, before polling starts.
try{Thread.sleep(5);}catch(InterruptedException e){}

 inBuf=new byte[520];

// Polls once per millisecond. When bytes appear, they are read and timeout is set to its limit, so
// the loop ends once the stream is drained rather than waiting the full second. Each read
// overwrites the buffer from index 0.
for(timeout=0;timeout<Global.SPI_TIMEOUT;timeout++)
{
  try{Thread.sleep(1);}catch(InterruptedException e){}	
while(inStream.available() > 0)
{
	inBufLen = inStream.read(inBuf);
	timeout=Global.SPI_TIMEOUT;
}
}

// inBufLen must restart at 0 because the second loop appends at that offset.
timeout=inBufLen=0;

// The reply to this fixed second frame is what the method returns.
data="<0000008>";

try{
outStream.write(data.getBytes(), 0, data.length());
outStream.flush();
}
catch(IOException e)
{
	e.printStackTrace();
	 throw new IOException("\r\nSpi.OutputStream - write2 exception");
}

try{Thread.sleep(5);}catch(InterruptedException e){}

 // The buffer is replaced here, so the reply to the first frame is discarded. The reply to
 // the fetch may come in several chunks; each is stored after the one before.
 inBuf=new byte[520];

// Reading stops at 520 bytes even if more is available, and the loop ends early as in the first
// wait.
for(timeout=0;timeout<Global.SPI_TIMEOUT;timeout++)
{
  try{Thread.sleep(1);}catch(InterruptedException e){}	
while(inStream.available() > 0 && inBufLen < inBuf.length)
{
	inBufLen += inStream.read(inBuf, inBufLen, inBuf.length - inBufLen);
	timeout=Global.SPI_TIMEOUT;
}
}

timeout=0;

try
{
// A failed close is rethrown as an IOException, and nothing is returned.
inStream.close();
outStream.close();
cc.close();
}
catch(IOException e)
{
	e.printStackTrace();
	 throw new IOException("\r\nSpi.close SPI exception");
}

// The whole 520-byte buffer is decoded with the default charset, so unused positions come back as
// NUL characters after the reply text.
String test=new String(inBuf);

return test;


	
	 
	 }
	
	/**
	 * Sleeps one millisecond; an interruption is printed and otherwise ignored.
	 */
	public static void wait_spi()
	{
		
		try{Thread.sleep(1);}catch(InterruptedException e){e.printStackTrace();}	
	}	
	
}
