/*
 * Checks the data streams over the byte-array streams: every primitive written in one byte order
 * reads back the same, and the first int's bytes show which order was used. Reads and writes past
 * an array's end throw, and the tests show what the failed call leaves behind. It also checks that
 * writeOut copies only the bytes written, and that the factories reject a bad endianess or a null
 * stream.
 */
package velsato.io;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DataStreamTest {

	private static byte[] writeAll(int endianess) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = DataOutputStream.createDataOutputStream(bytes, endianess);
		out.writeInt(0x01020304);
		out.writeBoolean(true);
		out.writeChar('\u1234');
		out.writeShort((short) -2);
		out.writeLong(0x0102030405060708L);
		out.writeFloat(1.5f);
		out.writeDouble(-2.25);
		// 29 bytes in all: int 4, boolean 1, char 2, short 2, long 8, float 4, double 8.
		assertEquals(4 + 1 + 2 + 2 + 8 + 4 + 8, out.size());
		return bytes.getBytes();
	}

	private static void readAll(byte[] data, int endianess) throws Exception {
		DataInputStream in = DataInputStream.createDataInputStream(new ByteArrayInputStream(data), endianess);
		assertEquals(0x01020304, in.readInt());
		assertTrue(in.readBoolean());
		assertEquals('\u1234', in.readChar());
		assertEquals(-2, in.readShort());
		assertEquals(0x0102030405060708L, in.readLong());
		assertEquals(1.5f, in.readFloat());
		assertEquals(-2.25, in.readDouble());
		// An available count of 0 shows that no extra bytes were written.
		assertEquals(0, in.available());
	}

	@Test
	void primitivesRoundTripInBothByteOrders() throws Exception {
		byte[] big = writeAll(DataOutputStream.BIG_ENDIAN);
		// 0x01020304 starts with 1, 2, 3, 4 in big-endian order and with 4, 3, 2, 1 in
		// little-endian order.
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, java.util.Arrays.copyOf(big, 4));
		readAll(big, DataInputStream.BIG_ENDIAN);

		byte[] little = writeAll(DataOutputStream.LITTLE_ENDIAN);
		assertArrayEquals(new byte[] { 4, 3, 2, 1 }, java.util.Arrays.copyOf(little, 4));
		readAll(little, DataInputStream.LITTLE_ENDIAN);
	}

	@Test
	void readingPastTheEndFailsAndLeavesTheStreamAtItsEnd() throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(new byte[] { 1, 2, 3 });
		assertThrows(IndexOutOfBoundsException.class, () -> in.read(new byte[4], 0, 4));
		// Asking for 4 bytes out of 3 fails, yet available is 0 afterwards, so the failed read
		// still used up the three bytes.
		assertEquals(0, in.available());
		assertThrows(IndexOutOfBoundsException.class, () -> in.read());
		DataInputStream data = DataInputStream.createDataInputStream(new ByteArrayInputStream(new byte[] { 1, 2 }));
		// This factory takes no endianess; readInt needs 4 bytes and has only 2.
		assertThrows(IndexOutOfBoundsException.class, () -> data.readInt());
	}

	@Test
	void writingPastAFixedArrayFails() throws Exception {
		byte[] fixed = new byte[3];
		DataOutputStream out = DataOutputStream.createDataOutputStream(new ByteArrayOutputStream(fixed));
		out.writeShort((short) 0x0102);
		// The second short writes its 3 at index 2, then its 4 overflows; size still counts only
		// the complete first short.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> out.writeShort((short) 0x0304));
		assertArrayEquals(new byte[] { 1, 2, 3 }, fixed);
		assertEquals(2, out.size());

		// writeOut sends the bytes written, not the rest of the array
		ByteArrayOutputStream preset = new ByteArrayOutputStream(4);
		preset.write(7);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		preset.writeOut(sent);
		// The capacity is 4 but only one byte was written, so exactly {7} is sent.
		assertArrayEquals(new byte[] { 7 }, sent.getBytes());
	}

	@Test
	void illegalEndianessAndNullStreamAreRejected() {
		// Endianess 2 and -1 are rejected, and a null stream gives NullPointerException.
		assertThrows(IllegalArgumentException.class,
				() -> DataOutputStream.createDataOutputStream(new ByteArrayOutputStream(), 2));
		assertThrows(IllegalArgumentException.class,
				() -> DataInputStream.createDataInputStream(new ByteArrayInputStream(new byte[0]), -1));
		assertThrows(NullPointerException.class, () -> DataOutputStream.createDataOutputStream(null));
		assertThrows(NullPointerException.class, () -> DataInputStream.createDataInputStream(null, 0));
	}
}
