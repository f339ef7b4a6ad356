package velsato.io;

import java.io.IOException;

/** base of all byte input streams */
public abstract class InputStream {

	/** number of bytes that can be read without blocking */
	public abstract int available() throws IOException;

	/** close the stream */
	public abstract void close() throws IOException;

	/** mark the current position */
	public abstract void mark(int readlimit);

	/** checks if the stream supports marks */
	public abstract boolean markSupported();

	/** read the next byte */
	public abstract int read() throws IOException;

	/** read len bytes into buffer, starting at off */
	public abstract void read(byte[] buffer, int off, int len) throws IOException;

	/** return to the marked position */
	public abstract void reset() throws IOException;

	/** skip n bytes */
	public abstract void skip(int n) throws IOException;
}
