/*
 * Contract for acting on a GCM result together with the topic and payload it concerns, plus a
 * variant that also carries a project id.
 */
package com.talrifen.xpush.service.notification;

import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.service.notification.type.GcmResult;
import com.talrifen.xpush.service.notification.type.NotificationPayload;

public interface PushedGcmNotificationProcessor {
	
	void process(GcmResult result, Topic xpushTopic, NotificationPayload NotificationPayload);

	void multiAppWithProjectIdProcess(GcmResult result, Topic message, NotificationPayload payload, String projectId);

}
