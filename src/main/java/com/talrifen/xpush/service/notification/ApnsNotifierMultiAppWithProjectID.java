/*
 * Same daemon worker shape as ApnsNotifier, but for messages whose device IDs come as a map,
 * handed over as NotificationMultiAppWithProjectID. provide blocks on take from the
 * ApnsNotifiableQueueService. consume casts the item, logs it with its message id and the map
 * size, and passes it to the ApnsConnector. consume returns right after send.
 */
package com.talrifen.xpush.service.notification;

import com.talrifen.xpush.service.EtcService.EtcQueueService;
import com.talrifen.xpush.service.notification.connector.ApnsConnector;
import com.talrifen.xpush.service.notification.type.NotificationMessage;
import com.talrifen.xpush.service.notification.type.NotificationMultiAppWithProjectID;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;

import org.slf4j.Logger;

public class ApnsNotifierMultiAppWithProjectID implements DaemonRunnable {
	
	private LinkedBlockingQueue<NotificationMessage> notifiableMessageQueue;
	private ApnsNotifiableQueueService apnsNotifiableQueueService;
	private ApnsConnector connector;
	private ApnsResultProcessor resultProcessor;
	private Logger logger;

	private PushedApnsNotificationProcessor pushedApnsNotificationProcessor;
	
	private EtcQueueService nextQueueService;
	private Boolean failOver;
	
	/**
	 * The lifecycle hooks keep no state; each returns true.
	 */
	@Override
	public boolean onStart() {
		return true;
	}

	@Override
	public boolean onStop() {
		return true;
	}
	
	@Override
	public boolean onSuspend() {
		return true;
	}
	
	@Override
	public boolean onResume() {
		return true;
	}

	@Override
	public Object provide(DaemonControl ctrl) throws Throwable {
		// Blocks until a queued item is available, then passes that item on to consume without
		// checks of its own.
		return getApnsNotifiableQueueService().take();
	}

	@Override
	public void consume(Object paramObj, DaemonControl ctrl) throws Throwable {
		// Null items are dropped; anything else must be a NotificationMultiAppWithProjectID, or
		// the cast throws ClassCastException.
		if(paramObj == null) return;
		
		NotificationMultiAppWithProjectID MultiMessageWithProjectID = (NotificationMultiAppWithProjectID)paramObj;
		
		// The message id is joined into the text before String.format runs, and the message itself
		// fills the single %s placeholder.
		logger.debug(String.format("[APNs "+ MultiMessageWithProjectID.getMessageId() +"] : Apns Notifier MultiAppWithProjectID Handle  Message. %s", MultiMessageWithProjectID));

		// Device IDs arrive here as a raw Map rather than the array ApnsNotifier reads. Only the
		// map's size is used, and a null map would throw NullPointerException on the next line.
		Map devices = MultiMessageWithProjectID.getDeviceIDs();
		logger.debug("[APNs "+ MultiMessageWithProjectID.getMessageId() +"] : Devices Count = " +devices.size());

		connector.send(MultiMessageWithProjectID);
	}

	@Override
	public void garbage() {
	}
	
	public Queue<NotificationMessage> getNotifiableMessageQueue() {
		return notifiableMessageQueue;
	}

	public void setNotifiableMessageQueue(
			Queue<NotificationMessage> notifiableMessageQueue) {
		// Any Queue other than a LinkedBlockingQueue passed here fails the cast with
		// ClassCastException.
		this.notifiableMessageQueue = (LinkedBlockingQueue<NotificationMessage>) notifiableMessageQueue;
	}

	public ApnsConnector getConnector() {
		return connector;
	}

	public void setConnector(ApnsConnector connector) {
		this.connector = connector;
	}

	public ApnsResultProcessor getResultProcessor() {
		return resultProcessor;
	}

	public void setResultProcessor(ApnsResultProcessor resultProcessor) {
		this.resultProcessor = resultProcessor;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public ApnsNotifiableQueueService getApnsNotifiableQueueService() {
		return apnsNotifiableQueueService;
	}

	public void setApnsNotifiableQueueService(
			ApnsNotifiableQueueService apnsNotifiableQueueService) {
		this.apnsNotifiableQueueService = apnsNotifiableQueueService;
	}

	public PushedApnsNotificationProcessor getPushedApnsNotificationProcessor() {
		return pushedApnsNotificationProcessor;
	}

	public void setPushedApnsNotificationProcessor(
			PushedApnsNotificationProcessor pushedApnsNotificationProcessor) {
		this.pushedApnsNotificationProcessor = pushedApnsNotificationProcessor;
	}

	public EtcQueueService getNextQueueService() {
		return nextQueueService;
	}

	public void setNextQueueService(EtcQueueService nextQueueService) {
		this.nextQueueService = nextQueueService;
	}

	public Boolean getFailOver() {
		return failOver;
	}

	public void setFailOver(Boolean failOver) {
		this.failOver = failOver;
	}
}
