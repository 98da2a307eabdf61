/*
 * Runs as a daemon that sends FCM notifications addressed to several apps with project IDs.
 * provide blocks on the GcmNotifiableQueueService's take, and consume casts each item to
 * NotificationMultiAppWithProjectID, whose device ids form a Map. It sends through the
 * GcmConnector either once with the whole map when badge is on, or as one duplicate per HashMap
 * chunk of at most Constants.MAX_MULTICAST entries. Queue service and connector must be injected
 * before the daemon starts. The other setters only store collaborators for callers to read back.
 */
package com.talrifen.xpush.service.notification;

import com.talrifen.xpush.service.EtcService.EtcQueueService;
import com.talrifen.xpush.service.notification.connector.GcmConnector;
import com.talrifen.xpush.service.notification.constants.Constants;
import com.talrifen.xpush.service.notification.type.NotificationMessage;
import com.talrifen.xpush.service.notification.type.NotificationMultiAppWithProjectID;
import com.talrifen.xpush.service.notification.util.CollectionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GcmNotifierMultiAppWithProjectID implements DaemonRunnable {

	private LinkedBlockingQueue<NotificationMessage> notifiableMessageQueue;
	private GcmNotifiableQueueService gcmNotifiableQueueService;
	private GcmConnector connector;
	private GcmResultProcessor resultProcessor;
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	private PushedGcmNotificationProcessor pushedGcmNotificationProcessor;
	private EtcQueueService nextQueueService;
	private boolean failOver;

	private ThreadPoolExecutor executor;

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
	 * Blocks until the queue service yields a message; interruption propagates out to the daemon.
	 */
	public Object provide(DaemonControl ctrl) throws Throwable {
		return getGcmNotifiableQueueService().take();
	}

	@Override
	public void consume(Object paramObj, DaemonControl ctrl) throws Throwable {
		// A null item ends consume without sending.
		if (paramObj == null) {
			return;
		}

		// Items of any other type throw ClassCastException at this cast.
		NotificationMultiAppWithProjectID multiMessageWithProjectID = (NotificationMultiAppWithProjectID)paramObj;
		logger.debug(String.format("[FCM] : FcmNotifier MultiAppWithProjectID Handle Message. %s ",multiMessageWithProjectID));
		// Raw map of device entries; its entry count is what gets logged and split.
		Map devices = multiMessageWithProjectID.getDeviceIDs();
		logger.debug("[FCM] : Devices Count = " + devices.size());

		// Badge mode keeps every device in one request on a single duplicate.
		if(connector.getBadge()){
			NotificationMultiAppWithProjectID duplicated = multiMessageWithProjectID.duplicate();
			connector.send(duplicated);
		}
		else {
			// send in chunks of at most 1000 devices
			List<HashMap> subs = CollectionUtil.split(devices , Constants.MAX_MULTICAST);
			for(HashMap deviceMap : subs){
				// A fresh duplicate per chunk means setDeviceIDs never replaces the queued
				// message's map.
				NotificationMultiAppWithProjectID duplicated = multiMessageWithProjectID.duplicate();
				duplicated.setDeviceIDs(deviceMap);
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
		// Narrowing cast: only a LinkedBlockingQueue is accepted, other Queue types throw
		// ClassCastException.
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
