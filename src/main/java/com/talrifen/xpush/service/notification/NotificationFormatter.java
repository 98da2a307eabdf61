/*
 * Defines how a push message or mobile notification becomes a size-limited payload. Subclasses
 * fill the payload in the two abstract format methods and can call validate, then summarize when
 * the payload grows too big. The final package-level wrappers apply a subclass's result to a
 * Notification in place.
 */
package com.talrifen.xpush.service.notification;

import com.talrifen.xpush.fw.service.provider.MobileNotification;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.service.notification.type.Notification;
import com.talrifen.xpush.service.notification.type.NotificationPayload;

/**
 *
 * Notification 메시지의 길이 제한으로 동적으로 길이에 대해 처리하기 위한 formatter 공통 추상 클래스
 * 
 */
public abstract class NotificationFormatter {

	/**
	 * Created on the first summarize call and reused afterwards, so one summarizer serves every
	 * payload this formatter shortens.
	 */
	private NotificationMessageSummarizer summarizer;
	
	final Notification format(PushMessage pushMessage, Notification notification) {
		NotificationPayload payload = this.format(pushMessage, notification.getPayload());
		notification.setPayload(payload);
		return notification;
	}
	
	final Notification format(MobileNotification mobileNotification, Notification notification) {
		NotificationPayload payload = this.format(mobileNotification, notification.getPayload());
		notification.setPayload(payload);
		return notification;
	}
	
	public abstract NotificationPayload format(PushMessage pushMessage, NotificationPayload payload);
	
	public abstract NotificationPayload format(MobileNotification mobileNotification, NotificationPayload payload);
	
	public final NotificationPayload summarize(NotificationPayload payloadToBeSummarized) {
		if (this.summarizer == null) {
			this.summarizer = new NotificationMessageSummarizer();
		}
		return this.summarizer.summarize2(payloadToBeSummarized);
	}
	

	/**
	 * Returns true when the payload is too big, so true means summarizing is needed, not that the
	 * payload passed.
	 */
	public final boolean validate(NotificationPayload payload) {
		return payload.isTooBig();
	}

}
