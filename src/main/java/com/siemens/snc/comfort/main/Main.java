/*
 * Allows only one running instance by taking an exclusive lock on a file in the temp directory,
 * then starts the server on the port given as the first argument.
 */
package com.siemens.snc.comfort.main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

public class Main {
	private static final boolean DEBUG = false;

	/**
	 * Held in a static field so the lock stays held for the life of the process.
	 */
	private static FileLock instanceLock;

	public static void main(String[] args) throws IOException {
		System.out.println("======= Comfort IP Tool =======");

		if (lockInstance()) {
			if (args.length < 1) {
				System.err
				        .println("No comfort ip tool configuration parameter supply or parameter wrong.");
				System.exit(-1);
			}

			int port = Integer.parseInt(args[0]);
			LogoIPServer server = new LogoIPServer(port);
			server.startUp();
		} else {
			System.err.println("Comfort IP Tool instance is running.");
			System.exit(-2);
		}

	}

	public static boolean lockInstance() throws IOException {
		String dirPath = System.getProperty("java.io.tmpdir");
		File lockFile = new File(dirPath, "comfortiptool.lck");
		FileOutputStream fos = new FileOutputStream(lockFile);

		// tryLock returns null when another process holds the lock; the stream is then closed and
		// main exits with -2.
		FileLock fLock = fos.getChannel().tryLock();
		boolean haslock = fLock != null;
		if (haslock) {
			lockFile.deleteOnExit();
			instanceLock = fLock;
		} else {
			fos.close();
		}
		return haslock;
	}

}
