package velsato.io;

import java.io.IOException;

/**
 * A <code>GenericDataInputStream</code> is an inflexible input stream where the data comes from a given genericInput-stream.
 * 
 * @see GenericDataOutputStream
 */
public class GenericDataInputStream
	extends DataInputStream
{
	/**
	 * Every byte is merged exactly as this stream's read() returns it, so that read() must deliver
	 * values 0..255.
	 */
	protected InputStream m_in;

	protected int m_endianess;

	/**
	 * Constructs a GenericDataInputStream.
	 * 
	 * @param arg input stream used to specifiy which input stream will be used to create the GenericDataInputStream
	 * @param endianess specifies the byte order
	 */
	protected GenericDataInputStream( InputStream arg, int endianess )
	{
		m_in = arg;
		m_endianess = endianess;
	}

	/**
	 * Reads one input byte from the input and returns true if that byte is non-zero, false if that byte is zero. Invocation
	 * of <code>read()</code> is garanteed to return.
	 * 
	 * @exception IOException in case of any error
	 * 
	 * @return return the <code>boolean</code> value from the input stream
	 */
	public boolean readBoolean()
		throws IOException
	{
		return m_in.read() != 0;
	}

	/**
	 * Reads two input bytes from the input and returns a char value. Invocation of <code>read()</code> is garanteed to
	 * return. Both bytes are read depending on what byte order is set: High byte comes first in case of BIG_ENDIAN,
	 * low byte comes first in case of LITTLE_ENDIAN order. The bytes are merged to a value of the primitive data type char.
	 * 
	 * @exception IOException in case of any error
	 * 
	 * @return return the <code>char</code> value from the input stream
	 */
	public char readChar()
		throws IOException
	{
		char value = 0;

		// No default branch: a byte order other than the two constants returns 0 without reading
		// anything.
		switch ( m_endianess )
		{
			case DataInputStream.BIG_ENDIAN:
				// Java evaluates operands left to right, so the first byte read lands in the high
				// half here. Bytes 0x12, 0x34 give 0x1234 here and 0x3412 for little endian.
				value = (char) ( ( m_in.read() ) << 8 | ( m_in.read() ) << 0 );
				break;
			case DataInputStream.LITTLE_ENDIAN:
				value = (char) ( ( m_in.read() ) << 0 | ( m_in.read() ) << 8 );
		}

		return value;
	}

	/**
	 * Calls the <code>readLong()</code> method and converts the result into a double-value via
	 * <code>Double.longBitsToDouble()</code>.
	 * 
	 * @exception IOException in case of any error
	 * 
	 * @return return the <code>double</code> value from the input stream
	 */
	public double readDouble()
		throws IOException
	{
		// Consumes eight bytes in the configured byte order through readLong.
		return Double.longBitsToDouble( readLong() );
	}

	/**
	 * Calls the <code>readInt()</code> method and converts the result into a float-value via
	 * <code>Float.intBitsToFloat()</code>.
	 * 
	 * @exception IOException in case of any error
	 * 
	 * @return return the <code>float</code> value from the input stream
	 */
	public float readFloat()
		throws IOException
	{
		return Float.intBitsToFloat( readInt() );
	}

	/**
	 * Reads four input bytes from the input and returns a int value. Invocation of <code>read()</code> is garanteed to
	 * return. Since the primitive data type int has 32bits and the size of a byte is 8bits, four bytes are read
	 * depending on what byte order is set. Then the four bytes are merged to a value of the primitive data type int.
	 * 
	 * @exception IOException in case of any error
	 * 
	 * @return return the <code>int</code> value from the input stream
	 */
	public int readInt()
		throws IOException
	{
		int value = 0;

		switch ( m_endianess )
		{
			case DataInputStream.BIG_ENDIAN:
				// No sign handling is needed: the top byte shifted by 24 lands in the sign bit.
				// Bytes 0xFF, 0, 0, 0 give -16777216.
				value = ( ( m_in.read() ) << 24 | ( m_in.read() ) << 16 | ( m_in.read() ) << 8 | ( m_in.read() ) << 0 );
				break;
			case DataInputStream.LITTLE_ENDIAN:
				value = ( ( m_in.read() ) << 0 | ( m_in.read() ) << 8 | ( m_in.read() ) << 16 | ( m_in.read() ) << 24 );
		}

		return value;
	}

	/**
	 * Reads eight input bytes from the input and returns a long value. Invocation of <code>read()</code> is garanteed to
	 * return. Since the primitive data type long has 64bits and the size of a byte is 8bits, eight bytes are read
	 * depending on what byte order is set. Then the eight bytes are merged to a value of the primitive data type
	 * long.
	 * 
	 * @exception IOException in case of any error
	 * 
	 * @return return the <code>long</code> value from the input stream
	 */
	public long readLong()
		throws IOException
	{
		long value = 0;

		switch ( m_endianess )
		{
			case DataInputStream.BIG_ENDIAN:
				// Each byte is cast to long before shifting. An int shift by 56 would use only 56
				// mod 32 = 24 and place the byte wrongly.
				value =
					(long) ( m_in.read() ) << 56 | (long) ( m_in.read() ) << 48 | (long) ( m_in.read() ) << 40
						| (long) ( m_in.read() ) << 32 | (long) ( m_in.read() ) << 24 | (long) ( m_in.read() ) << 16
						| (long) ( m_in.read() ) << 8 | (long) ( m_in.read() ) << 0;
				break;
			case DataInputStream.LITTLE_ENDIAN:
				value =
					(long) ( m_in.read() ) << 0 | (long) ( m_in.read() ) << 8 | (long) ( m_in.read() ) << 16
						| (long) ( m_in.read() ) << 24 | (long) ( m_in.read() ) << 32 | (long) ( m_in.read() ) << 40
						| (long) ( m_in.read() ) << 48 | (long) ( m_in.read() ) << 56;
		}

		return value;
	}

	/**
	 * Reads two input bytes from the input and returns a short value. Invocation of <code>read()</code> is garanteed to
	 * return. Since the primitive data type short has 16bits and the size of a byte is 8bits, two bytes are read
	 * depending on what byte order is set. Then the two bytes are merged to a value of the primitive data type
	 * short.
	 * 
	 * @exception IOException in case of any error
	 * 
	 * @return return the <code>short</code> value from the input stream
	 */
	public short readShort()
		throws IOException
	{
		short value = 0;

		switch ( m_endianess )
		{
			case DataInputStream.BIG_ENDIAN:
				// The int is narrowed to short once at the end, so bytes 0xFF, 0xFE give -2.
				value = (short) ( ( m_in.read() ) << 8 | ( m_in.read() ) << 0 );
				break;
			case DataInputStream.LITTLE_ENDIAN:
				value = (short) ( ( m_in.read() ) << 0 | ( m_in.read() ) << 8 );

		}

		return value;
	}

	// From InputStream
	public int available()
		throws IOException
	{
		return m_in.available();
	}

	public void close()
		throws IOException
	{
		m_in.close();
	}

	public void mark( int readlimit )
	{
		m_in.mark( readlimit );
	}

	public boolean markSupported()
	{
		return m_in.markSupported();
	}

	public int read()
		throws IOException
	{
		return m_in.read();
	}

	public void read( byte buffer[], int offSet, int length )
		throws IOException
	{
		m_in.read( buffer, offSet, length );
	}

	public void reset()
		throws IOException
	{
		m_in.reset();
	}

	public void skip( int n )
		throws IOException
	{
		m_in.skip( n );
	}
}
