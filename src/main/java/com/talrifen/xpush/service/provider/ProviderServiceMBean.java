/*
 * Read-only attributes that ProviderService exposes over JMX as a standard MBean.
 */
package com.talrifen.xpush.service.provider;

public interface ProviderServiceMBean {
	String getServerBindAddress();
	int getPort();
	boolean getIsSSL();
}
