/*
 * Drives a GPS receiver on serial port com1 at 9600 baud from its own thread. The constructor
 * opens the port and starts the thread. The run loop sends configuration sentences, then reads
 * lines and joins the latest "$PUBX,04" date with the latest "$PUBX,00" line into a "$CH," string
 * for the registered GpsListener. gpsOn, reached through startGps or gpsWakeUp, and gpsPowerDown
 * write wake and sleep sequences and flip readGps, which run checks to decide whether to parse or
 * discard input. changeRate writes one of the URC tables, and callers on other threads share
 * outStream with run.
 */
package telranor.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;

public class Gps extends Thread
{
	CommConnection commConn;
    InputStream inStream;
    OutputStream outStream;
	
    GpsListener evento;

    /**
     * Command tables are kept as ints so values above 0x7F can be written plainly, and toBytes
     * narrows them before sending. changeRate picks URC<rate>sec by its number.
     */
    private static final int[] URC1sec={0xB5,0x62,0x06,0x08,0x06,0x00,0xE8,0x03,0x01,0x00,0x00,0x00,0x00,0x37};
    private static final int[] URC2sec={0xB5,0x62,0x06,0x08,0x06,0x00,0xD0,0x07,0x01,0x00,0x00,0x00,0xEC,0xBB};
    private static final int[] URC3sec={0xB5,0x62,0x06,0x08,0x06,0x00,0xB8,0x0B,0x01,0x00,0x00,0x00,0xD8,0x3F};
    private static final int[] URC4sec={0xB5,0x62,0x06,0x08,0x06,0x00,0xA0,0x0F,0x01,0x00,0x00,0x00,0xC4,0xC3};
    private static final int[] URC5sec={0xB5,0x62,0x06,0x08,0x06,0x00,0x88,0x13,0x01,0x00,0x00,0x00,0xB0,0x47};
    private static final int[] URC6sec={0xB5,0x62,0x06,0x08,0x06,0x00,0x70,0x17,0x01,0x00,0x00,0x00,0x9C,0xCB};
    private static final int[] URC7sec={0xB5,0x62,0x06,0x08,0x06,0x00,0x58,0x1B,0x01,0x00,0x00,0x00,0x88,0x4F};
    private static final int[] URC8sec={0xB5,0x62,0x06,0x08,0x06,0x00,0x40,0x1F,0x01,0x00,0x00,0x00,0x74,0xD3};
    private static final int[] URC9sec={0xB5,0x62,0x06,0x08,0x06,0x00,0x28,0x23,0x01,0x00,0x00,0x00,0x60,0x57};
    private static final int[] URC10sec={0xB5,0x62,0x06,0x08,0x06,0x00,0x10,0x27,0x01,0x00,0x00,0x00,0x4C,0xDB};
    private static final int[] PWRON={0xB5,0x62,0x06,0x11,0x02,0x00,0x00,0x00,0x19,0x81,0xB5,0x62,0x06,0x09,0x0D,0x00,0x00,0x00,0x00,0x00,0xFF,0xFF,0x00,0x00,0x00,0x00,0x00,0x00,0x07,0x21,0xAF};
    private static final int[] PWRLOW={0xB5,0x62,0x06,0x11,0x02,0x00,0x00,0x01,0x1A,0x82,0xB5,0x62,0x06,0x09,0x0D,0x00,0x00,0x00,0x00,0x00,0xFF,0xFF,0x00,0x00,0x00,0x00,0x00,0x00,0x07,0x21,0xAF};
    private static final int[]  PM0sec={0xB5,0x62,0x06,0x32,0x18,0x00,0x00,0x06,0x00,0x00,0x04,0x90,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0xEA,0xE8};

	/**
	 * Byte forms of PM0sec, PWRLOW, PWRON and URC5sec, built once in the constructor for the power
	 * methods.
	 */
	byte[] close1;
	byte[] close2;

	byte[] open1;
	byte[] open2;

    private byte gpsStatus=0;
    /**
     * When false, run discards incoming bytes one at a time instead of building lines.
     */
    boolean readGps=true;
    boolean listener=false;
    String date="";
    String pubx00="";
    String outGps="";

    /**
     * The thread is started last, after the streams exist, because run writes to outStream at
     * once.
     */
    public Gps() throws IOException
    {
     close1=toBytes(PM0sec);

	close2=toBytes(PWRLOW);

	open1=toBytes(PWRON);

	open2=toBytes(URC5sec);

	readGps=true;

	String strCOM = "comm:com1;blocking=on;baudrate=9600";

commConn = (CommConnection)Connector.open(strCOM);
 
inStream = commConn.openInputStream();
 
outStream = commConn.openOutputStream();

start();
    }

