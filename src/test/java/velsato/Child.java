package velsato;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Runs a main class in a child JVM on the device stand-in, as an application runs on the device. */
public final class Child {

	private Child() {}

	public static Process start(Map<String, String> env, Class<?> main, String... args) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-agentpath:target/libdevice.so", "-cp", "target/classes" + File.pathSeparator + "target/test-classes",
				main.getName()));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT);
		builder.environment().putAll(env);
		return builder.start();
	}

	/** The first count lines the process prints (fewer if it ends first); the process is ended then. */
	public static List<String> lines(Process process, int count) {
		List<String> lines = new ArrayList<>();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		try {
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
				String line;
				while (lines.size() < count && (line = out.readLine()) != null)
					lines.add(line);
			});
		} finally {
			process.destroyForcibly();
		}
		return lines;
	}
}
