package velsato.io;

import velsato.comm.ConsoleOutputStream;

/** the device's console */
public class Console implements ConsoleOutputStream {

	/** console of the device */
	public static final ConsoleOutputStream out = new Console();

	/** print the string followed by a line end */
	public native void println(String str);
}
