package com.siemens.snc.comfort.main;

/**
 * Some static define.
 */
public class Constants {

	// client and servers communication
	// client will send command in following format:
	// command + "\n" + data + "\n"

	public static final String COMMAND_READY = "ready";

	/**
	 * client will send end to server to terminate the communication.
	 */
	public static final String COMMAND_END = "end";
	public static final String COMMAND_END_OK = "endok";

	public static final String COMMAND_SHUTDOWN = "shutdown";

	public static final String COMMAND_ADDIP = "addip";
	public static final String COMMAND_FINDIFINDEX_BYMAC = "findindexbymac";

}
