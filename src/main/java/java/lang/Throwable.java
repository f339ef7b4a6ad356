/*
 * Holds an optional message; each constructor calls native initInternal first, and printStackTrace
 * writes a header, the class name and the message when they are non-null, then each offset from
 * ThrowableExt as zero-padded hex, all to a new Console.
 */
package java.lang;

import velsato.io.Console;
import velsato.lang.ThrowableExt;

public class Throwable {

	private String message = null;

	public Throwable() { 
		initInternal();
	}
	
	public Throwable(String message) {
		initInternal();
		this.message = message;
	}
	
	private native void initInternal();

	public String getMessage() {
		return message;
	}

	public void printStackTrace() {
		Console con = new Console();
		
		con.println("== StackTrace! ==");
		
		String cn = ThrowableExt.getClassName(this);
		if(null != cn) con.println(cn);
		
		if(null != message) con.println( "Msg: '".concat(message).concat("'") );
		
		int[] methodOffsets = ThrowableExt.getOffsets(this);
		if(null != methodOffsets) {
			String offsetStr;
			con.println("Offsets: ");
			for(int i=0; i<methodOffsets.length; i++) {
				offsetStr = Integer.toHexString( methodOffsets[i] );
				// Pads to eight hex digits: offset 416 gives 1a0, which prints as 0x000001a0.
				while(offsetStr.length() < 8) {
					offsetStr = "0".concat(offsetStr);
				}
				con.println(  "0x".concat(offsetStr) );
			}		
		}		
	}
}
