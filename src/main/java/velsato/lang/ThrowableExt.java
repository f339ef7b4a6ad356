package velsato.lang;

/** what the VM knows of a throwable */
public class ThrowableExt {

	/** class name of the throwable */
	public static native String getClassName(Throwable t);

	/** method offsets recorded when the throwable was made, or null */
	public static native int[] getOffsets(Throwable t);
}
