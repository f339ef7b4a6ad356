/*
 * Gathers the numeric limits that the node, address and network variable classes use for range
 * checks, plus the service and address type codes. The MIN and MAX bounds are inclusive, since the
 * checks reject only values below MIN or above MAX.
 */
package velsato.comm.eia709;

public class Eia709Constants {
	
	public static final int MIN_NODE_ADDRESS = 0;

	public static final int MAX_NODE_ADDRESS = 127;

	public static final int MIN_SUBNET_ADDRESS = 0;

	public static final int MAX_SUBNET_ADDRESS = 255;
	
	public static final int SUBNET_DOMAIN_BC = 0;

	
	public static final int MIN_GROUP_ID = 0;

	public static final int MAX_GROUP_ID = 255;

	public static final int MIN_GROUP_SIZE = 1;

	public static final int MAX_GROUP_SIZE = 63;
	

	/**
	 * There is no maximum here: Eia709Node.addGroupMembership bounds member ids by groupSize, so
	 * with size 4 the ids 0 to 3 pass.
	 */
	public static final int MIN_GROUP_MEMBER_ID = 0;
	

	public static final int MIN_NV_SELECTOR = 0;
	
	public static final int MAX_NV_SELECTOR = 16383;
	
	
	public static final int MIN_NV_VALUE_LENGTH = 0;
	
	public static final int MAX_NV_VALUE_LENGTH = 227;

	
	public static final int PROGRAM_NAME_LENGTH = 8;
	
	public static final int NEURON_ID_LENGTH = 6;

	
	public static final int SERVICE_ACKD = 0x00;

	public static final int SERVICE_UNACK_RPT = 0x10;
	
	public static final int SERVICE_UNACKD = 0x20;
	
	public static final int SERVICE_REQUEST = 0x30;
	
	public static final int SERVICE_RESPONSE = 0x40;

	public static final int ADDRESS_TYPE_0 = 0x00;

	public static final int ADDRESS_TYPE_1 = 0x10;
	
	public static final int ADDRESS_TYPE_2A = 0x20;
	
	public static final int ADDRESS_TYPE_2B = 0x21;
	
	public static final int ADDRESS_TYPE_3 = 0x30;
}
