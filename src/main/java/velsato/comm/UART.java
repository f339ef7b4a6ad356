package velsato.comm;

import java.io.IOException;

import velsato.io.BasicInputStream;
import velsato.io.BasicOutputStream;

public class UART implements BasicInputStream, BasicOutputStream {
	/** parity bits */
	public static final int PARAMS_PARITY_MASK = 0x7;
	
	/**
	 * Parity values are codes inside the 0x7 field, not independent flags: 3 selects multidrop
	 * data, not odd plus even. Pick exactly one.
	 */
	public static final int PARAMS_PARITY_ODD = 0x1;
	
	public static final int PARAMS_PARITY_EVEN = 0x2;
	
	public static final int PARAMS_MULTIDROP_DATA = 0x3;

	public static final int PARAMS_MULTIDROP_ADDRESS = 0x4;
	
	/** bits per character */
	public static final int PARAMS_BPC_MASK = 0x18;
	
	/**
	 * Bits per character is a two-bit field at 0x18; a zero field means 8 bits.
	 */
	public static final int PARAMS_BPC_8 = 0x00;
	
	public static final int PARAMS_BPC_7 = 0x08;
	
	public static final int PARAMS_BPC_6 = 0x10;
		
	public static final int PARAMS_BPC_5 = 0x18;

	/** local echo */
	public static final int PARAMS_ECHO = 0x80;
	
	/**
	 * Flow control and echo are separate bits and can be ORed with one parity and one BPC value.
	 */
	public static final int PARAMS_FLOWCONTROL_XONXOFF = 0x40;
	
	public static final int PARAMS_FLOWCONTROL_RTSCTS = 0x20;
	
	/** RS232 COM1 */	
	public static final int PORT_RS232_0 = 0;
	
	/** bitmask containing open ports */
	private static int m_openports = 0;
	
	/** currently opened port */
	private int m_port = PORT_RS232_0;
		
	/** infos about the last error */
	private int m_errorCode = 0;
	
	/** create UART on a port (0 to 3) */
	public UART(int  portSelector)
		throws IOException {
		// Only ports 0 to 3 exist, one bit each in m_openports.
		if(portSelector < PORT_RS232_0 || portSelector > 3)
			throw new IOException("overgiven port ".concat(Integer.toString(portSelector)).concat(" not valid!"));
		// m_openports is static, so a port stays taken across all UART instances; e.g. port 2
		// occupies bit 0x4.
		if( 0 != ((1<<portSelector) & m_openports) )
			throw new IOException("port in use!");
		// The port is marked as open before the native init runs.
		m_openports |= 1<<portSelector;
		m_port = portSelector;
		initUart();
	}

	/** initialize UART definitions */
	private native void initUart();
	
	/** check how many bytes can be read */
	public native int available() throws IOException;

	/** read one byte from UART */
	public native int read() throws IOException;
	
	/** read some byte into given buffer. buffer must not be null */
	public synchronized native int read(byte[] buf, int off, int len) throws IOException;
	
	/** read some bytes into array. wrapps to read(byte[],int,int) */
	public int read(byte[] b) throws IOException {
		// b must not be null; the whole array is used.
		return read(b,0,b.length);
	}

	/** write one byte */
	public native void write(int b) throws IOException;
	
	/** write buffer. buffer must not be null */
	public synchronized native void write(byte[] b, int off, int len) throws IOException;
	
	/** write stream. wrapps to write(byte[],int,int) */
	public void write(byte[] b) throws IOException {
		// b must not be null; the whole array is written.
		write(b,0,b.length);
	}

	/** close port */
	public void close() {
		// Closing runs the native destructor directly.
		this.finalize();
	}
	
	/** set baudrate. changes occour on flush() */
	public native void setBaudrate(int baudrate);
	
	public native int getBaudrate();
	
	/** set parameter. see PARAMS constants and OR them up */
	public native void setParams(int params);
	
	/** retrieve parameter bundle */
	public native int getParams();
	
	/** see last error */
	public int errorCode() {
		return m_errorCode;	
	}

	/** set guard time. must not be greater than 127 */
	public native void setCharacterGuardTime(int guardTime);
		
	/** skip bytes. buffer bytes are counted */
	public native int skip(int n) throws IOException; 

	/** flush buffers. must be called in order to set changed parameters */
	public native void flush() throws IOException;

    /** marks the current stream position */
	public synchronized void mark(int readlimit) { }
    
    /** checks if stream supports marks */
    public boolean markSupported() { return false; }
    
    /** resets stream to marked position */
    public synchronized void reset() throws IOException {
    	// Marks are not supported, so reset always throws and mark does nothing.
    	throw new IOException();
    }		
	
	/** destructor */
	protected native void finalize();
}
