package velsato.io;

import java.io.IOException;

/**
 * A <code>GenericDataOutputStream</code> is an inflexible output stream where the data is written to a given genericOutput-stream.
 * 
 * @see GenericDataInputStream
 */
public class GenericDataOutputStream
	extends DataOutputStream
{
	protected OutputStream m_outputStream;

	protected int m_endianess;

	/**
	 * Counts only bytes passed to m_outputStream through this object, not anything the delegate
	 * already held.
	 */
	protected int m_written;

	/**
	 * Constructs a GenericDataOuputStream.
	 * 
	 * @param arg output stream used to write the data
	 * @param endianess specifies the byte order
	 */
	protected GenericDataOutputStream( OutputStream arg, int endianess )
	{
		m_outputStream = arg;
		m_endianess = endianess;
	}

	public void close()
		throws IOException
	{
		m_outputStream.close();
	}

	public void flush()
		throws IOException
	{
		m_outputStream.flush();
	}

	public void write( int b )
		throws IOException
	{
		m_outputStream.write( b );
		// Counted after the delegate returns, so a write that throws is not counted.
		m_written++;
	}

	public void write( byte[] b )
		throws IOException
	{
		m_outputStream.write( b );
		m_written += b.length;
	}

	public void write( byte[] b, int off, int len )
		throws IOException
	{
		m_outputStream.write( b, off, len );
		m_written += len;
	}

	/**
	 * If the input equals true, then one byte with value one is written into to output stream. If the input equals false,
	 * then one byte with value zero is written into to output stream. The byte will be written direct on the output stream,
	 * without copying it into an array and write the array on the stream, like the JDK does. Invocation of
	 * <code>write()</code> is garanteed to return.
	 * 
	 * @param b value to be written on the output stream
	 * 
	 * @exception IOException in case of any error
	 */
	public void writeBoolean( boolean b )
		throws IOException
	{
		if ( b )
		{
			// Always 1 for true. readBoolean treats any nonzero byte as true.
			m_outputStream.write( 1 );
		}
		else
		{
			m_outputStream.write( 0 );
		}
		// Counted here because the byte goes straight to m_outputStream, bypassing write(int).
		m_written++;
	}

	/**
	 * Writes two bytes into the output stream. The bytes will be written direct on the output stream, without copying it
	 * into an array and write the array on the stream, like the JDK does. Invocation of <code>write()</code> is garanteed
	 * to return. Since the input is of the primitive data type char, which has 16bits and the size of a byte is 8bits, the
	 * input will be split. Both bytes are written depending on what byte order is set: High byte comes first in case of
	 * BIG_ENDIAN, low byte comes first in case of LITTLE_ENDIAN order.
	 * 
	 * @param input to be written on the output stream
	 * 
	 * @exception IOException in case of any error
	 */
	public void writeChar( char c )
		throws IOException
	{
		// No default branch: an unknown byte order writes nothing yet still adds 2 to size().
		switch ( m_endianess )
		{
			case DataOutputStream.BIG_ENDIAN:
				// The byte cast keeps only the low 8 bits of each shift. 0x1234 writes 0x12 then
				// 0x34 here, and 0x34 then 0x12 for little endian.
				m_outputStream.write( (byte) ( c >> 8 ) );
				m_outputStream.write( (byte) ( c >> 0 ) );
				break;
			case DataOutputStream.LITTLE_ENDIAN:
				m_outputStream.write( (byte) ( c >> 0 ) );
				m_outputStream.write( (byte) ( c >> 8 ) );
		}
		m_written += 2;
	}

	/**
	 * Writes two bytes into the output stream. The bytes will be written direct on the output stream, without copying it
	 * into an array and write the array on the stream, like the JDK does. Invocation of <code>write()</code> is garanteed
	 * to return. Since the input is of the primitive data type short, which has 16bits and the size of a byte is 8bits, the
	 * input will be split. Both bytes are written depending on what byte order is set: High byte comes first in case of
	 * BIG_ENDIAN, low byte comes first in case of LITTLE_ENDIAN order.
	 * 
	 * @param input to be written on the output stream
	 * 
	 * @exception IOException in case of any error
	 */
	public void writeShort( short s )
		throws IOException
	{
		switch ( m_endianess )
		{
			case DataOutputStream.BIG_ENDIAN:
				// An arithmetic shift of a negative short fills with ones, but the byte cast drops
				// them, so -2 writes 0xFF, 0xFE.
				m_outputStream.write( (byte) ( s >> 8 ) );
				m_outputStream.write( (byte) ( s >> 0 ) );
				break;
			case DataOutputStream.LITTLE_ENDIAN:
				m_outputStream.write( (byte) ( s >> 0 ) );
				m_outputStream.write( (byte) ( s >> 8 ) );
		}
		m_written += 2;
	}

	/**
	 * Writes four bytes into the output stream. The bytes will be written direct on the output stream, without copying it
	 * into an array and write the array on the stream, like the JDK does. Invocation of <code>write()</code> is garanteed
	 * to return. Since the input is of the primitive data type int, which has 32bits and the size of a byte is 8bits,the
	 * input will be split. The bytes are written depending on what byte order is set: High byte comes first in case of
	 * BIG_ENDIAN, low byte comes first in case of LITTLE_ENDIAN order.
	 * 
	 * @param input to be written on the output stream
	 * 
	 * @exception IOException in case of any error
	 */
	public void writeInt( int i )
		throws IOException
	{
		switch ( m_endianess )
		{
			case DataOutputStream.BIG_ENDIAN:
				// 0x01020304 writes 01 02 03 04 here and 04 03 02 01 for little endian. This
				// mirrors readInt, so values round-trip.
				m_outputStream.write( (byte) ( i >> 24 ) );
				m_outputStream.write( (byte) ( i >> 16 ) );
				m_outputStream.write( (byte) ( i >> 8 ) );
				m_outputStream.write( (byte) ( i >> 0 ) );
				break;
			case DataOutputStream.LITTLE_ENDIAN:
				m_outputStream.write( (byte) ( i >> 0 ) );
				m_outputStream.write( (byte) ( i >> 8 ) );
				m_outputStream.write( (byte) ( i >> 16 ) );
				m_outputStream.write( (byte) ( i >> 24 ) );
		}
		m_written += 4;
	}

	/**
	 * Writes eight bytes into the output stream. The bytes will be written direct on the output stream, without copying it
	 * into an array and write the array on the stream, like the JDK does. Invocation of <code>write()</code> is garanteed
	 * to return. Since the input is of the primitive data type long, which has 64bits and the size of a byte is 8bits, the
	 * input will be split. The bytes are written depending on what byte order is set: High byte comes first in case of
	 * BIG_ENDIAN, low byte comes first in case of LITTLE_ENDIAN order.
	 * 
	 * @param input to be written on the output stream
	 * 
	 * @exception IOException in case of any error
	 */
	public void writeLong( long l )
		throws IOException
	{
		switch ( m_endianess )
		{
			case DataOutputStream.BIG_ENDIAN:
				// l is a long, so shifts up to 56 are exact. The order mirrors readLong.
				m_outputStream.write( (byte) ( l >> 56 ) );
				m_outputStream.write( (byte) ( l >> 48 ) );
				m_outputStream.write( (byte) ( l >> 40 ) );
				m_outputStream.write( (byte) ( l >> 32 ) );
				m_outputStream.write( (byte) ( l >> 24 ) );
				m_outputStream.write( (byte) ( l >> 16 ) );
				m_outputStream.write( (byte) ( l >> 8 ) );
				m_outputStream.write( (byte) ( l >> 0 ) );
				break;
			case DataOutputStream.LITTLE_ENDIAN:
				m_outputStream.write( (byte) ( l >> 0 ) );
				m_outputStream.write( (byte) ( l >> 8 ) );
				m_outputStream.write( (byte) ( l >> 16 ) );
				m_outputStream.write( (byte) ( l >> 24 ) );
				m_outputStream.write( (byte) ( l >> 32 ) );
				m_outputStream.write( (byte) ( l >> 40 ) );
				m_outputStream.write( (byte) ( l >> 48 ) );
				m_outputStream.write( (byte) ( l >> 56 ) );
		}
		m_written += 8;
	}

	/**
	 * Converts a float value into an int value via <code>Float.floatToIntBits()</code> and calls the writeInt(int)-method.
	 * The bytes will be written direct on the output stream, without copying it into an array and write the array on the
	 * stream, like the JDK does. Invocation of <code>writeInt()</code> is garanteed to return. The bytes are written
	 * depending on what byte order is set: High byte comes first in case of BIG_ENDIAN, low byte comes first in case of
	 * LITTLE_ENDIAN order.If the number of bytes is 4 the input will be split up into four bytes.
	 * 
	 * @param input to be written on the output stream
	 * 
	 * @exception IOException in case of any error
	 */
	public void writeFloat( float f )
		throws IOException
	{
		// Counted inside writeInt (4 bytes). Float.floatToIntBits collapses every NaN to one
		// canonical bit pattern, so NaN payloads are not preserved.
		writeInt( Float.floatToIntBits( f ) );
	}

	/**
	 * Converts a double value into a long value via <code>Double.doubleToLongBits()</code> and calls the
	 * <code>writeLong()</code> method. The bytes will be written direct on the output stream, without copying it into an
	 * array and write the array on the stream, like the JDK does. Invocation of <code>writeLong()</code> is garanteed to
	 * return. The bytes are written depending on what byte order is set: High byte comes first in case of BIG_ENDIAN, low
	 * byte comes first in case of LITTLE_ENDIAN order.If the number of bytes is 8 the input will be split up into eight
	 * bytes.
	 * 
	 * @param input to be written on the output stream
	 * 
	 * @exception IOException in case of any error
	 */
	public void writeDouble( double d )
		throws IOException
	{
		// Counted inside writeLong (8 bytes). Double.doubleToLongBits collapses every NaN to one
		// canonical bit pattern, so NaN payloads are not preserved.
		writeLong( Double.doubleToLongBits( d ) );
	}

	/**
	 * Returns the number of written bytes up to now.
	 * 
	 * @return return the number of written bytes in <code>DataOutputStream</code>
	 */
	public int size()
	{
		return m_written;
	}
}
