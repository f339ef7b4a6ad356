package velsato.lang;

/** math functions of the device */
public class Math {

	/** the smaller of a and b */
	public static int min(int a, int b) {
		return a < b ? a : b;
	}
}
