package telranor.io;

import com.cinterion.io.SpiConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

/**
 * This class allows the Java Midlets to read and configure the CBM, with all sort 
 * of methods oriented to change the CBM configuration and also read or send data through the CANbus
	
 * Since {@link Global Global} class give the low level methods for SPI message exchange
 * we recomend to implement an object of that class before start with this class implementation.
 * 
 * <P>
 * <I>IMPORTANT NOTE:</I> 
 * <BR>
 * For correct function of the Java midlet it will be need do a SPI message buffer reset explicitly
 * with the gobalDataReset method of {@link Global Global} class.
 * 
 */

public class Can{
	
	/**
	 * This attribute is used for store InputStream which allows to the class
	 * to read data through the SPI bus. As it is a SPI no more threads can use this  
	 * attribute for read data at the same time.
	 * @see ManageSPI
	 */
	InputStream inStream;
	/**
	 * This attribute is used for store OutputStream which allows to the class
	 * to send data through the SPI bus. As it is a SPI no more threads can use this  
	 * attribute for write data at the same time.
	 * @see ManageSPI
	 */
	OutputStream outStream; 
	/**
	 * This attribute is used for store SpiConnection which allows to the class
	 * to use the SPI bus. As it is a SPI no more threads can use this  
	 * attribute for use the bus at the same time.
	 * @see ManageSPI
	 */
	SpiConnection cc;
	
	/**
	 * Field used to store message header
	 */
	private static final String PREHEAD="<0000000";
	/**
	 * Field used to store message tail
	 */
	private static final String POSTTAIL="00>";
	/**
	 * Field that stores the timeout value for reading 
	 * through the SPI bus (1000 x 1mmili seconds)
	 */
	private static final int SPI_TIMEOUT = 1000;
	
	// Constants for store init commands for the CBM
	private final static String CANDATA="50050A02";
	private final static String CANON="51050A02";	
	private final static String CANOFF="52050A02";
	/**
	 * The five read commands CANSTATE to CANNODESTATE share the ID "53". Their replies are checked
	 * against that same ID and are told apart only by which request was just sent.
	 */
	private final static String CANSTATE="53050102";
	private final static String CANMODE="53050202";
	private final static String CANSPEED="53050302";
	private final static String CANTYPE="53050402";
	private final static String CANNODESTATE="53050502";
	/**
	 * CANCONF, SETADDRESS, DELADDRESS and SENDCANDATA are only prefixes. The methods append
	 * parameters and a tail before sending.
	 */
	private final static String CANCONF="5408";
	private final static String FMSDATA="55050A02";
	private final static String VEHICLEID="56050A02";
	private final static String DRIVERID="57050A02";
	private final static String SETADDRESS="5808";
	private final static String RAWDATA="59050A02";
	private final static String DELADDRESS="6008";
	private final static String CLRWL="61050A02";
	private final static String WLIST="62050A02";
	private final static String DELRAWDATA="63050A02";
	private final static String SENDCANDATA="64";
	private final static String TIMEDATE="65050A02";
	private final static String TCO1_BUFF="66050A02";

	
	/**
	 * Methods for the communication with the CBM, In all of this methods the thread
	 * try to take the access right to the SPI bus to sends or get data.
	 * For access the bus the thread verify if the {@link ManageSPI} class has 
	 * the correct boolean value, if the value is true it takes the right, if 
	 * not it try again until the SPI be free.
	 * <P>
	 * Once time inside the exchange context it takes one cycle sequence message 
	 * creation rules to build the message, having all of this at the moment of 
	 * the sending message and receive a response, the data exchance takes place 
	 * to the local attributes, inStream, outStream and cc for asure all of streams 
	 * were writed and readed at the same time.
	 * <P>
	 * The {@link Global Global} class has more specific methods for the cration of 
	 * the messages to be sent. The {@link Global Global} class inspect the answer 
	 * checksum and the answer id code it takes five times the message to verify and 
	 * to get a valid response.
	 * <P>
	 * Then the readed data was inspected the STATUS byte of the data string, if 
	 * the STATUS byte have ACK it writes the interested data into the local attribute 
	 * of the class and drop out the class extended methods. Once this values are updated, 
	 * if the streams are closed are closed and freeSpi method of {@link ManageSPI ManageSPI} 
	 * it frees the SPI bus access for the rest of the threads and has four types of exception control treatments. 
	 * 
	 * @see Can
	 * @see Global
	 * @see ManageSPI
	 * 
	 * */
	

