package velsato.comm.eia709;

import velsato.comm.nv.NetworkVariableEvent;

public class Eia709Node {
	
	private static final int STATE_HARD_OFFLINE = 6;
	
	private static final int STATE_UNCONFIGURED = 2;
	
	private static final int STATE_APPLICATIONLESS = 3;
	
	private static final int STATE_CONFIGURED = 4;



	private int m_state = STATE_APPLICATIONLESS;

	private volatile boolean m_alive;

	/**
	 * The current dispatch thread; one that a later start has replaced ends after its wait.
	 */
	private volatile Thread m_dispatcher;
	
	/**
	 * Reference, to be able to start/stop
	 */
	private Eia709Controllet m_program;
	
	/**
	 * Only ever set to true, so a second node can never be created once one has been made.
	 */
	private static boolean nodeExists = false;
	
	/**
	 * Create a new Node. This Node will have the specified Neuron ID. 
	 * You can then bind it to an address or assign a controllet. 
	 * 
	 * @param neuronId an array of bytes in LSB order
	 */
	public Eia709Node(byte[] neuronId) {
		if(null == neuronId)
			throw new NullPointerException("neuron ID must not be null");
		if(neuronId.length != Eia709Constants.NEURON_ID_LENGTH)
			throw new IllegalArgumentException("neuron ID must contain ".
					concat(Integer.toString(Eia709Constants.NEURON_ID_LENGTH)).
					concat(" bytes")
			);
		if(nodeExists)
			throw new IllegalArgumentException("there already exists a node");
		createNode(neuronId);
		// Set only after createNode returns, so a failed creation does not block a retry.
		nodeExists = true;
	}
	
	public void setNodeAddress(byte[] domain, int subnet, int node) {
		// The domain may be null, or 0, 1, 3 or 6 bytes long.
		if(domain != null && ! (domain.length == 0 || domain.length == 1 || domain.length == 3 || domain.length == 6) )
			throw new IllegalArgumentException("domain length must be 0, 1, 3 or 6");
		// Checked apart from the range test so that subnet 0 gets its own message; the valid range
		// is 1 to 255.
		if(subnet == Eia709Constants.SUBNET_DOMAIN_BC)
			throw new IllegalArgumentException("subnet must may not be 0 (domain broadcast)");
		if(subnet < Eia709Constants.MIN_SUBNET_ADDRESS || subnet > Eia709Constants.MAX_SUBNET_ADDRESS)
			throw new IllegalArgumentException("subnet must be between ".
					concat(Integer.toString(Eia709Constants.MIN_SUBNET_ADDRESS)).
					concat(" and ").
					concat(Integer.toString(Eia709Constants.MAX_SUBNET_ADDRESS))
			);
		if(node < Eia709Constants.MIN_NODE_ADDRESS || node > Eia709Constants.MAX_NODE_ADDRESS)
			throw new IllegalArgumentException("node must be between ".
					concat(Integer.toString(Eia709Constants.MIN_NODE_ADDRESS)).
					concat(" and ").
					concat(Integer.toString(Eia709Constants.MAX_NODE_ADDRESS))
			);
		setNodeAddressImpl(domain, subnet, node);
	}
	

	public void setControllet(Eia709Controllet controllet) {
		// A controllet can be set only once; a null one fails on getProgramName.
		if(m_program != null)
			throw new IllegalArgumentException("program already configured");
		byte[] name = controllet.getProgramName();
		if(null == name || name.length != Eia709Constants.PROGRAM_NAME_LENGTH)
			throw new IllegalArgumentException("program name must contain 8 bytes");
		m_program = controllet;
		// configure runs before the program name is set, and the UNCONFIGURED state makes the next
		// start call bind.
		controllet.configure(this);
		setProgramName(name);
		m_state = STATE_UNCONFIGURED;
	}

