/*
 * Worker body for a Nimbus daemon that sends APNs notifications. The daemon repeatedly calls
 * provide, which blocks on take from the ApnsNotifiableQueueService until a message is queued,
 * then hands that message to consume. consume casts it to Notification, logs it and its device
 * count, and sends it through the ApnsConnector. A non-null ApnsResultSet returned by the
 * connector is offered to the UpdateNotificationQueueService. Collaborators are injected through
 * setters and must be set before the daemon runs.
 */
package com.talrifen.xpush.service.notification;

import com.talrifen.xpush.service.EtcService.EtcQueueService;
import com.talrifen.xpush.service.notification.connector.ApnsConnector;
import com.talrifen.xpush.service.notification.type.ApnsResultSet;
import com.talrifen.xpush.service.notification.type.Notification;
import com.talrifen.xpush.service.notification.type.NotificationMessage;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;

import org.slf4j.Logger;

public class ApnsNotifier implements DaemonRunnable {
	
	private LinkedBlockingQueue<NotificationMessage> notifiableMessageQueue;
	private ApnsNotifiableQueueService apnsNotifiableQueueService;
	private ApnsConnector connector;
	private ApnsResultProcessor resultProcessor;
	private Logger logger;
	private PushedApnsNotificationProcessor pushedApnsNotificationProcessor;
	private EtcQueueService nextQueueService;
	private Boolean failOver;
	private UpdateNotificationQueueService updateNotificationQueueService;
	
	/**
	 * The lifecycle hooks keep no state of their own; each simply returns true.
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
		// Blocks the daemon thread until the queue service yields a message; an interrupt surfaces
		// as InterruptedException through the declared Throwable.
		return getApnsNotifiableQueueService().take();
	}

	@Override
	public void consume(Object paramObj, DaemonControl ctrl) throws Throwable {
		// A null item is skipped; any other item must be a Notification, or the cast throws
		// ClassCastException.
		if(paramObj == null) return;
		Notification message = (Notification)paramObj;
		logger.debug(String.format("[APNs] : Apns Notifier Handle  Message. %s", message));
		
		String[] devices = message.getDeviceIDs();
		// getDeviceIDs must not return null here and the logger must have been injected, or this
		// line throws NullPointerException.
		logger.debug("[APNs] : Devices Count = " +devices.length);
		
		// A connector that does not record its results itself returns them here.
		ApnsResultSet resultSet = connector.send(message);
		// Only a non-null result set is forwarded; with a null result nothing more happens for
		// this message.
		if (resultSet != null) {
			updateNotificationQueueService.offer(resultSet);
		}
	}

	public void setUpdateNotificationQueueService(UpdateNotificationQueueService updateNotificationQueueService) {
		this.updateNotificationQueueService = updateNotificationQueueService;
	}

	@Override
	public void garbage() {
	}
	
	public Queue<NotificationMessage> getNotifiableMessageQueue() {
		return notifiableMessageQueue;
	}

	public void setNotifiableMessageQueue(
			Queue<NotificationMessage> notifiableMessageQueue) {
		// The parameter is typed as Queue but cast to LinkedBlockingQueue, so any other Queue
		// implementation makes this setter throw ClassCastException.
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