	/**
	 * This method turn on the CAN line of the CBM with the configuration previously defined
	 * with the setCan method, If the CAN line doesn't have the correct configuration 
	 * before it is turn on the CAN line can present instability in the whole CANbus.
	 * 
	 * @throws IOException This exception will be thrown when the CAN line haven't turn on or any error has ocurred
	 * @see Can
	 */
	public void canOn()throws IOException{
		int repeat = 5;
		boolean value =false;
		try{
			// The thread spins until ManageSPI grants the bus. Every exit path below must call
			// freeSpi, or other threads stay blocked in this loop.
			while( !(ManageSPI.getSpi()) )
				Global.wait_spi();
			// Up to five attempts. A reply is accepted only when its checksum is valid and its ID
			// matches the first two characters of the command.
			while(repeat !=0){
				Global spi = new Global();
				String test = spi.sendSpiData(CANON);
				value = Global.verifyChecksum(test);
				boolean cont = Global.verifyID(test, "51");
				if(value && cont){
					repeat = 0;
				}else{
					repeat--;
					try{Thread.sleep(30);}catch (InterruptedException e) {}
				}
			}
			ManageSPI.freeSpi();
		}catch(IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		
		// The check comes after the handlers, so the SPI right is already released when the caller
		// sees the failure.
		if (!value)
			throw new IOException();
	}
	
	/**
	 * This method turn off the CAN line of the CBM
	 * 
	 * @throws IOException This exception will be thrown when the CAN line haven't turn off or any error has ocurred
	 * @see Can
	 */
	public void canOff()throws IOException{
		int repeat = 5;
		boolean value =false;
		try{
			while( !(ManageSPI.getSpi()) )
				Global.wait_spi();
			while(repeat !=0){
				Global spi = new Global();
				String test = spi.sendSpiData(CANOFF);
				value = Global.verifyChecksum(test);
				boolean cont = Global.verifyID(test, "52");
				if(value && cont){
					repeat = 0;
				}else{
					repeat--;
					try{Thread.sleep(30);}catch (InterruptedException e) {}
				}
			}
			ManageSPI.freeSpi();
		}catch(IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		
		if (!value)
			throw new IOException();
	}
	
	/**
	 * This method verify if the CAN line of the CBM is turned on or off, If the answer 
	 * was invalid the method will try again for five times.
	 * 
	 * @return This method returns true if the CAN line is turned on, false if is turned 
	 * off.
	 * 
	 * @throws IOException This exception will be thrown when the CAN line status 
	 * haven't be readed or any error has ocurred
	 * @see Can
	 */
	public boolean canState()throws IOException, NumberFormatException{
		int valCan = 0;
		int repeat = 5;
		boolean value =false;
		try{
			while( !(ManageSPI.getSpi()) )
				Global.wait_spi();
			while(repeat > 0){
				Global spi = new Global();
				String test = spi.sendSpiData(CANSTATE);
				byte[] inBuf = test.getBytes();
				value = Global.verifyChecksum(test);
				boolean cont = Global.verifyID(test, "53");
				if(value && cont){
					repeat = 0;
				}else{
					repeat--;
					try{Thread.sleep(30);}catch (InterruptedException e) {}
					continue;
				}
				// Reply characters 9 and 10 hold the state as two decimal digits. Any value above
				// 0 means on, so "01" gives true and "00" gives false. repeat is 0 by now, so
				// non-digits end the loop and the method throws IOException.
				String var = new StringBuffer().append((char)inBuf[9]).append((char)inBuf[10]).toString();
				try{
					
					valCan=Integer.parseInt(var);
					repeat = 0;
					ManageSPI.freeSpi();
					return valCan>0;
				}catch(NumberFormatException e){
					e.printStackTrace();
					repeat--;
					try{Thread.sleep(30);}catch (InterruptedException exc) {}
				}
			}
			ManageSPI.freeSpi();
			// This exception is caught by the general handler below. The caller receives it as
			// IOException, not NumberFormatException.
			throw new NumberFormatException("5 SPI recall");		
			
		}catch(IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
		}catch(Exception e){
			e.printStackTrace();
			ManageSPI.freeSpi();	
		}
		
		throw new IOException();
	}
		
	/**
	 * This method calls the private setCanConf method previously converting the values  
	 * to integer of each one of the CAN line configuration fields.
	 * 
	 * @param mode String that defines the CAN mode, STD = normal mode, EXT = extended mode
	 * @param speed Integer that defines the CAN speed, 50, 125, 250, 500 and 1000kb allows
	 * @param type String that defines the degree of FMS information for the CANbus, STD, FMS and USRFMS allows 
	 * @param state String that defines the degree of participation of the CBM on the CANbus, SILENT and ACTIVE allows
	 * 
	 * @throws IOException This exception will be thrown when the CAN configuration parameters 
	 * haven't be writed or any error has ocurred
	 * @throws IndexOutOfBoundsException When the data was null or the data to be sent haven't the correct length
	 * @see Can
	 */

	public void setCan(String mode, int speed, String type, String state)
				throws IOException, IndexOutOfBoundsException,NullPointerException, NumberFormatException{
		int res0 = 0, res1 = 0, res2 = 0, res3 = 0;
		
		try{
			// indexOf(...)==0 works as a prefix test, so "STDX" is taken as STD. If mode, type or
			// state is not recognised, nothing is sent and the method returns normally.
			if((mode.indexOf("STD")==0)||(mode.indexOf("EXT")==0)){
				// Codes: STD 0, EXT 1. getCanMode reads "00" back as STD.
				res0 = (mode.indexOf("STD")==0)? 0 : 1;
					// Speeds not listed in getSpeed map to code 0, the same as 50.
					res1 = getSpeed(speed);
				
				if((type.indexOf("STD")==0)||(type.indexOf("FMS")==0)||(type.indexOf("USRFMS")==0)){
					// Codes: STD 1, FMS 0, USRFMS 2, matching getCanType. "USRFMS" does not start
					// with "FMS", so it reaches the last branch.
					res2 = (type.indexOf("STD")==0)? 1 : ((type.indexOf("FMS")==0)? 0 : 2);
					
					if((state.indexOf("SILENT")==0)||(state.indexOf("ACTIVE")==0)){
						// Codes: SILENT 0, ACTIVE 1. getCanNodeState reads "00" back as SILENT.
						res3 = (state.indexOf("SILENT")==0)? 0 : 1;
						try {
							setCanConf(res0,res1,res2,res3);
						} catch (IOException e) {
							e.printStackTrace();
							throw new IOException();
						}
					}
				}
			}	
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			throw new IndexOutOfBoundsException();
		}catch(NullPointerException e){
			e.printStackTrace();
			throw new NullPointerException();
		}catch(NumberFormatException e){
			e.printStackTrace();
			throw new NumberFormatException();
		}
	}

		
	/**
	 * This method configures the CAN line of the CBM, If the CAN line is on the 
	 * configuration will not be changed, So if the CAN line is on the configuration 
	 * will not be setted and the method will get an error from the CBM, returning 
	 * the IOException to the calling. If the answer was invalid the method will try 
	 * again for five times with the same parameters and the same thread.
	 * 
	 * @param num0 (integer) mode, STD = normal mode, EXT = extended mode
	 * @param num1 (integer)  CAN speed, 50, 125, 250, 500 and 1000kb allows
	 * @param num2 (integer)  degree of FMS information for the CANbus, STD, FMS and USRFMS allows 
	 * @param num3 (integer)  degree of participation of the CBM on the CANbus, SILENT and ACTIVE allows
	 *	 
	 * @throws IOException This exception will be thrown when the CAN configuration parameters 
	 * haven't be writed or any error has ocurred
	 * @throws IndexOutOfBoundsException When the data was null or the data to be sent haven't the correct length
	 * @see Can
	 */
	private void setCanConf(int num0, int num1, int num2, int num3) 
				throws IOException, IndexOutOfBoundsException{
		String var="";
		int repeat = 5;
		boolean ver = false;
		try{
			while( !(ManageSPI.getSpi()) )
				Global.wait_spi();
			while(repeat !=0){
				String data=CANCONF;	
				// num0 and num1 get a leading zero; num2 and num3 do not. With values from setCan
				// each is one hex digit. So setCan("STD", 250, "STD", "ACTIVE") builds "5408" +
				// "00" + "02" + "1" + "1" + "0A02" = "54080002110A02".
				var=new StringBuffer("0").append(Integer.toHexString(num0).toUpperCase()).toString();
				data=new StringBuffer(data).append(var).toString();
				var=new StringBuffer("0").append(Integer.toHexString(num1).toUpperCase()).toString();
				data=new StringBuffer(data).append(var).toString();
				var=Integer.toHexString(num2).toUpperCase();
				data=new StringBuffer(data).append(var).toString();
				var=Integer.toHexString(num3).toUpperCase();
				data=new StringBuffer(data).append(var).append("0A02").toString();
				Global spi = new Global();
				String test = spi.sendSpiData(data);
				boolean cont = Global.verifyID(test, "54");
				ver = Global.verifyChecksum(test);
				if(ver && cont){
					repeat = 0;
					// A matching reply containing "54080101" means the CBM refused because the CAN
					// line is on. The throw happens inside the try, so the handler below releases
					// the SPI and rethrows an IOException without this message; the message only
					// appears in the printed stack trace.
					if(test.indexOf("54080101")>=0)
						throw new IOException("Switch off Canbus before change configuration");
				}else{
					repeat--;
				}
			}
			if(!ver)
				throw new IOException();	
			ManageSPI.freeSpi();
		}catch(IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
			throw new IOException();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
			throw new IndexOutOfBoundsException();
		}
	}

		
	/**
	 * This method returns the CAN line mode of the CBM
	 * 
	 * @return String that represents the CAN mode, STD mode or EXT mode
	 * 
	 * @throws IOException when the method haven't read the CAN mode
	 * @see Can
	 */
	public String getCanMode()throws IOException{
		int repeat = 5;
		boolean value =false;
		try{
			while( !(ManageSPI.getSpi()) )
				Global.wait_spi();
			while(repeat !=0){
				Global spi = new Global();
				String test = spi.sendSpiData(CANMODE);
				byte[] inBuf = test.getBytes();
				value = Global.verifyChecksum(test);
				boolean cont = Global.verifyID(test, "53");
				if(value && cont){
					repeat = 0;
				}else{
					repeat--;
					try{Thread.sleep(30);}catch (InterruptedException e) {}
					continue;
				}
				String var = new StringBuffer().append((char)inBuf[9]).append((char)inBuf[10]).toString();
				try{
					repeat = 0;
					ManageSPI.freeSpi();
					// Any value containing "00" reads as STD; every other value reads as EXT.
					return ((var.indexOf("00")>=0)? "STD": "EXT");
				}catch(NumberFormatException e){
					e.printStackTrace();
					repeat--;
					try{Thread.sleep(30);}catch (InterruptedException e1) {}
				}
			}
			ManageSPI.freeSpi();
			throw new NumberFormatException("5 SPI recall");	
			
		}catch(IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
		}catch(Exception e){
			e.printStackTrace();
			ManageSPI.freeSpi();	
		}
		throw new IOException();
	}
		
	/**
	 * This method returns the CAN line speed of the CBM
	 * 
	 * @return CAN speed in kb, 50, 125, 250, 500, 1000
	 * 
	 * @throws IOException when the method haven't read the CAN speed
	 * @see Can
	 */
	public int getCanSpeed()throws IOException{
		int val = 0;
		int repeat = 5;
		boolean value =false;
		try{
			while( !(ManageSPI.getSpi()) )
				Global.wait_spi();
			while(repeat > 0){
				Global spi = new Global();
				String test = spi.sendSpiData(CANSPEED);
				byte[] inBuf = test.getBytes();
				value = Global.verifyChecksum(test);
				boolean cont = Global.verifyID(test, "53");
				if(value && cont){
					repeat = 0;
				}else{
					repeat--;
					try{Thread.sleep(30);}catch (InterruptedException e) {}
					continue;
				}
				String var = new StringBuffer().append((char)inBuf[9]).append((char)inBuf[10]).toString();
				try{
					val=Integer.parseInt(var);
					repeat = 0;
					ManageSPI.freeSpi();
					// This is the inverse of getSpeed. Code 0 and any unknown code both read as
					// 50.
					switch(val){
						case 1: val = 125; break;
						case 2: val = 250; break;
						case 3: val = 500; break;
						case 4: val = 1000; break;
						default: val = 50; break;
					}
					return val;
				}catch(NumberFormatException e){
					e.printStackTrace();
					repeat--;
					try{Thread.sleep(30);}catch (InterruptedException e1) {}
				}
			}
			ManageSPI.freeSpi();
			throw new NumberFormatException("5 SPI recall");	
			
		}catch(IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
		}catch(Exception e){
			e.printStackTrace();
			ManageSPI.freeSpi();	
		}
		throw new IOException();
	}
		
	/**
	 * This method returns the CAN line node state of the CBM
	 * 
	 * @return CAN node state SILENT or ACTIVE
	 * 
	 * @throws IOException when the method haven't read the CAN node state
	 * @see Can
	 */
	public String getCanNodeState()throws IOException{
		int repeat = 5;
		boolean value =false;
		try{
			while( !(ManageSPI.getSpi()) )
				Global.wait_spi();
			while(repeat !=0){
				Global spi = new Global();
				String test = spi.sendSpiData(CANNODESTATE);
				byte[] inBuf = test.getBytes();
				value = Global.verifyChecksum(test);
				boolean cont = Global.verifyID(test, "53");
				if(value && cont){
					repeat = 0;
				}else{
					repeat--;
					try{Thread.sleep(30);}catch (InterruptedException e) {}
					continue;
				}
				String var = new StringBuffer().append((char)inBuf[9]).append((char)inBuf[10]).toString();
				try{
					repeat = 0;
					ManageSPI.freeSpi();
					// "00" reads as SILENT, matching the code setCan sends for it.
					return ((var.indexOf("00")>=0)? "SILENT" : "ACTIVE");
				}catch(NumberFormatException e){
					e.printStackTrace();
					repeat--;
					try{Thread.sleep(30);}catch (InterruptedException e1) {}
				}
			}
			ManageSPI.freeSpi();
			throw new NumberFormatException("5 SPI recall");	
			
		}catch(IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
		}catch(Exception e){
			e.printStackTrace();
			ManageSPI.freeSpi();	
		}
		throw new IOException();
		
	}
		
	/**
	 * This method shows the CAN line type FMS configuration of the CBM
	 * 
	 * @return String that represents the CAN type fms, FMS, STD and USRFMS
	 * 
	 * @throws IOException when the method haven't read the fms type
	 * @see Can
	 */
	public String getCanType()throws IOException{
		int repeat = 5;
		boolean value =false;
		try{
			while( !(ManageSPI.getSpi()) )
				Global.wait_spi();
			while(repeat !=0){
				Global spi = new Global();
				String test = spi.sendSpiData(CANTYPE);
				byte[] inBuf = test.getBytes();
				value = Global.verifyChecksum(test);
				boolean cont = Global.verifyID(test, "53");
				if(value && cont){
					repeat = 0;
				}else{
					repeat--;
					try{Thread.sleep(30);}catch (InterruptedException e) {}
					continue;
				}
				String var = new StringBuffer().append((char)inBuf[9]).append((char)inBuf[10]).toString();
				try{
					repeat = 0;
					ManageSPI.freeSpi();
					// These are the codes setCan writes: FMS 0, STD 1, and anything else reads as
					// USRFMS.
					if (var.indexOf("00")>=0)
						return "FMS";
					else if (var.indexOf("01")>=0)
						return "STD";
					else
						return "USRFMS";
				}catch(NumberFormatException e){
					e.printStackTrace();
					repeat--;
					try{Thread.sleep(30);}catch (InterruptedException e1) {}
				}
			}
			ManageSPI.freeSpi();
			throw new NumberFormatException("5 SPI recall");	
			
		}catch(IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
		}catch(Exception e){
			e.printStackTrace();
			ManageSPI.freeSpi();	
		}
		throw new IOException();
	}
		
	/**
	 * This method returns the FMS information of the CAN line of the CBM, If the answer 
	 * was invalid the method will try again for five times.
	 *  
	 * @return FMS information available on CAN
	 * 
	 * @throws IOException when the method haven't read the fms data
	 * @see Can
	 */
	public byte[] getFMSdata()throws IOException{
		int repeat = 5;
		boolean value =false;
		int val = 0;
		int inBufLen=0;
		int spiCKS = 0,timeout=0;
		try{
			while( !(ManageSPI.getSpi()) )
				Global.wait_spi();
			while(repeat !=0){
				try{
					cc = (SpiConnection)Connector.open("spi:0;baudrate=250;clockMode=3");
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.Connection exception"); 
				}
				try{
					inStream = cc.openInputStream();
				}catch(IOException  e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.InputStream exception"); 
				}
				try{
					outStream = cc.openOutputStream();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.OutputStream exception");
				}
			
				byte[] inBuf =	new byte[520];	
				String data=FMSDATA;			
				spiCKS=Global.calcCks(data);
				String cksString=Integer.toHexString(spiCKS).toUpperCase();
				// Only the last two hex digits of the checksum are sent, and a single digit gets a
				// leading zero: 0x1A3 is sent as "A3", and 0x7 as "07".
				if(cksString.length()>=2)
					cksString = cksString.substring(cksString.length() - 2);
				else
					cksString = new StringBuffer("0").append(cksString).toString();
				// Frame layout: PREHEAD, the command, two checksum characters, then POSTTAIL.
				data=new StringBuffer(PREHEAD).append(data).append(cksString.toUpperCase()).append(POSTTAIL).toString();
			
				try{
					outStream.write(data.getBytes(), 0, data.length());	
					outStream.flush();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.OutputStream - write1 exception");
				}
			
				try {Thread.sleep(5);}
				catch (InterruptedException e) {}	
			
				// The reply to the command frame is read only to clear it from the stream. inBuf
				// is replaced before the second read, so nothing from it is parsed.
				inBuf =	new byte[520];
			
				// The loop polls about once per millisecond for up to SPI_TIMEOUT passes. When
				// data appears, the counter jumps to SPI_TIMEOUT, so the loop ends right after
				// draining what is available instead of waiting the full second.
				while(timeout<SPI_TIMEOUT){
					try {Thread.sleep(1);} catch (InterruptedException e) {}			
					while(inStream.available()>0){
						inBufLen = inStream.read(inBuf);
						timeout=SPI_TIMEOUT;					
					}	
					timeout++;
				}
				// Both polls share timeout. Without this reset, the second poll would end after a
				// single pass. The second poll stores each chunk of the reply after the one before.
				timeout=inBufLen=0;
			
				// This second frame fetches the reply body. Its last two characters, "50", must
				// match the two after "+55" in the marker searched for below; keep them in step if
				// either changes.
				data="<0000050>";	

				try{
					outStream.write(data.getBytes(), 0, data.length());	
					outStream.flush();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.OutputStream - write2 exception");
				}
		
				try {Thread.sleep(5);}
				catch (InterruptedException e) {}		

				inBuf =	new byte[520];
			
				while(timeout<SPI_TIMEOUT){
					try {Thread.sleep(1);} catch (InterruptedException e) {}			
					while(inStream.available()>0 && inBufLen<inBuf.length){
						inBufLen += inStream.read(inBuf, inBufLen, inBuf.length-inBufLen);
						timeout=SPI_TIMEOUT;					
					}	
					timeout++;
				}	
				timeout=0;
		
				// The connection is closed before the reply is parsed, so an attempt with a bad
				// checksum reopens a fresh connection at the top of the loop.
				try{
					inStream.close();
					outStream.close();
					cc.close();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.close SPI exception");
				}
			
				String test = new String(inBuf);
				value = Global.verifyChecksum(test);
				boolean cont = Global.verifyID(test, "55");
				if(value && cont){
					// Decoding starts right after the five-character marker "+5550". The 76 bytes
					// come from the next 152 hex characters.
					test = test.substring(test.indexOf("+5550")+5);
					repeat = 0;
				}else{					
					repeat--;
					try{Thread.sleep(30);}catch (InterruptedException e) {}
					continue;
				}					
				byte[] temp=test.getBytes();					
				int y=0;
				byte[] tempArray=new byte[76];
					
				for(int x=0 ; x<76 ; x++){
					// Each byte is built from two uppercase hex characters, high digit first: "3F"
					// gives 16*3+15 = 63. Values above 127 turn negative when cast to byte, so
					// "C8" (200) is stored as -56.
					val=16*getHexValue((char)temp[y]);
					val+=getHexValue((char)temp[1+y]);
					y+=2;
					tempArray[x]=(byte)val;		
				}
				ManageSPI.freeSpi();
				return tempArray;
			}
			ManageSPI.freeSpi();
			// After five failed attempts, this exception is caught by the general handler below.
			// The caller receives it as IOException.
			throw new NumberFormatException("5 SPI recall");	
			
		}catch(IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
		}catch(Exception e){
			e.printStackTrace();
			ManageSPI.freeSpi();	
		}
		throw new IOException();
	}
	
	/**
	 * This method returns the VIN information of the CAN line of the CBM, If the answer 
	 * was invalid the method will try again for five times.
	 *  
	 * @return VIN information available on CAN
	 * 
	 * @throws IOException when the method haven't read the vehicle information
	 * @see Can
	 */
	public byte[] getVehicleID()throws IOException{
		int repeat = 5;
		boolean value =false;
		int val = 0;
		int inBufLen=0;
		int spiCKS = 0,timeout=0;
		try{
			while( !(ManageSPI.getSpi()) )
				Global.wait_spi();
			while(repeat !=0){
				try{
					cc = (SpiConnection)Connector.open("spi:0;baudrate=250;clockMode=3");
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.Connection exception");
				}
				try{
					inStream = cc.openInputStream();
				}catch(IOException  e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.InputStream exception");
				}
				try{
					outStream = cc.openOutputStream();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.OutputStream exception");
				}

				byte[] inBuf =	new byte[520];	
				String data=VEHICLEID;				
				spiCKS=Global.calcCks(data);
				String cksString=Integer.toHexString(spiCKS).toUpperCase();
				if(cksString.length()>=2)
					cksString = cksString.substring(cksString.length() - 2);
				else
					cksString = new StringBuffer("0").append(cksString).toString();
				data=new StringBuffer(PREHEAD).append(data).append(cksString.toUpperCase()).append(POSTTAIL).toString();
			
				try{
					outStream.write(data.getBytes(), 0, data.length());	
					outStream.flush();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.OutputStream - write1 exception");
				}
			
				try {Thread.sleep(5);}
				catch (InterruptedException e) {}	
			
				inBuf =	new byte[520];
			
				while(timeout<SPI_TIMEOUT){
					try {Thread.sleep(1);} catch (InterruptedException e) {}			
					while(inStream.available()>0){
						inBufLen = inStream.read(inBuf);
						timeout=SPI_TIMEOUT;					
					}	
					timeout++;
				}
				timeout=inBufLen=0;
			
				// The last two characters, "24", must match those after "+56" in the marker below.
				data="<0000024>";	
				
				try{
					outStream.write(data.getBytes(), 0, data.length());	
					outStream.flush();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.OutputStream - write2 exception");
				}
		
				try {Thread.sleep(5);}
				catch (InterruptedException e) {}		

				inBuf =	new byte[520];
			
				while(timeout<SPI_TIMEOUT){
					try {Thread.sleep(1);} catch (InterruptedException e) {}			
					while(inStream.available()>0 && inBufLen<inBuf.length){
						inBufLen += inStream.read(inBuf, inBufLen, inBuf.length-inBufLen);
						timeout=SPI_TIMEOUT;					
					}	
					timeout++;
				}	
				timeout=0;
		
				try{
					inStream.close();
					outStream.close();
					cc.close();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.close SPI exception");
				}
			
				String test = new String(inBuf);
				value = Global.verifyChecksum(test);
				boolean cont = Global.verifyID(test, "56");
				if(value && cont){
					// 32 bytes come from the 64 hex characters after "+5624".
					test = test.substring(test.indexOf("+5624")+5);
					repeat = 0;
				}else{					
					repeat--;
					try{Thread.sleep(30);}catch (InterruptedException e) {}
					continue;
				}					
				byte[] temp=test.getBytes();					
				int y=0;
				byte[] tempArray=new byte[32];
					
				for(int x=0 ; x<32 ; x++){
					val=16*getHexValue((char)temp[y]);
					val+=getHexValue((char)temp[1+y]);
					y+=2;
					tempArray[x]=(byte)val;		
				}		
				ManageSPI.freeSpi();
				return tempArray;
			}
			ManageSPI.freeSpi();
			throw new NumberFormatException("5 SPI recall");	
			
		}catch(IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
		}catch(Exception e){
			e.printStackTrace();
			ManageSPI.freeSpi();	
		}
		throw new IOException();
	}

	/**
	 * This method returns the Driver information of the CAN line of the CBM, If the answer 
	 * was invalid the method will try again for five times.
	 *  
	 * @return Driver information available on CAN
	 * 
	 * @throws IOException when the method haven't read the driver information
	 * @see Can
	 */
	public byte[] getDriverID()throws IOException{
		int repeat = 5;
		boolean value =false;
		int val = 0;
		int inBufLen=0;
		int spiCKS = 0,timeout=0;
		try{
			while( !(ManageSPI.getSpi()) )
				Global.wait_spi();
			while(repeat !=0){
				try{
					cc = (SpiConnection)Connector.open("spi:0;baudrate=250;clockMode=3");
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.Connection exception");
				}
				try{
					inStream = cc.openInputStream();
				}catch(IOException  e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.InputStream exception");
				}
				try{
					outStream = cc.openOutputStream();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.OutputStream exception");
				}

				byte[] inBuf =	new byte[520];	
				String data=DRIVERID;				
				spiCKS=Global.calcCks(data);
				String cksString=Integer.toHexString(spiCKS).toUpperCase();
				if(cksString.length()>=2)
					cksString = cksString.substring(cksString.length() - 2);
				else
					cksString = new StringBuffer("0").append(cksString).toString();
				data=new StringBuffer(PREHEAD).append(data).append(cksString.toUpperCase()).append(POSTTAIL).toString();
			
				try{
					outStream.write(data.getBytes(), 0, data.length());	
					outStream.flush();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.OutputStream - write1 exception");
				}
			
				try {Thread.sleep(5);}
				catch (InterruptedException e) {}	
			
				inBuf =	new byte[520];
			
				while(timeout<SPI_TIMEOUT){
					try {Thread.sleep(1);} catch (InterruptedException e) {}			
					while(inStream.available()>0){
						inBufLen = inStream.read(inBuf);
						timeout=SPI_TIMEOUT;					
					}	
					timeout++;
				}
				timeout=inBufLen=0;
			
				// The last two characters, "2C", must match those after "+57" in the marker below.
				data="<000002C>";	
				
				try{
					outStream.write(data.getBytes(), 0, data.length());	
					outStream.flush();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.OutputStream - write2 exception");
				}
		
				try {Thread.sleep(5);}
				catch (InterruptedException e) {}		

				inBuf =	new byte[520];
			
				while(timeout<SPI_TIMEOUT){
					try {Thread.sleep(1);} catch (InterruptedException e) {}			
					while(inStream.available()>0 && inBufLen<inBuf.length){
						inBufLen += inStream.read(inBuf, inBufLen, inBuf.length-inBufLen);
						timeout=SPI_TIMEOUT;					
					}	
					timeout++;
				}	
				timeout=0;
		
				try{
					inStream.close();
					outStream.close();
					cc.close();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.close SPI exception");
				}
			
				String test = new String(inBuf);
				value = Global.verifyChecksum(test);
				boolean cont = Global.verifyID(test, "57");
				if(value && cont){
					// 40 bytes come from the 80 hex characters after "+572C".
					test = test.substring(test.indexOf("+572C")+5);
					repeat = 0;
				}else{					
					repeat--;
					try{Thread.sleep(30);}catch (InterruptedException e) {}
					continue;
				}					
				byte[] temp=test.getBytes();					
				int y=0;
				byte[] tempArray=new byte[40];
					
				for(int x=0 ; x<40 ; x++){
					val=16*getHexValue((char)temp[y]);
					val+=getHexValue((char)temp[1+y]);
					y+=2;
					tempArray[x]=(byte)val;		
				}	
						
				ManageSPI.freeSpi();
				return tempArray;
			}
			ManageSPI.freeSpi();
			throw new NumberFormatException("5 SPI recall");	
			
		}catch(IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
		}catch(Exception e){
			e.printStackTrace();
			ManageSPI.freeSpi();	
		}
		throw new IOException();
	}
	
	/**
	 * This method returns the current time and date information of the 
	 * CBM internal clock, If the answer was invalid the method will try 
	 * again for five times.
	 *  
	 * @return byte array with the current time and date
	 * 
	 * @throws IOException when the method haven't read the current time and date
	 * @see Can
	 */
	public byte[] getTimeDate()throws IOException{
		int repeat = 5;
		boolean value =false;
		int val = 0;
		int inBufLen=0;
		int spiCKS = 0,timeout=0;
		try{
			while( !(ManageSPI.getSpi()) )
				Global.wait_spi();
			while(repeat !=0){
				try{
					cc = (SpiConnection)Connector.open("spi:0;baudrate=250;clockMode=3");
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.Connection exception");
				}
				try{
					inStream = cc.openInputStream();
				}catch(IOException  e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.InputStream exception");
				}
				try{
					outStream = cc.openOutputStream();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.OutputStream exception");
				}

				byte[] inBuf =	new byte[520];	
				String data=TIMEDATE;				
				spiCKS=Global.calcCks(data);
				String cksString=Integer.toHexString(spiCKS).toUpperCase();
				if(cksString.length()>=2)
					cksString = cksString.substring(cksString.length() - 2);
				else
					cksString = new StringBuffer("0").append(cksString).toString();
				data=new StringBuffer(PREHEAD).append(data).append(cksString.toUpperCase()).append(POSTTAIL).toString();
			
				try{
					outStream.write(data.getBytes(), 0, data.length());	
					outStream.flush();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.OutputStream - write1 exception");
				}
			
				try {Thread.sleep(5);}
				catch (InterruptedException e) {}	
			
				inBuf =	new byte[520];
			
				while(timeout<SPI_TIMEOUT){
					try {Thread.sleep(1);} catch (InterruptedException e) {}			
					while(inStream.available()>0){
						inBufLen = inStream.read(inBuf);
						timeout=SPI_TIMEOUT;					
					}	
					timeout++;
				}	
				timeout=inBufLen=0;
			
				// The last two characters, "0A", must match those after "+65" in the marker below.
				data="<000000A>";	
				try{
					outStream.write(data.getBytes(), 0, data.length());	
					outStream.flush();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.OutputStream - write2 exception");
				}
		
				try {Thread.sleep(5);}
				catch (InterruptedException e) {}		

				inBuf =	new byte[520];
			
				while(timeout<SPI_TIMEOUT){
					try {Thread.sleep(1);} catch (InterruptedException e) {}			
					while(inStream.available()>0 && inBufLen<inBuf.length){
						inBufLen += inStream.read(inBuf, inBufLen, inBuf.length-inBufLen);
						timeout=SPI_TIMEOUT;					
					}	
					timeout++;
				}	
				timeout=0;
		
				try{
					inStream.close();
					outStream.close();
					cc.close();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.close SPI exception");
				}
			
				String test = new String(inBuf);
				value = Global.verifyChecksum(test);
				boolean cont = Global.verifyID(test, "65");
				if(value && cont){
					// Six bytes come from the 12 hex characters after "+650A".
					test = test.substring(test.indexOf("+650A")+5);
					repeat = 0;
				}else{					
					repeat--;
					try{Thread.sleep(30);}catch (InterruptedException e) {}
					continue;
				}					
				byte[] temp=test.getBytes();					
				int y=0;
				byte[] tempArray=new byte[6];
					
				for(int x=0 ; x<6 ; x++){
					val=16*getHexValue((char)temp[y]);
					val+=getHexValue((char)temp[1+y]);
					y+=2;
					tempArray[x]=(byte)val;		
				}
				ManageSPI.freeSpi();
				return tempArray;
			}
			ManageSPI.freeSpi();
			throw new NumberFormatException("5 SPI recall");	
			
		}catch(IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
		}catch(Exception e){
			e.printStackTrace();
			ManageSPI.freeSpi();	
		}
		throw new IOException();
	}
	
	/**
	 * This method adds to the watch list of managed messages of the CBM, the CID, so when 
	 * a CAN frame with the same CID than the actual on watch list was collected by the CBM 
	 * it is added to the static data of the CBM, If the answer was invalid the method will 
	 * try again for five times.
	 * 
	 * @param msgId integer CID to be watched
	 * @throws IOException when the method haven't added to watch list the CID
	 * @throws IndexOutOfBoundsException the string is null or the lenght of the string is invalid
	 * @see Can
	 */
	public void setAddress(int msgId)throws IOException{
		String var="";
		int repeat = 5;
		boolean ver = false;
		try{
			while( !(ManageSPI.getSpi()) )
				Global.wait_spi();
			while(repeat !=0){
				String data=SETADDRESS;	
				// The id is padded to eight hex digits: 291 becomes "123" and then "00000123". A
				// negative id already gives eight digits in two's complement form; for example, -1
				// is "FFFFFFFF".
				var=Integer.toHexString(msgId).toUpperCase();
				if(var.length()>8)
					throw new IOException();
				
				int len=var.length();
				if(len<8){
					for(int index=0;index<(8-len);index++)
						var=new StringBuffer("0").append(var).toString();
				}
				// Body: "5808", eight id digits, then "02".
				data=new StringBuffer(data).append(var).append("02").toString();
				Global spi = new Global();
				String test = spi.sendSpiData(data);
				boolean cont = Global.verifyID(test, "58");
				ver = Global.verifyChecksum(test);
				if(ver && cont){
					repeat = 0;
					// A reply containing "58080101" means the CBM refused the change because the
					// CAN line is on. The handler rethrows it as an IOException without this
					// message.
					if(test.indexOf("58080101")>=0)
						throw new IOException("Switch off Canbus before add watch list element");
				}else{
					repeat--;
				}
			}
			if(!ver)
				throw new IOException();
			ManageSPI.freeSpi();
		}catch(IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
			throw new IOException();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
			throw new IndexOutOfBoundsException();
		}
	}
	
	/**
	 * This method adds to the watch list of managed messages of the CBM, the CID, so when 
	 * a CAN frame with the same CID than the actual on watch list was collected by the CBM 
	 * it is added to the static data of the CBM, If the answer was invalid the method will 
	 * try again for five times.
	 * 
	 * @param msgId string CID to be watched
	 * @throws IOException when the method haven't added to watch list the CID
	 * @throws IndexOutOfBoundsException the string is null or the lenght of the string is invalid
	 * @see Can
	 */
	public void setAddress(String msgId)throws IOException{
		String var="";
		int repeat = 5;
		boolean ver = false;
		try{
			while( !(ManageSPI.getSpi()) )
				Global.wait_spi();
			while(repeat !=0){
				String data=SETADDRESS;	
				var=msgId;
				// The string is sent as given, so it must be exactly eight characters. Its case
				// and hex content are not checked here.
				if(var.length()>8 || var.length()<8)
					throw new IOException();
				data=new StringBuffer(data).append(var).append("02").toString();
				Global spi = new Global();
				String test = spi.sendSpiData(data);
				boolean cont = Global.verifyID(test, "58");
				ver = Global.verifyChecksum(test);
				if(ver && cont){
					repeat = 0;
					if(test.indexOf("58080101")>=0)
						throw new IOException("Switch off Canbus before add watch list element");
				}else{
					repeat--;
				}
			}
			if(!ver)
				throw new IOException();
			ManageSPI.freeSpi();
		}catch(IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
			throw new IOException();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
			throw new IndexOutOfBoundsException();
		}
	}	
	
	/**
	 * This method returns the static data of the CBM static data array, If the answer 
	 * was invalid the method will try again for five times.
	 * 
	 * @return byte array of static data of the CBM
	 * @throws IOException when the method haven't read the content of the static data of the CBM
	 * @see Can
	 */
	public byte[] getStandardData()throws IOException{
		int repeat = 5;
		boolean value =false;
		int val = 0;
		int inBufLen=0;
		int spiCKS = 0,timeout=0;
		try{
			while( !(ManageSPI.getSpi()) )
				Global.wait_spi();
			while(repeat !=0){
				try{
					cc = (SpiConnection)Connector.open("spi:0;baudrate=250;clockMode=3");
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.Connection exception");
				}
				try{
					inStream = cc.openInputStream();
				}catch(IOException  e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.InputStream exception"); 
				}
				try{
					outStream = cc.openOutputStream();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.OutputStream exception");
				}
	
				byte[] inBuf =	new byte[520];	
				String data=RAWDATA;				
				spiCKS=Global.calcCks(data);
				String cksString=Integer.toHexString(spiCKS).toUpperCase();
				if(cksString.length()>=2)
					cksString = cksString.substring(cksString.length() - 2);
				else
					cksString = new StringBuffer("0").append(cksString).toString();
				data=new StringBuffer(PREHEAD).append(data).append(cksString.toUpperCase()).append(POSTTAIL).toString();
			
				try{
					outStream.write(data.getBytes(), 0, data.length());	
					outStream.flush();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.OutputStream - write1 exception"); 
				}
			
				try {Thread.sleep(5);}
				catch (InterruptedException e) {}	
			
				inBuf =	new byte[520];
			
				while(timeout<SPI_TIMEOUT){
					try {Thread.sleep(1);} catch (InterruptedException e) {}			
					while(inStream.available()>0){
						inBufLen = inStream.read(inBuf);
						timeout=SPI_TIMEOUT;					
					}	
					timeout++;
				}	
				timeout=inBufLen=0;
			
				// The last two characters, "DC", must match those after "+59" in the marker below.
				data="<00000DC>";	

				try{
					outStream.write(data.getBytes(), 0, data.length());	
					outStream.flush();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.OutputStream - write2 exception");
				}
		
				try {Thread.sleep(5);}
				catch (InterruptedException e) {}		

				inBuf =	new byte[520];
			
				while(timeout<SPI_TIMEOUT){
					try {Thread.sleep(1);} catch (InterruptedException e) {}			
					while(inStream.available()>0 && inBufLen<inBuf.length){
						inBufLen += inStream.read(inBuf, inBufLen, inBuf.length-inBufLen);
						timeout=SPI_TIMEOUT;					
					}	
					timeout++;
				}	
				timeout=0;
		
				try{
					inStream.close();
					outStream.close();
					cc.close();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.close SPI exception");
				}
			
				String test = new String(inBuf);
				value = Global.verifyChecksum(test);
				boolean cont = Global.verifyID(test, "59");
				if(value && cont){
					// 216 bytes come from the 432 hex characters after "+59DC".
					test = test.substring(test.indexOf("+59DC")+5);
					repeat = 0;
				}else{					
					repeat--;
					try{Thread.sleep(30);}catch (InterruptedException e) {}
					continue;
				}					
				byte[] temp=test.getBytes();					
				int y=0;
				byte[] tempArray=new byte[216];
					
				for(int x=0 ; x<216 ; x++){
					val=16*getHexValue((char)temp[y]);
					val+=getHexValue((char)temp[1+y]);
					y+=2;
					tempArray[x]=(byte)val;		
				}
				ManageSPI.freeSpi();
				return tempArray;
			}
			ManageSPI.freeSpi();
			throw new NumberFormatException("5 SPI recall");	
			
		}catch(IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
		}catch(Exception e){
			e.printStackTrace();
			ManageSPI.freeSpi();	
		}
		throw new IOException();
	}
	
	/**
	 * This method returns the static data of the CBM static data array, If the answer 
	 * was invalid the method will try again for five times.
	 * 
	 * @return int array of static data of the CBM
	 * @throws IOException when the method haven't read the content of the static data of the CBM
	 * @see Can
	 */
	public int[] getIntStandardData() throws IOException {
		// This is the same exchange as getStandardData; only the element type of the result
		// differs.
		int repeat = 5;
		boolean value = false;
		int val = 0;
		int inBufLen = 0;
		int spiCKS = 0, timeout = 0;
		try {
			while (!(ManageSPI.getSpi()))
				Global.wait_spi();
			while (repeat != 0) {
				try {
					cc = (SpiConnection) Connector
							.open("spi:0;baudrate=250;clockMode=3");
				} catch (IOException e) {
					e.printStackTrace();
					throw new IOException("\r\nSpi.Connection exception");
				}
				try {
					inStream = cc.openInputStream();
				} catch (IOException e) {
					e.printStackTrace();
					throw new IOException("\r\nSpi.InputStream exception");
				}
				try {
					outStream = cc.openOutputStream();
				} catch (IOException e) {
					e.printStackTrace();
					throw new IOException("\r\nSpi.OutputStream exception");
				}

				byte[] inBuf = new byte[520];
				String data = RAWDATA;
				spiCKS = Global.calcCks(data);
				String cksString = Integer.toHexString(spiCKS).toUpperCase();
				if (cksString.length() >= 2)
					cksString = cksString.substring(cksString.length() - 2);
				else
					cksString = new StringBuffer("0").append(cksString)
							.toString();
				data = new StringBuffer(PREHEAD).append(data).append(
						cksString.toUpperCase()).append(POSTTAIL).toString();

				try {
					outStream.write(data.getBytes(), 0, data.length());
					outStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
					throw new IOException(
							"\r\nSpi.OutputStream - write1 exception");
				}

				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}

				inBuf = new byte[520];

				while (timeout < SPI_TIMEOUT) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
					while (inStream.available() > 0) {
						inBufLen = inStream.read(inBuf);
						timeout = SPI_TIMEOUT;
					}
					timeout++;
				}
				timeout = inBufLen = 0;

				data = "<00000DC>";

				try {
					outStream.write(data.getBytes(), 0, data.length());
					outStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
					throw new IOException(
							"\r\nSpi.OutputStream - write2 exception");
				}

				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}

				inBuf = new byte[520];

				while (timeout < SPI_TIMEOUT) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
					while (inStream.available() > 0 && inBufLen < inBuf.length) {
						inBufLen += inStream.read(inBuf, inBufLen, inBuf.length - inBufLen);
						timeout = SPI_TIMEOUT;
					}
					timeout++;
				}
				timeout = 0;

				try {
					inStream.close();
					outStream.close();
					cc.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw new IOException("\r\nSpi.close SPI exception");
				}

				String test = new String(inBuf);
				value = Global.verifyChecksum(test);
				boolean cont = Global.verifyID(test, "59");
				if (value && cont) {
					test = test.substring(test.indexOf("+59DC") + 5);
					repeat = 0;
				} else {
					repeat--;
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
					}
					continue;
				}
				byte[] temp = test.getBytes();
				int y = 0;
				int[] tempArray = new int[216];

