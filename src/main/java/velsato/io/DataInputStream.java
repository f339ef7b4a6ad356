package velsato.io;

import java.io.IOException;

/**
 * This abstract class DataInputStream defines methods to read primitive data from an input stream. These methods guarantees the
 * number of bytes written for each primitive data type by the corresponding method from OutputStream.
 */
public abstract class DataInputStream
	extends InputStream
{
	/**
	 * Constant for BIG_ENDIAN byte order.
	 */
	public static final int BIG_ENDIAN = 0;

	/**
	 * Constant for LITTLE_ENDIAN byte order.
	 */
	public static final int LITTLE_ENDIAN = 1;

	/**
	 * Creates a <code>DataInputStream</code> reading with the given byte order.
	 * 
	 * @param stream data source
	 * @param endianess byte order
	 * 
	 * @return a <code>DataInputStream</code>.
	 * 
	 * @exception NullPointerException is thrown if <code>stream</code> is null
	 * @exception IllegalArgumentException is thrown if endianess has wrong value
	 */
	public static DataInputStream createDataInputStream( InputStream stream, int endianess )
	{
		if ( stream == null )
		{
			throw new NullPointerException( "stream must not be null" );
		}

		// Only the two constants are accepted. With any other value the generic stream's switches
		// have no branch, and multibyte reads return 0 without consuming bytes.
		if ( endianess != BIG_ENDIAN && endianess != LITTLE_ENDIAN )
		{
			throw new IllegalArgumentException( "illegal endianess value" );
		}
		else
		{
			return new GenericDataInputStream( stream, endianess );
		}
	}

	/**
	 * Creates a big endian- <code>DataInputStream</code>.
	 * 
	 * @param stream data source
	 * 
	 * @return a <code>DataInputStream</code>.
	 * 
	 * @exception NullPointerException is thrown if <code>stream</code> is null
	 */
	public static DataInputStream createDataInputStream( InputStream stream )
	{
		if ( stream == null )
		{
			throw new NullPointerException( "stream must not be null" );
		}
		else
		{
			// Without an explicit order, values are read most significant byte first. This matches
			// createDataOutputStream(stream), so default streams round-trip.
			return new GenericDataInputStream( stream, BIG_ENDIAN );
		}
	}

	/**
	 * Each read consumes as many bytes as the matching DataOutputStream write produces, in the
	 * same byte order.
	 */
	public abstract boolean readBoolean()
		throws IOException;

	public abstract char readChar()
		throws IOException;

	public abstract short readShort()
		throws IOException;

	public abstract int readInt()
		throws IOException;

	public abstract long readLong()
		throws IOException;

	public abstract float readFloat()
		throws IOException;

	public abstract double readDouble()
		throws IOException;
}