	public void start() {
		// Without a controllet, or once configured, start does nothing. After stop the state is
		// HARD_OFFLINE: bind is skipped, the rest runs again and the state stays HARD_OFFLINE.
		if(m_state == STATE_APPLICATIONLESS)
			return;
		if(m_state == STATE_CONFIGURED)
			return;
		if(m_state == STATE_UNCONFIGURED) {
			m_program.bind();
			m_state = STATE_CONFIGURED;
		}
		startImpl();

		// A dispatch thread is started unless one has run since the last stop. m_alive is set before the
		// thread starts; after a wait returns, the loop exits when stop has cleared it or a newer
		// thread has replaced this one.
		if(! m_alive) {
			m_alive = true;
			// dispatch thread: waits for network variable events and forwards them to the variables
			(m_dispatcher = new Thread() {
				public void run() {
					NetworkVariableEvent event;
					Eia709NetworkVariable nv;
					while(m_alive && m_dispatcher == this) {
						event = new NetworkVariableEvent();
						switch(waitForNetworkVariableEvent(event)) {
							// A result of 0 carries no variable to dispatch.
							case 0:
							  break;
							default:
								nv = (Eia709NetworkVariable)event.getNetworkVariable();
								if(nv != null) {
									// The value is refreshed before listeners are notified, so
									// getValue in the listener sees the new value.
									nv.updateValue();
									nv.notifyListeners(event);
								}
						}
					}
				}
			}).start();
			
			
		}
		m_program.start();
	}
	
	public void stop() {
		// The flag is cleared first so the dispatch loop ends after its current wait; a null
		// controllet throws here.
		m_alive = false;
		m_program.stop();
		stopImpl();
		m_state = STATE_HARD_OFFLINE;
	}
	
	/**
	 * Add group membership to an existing group / Create new group. Does not affect other members of this group.
	 * @param groupId the group id
	 * @param groupSize the group size
	 * @param groupMemberId the member id. a unique value between 0 and groupSize
	 */
	public void addGroupMembership(int groupId, int groupSize, int groupMemberId) {
		if(groupId < Eia709Constants.MIN_GROUP_ID || groupId > Eia709Constants.MAX_GROUP_ID)
			throw new IllegalArgumentException("groupId must be between ".
					concat(Integer.toString(Eia709Constants.MIN_GROUP_ID)).
					concat(" and ").
					concat(Integer.toString(Eia709Constants.MAX_GROUP_ID))
			);
		if(groupSize < Eia709Constants.MIN_GROUP_SIZE || groupSize > Eia709Constants.MAX_GROUP_SIZE)
			throw new IllegalArgumentException("groupSize must be between ".
					concat(Integer.toString(Eia709Constants.MIN_GROUP_SIZE)).
					concat(" and ").
					concat(Integer.toString(Eia709Constants.MAX_GROUP_SIZE))
			);
		// Member ids run from 0 to groupSize minus 1, e.g. groupSize 4 allows 0 to 3.
		if(groupMemberId < Eia709Constants.MIN_GROUP_MEMBER_ID || groupMemberId >= (Eia709Constants.MIN_GROUP_MEMBER_ID + groupSize) )
			throw new IllegalArgumentException("groupSize must be between ".
					concat(Integer.toString(Eia709Constants.MIN_GROUP_MEMBER_ID)).
					concat(" and ").
					concat(Integer.toString((Eia709Constants.MIN_GROUP_MEMBER_ID + groupSize)))
			);
		addGroupMembershipImpl(groupId, groupSize, groupMemberId);
	}
	
	public native byte[] getDomain();
	
	public native byte[] getNeuronId();
	
	public native int getSubnet();
	
	public native int getNodeAddress();
	
	private native void createNode(byte[] neuronId);

	private native void setNodeAddressImpl(byte[] domain, int subnet, int node);
	
	private native void setProgramName(byte[] programName);
	
	private native void stopImpl();
	
	private native void startImpl();
	
	private native void addGroupMembershipImpl(int groupId, int groupSize, int groupMemberId);
	
	// destructor
	protected native void finalize();
	
	/*
	 * Map event to blocking call to simulate callbacks
	 */
	private native int waitForNetworkVariableEvent(NetworkVariableEvent event);
}
