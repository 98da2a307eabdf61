/*
 * Applies a configured prefix, postfix and key/value parameters to a notification payload, and
 * passes oversized results to a NotificationMessageSummarizer that is created on first use unless
 * one is injected. Parameters are collected beforehand through addParam(key, value) into a lazily
 * created map.
 */
package com.talrifen.xpush.service.notification;

import com.talrifen.xpush.service.notification.type.Notification;
import com.talrifen.xpush.service.notification.type.NotificationPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationMessageFormatter {
	private NotificationMessageSummarizer summarizer;
	
	private String prefix;
	private String postfix;
	private List<String> paramlist;
	private Map<String,String> paramMap;



	/**
	 * Formats the object returned by duplicate() and returns that object rather than the argument
	 * itself.
	 */
	public Notification format(Notification notification) {
		Notification formattable = notification.duplicate();
		NotificationPayload formatted = format(formattable.getPayload());
		
		formattable.setPayload(formatted);
		
		return formattable;
	}

	/**
	 * Changes the given payload in place. When isTooBig() holds, the summarizer's result is
	 * returned instead, and that result is null if the payload without its message still exceeds
	 * MAXIMUM_SIZE or the message is shorter than the excess.
	 */
	public NotificationPayload format(NotificationPayload payload) {
		payload.setPrefix(this.getPrefix());
		payload.setPostfix(this.getPostfix());
		
		// Entries come from a HashMap unless setParamMap supplied another map, so their order is
		// not fixed.
		for (Map.Entry<String, String> param : this.getParamMap().entrySet()) {
			String key = param.getKey();
			String value = param.getValue();
			payload.addParam(key, value);
		}
		
		if (payload.isTooBig()) {
			return this.getSummarizer().summarize(payload);
		}
		
		return payload;
	}


	
	public NotificationMessageSummarizer getSummarizer() {
		if (summarizer == null) summarizer = new NotificationMessageSummarizer();
		return summarizer;
	}

	public void setSummarizer(NotificationMessageSummarizer summarizer) {
		this.summarizer = summarizer;
	}

	
	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getPostfix() {
		return postfix;
	}

	public void setPostfix(String postfix) {
		this.postfix = postfix;
	}

	public void addParam(String param) {
		this.getParamlist().add(param);
	}
	
	public void addParam(String paramKey, String paramValue){
		this.getParamMap().put(paramKey, paramValue);
	}
	
	public List<String> getParamlist() {
		if (paramlist == null) this.paramlist = new ArrayList<String>(); 
		return paramlist;
	}

	public void setParamlist(List<String> paramlist) {
		this.paramlist = paramlist;
	}

	public Map<String,String> getParamMap() {
		if (paramMap == null) this.paramMap = new HashMap<String, String>();
		return paramMap;
	}

	public void setParamMap(Map<String, String> paramMap) {
		this.paramMap = paramMap;
	}
}
