/*
 * Implements the APNs result contract. Each method writes one debug log line that tells single-app
 * processing from multi-app processing, and returns nothing. The class keeps no state beyond its
 * logger, so calls in any order give the same effect.
 */
package com.talrifen.xpush.service.notification;

import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.service.notification.type.ApnsResult;
import com.talrifen.xpush.service.notification.type.NotificationPayload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushedApnsNotificationProcessorImpl implements PushedApnsNotificationProcessor {
	private Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public void process(ApnsResult result, Topic xpushTopic, NotificationPayload NotificationPayload) {
		logger.debug("[APNs] : Processing Pushed Notification Apns");
	}

	/**
	 * The multi-app path differs from process only in its log text.
	 */
	@Override
	public void multiAppWithProjectIdProcess(ApnsResult result, Topic xpushTopic, NotificationPayload NotificationPayload,
			String projectId) {
		logger.debug("[APNs] : Processing Pushed Notification MultiApp Apns");
	}


}
