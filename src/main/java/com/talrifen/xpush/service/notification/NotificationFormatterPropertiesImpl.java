/*
 * Builds push payloads from a PushMessage or a MobileNotification by setting command, parameters
 * and message text on the payload it is given, then passing oversized payloads to the inherited
 * summarize. For PushMessage, title and body come from a notification.properties file under a conf
 * folder. That file is loaded lazily on the first format call that finds the property set empty,
 * and built-in literals are used when keys are absent.
 */
package com.talrifen.xpush.service.notification;

import com.talrifen.xpush.fw.service.provider.MobileNotification;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.service.notification.type.NotificationPayload;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class NotificationFormatterPropertiesImpl extends NotificationFormatter {
	protected String notificationPropertiesPath = null;

	protected Properties properties = null;

	// --------------------------------------------------------------------------
	// Constructor
	// --------------------------------------------------------------------------
	public NotificationFormatterPropertiesImpl(){
		// The base folder falls back from the xpush.home system property to user.dir, then to the
		// current directory. For example, xpush.home=/opt/xpush on Unix gives
		// /opt/xpush/conf/notification.properties.
		String prePath = System.getProperty("xpush.home");
		if(prePath == null) prePath = System.getProperty("user.dir");
		if(prePath == null) prePath = ".";
		notificationPropertiesPath = prePath + System.getProperty("file.separator")
				+ "conf"+ System.getProperty("file.separator") + "notification.properties";
		properties = new Properties();
	}
	
	/**
	 * Any failure, such as a missing file, is printed and leaves properties empty.
	 */
	private synchronized void loadProperties(){
		FileInputStream inputStream = null;
		try{
			inputStream = new FileInputStream(this.notificationPropertiesPath);
			properties.load(inputStream);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	
	}
	
	@Override
	public NotificationPayload format(PushMessage pushMessage, NotificationPayload payload) {
		String title = "제목";
		String body = "새로운 메세지가 왔습니다.";
		
		// Loading runs only while nothing is loaded, so an empty or unreadable file keeps this
		// true and triggers a reload on every call.
		if(properties.isEmpty())
			this.loadProperties();
		
		try {
			// properties are read as ISO-8859-1, re-decode them as UTF-8
			String titleProperty = properties.getProperty("title");
			String bodyProperty = properties.getProperty("body");
			// Each ISO-8859-1 char maps back to exactly one byte, which restores the file's
			// original UTF-8 bytes before they are decoded.
			if(titleProperty != null) title = new String(titleProperty.getBytes("ISO-8859-1"),"UTF-8");
			if(bodyProperty != null) body = new String(bodyProperty.getBytes("ISO-8859-1"),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		String action = pushMessage.getActionType();
		payload.setCommand(action);
		
		String topicType = pushMessage.getTopicType();
		String topicId = pushMessage.getTopicId();
		payload.addParam("topicType", topicType);
		payload.addParam("topicId", topicId);
		
		payload.addParam("title", title);
		payload.setMessage(body);
		
		if (payload.isTooBig()) {
			return this.summarize(payload);
		}
		
		return payload;
	}

	@Override
	public NotificationPayload format(MobileNotification mobileNotification,
			NotificationPayload payload) {
		// 1. type
		String action = mobileNotification.getActionType();
		payload.setCommand(action);
		
		// 2. 기타 파라메터들
		String[] keyset = mobileNotification.getDataKeyset();
		// A null keyset would throw NullPointerException in this loop.
		for(String key : keyset) {
			String data = mobileNotification.getData(key);
			payload.addParam(key, data);
		}
		
		// 3. 메시지
		payload.setMessage("새로운 메시지가 왔습니다.");
		
		if (payload.isTooBig()) {
			return this.summarize(payload);
		}
		
		return payload;
	}

}
