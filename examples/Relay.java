import velsato.comm.RS232;
import velsato.comm.eia709.Eia709Address;
import velsato.comm.eia709.Eia709Controllet;
import velsato.comm.eia709.Eia709NetworkVariable;
import velsato.comm.eia709.Eia709Node;
import velsato.comm.nv.NetworkVariableEvent;
import velsato.comm.nv.NetworkVariableListener;
import velsato.system.ErrorHandler;

/**
 * A device application: relays the lines read from RS232 to a peer node as a network variable,
 * and prints each value that arrives from the peer. A line "?" polls the peer's last value.
 * After the build:
 * java -agentpath:target/libdevice.so -cp target/classes examples/Relay.java NEURONID SUBNET NODE PEERSUBNET PEERNODE
 */
public class Relay implements Eia709Controllet, NetworkVariableListener {

	/** selector of both network variables */
	private static final int SELECTOR = 1;

	private RS232 m_port;

	private Eia709Node m_node;

	private int m_peerSubnet;

	private int m_peerNode;

	private Eia709NetworkVariable m_out;

	private Eia709NetworkVariable m_in;

	public static void main(String[] args) {
		try {
			new Relay().run(args);
		} catch (Exception e) {
			// as the device's VM does with an uncaught exception: report and halt
			ErrorHandler.onError(0x4003, 0, null, e.getClass().getName());
		}
	}

	private void run(String[] args)
		throws Exception {
		String hex = args[0];
		byte[] neuronId = new byte[(hex.length() + 1) / 2];
		for(int i=0; i<neuronId.length; i++)
			neuronId[i] = (byte)Integer.parseInt(hex.substring(2*i, Math.min(2*i + 2, hex.length())), 16);
		m_peerSubnet = Integer.parseInt(args[3]);
		m_peerNode = Integer.parseInt(args[4]);

		m_port = new RS232();
		m_node = new Eia709Node(neuronId);
		m_node.setNodeAddress(null, Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		m_node.setControllet(this);
		m_node.start();

		String line;
		while( (line = m_port.readLine()).length() > 0 ) {
			if(line.equals("?"))
				m_in.poll();
			else
				m_out.setValue(line.getBytes());
		}
		m_node.stop();
		m_port.close();
	}

	public byte[] getProgramName() {
		return "RELAY000".getBytes();
	}

	public void configure(Eia709Node node) {
		m_out = new Eia709NetworkVariable(node, "nvoLine", 0, SELECTOR, Eia709NetworkVariable.MOD_DIR_OUTGOING);
		m_in = new Eia709NetworkVariable(node, "nviLine", 0, SELECTOR, Eia709NetworkVariable.MOD_DIR_INCOMING);
		m_in.setListener(this);
	}

	public void bind() {
		Eia709Address peer = Eia709Address.createAddressType2a(m_node, m_peerSubnet, m_peerNode);
		m_out.setAddress(peer);
		m_in.setAddress(peer);
	}

	public void start() {
		m_port.println("relay started");
	}

	public void stop() {
		m_port.println("relay stopped");
	}

	public void networkVariableChanged(NetworkVariableEvent event) {
		m_port.println(new String(m_in.getValue()));
	}
}
