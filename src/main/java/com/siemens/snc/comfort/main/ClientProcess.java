/*
 * Serves one client connection on its own thread with a line-based command loop. The constructor
 * picks the 32- or 64-bit native library from os.arch and wraps the socket streams. run sends a
 * ready line, then reads commands until end, shutdown or end of stream, and closes everything in a
 * finally block. The MAC lookup and add-IP commands each read one more data line and pass the
 * parsed values to the native library.
 */
package com.siemens.snc.comfort.main;

import com.siemens.snc.comfort.jna.IPAdapterLib;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * Proccess each client and handle incoming command from client.
 * 
 */
public class ClientProcess implements Runnable {

	private Socket clientSocket;

	private LogoIPServer server;

	private BufferedReader br;
	private BufferedWriter bw;

	private IPAdapterLib lib;

	public ClientProcess(LogoIPServer server, Socket socket)
	        throws IOException {
		this.server = server;
		this.clientSocket = socket;

		System.setProperty("java.net.preferIPv4Stack", "true");

		String homedir = System.getProperty("user.dir");
		File f = new File(homedir, "bin");
		// Native libraries are looked up in the bin folder under the working directory if it
		// exists, else in the relative path bin/.
		if (f.exists()) {
			NativeLibrary.addSearchPath("ipadapter32", f.getAbsolutePath());
			NativeLibrary.addSearchPath("ipadapter64", f.getAbsolutePath());
		} else {
			NativeLibrary.addSearchPath("ipadapter32", "bin/");
			NativeLibrary.addSearchPath("ipadapter64", "bin/");
		}

		// An os.arch containing "86", such as x86, selects the 32-bit library; others, such as
		// amd64, select the 64-bit one.
		if (System.getProperty("os.arch").contains("86")) {
			lib = Native.loadLibrary("ipadapter32",
			        IPAdapterLib.class);
		} else {
			lib = Native.loadLibrary("ipadapter64",
			        IPAdapterLib.class);
		}

		br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		bw = new BufferedWriter(
		        new OutputStreamWriter(socket.getOutputStream()));

	}

	@Override
	public void run() {
		try {
			bw.write(Constants.COMMAND_READY + "\n");
			bw.flush();

			boolean keepRuning = true;
			do {
				String command = br.readLine();

				System.out.println("receive command:>" + command + "<");

				// readLine gives null once the client closes its side, which ends the loop without
				// a reply.
				if (command == null) {
					keepRuning = false;
				} else if (command.equalsIgnoreCase(Constants.COMMAND_END)) {
					keepRuning = false;
					bw.write(Constants.COMMAND_END_OK + "\n");
					bw.flush();
				} else if (command.equalsIgnoreCase(Constants.COMMAND_SHUTDOWN)) {
					keepRuning = false;
					// Closing the server socket stops new connections; this client gets no reply,
					// and other client threads keep running.
					server.shutDown();
				} else if (command
				        .equalsIgnoreCase(Constants.COMMAND_FINDIFINDEX_BYMAC)) {

					// The next line holds the MAC as colon-separated hex; the reply is the native
					// result as one decimal line.
					String data = br.readLine();

					int[] mac = parseMacAddr(data);
					int resp = getIfIndex(mac);
					bw.write("" + resp + "\n");
					bw.flush();

				} else if (command.equalsIgnoreCase(Constants.COMMAND_ADDIP)) {
					// ifIndex|targetIP|targetMask

					String datas = br.readLine();
					System.out.println("receive addip data:" + datas);

					String[] data = datas.split("\\|");
					System.out.println("addip split data:" + data[0] + "|"
					        + data[1] + "|" + data[2]);

					int ifIndex = Integer.parseInt(data[0]);

					int ret[] = addIP(ifIndex, data[1], data[2]);

					bw.write(ret[0] + "|" + ret[1] + "\n");
					bw.flush();
				}
			} while (keepRuning);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			try {
				closeConnection();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Flushes and closes the writer, then the reader, then the socket; the nulled fields make a
	 * repeated call do nothing.
	 */
	private void closeConnection() throws IOException {
		if (bw != null) {
			bw.flush();
			bw.close();
			bw = null;
		}
		if (br != null) {
			br.close();
			br = null;
		}

		if (clientSocket != null) {
			clientSocket.close();
			clientSocket = null;
		}
	}

	/**
	 * Example: 00:1b:aa:0f:10:ff becomes {0, 27, 170, 15, 16, 255}; the array has one entry per
	 * field, with no check that there are six.
	 */
	private int[] parseMacAddr(String macaddr) {
		// format: xx:xx:xx:xx:xx:xx (hex bytes)
		String[] macsubstr = macaddr.split(":");
		int[] mac = new int[macsubstr.length];
		for (int i = 0; i < macsubstr.length; i++) {
			mac[i] = Integer.parseInt(macsubstr[i], 16);
		}
		return mac;
	}

	public int getIfIndex(int[] macaddr) {
		return lib.findIfIndexByMac(macaddr, macaddr.length);
	}

	/**
	 * Returns the native return code and the 4-byte int the library wrote into ptrAddedIP, which
	 * run sends back as code|value.
	 */
	public int[] addIP(int ifIndex, String targetIp, String targetMsk) {
		int[] ret = new int[2];

		Memory ptrAddedIP = new Memory(4);
		ret[0] = lib.addAdapterIpAddress(ifIndex, ptrAddedIP, targetIp,
		        targetMsk, null, 0);
		ret[1] = ptrAddedIP.getInt(0);
		return ret;
	}

}
