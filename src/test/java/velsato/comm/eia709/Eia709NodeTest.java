/*
 * Drives one Eia709Node through its whole life in a fixed order: address and group setup,
 * attaching App, start, value exchange over the looped port, polling, destination filtering, range
 * checks, stop and restart, and finally a child JVM that must exit. The static node and app carry
 * state from test to test, so later tests depend on the bindings from test 1 and the value 7 sent
 * in test 2. The incoming variable's listener puts each event into a queue together with its
 * decoded short and raw bytes, and nextValue takes them off with a timeout.
 */
package velsato.comm.eia709;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import velsato.Child;
import velsato.comm.nv.NetworkVariableEvent;

/**
 * One node per JVM: the tests share it and run in order. The build sets DEVICE_LON_PORT and
 * DEVICE_LON_PEERS to one port, so the node hears its own frames.
 */
@TestMethodOrder(OrderAnnotation.class)
class Eia709NodeTest {

	private static final byte[] NEURON_ID = { 1, 2, 3, 4, 5, 6 };

	private static final int SUBNET = 5, NODE = 9, GROUP = 7;

	private static Eia709Node node;

	/**
	 * Shared by every test and by main; calls records the controllet callbacks in the order they
	 * happen.
	 */
	private static final App app = new App("TESTAPP1");

	/** An application's controllet: an outgoing and an incoming variable with the same selector. */
	static class App implements Eia709Controllet {
		final byte[] name;
		final List<String> calls = new ArrayList<>();
		final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
		Eia709NetworkVariable out, in;

		App(String name) {
			this.name = name.getBytes();
		}

		public byte[] getProgramName() {
			return name;
		}

		public void configure(Eia709Node node) {
			calls.add("configure");
			out = new Eia709NetworkVariable(node, "nvoValue", Eia709NetworkVariable.TYPE_SNVT_TEMP, 4,
					Eia709NetworkVariable.MOD_DIR_OUTGOING);
			in = new Eia709NetworkVariable(node, "nviValue", Eia709NetworkVariable.TYPE_SNVT_TEMP, 4,
					Eia709NetworkVariable.MOD_DIR_INCOMING);
			// The listener runs on the node's dispatch thread, so results go through the
			// thread-safe queue; an IOException is queued as well and then fails the cast in
			// nextValue.
			in.setListener(event -> {
				try {
					// value(42) is {0, 42}, and readShort on it gives 42.
					events.add(new Object[] { event, (int) in.getDataInputStream().readShort(), in.getValue() });
				} catch (IOException e) {
					events.add(new Object[] { e });
				}
			});
		}

		public void bind() {
			calls.add("bind");
			// out sends to the group the node joined in test 1, and in is addressed to this node
			// itself, so on the looped port each frame from out reaches in through the shared
			// selector 4.
			out.setAddress(Eia709Address.createAddressType1(node, GROUP));
			in.setAddress(Eia709Address.createAddressType2a(node, SUBNET, NODE));
		}

		public void start() {
			calls.add("start");
		}

		public void stop() {
			calls.add("stop");
		}
	}

	/** An application that starts its node and stops it at once, run in a child JVM: it must end. */
	public static void main(String[] args) {
		// No node address is set here; the test only checks that the process ends after stop, so
		// nothing the node leaves behind may keep the JVM running.
		node = new Eia709Node(NEURON_ID);
		node.setControllet(app);
		node.start();
		node.stop();
	}

	/** The value the next event brings to the incoming variable, checking the event's type. */
	private static int nextValue(int type) throws Exception {
		// Waits five seconds per event, so a missing event fails with the message below instead of
		// blocking the test.
		Object[] received = app.events.poll(5, TimeUnit.SECONDS);
		assertNotNull(received, "no update reached the listener");
		NetworkVariableEvent event = (NetworkVariableEvent) received[0];
		assertSame(app.in, event.getNetworkVariable());
		assertEquals(type, event.getType());
		int value = (Integer) received[1];
		// Both ways of reading the same update must match the bytes sent, {0, value}.
		assertArrayEquals(value(value), (byte[]) received[2], "getValue and getDataInputStream agree");
		return value;
	}

	private static byte[] value(int i) {
		return new byte[] { 0, (byte) i };
	}

