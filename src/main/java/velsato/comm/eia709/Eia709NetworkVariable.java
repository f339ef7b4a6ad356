package velsato.comm.eia709;

import java.io.IOException;

import velsato.comm.nv.NetworkVariable;
import velsato.comm.nv.NetworkVariableEvent;
import velsato.comm.nv.NetworkVariableListener;
import velsato.io.ByteArrayInputStream;
import velsato.io.ByteArrayOutputStream;
import velsato.io.DataInputStream;
import velsato.io.DataOutputStream;

public class Eia709NetworkVariable implements NetworkVariable {
	/*
	 * Synchronous networkvariables are updated each time their value is changed,
	 * asynchronous networkvariables are only updated when <code>propagate()</code>
	 * is called.
	 */
	public static final int MOD_SYNC = 0;
	/**
	 * These are bit flags; the values equal to 0 are defaults, so ORing them changes nothing.
	 */
	public static final int MOD_POLLED = 1;
	public static final int MOD_CHANGEABLE_TYPE = 2;
	public static final int MOD_CONST = 4;
	public static final int MOD_RAM = 0;
	public static final int MOD_EEPROM = 8;
	public static final int MOD_SERVICE_UNACKD = 0;
	public static final int MOD_SERVICE_UNACKD_RPT = 16;
	public static final int MOD_SERVICE_ACKD = 32;
	/**
	 * 0 | 16 | 32 = 48.
	 */
	public static final int MASK_MOD_SERVICE = MOD_SERVICE_UNACKD | MOD_SERVICE_UNACKD_RPT | MOD_SERVICE_ACKD;
	public static final int MOD_SERVICE_NONCONFIG = 0;
	public static final int MOD_SERVICE_CONFIG = 64;
	public static final int MOD_NONPRIORITY = 0;
	public static final int MOD_PRIORITY = 128;
	public static final int MOD_PRIORITY_NONCONFIG = 0;
	public static final int MOD_PRIORITY_CONFIG  = 256;
	public static final int MOD_NONAUTH  = 0;
	public static final int MOD_AUTH = 512;
	public static final int MOD_AUTH_NONCONFIG = 0;
	public static final int MOD_AUTH_CONFIG = 1024;
	public static final int MASK_MOD_DIR = 2048;
	public static final int MOD_DIR_OUTGOING = 0;
	/**
	 * Incoming equals the mask itself, so (modifier & MASK_MOD_DIR) is either 0 or 2048.
	 */
	public static final int MOD_DIR_INCOMING = 2048;
	
	/**
	 * Some predefined SNVTs
	 */
	public static final int TYPE_SNVT_TEMP = 39;
	public static final int TYPE_SNVT_COLOR = 70;
	public static final int TYPE_SNVT_FREQ_F = 75;
	public static final int TYPE_SNVT_FREQ_HZ = 76;
	public static final int TYPE_SNVT_SWITCH = 95;
	
	private int m_id;
	
	private byte[] m_value;
	
	private NetworkVariableListener m_listener;
	
	private Eia709Node m_node;
	
	/**
	 * Create a new NetworkVariable
	 * 
	 * @param identifier the identifier string according to the neuron documentation
	 * @param dataType the SNVT type according to the neurondocumentation
	 * @param selector the NV selector you want to use
	 * @param modifier a bitmask specifing various options: MOD_*
	 */
	public Eia709NetworkVariable(Eia709Node node, String identifier, int dataType, int selector, int modifier) {
		this(node, identifier, dataType, selector, modifier, null);
	}
	
	/**
	 * Create a new NetworkVariable
	 * 
	 * @param identifier the identifier string according to the neuron documentation
	 * @param dataType the SNVT type according to the neurondocumentation
	 * @param selector the NV selector you want to use
	 * @param modifier a bitmask specifing various options: MOD_*
	 * @param selfDescriptionString the NV description
	 */
	public Eia709NetworkVariable(Eia709Node node, String identifier, int dataType, int selector, int modifier, String selfDescriptionString) {		
		// The node is stored before the null check, but the exception stops the object being used.
		m_node = node;
		if(null == node)
			throw new NullPointerException();
		if(identifier == null)
			throw new NullPointerException("identifier must not be null");
		if(selector < Eia709Constants.MIN_NV_SELECTOR || selector > Eia709Constants.MAX_NV_SELECTOR)
			throw new IllegalArgumentException("selector must be between ".
					concat(Integer.toString(Eia709Constants.MIN_NV_SELECTOR)).
					concat(" and ").
					concat(Integer.toString(Eia709Constants.MAX_NV_SELECTOR))
			);
		m_id = createNetworkVariableImpl(identifier, dataType, selector, modifier, selfDescriptionString);
		// The local value buffer starts as the device's value, which has the data type's length.
		m_value = getValueImpl();
	}
	
