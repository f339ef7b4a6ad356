package velsato.io;

/** the device's buzzer */
public class Buzzer {

	/** sound at the given frequency in Hz */
	public native void on(int frequency);

	/** silence the buzzer */
	public native void off();
}
