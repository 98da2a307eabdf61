/*
 * Standard MBean interface exposing the capacity and current size of the notification and update
 * notification queues.
 */
package com.talrifen.xpush.service.notification;

public interface NotificationBuilderServiceMBean {
	
	public int getNotificationQueueMaxCapacity();
	public int getNotificationQueueSize();
	
	public int getUpdateNotificationQueueMaxCapacity();
	public int getUpdateNotificationQueueSize();
	
}
