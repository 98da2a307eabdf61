/*
 * Receives APNS notification results through two callbacks and writes each one, with its topic and
 * payload, to a debug log. Nothing else is done with them. The multi-app callback takes a project
 * id but leaves it out of the log line.
 */
import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.service.notification.PushedApnsNotificationProcessor;
import com.talrifen.xpush.service.notification.type.ApnsResult;
import com.talrifen.xpush.service.notification.type.NotificationPayload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * xPusher APNS notification 처리 결과를 로그로 남기는 샘플입니다.
 */
public class PushedApnsNotificationProcessorImpl implements PushedApnsNotificationProcessor {
	
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/*
	 * xPusher notification 관련된 data 를 처리합니다.
	 * @see com.talrifen.xpush.service.notification.PushedApnsNotificationProcessor
	 */
	@Override
	public void process(ApnsResult apnsResult, Topic topic, NotificationPayload notificationPayload) {
		// toString is called on every argument, so a null result, topic or payload throws
		// NullPointerException.
		logger.debug("Pushed Notification Apns Process: " + apnsResult.toString() + ", " + topic.toString() + ", " + notificationPayload.toString());
	}

	@Override
	public void multiAppWithProjectIdProcess(ApnsResult apnsResult,
			Topic topic, NotificationPayload notificationPayload, String projectId) {
		logger.debug("Pushed Notification MultiApp Apns Process: " + apnsResult.toString() + ", " + topic.toString() + ", " + notificationPayload.toString());
		
	}

}
