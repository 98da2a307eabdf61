/*
 * Read-only JMX attributes of the web publisher: listening port, HTTPS flag and bind address.
 */
package com.talrifen.xpush.service.webPush;

public interface WebPublisherServiceMBean {
    public int getPort();
    public boolean getIsHttps();
    public String getServerBindAddress();
}
