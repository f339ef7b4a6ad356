/*
 * Tests the RS232 and UART ports in two ways: a child JVM echoes the lines of port 0 in brackets,
 * and port 1, a FIFO made before any test runs, reads back what is written to it. That readback
 * lets one process check byte counts, skipping, partial reads, exclusive opening and settings that
 * wait for flush. Each test closes port 1 before it ends, because opening it while it is held
 * fails with "port in use!".
 */
package velsato.comm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import velsato.Child;

/** Port 1 is a FIFO (DEVICE_UART1, set by the build): it reads back what was written to it. */
class UartTest {

	/** An application echoing the lines of port 0 (standard input and output), run in a child JVM. */
	public static void main(String[] args) throws IOException {
		RS232 port = new RS232();
		String line;
		// The loop ends on a zero-length line, and the first test relies on end of input giving
		// one: closing the child's standard input makes it print three lines and exit with 0.
		while ((line = port.readLine()).length() > 0)
			port.println("[".concat(line).concat("]"));
		port.close();
	}

	@BeforeAll
	static void makeFifo() throws Exception {
		// mkfifo runs only when the path is missing, so a FIFO left over from an earlier run is
		// reused; a nonzero exit here fails every test in the class.
		String fifo = System.getenv("DEVICE_UART1");
		if (!new File(fifo).exists())
			assertEquals(0, new ProcessBuilder("mkfifo", fifo).start().waitFor());
	}

	@Test
	void rs232ReadsLinesAndPrintsThemWithCrLf() throws Exception {
		Process app = Child.start(Collections.emptyMap(), UartTest.class);
		try (OutputStream in = app.getOutputStream()) {
			// A CRLF line, a bare LF line and an unterminated last line each come back as one
			// bracketed line ending in CRLF.
			in.write("a\r\nb\nlast".getBytes());
		}
		assertEquals("[a]\r\n[b]\r\n[last]\r\n", new String(app.getInputStream().readAllBytes()));
		assertEquals(0, app.waitFor());
	}

	@Test
	void bytesWrittenAreReadBackAvailableAndSkipped() throws Exception {
		UART port = new UART(1);
		try {
			port.write('x');
			port.write("hello".getBytes());
			// 6 is 'x' plus the five bytes of "hello"; read then takes 'x' and skip(2) drops "he",
			// which leaves "llo".
			assertEquals(6, port.available());
			assertEquals('x', port.read());
			assertEquals(2, port.skip(2));
			byte[] buf = new byte[10];
			// Asking for 8 bytes returns only the 3 that are left, stored from offset 2; skip(4)
			// on the now empty port returns 0.
			assertEquals(3, port.read(buf, 2, 8));
			assertEquals("llo", new String(buf, 2, 3));
			assertEquals(0, port.skip(4));
		} finally {
			port.close();
		}
	}

	@Test
	void aPortOpensOnceAndAgainAfterClose() throws Exception {
		UART port = new UART(1);
		assertEquals("port in use!", assertThrows(IOException.class, () -> new UART(1)).getMessage());
		assertEquals("overgiven port 4 not valid!", assertThrows(IOException.class, () -> new UART(4)).getMessage());
		assertThrows(IOException.class, () -> new UART(3), "port 3 has no host file");
		port.close();
		// A second close does not throw, and reopening on the next line shows the port is free
		// again.
		port.close();
		new UART(1).close();
	}

	@Test
	void settingsTakeEffectOnFlush() throws Exception {
		UART port = new UART(1);
		try {
			port.setBaudrate(19200);
			port.setParams(UART.PARAMS_ECHO | UART.PARAMS_PARITY_EVEN);
			port.setCharacterGuardTime(10);
			// Until flush, the new rate and params are held back: the getters still give 9600 and
			// 0, and with echo off the byte read leaves nothing available.
			assertEquals(9600, port.getBaudrate());
			assertEquals(0, port.getParams());
			port.write('e');
			assertEquals('e', port.read());
			assertEquals(0, port.available());

			port.flush();
			assertEquals(19200, port.getBaudrate());
			assertEquals(UART.PARAMS_ECHO | UART.PARAMS_PARITY_EVEN, port.getParams());
			// After flush, echo is on, so reading 'e' puts a copy back and one byte stays
			// available.
			port.write('e');
			assertEquals('e', port.read());
			assertEquals(1, port.available(), "the byte read is echoed");
		} finally {
			port.close();
		}

		// the baud rate constructor applies its rate (port 0: this JVM's standard input and output)
		RS232 rs232 = new RS232(19200);
		try {
			assertEquals(19200, rs232.getBaudrate());
		} finally {
			rs232.close();
		}
	}
}
