/*
 * Wraps an address kept on the native side and known by the int m_id. Each static factory checks
 * its ranges against Eia709Constants, builds an instance with the private node-only constructor,
 * then stores the id returned by the matching native create method. The getters read the type and
 * destination fields natively. The protected constructor wraps an id that already exists and
 * rejects a null node.
 */
package velsato.comm.eia709;

public class Eia709Address {
	private int m_id;
	
	private Eia709Node m_node;
	
	/**
	 * Called only by the factories; m_id stays 0 until the native create call sets it, and node is
	 * not checked for null here.
	 */
	private Eia709Address(Eia709Node node) {
		m_node = node;
	}
	
	protected Eia709Address(Eia709Node node, int id) {
		if(null == node)
			throw new NullPointerException();
		m_node = node;
		m_id = id;
	}
	
	public static Eia709Address createAddressType0(Eia709Node node, int dstSubnet) {
		if(dstSubnet < Eia709Constants.MIN_SUBNET_ADDRESS || dstSubnet > Eia709Constants.MAX_SUBNET_ADDRESS)
			throw new IllegalArgumentException("dstSubnet must be between ".
					concat(Integer.toString(Eia709Constants.MIN_SUBNET_ADDRESS)).
					concat(" and ").
					concat(Integer.toString(Eia709Constants.MAX_SUBNET_ADDRESS))
			);
		Eia709Address ret = new Eia709Address(node);
		ret.m_id = ret.createAddressType0Impl(dstSubnet);
		return ret;
	}

	public static Eia709Address createAddressType1(Eia709Node node, int dstGroup) {
		if(dstGroup < Eia709Constants.MIN_GROUP_ID || dstGroup > Eia709Constants.MAX_GROUP_ID)
			throw new IllegalArgumentException("dstGroup must be between ".
					concat(Integer.toString(Eia709Constants.MIN_GROUP_ID)).
					concat(" and ").
					concat(Integer.toString(Eia709Constants.MAX_GROUP_ID))
			);
		Eia709Address ret = new Eia709Address(node);
		ret.m_id = ret.createAddressType1Impl(dstGroup);
		return ret;
	}
	
	/**
	 * Subnet is checked before node, so input with both out of range reports the subnet; subnet 1
	 * with node 128 fails the 0 to 127 node check.
	 */
	public static Eia709Address createAddressType2a(Eia709Node node, int dstSubnet, int dstNode) {
		if(dstSubnet < Eia709Constants.MIN_SUBNET_ADDRESS || dstSubnet > Eia709Constants.MAX_SUBNET_ADDRESS)
			throw new IllegalArgumentException("dstSubnet must be between ".
					concat(Integer.toString(Eia709Constants.MIN_SUBNET_ADDRESS)).
					concat(" and ").
					concat(Integer.toString(Eia709Constants.MAX_SUBNET_ADDRESS))
			);
		if(dstNode < Eia709Constants.MIN_NODE_ADDRESS || dstNode > Eia709Constants.MAX_NODE_ADDRESS)
			throw new IllegalArgumentException("dstNode must be between ".
					concat(Integer.toString(Eia709Constants.MIN_NODE_ADDRESS)).
					concat(" and ").
					concat(Integer.toString(Eia709Constants.MAX_NODE_ADDRESS))
			);
		Eia709Address ret = new Eia709Address(node);
		ret.m_id = ret.createAddressType2aImpl(dstSubnet, dstNode);
		return ret;
	}
	
	private native int createAddressType0Impl(int dstSubnet);

	private native int createAddressType1Impl(int dstGroup);
	
	private native int createAddressType2aImpl(int dstSubnet, int dstNode);

	public native int getAddressType();
	
	public native int getDstGroup();
	
	public native int getDstSubnet();
	
	public native int getDstNode();
}
