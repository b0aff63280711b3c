package example;

import standin.Board;
import telranor.io.Can;
import telranor.io.InfoMicro;
import telranor.io.PowerManager;
import telranor.io.SerialPort2;
import telranor.io.UserLed;

/**
 * The library as a MIDlet uses it, against the board stand-in that the module would provide.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Board board = Board.install();
		board.release = "02.19";
		board.rawVin = 3000;

		System.out.println("Firmware release: " + new InfoMicro().getRelease());
		System.out.println("VIN: " + new PowerManager().getDoubleVIN() + " V");

		new UserLed().setLed(true);
		System.out.println("LED on: " + board.led);

		Can can = new Can();
		can.setCan("STD", 250, "FMS", "ACTIVE");
		can.canOn();
		System.out.println("CAN on: " + can.canState() + ", " + can.getCanMode() + " " + can.getCanSpeed() + " kbit/s");

		SerialPort2 serial = new SerialPort2();
		serial.confPort("comm:ASC2;baudrate=9600;stopbits=1;parity=none");
		serial.open();
		serial.writeString("hello board\r\n");
		// A loopback plug on the board's serial port brings the line back.
		board.serialIn.write(board.serialOut.toByteArray());
		byte[] line = new byte[64];
		int n = serial.read(line);
		System.out.print("Serial line read back: " + new String(line, 0, n));
		serial.close();

		// The library's polling threads (RF, MovSens, Gps) never stop, so the process ends itself.
		System.exit(0);
	}
}
