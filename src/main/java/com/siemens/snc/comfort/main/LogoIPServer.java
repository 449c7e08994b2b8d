/*
 * Accepts connections on a loopback-only socket and starts a ClientProcess thread for each, until
 * shutDown clears the flag and closes the socket, which ends the accept loop.
 */
package com.siemens.snc.comfort.main;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This server listen socket connection and create a process client thread to
 * handle socket connection.
 * 
 */
public class LogoIPServer {
	private int server_port;
	private ServerSocket serverSocket;

	private volatile boolean keepRunning;

	public LogoIPServer(int port) {
		super();
		this.server_port = port;
	}

	private void initServer() throws IOException {
		// A backlog of 1 limits pending connections.
		serverSocket = new ServerSocket(server_port, 1,
		        InetAddress.getLoopbackAddress());
	}

	public void startUp() throws IOException {
		if (serverSocket == null) {
			initServer();
		}

		keepRunning = true;
		System.out.println("Server Started");
		while (keepRunning) {
			Socket client;
			try {
				client = serverSocket.accept();
			} catch (IOException e) {
				// An accept failure caused by shutDown returns normally; any other failure is
				// rethrown.
				if (keepRunning) {
					throw e;
				}
				return;
			}
			new Thread(new ClientProcess(this, client)).start();
		}
	}

	public void shutDown() throws IOException {
		keepRunning = false;
		serverSocket.close();
	}

}
