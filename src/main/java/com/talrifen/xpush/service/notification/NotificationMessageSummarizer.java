package com.talrifen.xpush.service.notification;

import com.talrifen.xpush.service.notification.type.NotificationMessage;
import com.talrifen.xpush.service.notification.type.NotificationPayload;
import com.talrifen.xpush.service.notification.util.StringCutter;

/**
 * Fits a payload into a 250-byte budget by trimming its message.
 */
public class NotificationMessageSummarizer {
	
	public NotificationMessage summarize(NotificationMessage notification) {
		NotificationMessage summarizable = notification.duplicate();
		
		String beforeSummarize = summarizable.getMessage();
		// TODO 구현해야함
		String summrized = beforeSummarize.substring(0,90);
		
		summarizable.setMessage(summrized);
		
		return summarizable;
	}
	
	/**
	 * A null return means the payload cannot be fitted by trimming the message alone.
	 */
	public NotificationPayload summarize(NotificationPayload payload) {
		// Both lengths are in bytes under the platform default charset.
		int payloadLength = payload.toJsonString().getBytes().length;
		int messageLength = payload.getMessage().getBytes().length;
		
		// payload 자체가 너무 크면 에러, 아닐경우에만 message를 자름
		if(payloadLength-messageLength > NotificationPayload.MAXIMUM_SIZE){
			return null;
		}
		
		// For example, a 300-byte payload with a 120-byte message gives excess 50, which leaves 70
		// bytes for the message.
		int excess = payloadLength-NotificationPayload.MAXIMUM_SIZE;
		
		// message가 잘리는 꼴이 모양이 이상할 것 같으면 에러
		if(messageLength < excess){
			return null;
		}
		
		int sizeofletter = 3;				// 한글
		// With those numbers, (120-50)/3+1 = 24 characters are kept, assuming 3-byte letters.
		int lengthToKeep = (messageLength-excess)/sizeofletter + 1;	// 1은 '..'
		
		String subs = payload.getMessage().substring(0, lengthToKeep);
		
		// 마지막 단어가 잘리는것 수습
		// **문장부호 체크 해야 할 것 같기도..
		int lastBlankIndex = subs.lastIndexOf(" ");
		String summarized = null;
		
		// With no blank, up to two characters are dropped to make room for "..". Otherwise the cut is
		// made at the last blank.
		if(lastBlankIndex < 0){
			summarized = subs.substring(0, Math.max(0, subs.length()-2));
		}else{
			summarized = subs.substring(0, lastBlankIndex);
		}
		
		summarized += "..";
		
		payload.setMessage(summarized);
		
		return payload;
	}
	
	public NotificationPayload summarize2(NotificationPayload payload) {
		int payloadLength = payload.toJsonString().getBytes().length;
		int messageLength = payload.getMessage().getBytes().length;
		
		// payload 자체가 너무 크면 에러, 아닐경우에만 message를 자름
		if(payloadLength-messageLength > NotificationPayload.MAXIMUM_SIZE){
			return null;
		}
		
		int excess = payloadLength-NotificationPayload.MAXIMUM_SIZE;
		
		// message가 잘리는 꼴이 모양이 이상할 것 같으면 에러
		if(messageLength < excess){
			return null;
		}
		
		StringCutter cutter = new StringCutter();
		// Here the cut is delegated to StringCutter, using the byte budget messageLength-excess.
		String cutted = cutter.simpleCut(payload.getMessage(), messageLength-excess);
		
		payload.setMessage(cutted);
		
		return payload;
	}
}
