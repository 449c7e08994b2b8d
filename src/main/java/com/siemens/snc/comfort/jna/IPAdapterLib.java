/*
 * JNA binding for two native calls: finding an interface index by MAC, and adding an adapter IP
 * address.
 */
package com.siemens.snc.comfort.jna;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

public interface IPAdapterLib extends Library {
	int findIfIndexByMac(int[] macaddr, int maclen);

	int addAdapterIpAddress(int ifIndex, Pointer ptrAddedIP, String targetIp,
	        String targetMsk, Pointer ptrAddedMsk, int contextPtr);
}
