/*
 * Builds the mobile notification payload for a push message. The action type becomes the command.
 * The topic type and id, two fixed user parameters and a title are added as parameters, and a
 * fixed prefix, postfix and message are set. A payload reported as too big is replaced by the
 * result of summarize. The MobileNotification overload returns its payload unchanged.
 */
import com.talrifen.xpush.fw.service.provider.MobileNotification;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.service.notification.NotificationFormatter;
import com.talrifen.xpush.service.notification.type.NotificationPayload;

public class NotificationFormatterSample extends NotificationFormatter {
	@Override
	public NotificationPayload format(PushMessage pushMessage, NotificationPayload payload) {
		String action = pushMessage.getActionType();
		payload.setCommand(action);
		
		// 사용자 추가 데이터를 설정
		String topicType = pushMessage.getTopicType();
		String topicId = pushMessage.getTopicId();

		payload.addParam("topicType", topicType);
		payload.addParam("topicId", topicId);

		payload.setPrefix("prefix");
		payload.setPostfix("postfix");
		// 사용자 추가 데이터를 설정
		payload.addParam("param01", "user parameter 01");
		payload.addParam("param02", "user parameter 02");

		payload.addParam("title", "제목");
		payload.setMessage("신규메시지가 왔습니다.");
		
		if(payload.isTooBig()){
			return summarize(payload);
		}
		return payload;
	}

	@Override
	public NotificationPayload format(MobileNotification mobileNotification, NotificationPayload payload) {
		return payload;
	}
}
