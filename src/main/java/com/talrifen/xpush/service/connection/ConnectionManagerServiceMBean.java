/*
 * JMX management interface implemented by ConnectionManagerService, exposing the connected-user
 * count and a paged connection listing.
 */
package com.talrifen.xpush.service.connection;

import java.util.ArrayList;

public interface ConnectionManagerServiceMBean {
	 public long getConnectUserCount();
	 public ArrayList<String> ConectUserInformation(int pageNumber,int count);
}
