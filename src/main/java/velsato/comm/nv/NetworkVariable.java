package velsato.comm.nv;

import java.io.IOException;

import velsato.io.DataInputStream;
import velsato.io.DataOutputStream;

/**
 * References a named network variable. A versioned network variable has a name, a unique ID, an RF address and an
 * associated data object. If you modify the data object only the data object on the local side will be modified. To
 * change the remote data object you must call the <code>setValue()</code> method. The <code>propagate()</code> method
 * sends out changes to the remote side. The <code>poll()</code> method has similar semantics. Once the changes have been
 * received on the remote side locally the value will be updated and the listener will be notified.
 */
public interface NetworkVariable
{

	/**
	 * Returns a data output stream to work with network variable. Like <code>getValue()</code> it converts the
	 * network variable into a format suitable for serialization. In contrast the serialization is not performed here
	 * but the data output stream is returned and the serialization is done lazily with the next <code>write()</code>
	 * call; in other words - this call returns immediately. This method should be used if the serialization is not
	 * immediate needed and the size of the doubly allocated memory should be decreased.
	 *
	 * @return a data output stream to fill the network variables
	 */
	DataOutputStream getDataOutputStream();

	/**
	 * Returns a data input stream containing the data of the network variable. If the type of the network variable
	 * contains more than one variable it should be used in conjunction with this stream to extract the single members.
	 *
	 * @return a data input stream
	 */
	DataInputStream getDataInputStream();

	/**
	 * Returns the serialization of the network variable. If the network variable is updated, the <code>byte[]</code>
	 * array must be requested again for future comparison with other network variables. If no serialization is needed
	 * right now, you can also get a data output stream that does lazy serialization.
	 *
	 * @return the network variable in serial <code>byte[]</code> form
	 */
	byte[] getValue();

	/**
	 * Polls for changes on the remote side. If the data was received this will be indicated by a
	 * <code>NetworkVariableEvent</code>. If new data was received, the data of the object is updated.
	 * <p />
	 * In case of an error during sending the poll message an exception is thrown. In case that there was no response
	 * from the remote side, no exception is thrown, but you can check by calling <code>getLastUpdate()</code> if the
	 * data was updated successfully.
	 *
	 * @exception IOException
	 *                in case of I/O errors
	 */
	void poll()
		throws IOException;

	/**
	 * Propagates changes in the data object to the remote side. If this was not successful an exception is thrown. This
	 * methods does not wait for confirmation that the new data really reached the remote side; instead if the remote
	 * side sends a response you will be notified by a <code>NetworkVariableEvent</code>.
	 *
	 * @exception IOException
	 *                in case of I/O errors
	 */
	void propagate()
		throws IOException;

	/**
	 * Sets the network variable to the given byte[] value without sending it to the remote side. The format of the
	 * given byte[] array must be the same as produced by <code>getValue()</code> or <code>propagate()</code>. This
	 * means modifications made to <code>getValue()</code> are reflected in <code>setValue()</code>.
	 *
	 * @param data
	 *            the new value for the network variable in standard <code>byte[]</code> format
	 *
	 * @exception IOException
	 *                in case of I/O errors occur
	 */
	void setValue( byte[] data )
		throws IOException;

	/**
	 * Sets a new listener which is notified on protocol events. Trying to set a new listener if there already is one
	 * results in an error. Use null to remove the current listener. Only one listener may be registered.
	 *
	 * @param listener
	 *            a network variable event listener
	 *
	 * @see #notifyListeners
	 */
	void setListener( NetworkVariableListener listener );

	/**
	 * Notifies the listener of the network variable.
	 *
	 * @param event
	 *            a network variable event
	 *
	 * @see #setListener
	 */
	void notifyListeners( NetworkVariableEvent event );
}