				for (int x = 0; x < 216; x++) {
					val = 16 * getHexValue((char) temp[y]);
					val += getHexValue((char) temp[1 + y]);
					y += 2;
					// Values are stored as int, so they stay from 0 to 255: "FF" is 255 here but
					// -1 in getStandardData.
					tempArray[x] = val;
				}
				ManageSPI.freeSpi();
				return tempArray;
			}
			ManageSPI.freeSpi();
			throw new NumberFormatException("5 SPI recall");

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
		} catch (Exception e) {
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		throw new IOException();
	}
	
	/**
	 * This method deletes from the watch list of managed messages of the CBM, the CID, so when 
	 * a CAN frame with the same CID than the actual on watch list was collected by the CBM 
	 * it is not added to the static data of the CBM, If the answer was invalid the method will 
	 * try again for five times.
	 * 
	 * @param msgId integer CID to be deleted from the watched list
	 * @throws IOException when the method haven't deleted to watch list the CID
	 * @throws IndexOutOfBoundsException the string is null or the lenght of the string is invalid
	 * @see Can
	 */
	public void deleteAddress(int msgId)throws IOException{
		String var="";
		int repeat = 5;
		boolean ver = false;
		try{
			while( !(ManageSPI.getSpi()) )
				Global.wait_spi();
			while(repeat !=0){
				String data=DELADDRESS;	
				// Same eight-digit padding as setAddress(int): 291 is sent as "00000123".
				var=Integer.toHexString(msgId).toUpperCase();
				if(var.length()>8)
					throw new IOException();
				int len=var.length();
				if(len<8){
					for(int index=0;index<(8-len);index++)
						var=new StringBuffer("0").append(var).toString();
				}
				data=new StringBuffer(data).append(var).append("02").toString();
				Global spi = new Global();
				String test = spi.sendSpiData(data);
				boolean cont = Global.verifyID(test, "60");
				ver = Global.verifyChecksum(test);
				if(ver && cont){
					repeat = 0;
					if(test.indexOf("60080101")>=0)
						throw new IOException("Switch off Canbus before delete watch list element");
				}else{
					repeat--;
				}
			}
			if(!ver)
				throw new IOException();
			ManageSPI.freeSpi();
		}catch(IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
			throw new IOException();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
			throw new IndexOutOfBoundsException();
		}
	}
	
	/**
	 * This method deletes from the watch list of managed messages of the CBM, the CID, so when 
	 * a CAN frame with the same CID than the actual on watch list was collected by the CBM 
	 * it is not added to the static data of the CBM, If the answer was invalid the method will 
	 * try again for five times.
	 * 
	 * @param msgId string CID to be deleted from the watched list
	 * @throws IOException when the method haven't deleted to watch list the CID
	 * @throws IndexOutOfBoundsException the string is null or the lenght of the string is invalid
	 * @see Can
	 */
	public void deleteAddress(String msgId)throws IOException{
		String var="";
		int repeat = 5;
		boolean ver = false;
		try{
			while( !(ManageSPI.getSpi()) )
				Global.wait_spi();
			while(repeat !=0){
				String data=DELADDRESS;	
				var=msgId;
				// Exactly eight characters, sent unchanged after "6008".
				if(var.length()>8 || var.length()<8)
					throw new IOException();
				data=new StringBuffer(data).append(var).append("02").toString();
				Global spi = new Global();
				String test = spi.sendSpiData(data);
				boolean cont = Global.verifyID(test, "60");
				ver = Global.verifyChecksum(test);
				if(ver && cont){
					repeat = 0;
					if(test.indexOf("60080101")>=0)
						throw new IOException("Switch off Canbus before delete watch list element");
				}else{
					repeat--;
				}
			}
			if(!ver)
				throw new IOException();
			ManageSPI.freeSpi();
		}catch(IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
			throw new IOException();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
			throw new IndexOutOfBoundsException();
		}
	}
	
	/**
	 * This method clears the whole watch list of CBM of managed messages of the CBM, If the answer 
	 * was invalid the method will try again for five times.
	 * 
	 * @throws IOException when the method haven't cleared the watch list
	 * @see Can
	 */
	public void deleteAllAddress()throws IOException{
		int repeat = 5;
		boolean value =false;
		try{
			while( !(ManageSPI.getSpi()) )
				Global.wait_spi();
			while(repeat !=0){
				Global spi = new Global();
				String test = spi.sendSpiData(CLRWL);
				value = Global.verifyChecksum(test);
				boolean cont = Global.verifyID(test, "61");
				if(value && cont){
					repeat = 0;
					if(test.indexOf("61080101")>=0)
						throw new IOException("Switch off Canbus before delete watch list");
				}else{
					repeat--;
					try{Thread.sleep(30);}catch (InterruptedException e) {}
				}
			}
			ManageSPI.freeSpi();
		}catch(IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
			throw new IOException();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
		}
		
		if (!value)
			throw new IOException();
	}
	
	/**
	 * This method read the content of the actual watch list of managed messages of the CBM, If the answer 
	 * was invalid the method will try again for five times.
	 * 
	 * @throws IOException when the method haven't read 
	 * @return byte array contains the managed messages of the CBM
	 * @see Can
	 */
	public byte[] getWatchList()throws IOException{
		int repeat = 5;
		boolean value =false;
		int val = 0;
		int inBufLen=0;
		int spiCKS = 0,timeout=0;
		try{
			while( !(ManageSPI.getSpi()) )
				Global.wait_spi();
			while(repeat !=0){
				try{
					cc = (SpiConnection)Connector.open("spi:0;baudrate=250;clockMode=3");
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.Connection exception"); 
				}
				try{
					inStream = cc.openInputStream();
				}catch(IOException  e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.InputStream exception");
				}
				try{
					outStream = cc.openOutputStream();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.OutputStream exception");
				}

				byte[] inBuf =	new byte[520];	
				String data=WLIST;				
				spiCKS=Global.calcCks(data);
				String cksString=Integer.toHexString(spiCKS).toUpperCase();
				if(cksString.length()>=2)
					cksString = cksString.substring(cksString.length() - 2);
				else
					cksString = new StringBuffer("0").append(cksString).toString();
				data=new StringBuffer(PREHEAD).append(data).append(cksString.toUpperCase()).append(POSTTAIL).toString();
			
				try{
					outStream.write(data.getBytes(), 0, data.length());	
					outStream.flush();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.OutputStream - write1 exception"); 
				}
			
				try {Thread.sleep(5);}
				catch (InterruptedException e) {}	
			
				inBuf =	new byte[520];
			
				while(timeout<SPI_TIMEOUT){
					try {Thread.sleep(1);} catch (InterruptedException e) {}			
					while(inStream.available()>0){
						inBufLen = inStream.read(inBuf);
						timeout=SPI_TIMEOUT;					
					}	
					timeout++;
				}	
				timeout=inBufLen=0;
			
				// The last two characters, "4C", must match those after "+62" in the marker below.
				data="<000004C>";	
				
				try{
					outStream.write(data.getBytes(), 0, data.length());	
					outStream.flush();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.OutputStream - write2 exception");
				}
		
				try {Thread.sleep(5);}
				catch (InterruptedException e) {}		

				inBuf =	new byte[520];
			
				while(timeout<SPI_TIMEOUT){
					try {Thread.sleep(1);} catch (InterruptedException e) {}			
					while(inStream.available()>0 && inBufLen<inBuf.length){
						inBufLen += inStream.read(inBuf, inBufLen, inBuf.length-inBufLen);
						timeout=SPI_TIMEOUT;					
					}	
					timeout++;
				}	
				timeout=0;
		
				try{
					inStream.close();
					outStream.close();
					cc.close();
				}catch(IOException e){
					e.printStackTrace();
					throw new IOException("\r\nSpi.close SPI exception");
				}
			
				String test = new String(inBuf);
				value = Global.verifyChecksum(test);
				boolean cont = Global.verifyID(test, "62");
				if(value && cont){
					// 72 bytes come from the 144 hex characters after "+624C".
					test = test.substring(test.indexOf("+624C")+5);
					repeat = 0;
				}else{					
					repeat--;
					try{Thread.sleep(30);}catch (InterruptedException e) {}
					continue;
				}					
				byte[] temp=test.getBytes();					
				int y=0;
				byte[] tempArray=new byte[72];
								
				for(int x=0 ; x<72 ; x++){
					val=16*getHexValue((char)temp[y]);
					val+=getHexValue((char)temp[1+y]);
					y+=2;
					tempArray[x]=(byte)val;		
				}
				ManageSPI.freeSpi();
				return tempArray;
			}
			ManageSPI.freeSpi();
			throw new NumberFormatException("5 SPI recall");	
			
		}catch(IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
		}catch(Exception e){
			e.printStackTrace();
			ManageSPI.freeSpi();	
		}
		throw new IOException();
	}
		
	/**
	 * This method clears all the static data of the CBM, If the answer 
	 * was invalid the method will try again for five times.
	 * 
	 * @throws IOException when the method haven't cleared the static data of the CBM
	 * @see Can
	 */
	public void deleteStandardData()throws IOException{
		int repeat = 5;
		boolean value =false;
		try{
			while( !(ManageSPI.getSpi()) )
				Global.wait_spi();
			while(repeat !=0){
				Global spi = new Global();
				String test = spi.sendSpiData(DELRAWDATA);
				value = Global.verifyChecksum(test);
				boolean cont = Global.verifyID(test, "63");
				if(value && cont){
					repeat = 0;
					if(test.indexOf("63080101")>=0)
						throw new IOException("Switch off Canbus before delete standard list");
				}else{
					repeat--;
					try{Thread.sleep(30);}catch (InterruptedException e) {}
				}
			}
			ManageSPI.freeSpi();
		}catch(IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
			throw new IOException();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
		}

		if (!value)
			throw new IOException();
	}
	
	/**
	 * This method sends directly to the CAN line of the CBM, If the answer 
	 * was invalid the method will try again for five times.
	 * 
	 * @throws IOException when the method haven't sent to the CAN line the data
	 * @throws IndexOutOfBoundsException the data is null or the lenght is invalid
	 * @see Can
	 */
	public void send(String msg)throws IOException{
		String var="";
		int repeat = 5;
		boolean ver = false;
		try{
			while( !(ManageSPI.getSpi()) )
				Global.wait_spi();
			while(repeat !=0){
				String data=SENDCANDATA;	
				int len=msg.length();
				// msg is hex text, two characters per byte, from 5 to 12 bytes. The length field
				// sent is the byte count plus 5. For a 16-character msg that is 8 + 5 = 13,
				// written as "0d", because toHexString gives lowercase and this field is not
				// uppercased.
				if(len%2!=0)
					throw new IOException();
				len/=2;
				if(len<5||len>12)
					throw new IOException();
				len+=5;
				var=Integer.toHexString(len);
				if(var.length()<2)
					var=new StringBuffer("0").append(var).toString();
				// Body: "64", the two-character length field, msg as given, then "0A02".
				data=new StringBuffer(data).append(var).append(msg).append("0A02").toString();
				Global spi = new Global();
				String test = spi.sendSpiData(data);
				boolean cont = Global.verifyID(test, "64");
				ver = Global.verifyChecksum(test);
				if(ver && cont){
					repeat = 0;
				}else{
					repeat--;
				}
			}
			if(!ver)
				throw new IOException();
			ManageSPI.freeSpi();
		}catch(IOException e){
			e.printStackTrace();
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
			if (cc != null)
				cc.close();
			ManageSPI.freeSpi();
			throw new IOException();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			ManageSPI.freeSpi();
			throw new IndexOutOfBoundsException();
		}
	}
	
	/**
	 * This method reads the local buffer created by the CBM with the last 
	 * TCO1 messages received, querying the CBM seven times. The TCO1 messages 
	 * have the speedometer information of the Digital tachograph.
	 * 
	 * @param b array filled with the buffer content
	 * @throws IOException when the method haven't read the buffer
	 * @return the last byte value decoded from the buffer
	 * @see Can
	 */
	public int read_TCO1_Buffer(byte[] b)throws IOException, IndexOutOfBoundsException {
		
		int value=0;
		boolean ver=false;
		int spiCKS=0;
		int timeout=0;
		int inBufLen=0;
		
		// tempArray is the same size as b and is copied into b only after a good checksum, so b
		// keeps its old content on any failure.
		int tempSize=b.length;
		byte[] tempArray=new byte[tempSize];
		int round=0, timeRead=0;
				
		try {
			while(!(ManageSPI.getSpi())) 
				Global.wait_spi(); //use to relinquish the running thread until the SPI be free
			try {Thread.sleep(2);}
			catch (InterruptedException e) {}	
		
			// This method opens one connection and keeps it for all seven rounds, while the other
			// bulk reads open and close one per attempt.
			try{
				cc = (SpiConnection)Connector.open("spi:0;baudrate=250;clockMode=3");
			}catch(IOException e){
				e.printStackTrace();
				throw new IOException("\r\nread - Spi.Connection exception"); 
			}
			inStream = cc.openInputStream();
			outStream = cc.openOutputStream();
			tempArray=new byte[tempSize];					
			// Seven rounds are always made. round counts them all; timeRead counts only
			// rounds whose reply held "+66", and it alone sets the 240-byte offset.
			while(round<7){

				byte[] inBuf = new byte[520];

				String data=TCO1_BUFF;
				spiCKS = Global.calcCks(data);

				String cksString = Integer.toHexString(spiCKS).toUpperCase();
				if(cksString.length()>=2)
					cksString = cksString.substring(cksString.length() - 2);
				else
					cksString = new StringBuffer("0").append(cksString).toString();
				data = new StringBuffer(PREHEAD).append(data).append(cksString.toUpperCase()).append(POSTTAIL).toString();

				outStream.write(data.getBytes(), 0, data.length());	
				outStream.flush();

				try {Thread.sleep(5);}
				catch (InterruptedException e) {}	

				inBuf =	new byte[520];
		
				// Unlike the other bulk reads, this poll checks before sleeping, so bytes already
				// waiting are read at once.
				while(timeout<SPI_TIMEOUT){
					while(inStream.available()>0){
						inStream.read(inBuf);
						timeout=SPI_TIMEOUT;					
					}	
					timeout++;
					try {Thread.sleep(1);} catch (InterruptedException e) {}			
				}	
				timeout=inBufLen=0;
				data="<0000003>";		
				outStream.write(data.getBytes(), 0, data.length());	
				outStream.flush();
	
				try {Thread.sleep(5);}
				catch (InterruptedException e) {}		

				inBuf =	new byte[520];
		
				while(timeout<SPI_TIMEOUT){
					while(inStream.available()>0 && inBufLen<inBuf.length){
						inBufLen += inStream.read(inBuf, inBufLen, inBuf.length-inBufLen);
						timeout=SPI_TIMEOUT;					
					}	
					timeout++;
					try {Thread.sleep(1);} catch (InterruptedException e) {}			
				}	
				timeout=inBufLen=0;

				String test = new String(inBuf);
				String first=test;

				// indexOf(...) > 0 means the marker must sit at index 1 or later. A round without
				// it fetches no data and leaves ver unchanged.
				if(test.indexOf("+66")>0){
					// The byte count is in reply characters 7 and 8, as two uppercase hex digits.
					// For example, "F0" gives 16*15+0 = 240. A count of zero skips the data
					// request, but the tail is still fetched and the checksum still checked.
					int len=16*getHexValue((char)inBuf[7]);
					len+=getHexValue((char)inBuf[8]);
					test=test.substring(7, 9);	
					if(len!=0){
						// The data request repeats the same two count characters, so a count of
						// "F0" gives the frame "<00000F0>".
						data=new StringBuffer("<00000").append(test).append(">").toString();
						outStream.write(data.getBytes(), 0, data.length());	
						outStream.flush();
						inBuf =	new byte[520];
						while(timeout<SPI_TIMEOUT){
							while(inStream.available()>0 && inBufLen<inBuf.length){
								inBufLen += inStream.read(inBuf, inBufLen, inBuf.length-inBufLen);
								timeout=SPI_TIMEOUT;					
							}	
							timeout++;
							try {Thread.sleep(1);} catch (InterruptedException e) {}			
						}	
						timeout=inBufLen=0;

						test = new String(inBuf);
						first=first.substring(0,9);
						test=test.substring(3);
						first=new StringBuffer(first).append(test).toString();
						
						int y=0;
						for(int x=0 ; x<len ; x++){
							// Data bytes start at index 3 of this reply, two hex characters per
							// byte, so byte x comes from inBuf[3+2x] and inBuf[4+2x].
							value=16*getHexValue((char)inBuf[3+y]);
							value+=getHexValue((char)inBuf[4+y]);
							y+=2;
							// Each round that finds "+66" writes its bytes 240 places after the
							// previous such round. So b must hold 240 bytes for every earlier
							// round plus this round's count. For example, the third such round
							// with a count of 100 fills indices 480 to 579. A shorter b raises
							// IndexOutOfBoundsException, which the outer handler turns into a
							// plain IOException.
							tempArray[x+(240*timeRead)]=(byte)value;		
						}
					}
					// The tail is requested whether or not any data bytes were fetched in this
					// round.
					data="<0000002>";		
					outStream.write(data.getBytes(), 0, data.length());	
					outStream.flush();		
					try {Thread.sleep(5);}
					catch (InterruptedException e) {}		

					inBuf =	new byte[520];
									
					while(timeout<SPI_TIMEOUT){
						while(inStream.available()>0 && inBufLen<inBuf.length){
							inBufLen += inStream.read(inBuf, inBufLen, inBuf.length-inBufLen);
							timeout=SPI_TIMEOUT;					
						}	
						timeout++;
						try {Thread.sleep(1);} catch (InterruptedException e) {}			
					}	
					timeout=0;

					test = new String(inBuf);
					// The checksum covers a rebuilt message: the first 9 characters of the count
					// reply, then the data reply from index 3, then the tail reply from index 3.
					// first is cut back to 9 + 2*len characters so the tail follows the data
					// directly. With len 0 that is just the first 9 characters.
					first=first.substring(0,9+len*2);
					test=test.substring(3);
					first=new StringBuffer(first).append(test).toString();

					ver = Global.verifyChecksum(first);
					timeRead++;
				}
				round++; 
			}
			try{
				inStream.close();
				outStream.close();
				cc.close();
			}catch(IOException e){
				e.printStackTrace();
				throw new IOException("\r\nSpi.close SPI exception");
			}
			
			
			// Only the checksum of the last round that found "+66" decides success. If no round
			// found it, ver stays false and IOException follows. On success the value returned is
			// the last byte decoded, as an int from 0 to 255 for valid hex.
			if(ver){					
				ManageSPI.freeSpi();
				for(int x=0 ; x<tempSize ; x++){
					b[x]=tempArray[x];		
				}
				return value;
			}
			throw new IOException();
		}catch (Exception e) {
			// Close streams and free SPI right
			e.printStackTrace();
			// Every failure ends here, including a too short b or an unparsable reply. The handler
			// closes the streams, releases the SPI right and throws an IOException with no
			// message.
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
	
	
	
	
	/**
	 * Can class private methods.
	 */
	
	/**
	 * This method allows to get the CAN speed code of the given speed value,
	 * any other value gets the default code
	 * @see Can
	 */
	private int getSpeed(int num){
		// Codes 0 to 4 stand for 50, 125, 250, 500 and 1000. Any other speed falls back to code 0,
		// and getCanSpeed maps the codes back.
		int ret = 0;
		switch(num){
			case 50: ret=0; break;
			case 125: ret = 1; break;
			case 250: ret = 2; break;
			case 500: ret = 3; break;
			case 1000: ret = 4; break;
			default: ret=0; break;
		}	
		return ret;
	}
	
	/**
	 * This method allows to get a integer value from the low level hex string given
	 *@see Can 
	 */
	private int getHexValue(int car){
		// Only ASCII '0' to '9' (48 to 57) and uppercase 'A' to 'F' (65 to 70) are recognised. Any
		// other character, including lowercase, gives -1, so "a1" decodes as 16*(-1)+1 = -15.
		int res = -1;
		switch(car){
			case 48: res=0;break;
			case 49: res=1;break;
			case 50: res=2;break;
			case 51: res=3;break;
			case 52: res=4;break;
			case 53: res=5;break;
			case 54: res=6;break;
			case 55: res=7;break;
			case 56: res=8;break;
			case 57: res=9;break;
			case 65: res=10;break;
			case 66: res=11;break;
			case 67: res=12;break;
			case 68: res=13;break;
			case 69: res=14;break;
			case 70: res=15;break;
		}
		return res;
	}
	
}
