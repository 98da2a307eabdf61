/*
 * Logs GCM notification results at debug level: each callback joins the result, topic and payload
 * into one message and returns. The multi-app variant differs only in its prefix, and its project
 * id is not logged.
 */
import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.service.notification.PushedGcmNotificationProcessor;
import com.talrifen.xpush.service.notification.type.GcmResult;
import com.talrifen.xpush.service.notification.type.NotificationPayload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * xPusher GCM notification 처리 결과를 로그로 남기는 샘플입니다.
 */
public class PushedGcmNotificationProcessorImpl implements PushedGcmNotificationProcessor {
	
	
	/**
	 * Named after the runtime class, so a subclass logs under its own name.
	 */
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/*
	 * xPusher notification 관련된 data 를 처리합니다.
	 * @see com.talrifen.xpush.service.notification.PushedGcmNotificationProcessor
	 */
	@Override
	public void process(GcmResult gcmResult, Topic topic, NotificationPayload notificationPayload) {
		// The message string is built even when debug logging is off, and a null argument throws
		// NullPointerException from toString.
		logger.debug("Pushed Notification GCM Process: " + gcmResult.toString() + ", " + topic.toString() + ", " + notificationPayload.toString());
	}
	
	@Override
	public void multiAppWithProjectIdProcess(GcmResult gcmResult,
			Topic topic, NotificationPayload notificationPayload, String projectId) {
		logger.debug("Pushed Notification MultiApp GCM Process: " + gcmResult.toString() + ", " + topic.toString() + ", " + notificationPayload.toString());

		
	}

}
