/*
 * Contract for putting a NotificationMessage onto a queue, returning a boolean result.
 */
package com.talrifen.xpush.service.notification;

import com.talrifen.xpush.service.notification.type.NotificationMessage;

public interface NotificationReceiver {
	public boolean putMessageToQueue(NotificationMessage message);
}
