package velsato.lang;

/** thread functions of the device */
public class ThreadExt {

	/** sleep for the given milliseconds */
	public static void sleep(int millis)
		throws InterruptedException {
		Thread.sleep(millis);
	}
}