	/**
	 * Runs the full wake sequence twice, and each pass takes at least two seconds because of the
	 * sleep in gpsOn.
	 */
	public void startGps() throws IOException
	{
		gpsOn();
                gpsOn();
	}

    public void run()
    {
		int ch;
		String gpsSet="";
		String text="";
	while(true)
	{
    try
	{
// These ten sentences are sent again whenever an exception escapes the inner loop, because the
// outer loop restarts here.
gpsSet="$PUBX,40,GGA,0,0,0,0,0,0*5A\r\n";
outStream.write(gpsSet.getBytes());
gpsSet="$PUBX,40,GLL,0,0,0,0,0,0*5C\r\n";
outStream.write(gpsSet.getBytes());
gpsSet="$PUBX,40,GSA,0,0,0,0,0,0*4E\r\n";
outStream.write(gpsSet.getBytes());
gpsSet="$PUBX,40,GSV,0,0,0,0,0,0*59\r\n";
outStream.write(gpsSet.getBytes());
gpsSet="$PUBX,40,RMC,0,0,0,0,0,0*47\r\n";
outStream.write(gpsSet.getBytes());
gpsSet="$PUBX,40,VTG,0,0,0,0,0,0*5E\r\n";
outStream.write(gpsSet.getBytes());
gpsSet="$PUBX,40,GRS,0,0,0,0,0,0*5D\r\n";
outStream.write(gpsSet.getBytes());
gpsSet="$PUBX,40,GST,0,0,0,0,0,0*5B\r\n";
outStream.write(gpsSet.getBytes());
gpsSet="$PUBX,40,00,0,1,0,0,0,0*1A\r\n";
outStream.write(gpsSet.getBytes());
gpsSet="$PUBX,40,04,0,1,0,0,0,0*1E\r\n";
outStream.write(gpsSet.getBytes());
   	
while(true)
            {
		    	text="";
		    	ch=-1;

		    	if(readGps)
		        {
		    		// Spins on available() with no pause until a newline byte arrives. The
		    		// condition compares the int read value with 10.
		    		while(ch!=(byte)'\n')
		            {
		                if(inStream.available() > 0)
		                {
		                    ch=inStream.read();
		                    char c=(char)ch;
		                    text=new StringBuffer(text).append(c).toString();
		                }
		    	}

		    		// Each line kind is kept until replaced, and the date is the six characters at
		    		// positions 19 to 24 of the "$PUBX,04" line. A shorter line throws here, and
		    		// the exception reaches the outer handler, which resends the configuration.
		    		if(text.indexOf("$PUBX,00")>=0) pubx00=text;
		    		else if(text.indexOf("$PUBX,04")>=0) date=text.substring(19,25);

		    		if(date!=""&&pubx00!="")
		    		{
		    			// The output is "$CH," + date + the "$PUBX,00" line from its ninth
		    			// character on. Clearing date afterwards means each "$PUBX,04" line yields
		    			// at most one output, built with the "$PUBX,00" line stored last.
		    			outGps=new StringBuffer("$CH,").append(date).append(pubx00.substring(8)).toString();

		    			// Output of 20 characters or less is never passed on. The listener is read
		    			// once, as removeGpsListener may clear it meanwhile.
		    			GpsListener gpsListener=evento;
		    			if(listener&&gpsListener!=null&&outGps.length()>20) gpsListener.getGpsMessage(outGps);

		    			date="";
		    		}
		        }
		        else
		        {
		    	if(inStream.available() > 0)
		        {
		            ch=inStream.read();
		        }
		        }

                // An 800 ms pause follows every pass, whether a line was parsed or a single byte
                // was read or skipped.
                try
			    {
                    Thread.sleep(800);
                }
                catch (InterruptedException e)
				{
					e.printStackTrace();
                }
		catch (IndexOutOfBoundsException ez)
		{
			ez.printStackTrace();
		}
            }
   }
    catch (IOException e)
    {
    	e.printStackTrace();
       
    }
    catch (Exception e1)
    {
    	e1.printStackTrace();
          
	}
	}
    }

