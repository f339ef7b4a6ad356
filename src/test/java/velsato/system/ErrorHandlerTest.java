/*
 * Runs ErrorHandler.onError in a child JVM, with DEVICE_RESOURCES pointing at a temporary folder,
 * and compares the lines it prints. The output starts with a header and the code, then the code's
 * known name and the throwable's name when there are any, then each pc. A pc that application.jcst
 * covers is followed by its source file and line.
 */
package velsato.system;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import velsato.Child;

class ErrorHandlerTest {

	/** The VM's call: major, minor, name ("" for none), then the stack's pcs (none: no stack). */
	public static void main(String[] args) {
		// With only three arguments, pcs stays null, which is the no-stack case; Integer.decode
		// accepts values written with "0x".
		int[] pcs = args.length > 3 ? new int[args.length - 3] : null;
		for (int i = 3; i < args.length; i++)
			pcs[i - 3] = Integer.decode(args[i]);
		// An empty name becomes null, and then no Name line is printed.
		ErrorHandler.onError(Integer.decode(args[0]), Integer.decode(args[1]), pcs, args[2].isEmpty() ? null : args[2]);
	}

	private static List<String> report(Path resources, int lines, String... args) throws Exception {
		return Child.lines(Child.start(Collections.singletonMap("DEVICE_RESOURCES", resources.toString()),
				ErrorHandlerTest.class, args), lines);
	}

	/** Main.java: pcs 0x100 to 0x1ff, its lines 0x100 to 0x17f as line 42. */
	private static byte[] jcst() {
		// The puts add up to exactly 94 bytes, so array() holds only what was written.
		ByteBuffer b = ByteBuffer.allocate(94);
		b.put(new byte[] { 'j', 'c', 's', 't', 0, 1, 0, 0 });
		b.putInt(0x100).putInt(0x1ff).putInt(46).putInt(40).put(new byte[16]);
		b.putShort((short) 4).put("Main".getBytes());
		b.putInt(0x100).putInt(0x1ff).putInt(70).put(new byte[12]);
		b.putInt(0x100).putInt(0x17f).putInt(42).put(new byte[12]);
		return b.array();
	}

	@Test
	void reportsCodeNameAndStackWithSourceLines(@TempDir Path resources) throws Exception {
		Files.write(resources.resolve("application.jcst"), jcst());
		assertEquals(Arrays.asList("== Internal Errorhandler! ==", "Code: major=0x4000 minor=0x3",
				"VM: APPL-ARCHIVE NOT FOUND", "Name: 'java.lang.IllegalStateException'", "StackTrace: ",
				"0x00000500", "0x00000150", "source=Main.java line=42", "0x000001f0", "source=Main.java line=unknown"),
				report(resources, 10, "0x4000", "3", "java.lang.IllegalStateException", "0x500", "0x150", "0x1f0"));
	}

	@ParameterizedTest
	@CsvSource({ "0x4000, 4, VM: APPL-ARCHIVE INVALID", "0x4000, 7, VM_ARCHIVE_ERROR", "0x2, 0, NULLPOINTER" })
	void namesKnownCodes(String major, String minor, String name, @TempDir Path resources) throws Exception {
		// Only three lines are read, and the third is the code's name.
		List<String> lines = report(resources, 3, major, minor, "");
		assertEquals(name, lines.get(2));
	}

	@Test
	void unknownCodeHasNoNameAndUnresolvedPcsStandAlone(@TempDir Path noResources) throws Exception {
		// With no application.jcst and a code that has no name, the output goes straight from Code
		// to StackTrace, and the pcs have no source lines.
		assertEquals(Arrays.asList("== Internal Errorhandler! ==", "Code: major=0x1234 minor=0x0", "StackTrace: ",
				"0x00000150", "0x00000160"), report(noResources, 5, "0x1234", "0", "", "0x150", "0x160"));
	}
}