	/**
	 * Set this NetworkVariable's value. propagate is automatically called on synchronous NVs.
	 * @param value the new value
	 */
	public void setValue(byte[] value)
		throws IOException {
		// The local copy keeps its length: extra input bytes are dropped and a shorter input
		// leaves the tail unchanged. The full array still goes to the native side. A null value
		// throws here. m_value is read once, as the dispatch thread may swap in a new array.
		byte[] local = m_value;
		System.arraycopy(value,0,local,0,velsato.lang.Math.min(value.length,local.length));
		setValueImpl(value);
	}
	
	/**
	 * Get this NetworkVariable's value.
	 * @return the current value
	 */
	public byte[] getValue() {
		// Returns a copy, so callers cannot change the stored value. m_value is read once, as the
		// dispatch thread may swap in a new array.
		byte[] value = m_value;
		byte[] ret = new byte[value.length];
		System.arraycopy(value,0,ret,0,value.length);
		return ret;
	}	
	
	/**
	 * Propagate changes. Immediately called on sync OBs, asyncronous OBS are only propagated when this method is called.
	 */
	public void propagate() 
		throws IOException {
		// Resends the local copy, including changes made through getDataOutputStream.
		setValueImpl(m_value);
	}
	
	/**
	 * Change Listener
	 */
	public void setListener(NetworkVariableListener listener) {
		// Only one listener is kept; a new one replaces the old and null removes it.
		m_listener = listener;
	}
	
	public void notifyListeners(NetworkVariableEvent event) {
		if(null != m_listener)
			m_listener.networkVariableChanged(event);
	}
	
	/**
	 * Change the selector of the NetworkVariable. You can bind / unbind controllets using different selectors so that you can e.g.
	 * configure the controllet with selector 0. 
	 * @param selector
	 */
	public void setSelector(int selector) {
		// The same 0 to 16383 range as the constructor; the value buffer keeps its length.
		if(selector < Eia709Constants.MIN_NV_SELECTOR || selector > Eia709Constants.MAX_NV_SELECTOR)
			throw new IllegalArgumentException("selector must be between ".
					concat(Integer.toString(Eia709Constants.MIN_NV_SELECTOR)).
					concat(" and ").
					concat(Integer.toString(Eia709Constants.MAX_NV_SELECTOR))
			);
		setSelectorImpl(selector);
	}

	protected void updateValue() {
		// Called from the node's dispatch thread, and swaps in a new array whose length may
		// differ.
		m_value = getValueImpl();
	}


	
	/**
	 * Get the node this networkvariable is assigned to
	 * @return the node
	 */
	public Eia709Node getNode() {
		return m_node;
	}
	
	private native int createNetworkVariableImpl(String identifier, int dataType, int selector, int modifier, String selfDescriptionString);
	
	
	public native int getSelector();
	
	
	/**
	 * Bind a complete Address
	 * @param address remote address
	 */
	public native void setAddress(Eia709Address address);
		
	public Eia709Address getAddress() {
		int address = getAddressId();
		// A negative id means no address is bound.
		if(address < 0)
			return null;
		else
			return new Eia709Address(m_node, address);
	}	
	
	private native int getAddressId();

	
	public native int getDirection();
	
	public native int getModifier();
	
	public native String getSelfDescription();
	
	public native String getIdString();
	
	public native int getDataType();
	
	
	public native void poll() throws IOException;
	
	private native void propagateImpl() throws IOException;
		
	private native void setValueImpl(byte[] value) throws IOException;
	
	private native byte[] getValueImpl();
	
	private native void setSelectorImpl(int selector);
	
	  /**
     * this method creates a DataOutputStream on the members
     * stream implementation, uses velsato.io.ByteArrayOutputStream
     * @return instance of velsato.io.DataOutputStream
     */
	public DataOutputStream getDataOutputStream() {
		// Built on the m_value array held at call time; updateValue later swaps in a new one, and
		// writes are only sent on propagate.
		return DataOutputStream.createDataOutputStream(new ByteArrayOutputStream(m_value), 0);
	}
	
	/**
	 * this method creates a DataInputStream on the member
	 * stream implementation, uses velsato.io.ByteArrayInputStream.
	 * 
	 * @return instance of velsato.io.DataInputStream
	 */	
	public DataInputStream getDataInputStream() {
		// Built on the m_value array held at call time; call again after an update to see the new
		// value.
		return DataInputStream.createDataInputStream(new ByteArrayInputStream(m_value), 0);
	}

}