	@Test
	@Order(1)
	void nodeConfiguresBindsAndStartsItsControllet() {
		node = new Eia709Node(NEURON_ID);
		node.setNodeAddress(new byte[] { 0x42 }, SUBNET, NODE);
		node.addGroupMembership(GROUP, 4, 1);
		// The five-byte name is rejected while the eight-byte TESTAPP1 is accepted, and configure
		// runs inside setControllet, before start.
		assertThrows(IllegalArgumentException.class, () -> node.setControllet(new App("SHORT")));
		node.setControllet(app);
		assertEquals(Arrays.asList("configure"), app.calls);
		// Once a controllet is set, another one is refused.
		assertThrows(IllegalArgumentException.class, () -> node.setControllet(new App("TESTAPP2")));
		node.start();
		// The second start repeats neither bind nor start, as the call list shows.
		node.start();
		assertEquals(Arrays.asList("configure", "bind", "start"), app.calls);
		// Only one node may exist in a JVM, which is why every test shares this one.
		assertEquals("there already exists a node",
				assertThrows(IllegalArgumentException.class, () -> new Eia709Node(NEURON_ID)).getMessage());
		assertArrayEquals(NEURON_ID, node.getNeuronId());
		assertArrayEquals(new byte[] { 0x42 }, node.getDomain());
		assertEquals(SUBNET, node.getSubnet());
		assertEquals(NODE, node.getNodeAddress());
	}

	@Test
	@Order(2)
	void valuesReachTheIncomingVariableThroughTheDispatchThread() throws Exception {
		app.out.setValue(value(42));
		// The first 42 is new, so both flags are set; sending 42 again gives only UPDATED_REMOTELY
		// because the value did not change.
		assertEquals(42, nextValue(NetworkVariableEvent.UPDATED_REMOTELY | NetworkVariableEvent.VALUE_CHANGED));
		app.out.setValue(value(42));
		assertEquals(42, nextValue(NetworkVariableEvent.UPDATED_REMOTELY));

		// Writing through the data stream changes the local value without sending it; propagate
		// sends it, and this 7 is the value test 3 polls back.
		app.out.getDataOutputStream().writeShort((short) 7);
		app.out.propagate();
		assertEquals(7, nextValue(NetworkVariableEvent.UPDATED_REMOTELY | NetworkVariableEvent.VALUE_CHANGED));

		// the local value has the type's length, whatever the selector
		Eia709NetworkVariable temp = new Eia709NetworkVariable(node, "nvoTemp", Eia709NetworkVariable.TYPE_SNVT_TEMP, 0, 0);
		// 215 fits the two bytes of the type and reads back unchanged.
		temp.getDataOutputStream().writeShort((short) 215);
		assertEquals(215, temp.getDataInputStream().readShort());
		temp.setValue(value(3));
		assertArrayEquals(value(3), temp.getValue());
	}

	@Test
	@Order(3)
	void pollFetchesTheRemoteValue() throws Exception {
		// in is set to 0 first so that the polled 7 counts as VALUE_CHANGED; poll asks in's bound
		// address, which is this node, and gets out's current value.
		app.in.setValue(value(0));
		app.in.poll();
		assertEquals(7, nextValue(NetworkVariableEvent.UPDATED_REMOTELY | NetworkVariableEvent.VALUE_CHANGED));
		Eia709NetworkVariable unbound = new Eia709NetworkVariable(node, "nviOther", 0, 8,
				Eia709NetworkVariable.MOD_DIR_INCOMING);
		// A variable with no address cannot be polled and fails with IOException.
		assertThrows(IOException.class, () -> unbound.poll());
	}

	@Test
	@Order(4)
	void onlyFramesForThisNodeAreDelivered() throws Exception {
		// The first four destinations miss this node: another node, another subnet, a group it has
		// not joined, and another subnet's broadcast. The first event being 5 proves that 1 to 4
		// were dropped.
		app.out.setAddress(Eia709Address.createAddressType2a(node, SUBNET, NODE + 1));
		app.out.setValue(value(1));
		app.out.setAddress(Eia709Address.createAddressType2a(node, SUBNET + 1, NODE));
		app.out.setValue(value(2));
		app.out.setAddress(Eia709Address.createAddressType1(node, GROUP + 1));
		app.out.setValue(value(3));
		app.out.setAddress(Eia709Address.createAddressType0(node, SUBNET + 1));
		app.out.setValue(value(4));
		app.out.setAddress(Eia709Address.createAddressType0(node, SUBNET));
		app.out.setValue(value(5));
		assertEquals(5, nextValue(NetworkVariableEvent.UPDATED_REMOTELY | NetworkVariableEvent.VALUE_CHANGED));
		// A domain-wide broadcast reaches the node as well.
		app.out.setAddress(Eia709Address.createAddressType0(node, Eia709Constants.SUBNET_DOMAIN_BC));
		app.out.setValue(value(6));
		assertEquals(6, nextValue(NetworkVariableEvent.UPDATED_REMOTELY | NetworkVariableEvent.VALUE_CHANGED));
	}

