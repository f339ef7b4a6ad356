/*
 * Pairs a network variable with an int event type, chosen from the bit-flag constants below, for
 * passing to a listener.
 */
package velsato.comm.nv;

public class NetworkVariableEvent
{

	public static final int VALUE_CHANGED = 2;

	public static final int UPDATED_REMOTELY = 4;

	public static final int UPDATED_LOCALLY = 8;

	/**
	 * Equals 4 | 8 = 12, so it carries both update flags at once.
	 */
	public static final int UPDATED = UPDATED_REMOTELY | UPDATED_LOCALLY;

	private NetworkVariable m_networkVariable;

	private int m_type;

	public NetworkVariableEvent( NetworkVariable networkVariable, int type )
	{
		this.m_networkVariable = networkVariable;
		this.m_type = type;
	}

	public int getType()
	{
		return m_type;
	}

	public NetworkVariable getNetworkVariable()
	{
		return m_networkVariable;
	}

	/**
	 * Leaves the variable null and the type 0, which matches no constant.
	 */
	public NetworkVariableEvent()
	{}
}
