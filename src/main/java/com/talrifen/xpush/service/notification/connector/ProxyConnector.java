/*
 * Gives a connector a java.net.Proxy; GcmHttpConnector applies it to each Sender it builds.
 */
package com.talrifen.xpush.service.notification.connector;

import java.net.Proxy;

public interface ProxyConnector {
	public Proxy getProxy();
	public void setProxy(Proxy proxy);
}
