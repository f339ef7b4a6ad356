package velsato.io;

import java.io.IOException;

/** a named resource of the application, read byte by byte */
public class Resource {

	/** handle of the opened resource */
	private int m_handle;

	/** open the resource. throws IOException if it is missing */
	public Resource(String name)
		throws IOException {
		open(name);
	}

	/** open the resource and keep its handle */
	private native void open(String name) throws IOException;

	/** read the next byte. throws IOException at the end */
	public native int read() throws IOException;

	/** fill the whole buffer. throws IOException if the resource ends first */
	public native void read(byte[] b) throws IOException;

	/** move to offset, from the start if absolute, else from the current position */
	public native void seek(int offset, boolean absolute) throws IOException;
}
