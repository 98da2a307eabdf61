/*
 * Serializable value that describes one client connection: an ip and port string for the client
 * side, and the socket address of the cluster member that holds the connection. Equality and hash
 * code use only ipInfo. Two instances with the same ipInfo but different server addresses are
 * therefore equal as Java objects.
 */
package com.talrifen.xpush.service.connection;

import java.io.Serializable;
import java.net.InetSocketAddress;

public class ConnectionInfo implements Serializable {

	private static final long serialVersionUID = 6178446239720479979L;
	private String ipInfo;
	private InetSocketAddress serverInetSocketAddress;

	public InetSocketAddress getServerInetSocketAddress() {
		return serverInetSocketAddress;
	}

	public void setServerInetSocketAddress(InetSocketAddress serverInetSocketAddress) {
		this.serverInetSocketAddress = serverInetSocketAddress;
	}

	public String getIpInfo() {
		return ipInfo;
	}

	public void setIpInfo(String ipInfo) {
		this.ipInfo = ipInfo;
	}

	@Override
	public int hashCode() {
		// Uses the usual 31 multiplier over ipInfo alone; a null ipInfo gives 31 * 1 + 0 = 31.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ipInfo == null) ? 0 : ipInfo.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ConnectionInfo))
			return false;
		ConnectionInfo other = (ConnectionInfo) obj;
		if (ipInfo == null) {
			if (other.ipInfo != null)
				return false;
		} else if (!ipInfo.equals(other.ipInfo))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ConnectionInfo [ipInfo=" + ipInfo + ", serverInetSocketAddress=" + serverInetSocketAddress + "]";
	}

}
