package velsato.comm;

/** a device that prints lines */
public interface ConsoleOutputStream {

	/** print the string followed by a line end */
	void println(String str);
}
