/*
 * Attributes JMX reads from RuntimePublisherService: port, SSL flag, bind address and host
 * address.
 */
package com.talrifen.xpush.service.publish;

public interface RuntimePublisherServiceMBean {
	
	public int getPort();
	public boolean getIsSSL();
	
	public String getServerBindAddress();

	public String getIpAddress();
}
