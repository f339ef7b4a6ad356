package velsato.io;

import java.io.IOException;

/** base of all byte output streams */
public abstract class OutputStream {

	/** write one byte */
	public abstract void write(int b) throws IOException;

	/** write the whole buffer. wrapps to write(byte[],int,int) */
	public void write(byte[] b) throws IOException {
		write(b,0,b.length);
	}

	/** write len bytes of buffer, starting at off */
	public abstract void write(byte[] b, int off, int len) throws IOException;

	/** close the stream */
	public abstract void close() throws IOException;

	/** flush buffered bytes */
	public abstract void flush() throws IOException;
}
