/*
 * Captures standard output for the tests while still echoing println lines to the console, creates
 * an AppletHost on a folder, and polls conditions.
 */
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

/** The stand-in host in this test's JVM, with what the applet and the host print. */
final class HostRun {
	final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	final AppletHost host;

	HostRun(String folder) throws IOException {
		final PrintStream console = System.out;
		// Only println(String) is echoed; other writes still reach the buffer but not the console.
		System.setOut(new PrintStream(printed, true) {
			public void println(String line) {
				super.println(line);
				console.println(line);
			}
		});
		host = new AppletHost(new File(folder), 0);
	}

	String printed() {
		return printed.toString();
	}

	static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		// Checks every 20 ms and fails once 30 seconds have passed without the condition holding.
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
	}
}
