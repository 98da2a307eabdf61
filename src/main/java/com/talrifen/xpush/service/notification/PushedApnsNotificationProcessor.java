/*
 * Contract for acting on an APNs result together with the topic and payload it concerns, plus a
 * variant that also carries a project id.
 */
package com.talrifen.xpush.service.notification;

import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.service.notification.type.ApnsResult;
import com.talrifen.xpush.service.notification.type.NotificationPayload;

public interface PushedApnsNotificationProcessor {
	
	void process(ApnsResult result, Topic xpushTopic, NotificationPayload genericNotificationPayload);
	
	void multiAppWithProjectIdProcess(ApnsResult result, Topic message, NotificationPayload payload, String projectId);

}
