/*
 * Runs Main as separate JVMs on the test's class path, with java.io.tmpdir pointed at a per-test
 * temporary folder so its lock file lands there. The tests check the exit status and console
 * output when no port is given, and when a second instance starts while a first one is still
 * running.
 */
package com.siemens.snc.comfort.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Main as a child process, its lock file in a folder of this test's own
	private Process main(String... args) throws Exception {
		// The java launcher comes from java.home so the child uses the same JVM as the test.
		List<String> command = new ArrayList<String>(Arrays.asList(
		        new File(System.getProperty("java.home"), "bin/java").getPath(),
		        "-Djava.io.tmpdir=" + tmp.getRoot(), "-cp",
		        System.getProperty("java.class.path"), Main.class.getName()));
		command.addAll(Arrays.asList(args));
		// stderr is merged so output() also sees error messages.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	private static String output(Process process) throws Exception {
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// Reads until the child closes its output, normally when it exits.
		for (String line; (line = reader.readLine()) != null;) {
			text.append(line).append('\n');
		}
		return text.toString();
	}

	@Test
	public void noPortExitsWithMinusOne() throws Exception {
		Process process = main();
		assertTrue(output(process).contains("configuration parameter supply"));
		// An exit status of -1 is reported as 255.
		assertEquals(255, process.waitFor());
	}

	@Test
	public void secondInstanceIsRefused() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Process first = main("" + port);
		Process second = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(first.getInputStream()));
			// Starting from "" skips the first check; a null line means the first instance ended
			// before printing "Server Started".
			for (String line = ""; !"Server Started".equals(line); line = reader.readLine()) {
				assertTrue("the first instance did not start", line != null);
			}
			// A different port makes sure the refusal comes from the lock rather than a port
			// clash.
			second = main("" + (port + 1));
			assertTrue("the second instance kept running", second.waitFor(10, TimeUnit.SECONDS));
			assertTrue(output(second).contains("instance is running."));
			// 254 is how an exit status of -2 is reported.
			assertEquals(254, second.exitValue());
			assertTrue("the refused instance deleted the lock file",
			        new File(tmp.getRoot(), "comfortiptool.lck").exists());
		} finally {
			// The first instance keeps serving until killed, so it is destroyed here even when an
			// assertion fails.
			first.destroy();
			if (second != null) {
				second.destroy();
			}
		}
	}
}
