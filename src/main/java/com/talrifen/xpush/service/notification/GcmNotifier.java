/*
 * Runs as a daemon that sends single-app FCM notifications. provide blocks on the injected
 * GcmNotifiableQueueService's take, and consume casts each item to Notification and sends it
 * through the GcmConnector. With the connector's badge setting on, one duplicate carries every
 * device; otherwise the device ids are split into Constants.MAX_MULTICAST-sized groups, each sent
 * on its own duplicate. The queue service and connector must be set before the daemon starts. The
 * result processors, next queue service, failover flag and message queue are only stored and
 * exposed here.
 */
package com.talrifen.xpush.service.notification;

import com.talrifen.xpush.service.EtcService.EtcQueueService;
import com.talrifen.xpush.service.notification.connector.GcmConnector;
import com.talrifen.xpush.service.notification.constants.Constants;
import com.talrifen.xpush.service.notification.type.Notification;
import com.talrifen.xpush.service.notification.type.NotificationMessage;
import com.talrifen.xpush.service.notification.util.CollectionUtil;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GcmNotifier implements DaemonRunnable {

	private LinkedBlockingQueue<NotificationMessage> notifiableMessageQueue;
	private GcmNotifiableQueueService gcmNotifiableQueueService;
	private GcmConnector connector;
	private GcmResultProcessor resultProcessor;
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	private PushedGcmNotificationProcessor pushedGcmNotificationProcessor;
	private EtcQueueService nextQueueService;
	private boolean failOver;

	public boolean onStart() {
		return true;
	}

	public boolean onStop() {
		return true;
	}

	public boolean onSuspend() {
		return true;
	}

	public boolean onResume() {
		return true;
	}

	/**
	 * Blocks the daemon thread until a message is queued; an interrupt propagates as a Throwable
	 * to the daemon control.
	 */
	public Object provide(DaemonControl ctrl) throws Throwable {
		return getGcmNotifiableQueueService().take();
	}

	@Override
	public void consume(Object paramObj, DaemonControl ctrl) throws Throwable {
		// A null item is skipped without logging or sending.
		if (paramObj == null) {
			return;
		}

		// Any queued object that is not a Notification fails here with ClassCastException.
		Notification message = (Notification)paramObj;
		logger.debug(String.format("[FCM] : FcmNotifier Handle Message. %s",message));
		String[] devices = message.getDeviceIDs();
		logger.debug("[FCM] : Devices Count = " + devices.length);

		// Badge mode sends one duplicate carrying the full device list, without splitting.
		if(connector.getBadge()){
			connector.send(message.duplicate());
		}
		else {
			// send in chunks of at most 1000 devices
			List<List<String>> subs = CollectionUtil.split(devices , Constants.MAX_MULTICAST);
			for(List<String> devicelist : subs){
				// Each group is set on a new duplicate, so the loop never changes the queued
				// message's own device list.
				Notification duplicated = message.duplicate();
				duplicated.setDeviceIDs(devicelist.toArray(new String[devicelist.size()]));
				connector.send(duplicated);
			}
		}
	}

	@Override
	public void garbage() {
	}

	public Queue<NotificationMessage> getNotifiableMessageQueue() {
		return notifiableMessageQueue;
	}

	public void setNotifiableMessageQueue(Queue<NotificationMessage> notifiableMessageQueue) {
		// The stored type is LinkedBlockingQueue, so passing any other Queue implementation throws
		// ClassCastException here.
		this.notifiableMessageQueue = (LinkedBlockingQueue<NotificationMessage>) notifiableMessageQueue;
	}

	public GcmConnector getConnector() {
		return connector;
	}

	public void setConnector(GcmConnector connector) {
		this.connector = connector;
	}

	public GcmResultProcessor getResultProcessor() {
		return resultProcessor;
	}

	public void setResultProcessor(GcmResultProcessor resultProcessor) {
		this.resultProcessor = resultProcessor;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}


	public GcmNotifiableQueueService getGcmNotifiableQueueService() {
		return gcmNotifiableQueueService;
	}

	public void setGcmNotifiableQueueService(GcmNotifiableQueueService gcmNotifiableQueueService) {
		this.gcmNotifiableQueueService = gcmNotifiableQueueService;
	}

	public PushedGcmNotificationProcessor getPushedGcmNotificationProcessor() {
		return pushedGcmNotificationProcessor;
	}

	public void setPushedGcmNotificationProcessor(PushedGcmNotificationProcessor pushedGcmNotificationProcessor) {
		this.pushedGcmNotificationProcessor = pushedGcmNotificationProcessor;
	}

	public EtcQueueService getNextQueueService() {
		return nextQueueService;
	}

	public void setNextQueueService(EtcQueueService nextQueueService) {
		this.nextQueueService = nextQueueService;
	}

	public boolean isFailOver() {
		return failOver;
	}

	public void setFailOver(boolean failOver) {
		this.failOver = failOver;
	}

}
