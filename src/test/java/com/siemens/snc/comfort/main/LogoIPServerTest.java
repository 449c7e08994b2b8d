/*
 * Tests LogoIPServer over a real loopback TCP connection by running its blocking startUp on a
 * daemon thread and speaking its line-based protocol. Before each test, startServer connects,
 * consumes the greeting and leaves the shared in/out streams for send and the test bodies to use.
 * Each request is a command line, optionally followed by a data line, and gets one reply line; END
 * and SHUTDOWN are sent as a bare command line.
 */
package com.siemens.snc.comfort.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LogoIPServerTest {

	private int port;
	private BufferedReader in;
	private PrintWriter out;

	private FutureTask<Void> startServer() throws Exception {
		// Binding port 0 lets the OS pick a free port, which is then released so the server can
		// bind it.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		final LogoIPServer server = new LogoIPServer(port);
		FutureTask<Void> task = new FutureTask<Void>(() -> {
			server.startUp();
			return null;
		});
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
		// The server thread may not be listening yet, so connecting is retried every 100 ms; the
		// 51st failure (i == 50, about 5 s) is rethrown.
		for (int i = 0;; i++) {
			try {
				Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				out = new PrintWriter(socket.getOutputStream(), true);
				// The server greets first; consuming COMMAND_READY keeps every later readLine
				// aligned with its request.
				assertEquals(Constants.COMMAND_READY, in.readLine());
				return task;
			} catch (IOException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	private String send(String command, String data) throws IOException {
		out.println(command + "\n" + data);
		return in.readLine();
	}

	@Test
	public void endIsAnsweredAndClosesTheConnection() throws Exception {
		startServer();
		out.println(Constants.COMMAND_END);
		assertEquals(Constants.COMMAND_END_OK, in.readLine());
		// null means the server closed its end of the stream.
		assertNull(in.readLine());
	}

	@Test
	public void findsIndexByMacAndAddsIpOnce() throws Exception {
		NetworkInterface nic = null;
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (nic == null && n.getHardwareAddress() != null) {
				nic = n;
			}
		}
		assertNotNull("this machine has no interface with a hardware address", nic);
		StringBuilder mac = new StringBuilder();
		for (byte b : nic.getHardwareAddress()) {
			// Lowercase colon-separated hex pairs, e.g. bytes 0x0A,0x1B give "0a:1b".
			mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02x", b));
		}
		startServer();
		assertEquals("" + nic.getIndex(), send(Constants.COMMAND_FINDIFINDEX_BYMAC, mac.toString()));
		assertEquals("-1", send(Constants.COMMAND_FINDIFINDEX_BYMAC, "fe:00:00:00:00:01"));

		String line = nic.getIndex() + "|192.0.2.10|255.255.255.0";
		int added = ByteBuffer.wrap(InetAddress.getByName("192.0.2.10").getAddress())
		        .order(ByteOrder.nativeOrder()).getInt();
		assertEquals("0|" + added, send(Constants.COMMAND_ADDIP, line));
		assertEquals("5010|0", send(Constants.COMMAND_ADDIP, line));
		// 300 is out of range for an IPv4 octet.
		assertEquals("87|0", send(Constants.COMMAND_ADDIP, nic.getIndex() + "|192.0.2.300|255.255.255.0"));
	}

	@Test
	public void shutdownEndsStartUpNormally() throws Exception {
		FutureTask<Void> task = startServer();
		out.println(Constants.COMMAND_SHUTDOWN);
		// Waits for startUp to return; throws if it threw or takes over 10 s.
		task.get(10, TimeUnit.SECONDS);
		try {
			// A refused connection shows the listening socket was closed.
			new Socket(InetAddress.getLoopbackAddress(), port).close();
			fail("the port still accepts connections");
		} catch (IOException expected) {
		}
	}
}
