/*
 * Holds a monitor address, port and server name as package-visible fields.
 */
package com.talrifen.xpush.service.ssh;

class RequireData {
	String monitorIP;
	int monitorPort;
	String xpushServerName;
	
}
