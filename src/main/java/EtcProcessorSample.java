/*
 * Handles a notification that failed on one device by logging, at debug level, the message id,
 * each message text, and the topic type and id. It also logs the device's project id, token, user
 * id, bundle id, error code, OS and OS version. notiFailProcess does nothing else and never throws
 * ProcessFailException itself.
 */
import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.service.EtcService.EtcProcessor;
import com.talrifen.xpush.service.EtcService.Exception.ProcessFailException;
import com.talrifen.xpush.service.EtcService.type.DeviceInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EtcProcessorSample implements EtcProcessor {
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	public void notiFailProcess(String messageID, List<String> messages, Topic topic, DeviceInfo deviceInfo) throws ProcessFailException {
		logger.debug(this.getClass().getSimpleName() + " NotiFail interFace Each Device Process");
		logger.debug("MessageID = " + messageID);
		
		// Messages are logged in list order; an empty list logs no Message lines.
		for(int i=0; i<messages.size(); i++){
			String message = messages.get(i);
			logger.debug("Message = " + message);
		}
		
		logger.debug("topic_type = " + topic.getType() + ", topic_id = " + topic.getId());
		logger.debug("ProjectID = " + deviceInfo.getProjectID());
		logger.debug("DeviceToken = " + deviceInfo.getToken());
		logger.debug("UserID = " + deviceInfo.getUserID());
		logger.debug("BundleID = " + deviceInfo.getBundleID());
		logger.debug("ErrorCode = " + deviceInfo.getErrorCode());
		logger.debug("OS = " + deviceInfo.getOs());
		logger.debug("OSVersion = " + deviceInfo.getOsVersion());
	}
}
