package velsato.io;

import java.io.IOException;

/**
 * A <code>ByteArrayOutputStream</code> is a flexible output stream, where the data is placed in a giving or new
 * allocated byte-array. If the size of the written data is larger than the giving array and the maximum
 * array-dimension is larger than the given array, a array with a new size will be created.
 * 
 * @see ByteArrayInputStream
 */
public class ByteArrayOutputStream
	extends OutputStream
{

	/**
	 * Replaced by a larger copy whenever a write outgrows it, so a caller-supplied array only
	 * receives the data while the data still fits.
	 */
	protected byte[] m_array;

	/**
	 * Upper bound on the array length. Integer.MAX_VALUE from the no-arg constructor means there
	 * is no practical bound.
	 */
	protected int m_maxSize;

	/**
	 * Count of valid bytes. After reset() it can be smaller than m_array.length.
	 */
	protected int m_writePos = 0;

	/**
	 * Constructs a ByteArrayOutputStream.
	 * 
	 * @param arg
	 *            array to which the data will be copied to
	 */
	public ByteArrayOutputStream( byte[] arg )
	{
		m_array = arg;
		// The caller's array is both the storage and the limit, so writing past its length throws
		// instead of growing.
		m_maxSize = arg.length;
	}

	/**
	 * Constructs a ByteArrayOutputStream with a static given maximal size of the underlying array
	 * 
	 * @param maxSize
	 *            the largest value the size of the array may get. if this value will be reached on write an
	 *            ArrayIndexOutOfBoundsException will be thrown.
	 */
	public ByteArrayOutputStream( int maxSize )
	{
		m_array = new byte[ maxSize ];
		m_maxSize = maxSize;
	}

	/**
	 * Constructs a ByteArrayOutputStream with a static new allocated array. The maximum size of the given array has no
	 * maximum.
	 */
	public ByteArrayOutputStream()
	{
		m_array = new byte[ 0 ];
		m_maxSize = Integer.MAX_VALUE;
	}

	/**
	 * Closing a ByteArrayOutputStream has no effect.
	 */
	public void close() {}

	/**
	 * Flushing a ByteArrayOutputStream has no effect.
	 */
	public void flush() {}

	/**
	 * Writes the specified byte to this output stream. A invocation of <code>write()</code> is garanteed to be able to
	 * write a byte. If the end of the maximal data-array was reached or the maximal data-array had not enough free space
	 * after creating of a new one, an ArrayIndexOutOfBoundsException will be thrown.
	 * 
	 * @param b
	 *            the byte.
	 * 
	 * @exception ArrayIndexOutOfBoundsException
	 *                in case of any error
	 */
	public void write( int b )
	{
		if ( m_writePos + 1 <= m_array.length )
		{
			m_array[ m_writePos++ ] = (byte) b;
		}
		else
		{
			// Reached only when the current array is full. Growth is allowed only while the result
			// stays within m_maxSize.
			if ( m_writePos + 1 <= m_maxSize )
			{
				// Grows by exactly one byte, so each growing write copies the whole array. Writing
				// n bytes one at a time copies about n²/2 bytes.
				byte[] tmp = new byte[ m_writePos + 1 ];
				System.arraycopy( m_array, 0, tmp, 0, m_writePos );
				tmp[ m_writePos++ ] = (byte) b;
				m_array = tmp;
			}
			else
			{
				throw new ArrayIndexOutOfBoundsException();
			}
		}
	}

	/**
	 * Writes up to <i>len</i> bytes to this output stream from an array of byte. If <i>len</i> is <code>0</code>, then
	 * no bytes are written. Otherwise, the first byte read is stored into element <code>b[offset]</code>, the next one
	 * into <code>b[offset+1]</code>, and so on. The number of bytes written is, at most, equal to <i>len</i>. If the
	 * maximum length of the data-array is reached or the maximal data-array has not enough free space after creating of
	 * a new one, an ArrayIndexOutOfBoundsException will be thrown.
	 * 
	 * 
	 * @param buffer
	 *            the bytes to be written.
	 * @param offset
	 *            the start offset in the data.
	 * @param length
	 *            the number of bytes to write.
	 * 
	 * @exception ArrayIndexOutOfBoundsException
	 *                if the maximal data-array should be exceeded
	 */
	public void write( byte[] buffer, int offset, int length )
	{
		if ( m_writePos + length <= m_array.length )
		{
			System.arraycopy( buffer, offset, m_array, m_writePos, length );
			m_writePos += length;
		}
		else
		{
			if ( m_writePos + length <= m_maxSize )
			{
				// Grows to exactly m_writePos + length, so after growing the array has no unused
				// tail.
				byte[] tmp = new byte[ m_writePos + length ];
				System.arraycopy( m_array, 0, tmp, 0, m_writePos );
				System.arraycopy( buffer, offset, tmp, m_writePos, length );
				m_array = tmp;
				m_writePos += length;
			}
			else
			{
				throw new ArrayIndexOutOfBoundsException();
			}
		}
	}

	/**
	 * Resets ByteArrayOutputStream. Nothing will be changed except the write position in the data-array. Due to the
	 * fact that the size of a newly allocated array can be smaller, it is necessary to reset the stream. If you don't
	 * reset it, the stream would write into the data-array but the data in the data-array wouldn't change.
	 */
	public void reset()
	{
		// Keeps the array and its old contents. Bytes past the new write position stay there until
		// they are overwritten.
		m_writePos = 0;
	}

	/**
	 * Returns the underlying data array.
	 * 
	 * @return the data array of this stream.
	 */
	public byte[] getBytes()
	{
		// Returns the live array at its full length. After reset(), or with a preallocated array,
		// this can include bytes beyond m_writePos.
		return m_array;
	}

	/**
	 * Writes the array of byte actual written to this output stream. The written data is not copied into an allocated
	 * byte-array but written direct to the stream.
	 * 
	 * @exception NullPointerException
	 *                is thrown if <code>stream</code> is null
	 * @exception IOException
	 *                in case of any error
	 */
	public void writeOut( OutputStream stream )
		throws IOException
	{
		// Writes the m_writePos bytes written, not unwritten or stale bytes after them.
		stream.write( m_array, 0, m_writePos );
	}
}
