package velsato.comm.eia709;

public interface Eia709Controllet {
	/**
	 * Must return exactly 8 bytes, otherwise Eia709Node.setControllet throws.
	 */
	byte[] getProgramName();
	
	/**
	 * Configure controllet. Add networkvariables, groups etc. here. This will only be called once. 
	 * @param node the node to configure against
	 */
	void configure(Eia709Node node);
	
	/**
	 * get networkvariables and groups off the node. This method will be called each time the controllet gets started
	 * by the Eia709Node. 
	 */
	void bind();
	
	/**
	 * Start controllet. At startup, {@link #bind()} will be called before {@link #start()}
	 */
	void start();
	
	/**
	 * Called from Eia709Node.stop before the native node is stopped.
	 */
	void stop();
}