	/**
	 * Rates 1 to 10 write the table of that number. Any other value sends nothing and raises no
	 * error.
	 */
	public void changeRate(int rate) throws IOException
	{
	switch(rate)
	{
		case 1:
		outStream.write(toBytes(URC1sec));
		break;

		case 2:
		outStream.write(toBytes(URC2sec));
		break;

		case 3:
		outStream.write(toBytes(URC3sec));
		break;

		case 4:
		outStream.write(toBytes(URC4sec));
		break;

		case 5:
		outStream.write(toBytes(URC5sec));
		break;

		case 6:
		outStream.write(toBytes(URC6sec));
		break;

		case 7:
		outStream.write(toBytes(URC7sec));
		break;

		case 8:
		outStream.write(toBytes(URC8sec));
		break;

		case 9:
		outStream.write(toBytes(URC9sec));
		break;

		case 10:
		outStream.write(toBytes(URC10sec));
		break;

		default:;
	}
	}

	public void gpsWakeUp() throws IOException
	{
		gpsOn();
		gpsOn();
	}

	/**
	 * The single 0xFF byte goes out before the PWRON table, and the two-second sleep separates
	 * that from the configuration sentences. URC5sec is written last, then readGps and gpsStatus
	 * are set so run resumes parsing.
	 */
	private void gpsOn() throws IOException
	{
		String gpsSet="";

		outStream.write(255);

		outStream.write(open1);

            try
		{
                    Thread.sleep(2000);
                } 
	    catch(InterruptedException e) 
            {
                e.printStackTrace();
                }

		gpsSet="$PUBX,40,GGA,0,0,0,0,0,0*5A\r\n";
		outStream.write(gpsSet.getBytes());
		gpsSet="$PUBX,40,GLL,0,0,0,0,0,0*5C\r\n";
		outStream.write(gpsSet.getBytes());
		gpsSet="$PUBX,40,GSA,0,0,0,0,0,0*4E\r\n";
		outStream.write(gpsSet.getBytes());
		gpsSet="$PUBX,40,GSV,0,0,0,0,0,0*59\r\n";
		outStream.write(gpsSet.getBytes());
		gpsSet="$PUBX,40,RMC,0,0,0,0,0,0*47\r\n";
		outStream.write(gpsSet.getBytes());
		gpsSet="$PUBX,40,VTG,0,0,0,0,0,0*5E\r\n";
		outStream.write(gpsSet.getBytes());
		gpsSet="$PUBX,40,GRS,0,0,0,0,0,0*5D\r\n";
		outStream.write(gpsSet.getBytes());
		gpsSet="$PUBX,40,GST,0,0,0,0,0,0*5B\r\n";
		outStream.write(gpsSet.getBytes());
		gpsSet="$PUBX,40,00,0,1,0,0,0,0*1A\r\n";
		outStream.write(gpsSet.getBytes());
		gpsSet="$PUBX,40,04,0,1,0,0,0,0*1E\r\n";
		outStream.write(gpsSet.getBytes());

		outStream.write(open2);
		readGps=true;

		gpsStatus=1;
	}

	/**
	 * readGps is cleared before anything is written, so run stops parsing at once. These two
	 * sentences differ from gpsOn's last two only in a 0 where gpsOn sends 1, and PM0sec then
	 * PWRLOW follow.
	 */
	public void gpsPowerDown() throws IOException
	{
		String gpsSet="";
		readGps=false;

            gpsSet="$PUBX,40,00,0,0,0,0,0,0*1B\r\n";
            outStream.write(gpsSet.getBytes());
            gpsSet="$PUBX,40,04,0,0,0,0,0,0*1F\r\n";
            outStream.write(gpsSet.getBytes());

            outStream.write(close1);
            outStream.write(close2);

	    gpsStatus=0;
	}
	
	/**
	 * Keeps the low eight bits of each value: 0xB5 (181) becomes the byte -75, which goes out as
	 * the same bit pattern.
	 */
	private byte[] toBytes(int[] data)
	{
	   	byte[] array=new byte[data.length];
	   	
	   	for(int x=0; x<data.length; x++)
	   	{
	   		array[x]=(byte)data[x];
	   	}
	   	
	   	return array;
	}

	/**
	 * Only one listener is held, and adding replaces any earlier one.
	 */
	public void addGpsListener(GpsListener gpsListener)
	{
		listener=true;

		evento=gpsListener;
	}

	/**
	 * The argument is not checked; whatever listener is registered is cleared.
	 */
	public void removeGpsListener(GpsListener gpsListener)
	{
		listener=false;

		evento=null;
	}

	/**
	 * Returns 0 until gpsOn completes, 1 after it, and 0 again after gpsPowerDown.
	 */
	public byte getStatus()
	{
		return gpsStatus;
	}   
}
