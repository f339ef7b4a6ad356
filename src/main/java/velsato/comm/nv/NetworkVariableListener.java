package velsato.comm.nv;

/**
 * A listener to be registered for callbacks on network variable changes.
 */
public interface NetworkVariableListener
{
	/**
	 * Receives the event passed to notifyListeners. A network variable holds at most one listener.
	 */
	void networkVariableChanged( NetworkVariableEvent event );
}
