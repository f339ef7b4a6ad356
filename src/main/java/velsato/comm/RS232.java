package velsato.comm;

import java.io.IOException;

/** convenience class for using RS232 */
public class RS232
	extends UART
	implements ConsoleOutputStream, ConsoleInputStream 
	{

	/** default com port */
	private static final int DEFAULT_PORT = PORT_RS232_0;
	
	/** parity mode */	
	public static final int PARITY_ODD = PARAMS_PARITY_ODD;
	
	/** parity mode */
	public static final int PARITY_EVEN = PARAMS_PARITY_EVEN;

	public static final int ECHO = PARAMS_ECHO;
	
	public static final int FLOWCONTROL_XONXOFF = PARAMS_FLOWCONTROL_XONXOFF;
	
	public static final int FLOWCONTROL_RTSCTS = PARAMS_FLOWCONTROL_RTSCTS;
	
	/** amount of characters that can be stored temporarily */
	private static final int BUFFERSIZE = 80;
	
	/** open RS232 interface */
	public RS232() 
		throws IOException {
		super(DEFAULT_PORT);
	}
	
	/** open RS232 interface */
	public RS232(int baudrate) 
		throws IOException {
		this();
		setBaudrate(baudrate);
		flush();
	}

	/** read a string from the RS232 device */
	public String readLine() 
		throws IOException {
		byte[] lineBuf = new byte[BUFFERSIZE];
		int c;
		int idx=0;

		byte[] terminators = new byte[]{'\r','\n','\0'};

		readloop:
			while( idx<lineBuf.length ) {
				c = read();
				// At end of stream the bytes read so far are returned, possibly as an empty
				// string.
				if(-1 == c) break;
				for(int i=0; i<terminators.length; i++) {
					if(c==terminators[i]) {
						// A terminator before any data is skipped, so the "\n" left after a "\r"
						// never yields an empty line.
						if(idx == 0) continue readloop;
						break readloop; /* terminator found! */
					}
				}
				lineBuf[idx++] = (byte)c;
			}

		return new String(lineBuf,0,idx);		
	}
	
	/** simply write to the port */
	public void print(String str) {
		byte[] b = str.getBytes();
		// Write errors are dropped, so print and println never throw.
		try { write(b,0,b.length); } catch (IOException e) {}
	}		

	/** write string followed by \r\n */
	public void println(String str) {
		print(str);
		print("\r\n");
	}	
	
	/** simply print CRLF */
	public void println() {
		print("\r\n");
	}
}
