/*
 * Fills a payload from a push message or a mobile notification. The action type becomes the
 * command, the topic fields or every data entry become parameters, and the message text is always
 * the same fixed Korean notice. Either path then summarizes the payload only if validate reports
 * it is too big.
 */
package com.talrifen.xpush.service.notification;

import com.talrifen.xpush.fw.service.provider.MobileNotification;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.service.notification.type.NotificationPayload;

public class NotificationFormatterBasicImpl extends NotificationFormatter {
	
	/**
	 * A public no-argument constructor is required, since NotificationBuilderService creates
	 * formatters by class name with newInstance.
	 */
	public NotificationFormatterBasicImpl() {
		
	}

	@Override
	public NotificationPayload format(PushMessage pushMessage, NotificationPayload payload) {
		String action = pushMessage.getActionType();
		payload.setCommand(action);

		String topicType = pushMessage.getTopicType();
		String topicId = pushMessage.getTopicId();
		
		payload.addParam("topicType", topicType);
		payload.addParam("topicId", topicId);
		// The title parameter is always sent as an empty string on this path.
		payload.addParam("title", "");
		payload.setMessage("새로운 메시지가 왔습니다.");
		
		if(this.validate(payload))
		{
			payload = this.summarize(payload);
		}
		
		return payload;
		
	}

	@Override
	public NotificationPayload format(MobileNotification mobileNotification, NotificationPayload payload) {
		String action = mobileNotification.getActionType();
		payload.setCommand(action);

		String[] keyset = mobileNotification.getDataKeyset();
		
		for (String key : keyset) {
			String data = mobileNotification.getData(key);
			payload.addParam(key, data);
		}
		
		payload.setMessage("새로운 메시지가 왔습니다.");
		
		if(this.validate(payload))
		{
			payload = this.summarize(payload);
		}

		return payload;
		
	}

}
