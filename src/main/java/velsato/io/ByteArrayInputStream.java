package velsato.io;

import java.io.IOException;

/**
 * A <code>ByteArrayInputStream</code> is an inflexible static input stream. Once it is construcetd nor the size of the
 * data nor the data can changed.
 *
 * @see ByteArrayOutputStream
 */
public class ByteArrayInputStream
	extends InputStream
{

	/**
	 * Held by reference, not copied, so later changes to the caller's array are visible to reads.
	 */
	protected byte[] m_array;

	/**
	 * Index of the next byte to return. It never exceeds m_array.length, because every failing
	 * read or skip clamps it there.
	 */
	protected int m_readPos = 0;

	/**
	 * Constructs a ByteArrayInputStream.
	 *
	 * @param arg
	 *            array which contains the data available from the stream
	 *
	 * @exception NullPointerException
	 *                is thrown if <code>arg</code> is null
	 */
	public ByteArrayInputStream( byte[] arg )
	{
		if ( arg == null )
		{
			throw new NullPointerException( "array must not by null" );
		}

		m_array = arg;
	}

	/**
	 * Returns the number of bytes available for immediate reading. Because the stream is a static one, this number is
	 * reliable.
	 *
	 * @return the number of bytes available for immediate reading
	 */
	public int available()
	{
		return m_array.length - m_readPos;
	}

	/**
	 * Closing an ByteArrayInputStream has no effects. The methods in this class can be called after the stream has been
	 * closed without generating an IOException.
	 */
	public void close()
		throws IOException
	{}

	/**
	 * Marks the current position in this input stream. It has no effect on the ByteArrayInputStream object.
	 */
	public void mark( int readlimit )
	{}

	/**
	 * ByteArrayInputStream does not support this method. Returns false.
	 */
	public boolean markSupported()
	{
		return false;
	}

	/**
	 * Reads the next byte of data from the input stream. <code>read</code> is guaranteed to return a byte, but this is
	 * only true as long as the data was put in the ByteArrayInputStream. The given array should have valid data.
	 * However, if the read position becomes equal to or greater than the size of the data array an
	 * <code>IndexOutOfBoundsException</code> will be thrown.
	 *
	 * @return the next byte of data
	 *
	 * @exception IndexOutOfBoundsException
	 *                if the end of the stream is reached
	 */
	public int read()
	{
		if ( m_readPos + 1 <= m_array.length )
		{
			// Masking with 0xff yields 0..255, so a stored byte -1 reads back as 255 rather than
			// -1.
			return m_array[ m_readPos++ ] & 0xff;
		}
		else
		{
			// Clamping before throwing leaves the stream at its end, so available() returns 0
			// afterwards.
			m_readPos = m_array.length;
			throw new IndexOutOfBoundsException();
		}
	}

	/**
	 * Reads <i>len</i> bytes of data from the input stream into an array of bytes.
	 *
	 * <p>
	 * The first byte read is stored into element <i>b[off]</i>, the next one into <i>b[off+1]</i>, and so on.
	 * 
	 * <p>
	 * An attempt to read more bytes than the number available in the stream results in an
	 * <code>IndexOutOfBoundsException</code>.
	 *
	 * @param buffer
	 *            the byte array to store the bytes.
	 * @param offset
	 *            the start offset in array <i>b</i> at which the data is written.
	 * @param length
	 *            the number of bytes to read.
	 *
	 * @exception NullPointerException
	 *                is thrown if <code>buffer</code> is null
	 */
	public void read( byte buffer[], int offset, int length )
	{
		// All or nothing: a request past the end copies nothing, moves the position to the end and
		// throws.
		if ( m_readPos + length <= m_array.length )
		{
			System.arraycopy( m_array, m_readPos, buffer, offset, length );
			m_readPos += length;
		}
		else
		{
			m_readPos = m_array.length;
			throw new IndexOutOfBoundsException();
		}
	}

	/**
	 * Repositions this stream to the position at the time the <code>mark</code> method was last called on this input
	 * stream. It has no effects on the stream.
	 */
	public void reset()
	{}

	/**
	 * Skips over <i>n</i> bytes of data from the input stream.
	 *
	 * <p>
	 * Skipping more bytes than available moves the read position to the end and results in an
	 * <code>IndexOutOfBoundsException</code>.
	 *
	 * @param n
	 *            the number of bytes to be skipped.
	 */
	public void skip( int n )
	{
		// Skipping past the end still consumes the remaining bytes before throwing, so later reads
		// fail too.
		if ( m_readPos + n <= m_array.length )
		{
			m_readPos += n;
		}
		else
		{
			m_readPos = m_array.length;
			throw new IndexOutOfBoundsException();
		}
	}
}