	@Test
	@Order(5)
	void addressesAndVariablesCheckTheirRanges() {
		// A two-byte domain, subnet 0 or 256 and node 128 are out of range, while one byte, subnet
		// 5 and node 9 pass.
		assertThrows(IllegalArgumentException.class, () -> node.setNodeAddress(new byte[2], SUBNET, NODE));
		assertThrows(IllegalArgumentException.class, () -> node.setNodeAddress(null, 0, NODE));
		assertThrows(IllegalArgumentException.class, () -> node.setNodeAddress(null, 256, NODE));
		assertThrows(IllegalArgumentException.class, () -> node.setNodeAddress(null, SUBNET, 128));
		// Each argument is checked on its own: 256, 64 and 4 fail where 7, 4 and 1 pass.
		assertThrows(IllegalArgumentException.class, () -> node.addGroupMembership(256, 4, 1));
		assertThrows(IllegalArgumentException.class, () -> node.addGroupMembership(GROUP, 64, 1));
		assertThrows(IllegalArgumentException.class, () -> node.addGroupMembership(GROUP, 4, 4));
		assertThrows(IllegalArgumentException.class, () -> Eia709Address.createAddressType0(node, 256));
		assertThrows(IllegalArgumentException.class, () -> Eia709Address.createAddressType1(node, -1));
		assertThrows(IllegalArgumentException.class, () -> Eia709Address.createAddressType2a(node, -1, NODE));
		assertThrows(IllegalArgumentException.class, () -> Eia709Address.createAddressType2a(node, SUBNET, 128));
		// Selectors go up to 16383, and both the constructor and setSelector reject 16384.
		assertEquals(16383, new Eia709NetworkVariable(node, "nvoLast", 0, 16383, 0).getSelector());
		assertThrows(IllegalArgumentException.class, () -> new Eia709NetworkVariable(node, "nvoBig", 0, 16384, 0));
		assertThrows(IllegalArgumentException.class, () -> app.out.setSelector(16384));

		app.out.setAddress(Eia709Address.createAddressType2a(node, 3, 12));
		Eia709Address bound = app.out.getAddress();
		assertEquals(Eia709Constants.ADDRESS_TYPE_2A, bound.getAddressType());
		// Any field that an address type does not use reads -1.
		assertEquals(Arrays.asList(3, 12, -1), Arrays.asList(bound.getDstSubnet(), bound.getDstNode(), bound.getDstGroup()));
		app.out.setAddress(Eia709Address.createAddressType1(node, GROUP));
		bound = app.out.getAddress();
		assertEquals(Eia709Constants.ADDRESS_TYPE_1, bound.getAddressType());
		assertEquals(Arrays.asList(-1, -1, GROUP), Arrays.asList(bound.getDstSubnet(), bound.getDstNode(), bound.getDstGroup()));
	}

	@Test
	@Order(6)
	void stopStopsTheControlletAndTheNode() throws Exception {
		node.stop();
		// After stop, stop is the last callback, polling fails, and a value sent is not delivered
		// within 500 ms.
		assertEquals("stop", app.calls.get(app.calls.size() - 1));
		assertThrows(IOException.class, () -> app.in.poll());
		app.out.setValue(value(9));
		assertNull(app.events.poll(500, TimeUnit.MILLISECONDS));

		// started again while the old dispatch thread waits: one thread dispatches
		node.start();
		node.stop();
		node.start();
		// The sleep gives any extra dispatch thread time to show up; the count covers threads of
		// every class nested in Eia709Node.
		Thread.sleep(500);
		assertEquals(1, Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getClass().getEnclosingClass() == Eia709Node.class).count());
		node.stop();
	}

	@Test
	@Order(7)
	void anApplicationThatStopsItsNodeAtOnceEnds() throws Exception {
		// another port than this JVM's node
		Process child = Child.start(Map.of("DEVICE_LON_PORT", "47710", "DEVICE_LON_PEERS", "47710"), Eia709NodeTest.class);
		try {
			// waitFor returns false if the child is still running after 20 s, and the finally
			// block kills it in either case.
			assertTrue(child.waitFor(20, TimeUnit.SECONDS), "the dispatch thread keeps the application running");
			assertEquals(0, child.exitValue());
		} finally {
			child.destroyForcibly();
		}
	}
}
