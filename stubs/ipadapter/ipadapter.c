/*
 * Stand-in for the native ipadapter library on Linux, built into
 * bin/libipadapter64.so by the Maven build. It finds interfaces by their
 * hardware address for real, but only stands in for the operating system
 * when adding an address: it remembers the address for this process and
 * leaves this machine's network as it is.
 */
#include <arpa/inet.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netpacket/packet.h>
#include <pthread.h>
#include <stdlib.h>

#define ERROR_NOT_ENOUGH_MEMORY 8
#define ERROR_INVALID_PARAMETER 87
#define ERROR_NOT_FOUND 1168
#define ERROR_OBJECT_ALREADY_EXISTS 5010

struct added {
	int ifIndex;
	struct in_addr ip;
	struct added *next;
};

static struct added *addedList;
static pthread_mutex_t addedLock = PTHREAD_MUTEX_INITIALIZER;

int findIfIndexByMac(int *macaddr, int maclen)
{
	struct ifaddrs *list, *ifa;
	int index = -1;
	int i;

	if (getifaddrs(&list) != 0)
		return -1;
	for (ifa = list; ifa != NULL && index < 0; ifa = ifa->ifa_next) {
		struct sockaddr_ll *ll = (struct sockaddr_ll *) ifa->ifa_addr;

		if (ll == NULL || ll->sll_family != AF_PACKET || ll->sll_halen != maclen)
			continue;
		for (i = 0; i < maclen && ll->sll_addr[i] == macaddr[i]; i++)
			;
		if (i == maclen)
			index = ll->sll_ifindex;
	}
	freeifaddrs(list);
	return index;
}

int addAdapterIpAddress(int ifIndex, unsigned *ptrAddedIP, const char *targetIp,
		const char *targetMsk, unsigned *ptrAddedMsk, int context)
{
	struct in_addr ip, msk;
	char name[IF_NAMESIZE];
	struct added *a;
	int ret = 0;

	if (targetIp == NULL || targetMsk == NULL
			|| inet_pton(AF_INET, targetIp, &ip) != 1
			|| inet_pton(AF_INET, targetMsk, &msk) != 1) {
		ret = ERROR_INVALID_PARAMETER;
	} else if (if_indextoname(ifIndex, name) == NULL) {
		ret = ERROR_NOT_FOUND;
	} else {
		pthread_mutex_lock(&addedLock);
		for (a = addedList; a != NULL; a = a->next)
			if (a->ifIndex == ifIndex && a->ip.s_addr == ip.s_addr)
				ret = ERROR_OBJECT_ALREADY_EXISTS;
		if (ret == 0 && (a = malloc(sizeof *a)) == NULL)
			ret = ERROR_NOT_ENOUGH_MEMORY;
		if (ret == 0) {
			a->ifIndex = ifIndex;
			a->ip = ip;
			a->next = addedList;
			addedList = a;
		}
		pthread_mutex_unlock(&addedLock);
	}
	if (ret != 0)
		ip.s_addr = msk.s_addr = 0;
	if (ptrAddedIP != NULL)
		*ptrAddedIP = ip.s_addr;
	if (ptrAddedMsk != NULL)
		*ptrAddedMsk = msk.s_addr;
	return ret;
}
