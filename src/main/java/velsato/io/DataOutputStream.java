package velsato.io;

import java.io.IOException;

/**
 * This abstract class DataOuputStream defines methods to write primitive data to an output stream. These methods guarantees the
 * number of bytes written for each primitive data type by the corresponding method from OutputStream.
 */
public abstract class DataOutputStream
	extends OutputStream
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
	 * Creates a <code>DataOuputStream</code> writing with the given byte order.
	 * 
	 * @param stream data sink
	 * @param endianess byte order
	 * 
	 * @return a <code>DataOuputStream</code>.
	 * 
	 * @exception NullPointerException is thrown if <code>stream</code> is null
	 * @exception IllegalArgumentException is thrown if endianess has wrong value
	 */
	public static DataOutputStream createDataOutputStream( OutputStream stream, int endianess )
	{
		if ( stream == null )
		{
			throw new NullPointerException( "stream may not be null" );
		}

		// An unchecked value would make GenericDataOutputStream skip multibyte writes while still
		// counting them in size().
		if ( endianess != BIG_ENDIAN && endianess != LITTLE_ENDIAN )
		{
			throw new IllegalArgumentException( "illegal endianess value" );
		}

		return new GenericDataOutputStream( stream, endianess );
	}

	/**
	 * Creates a big endian-<code>DataOuputStream</code>.
	 * 
	 * @param stream data sink
	 * 
	 * @return a <code>DataOuputStream</code>.
	 * 
	 * @exception NullPointerException is thrown if <code>stream</code> is null
	 */
	public static DataOutputStream createDataOutputStream( OutputStream stream )
	{
		if ( stream == null )
		{
			throw new NullPointerException( "stream may not be null" );
		}

		// Big endian by default, mirroring createDataInputStream(stream) so values written here
		// read back unchanged.
		return new GenericDataOutputStream( stream, BIG_ENDIAN );
	}

	public abstract void writeBoolean( boolean b )
		throws IOException;

	public abstract void writeChar( char c )
		throws IOException;

	public abstract void writeShort( short s )
		throws IOException;

	public abstract void writeInt( int i )
		throws IOException;

	public abstract void writeLong( long l )
		throws IOException;

	public abstract void writeFloat( float f )
		throws IOException;

	public abstract void writeDouble( double d )
		throws IOException;

	/**
	 * Returns the number of written bytes up to now.
	 * 
	 * @return return the number of written bytes in <code>DataOutputStream</code>
	 */
	public abstract int size();

	/**
	 * Abstract here so every implementation supplies the raw byte writes. In
	 * GenericDataOutputStream these also advance size().
	 */
	public abstract void write( int b )
		throws IOException;

	public abstract void write( byte[] b )
		throws IOException;

	public abstract void write( byte[] b, int off, int len )
		throws IOException;
}
