package com.talrifen.xpush.service.notification.type;

/**
 * A notification with a message text and a payload; Notification and
 * NotificationMultiAppWithProjectID implement it.
 */
public interface Notifiable
{
	public String getMessage();

	public void setMessage(String message);

	public NotificationPayload getPayload();

	public void setPayload(NotificationPayload payload);
}
