/*
 * Nimbus service that owns one project LinkedBlockingDeque and exposes its operations.
 * startService creates the deque, and every queue method needs it to have run first. stopService
 * sets QUEUE_BLOCK and writes a recover file for each queued RELI or RECT message. destroyService
 * empties the deque and discards it. queueState gates only offer and remainingCapacity; put,
 * putFirst and take ignore it.
 */
package com.talrifen.xpush.service.repository;

import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.service.recover.RecoverFile;
import com.talrifen.xpush.service.repository.util.LinkedBlockingDeque;

import java.util.Iterator;
import java.util.List;

import jp.ossc.nimbus.core.ServiceBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LinkedBlockingDeque를 생성하고 관리한다.
 *
 */
public class RepositoryQueueService extends ServiceBase {
	private Logger logger = LoggerFactory.getLogger(getClass());
	LinkedBlockingDeque<Object> queue;
	/**
	 * Zero or below means no capacity is passed to the deque.
	 */
	int maxCapacity = -1;
	int queueState = QUEUE_OPEN;
	public final static int QUEUE_OPEN = 0;
	public final static int QUEUE_BLOCK = 1;
	boolean isRequestOnlyStateZero = true;
	/**
	 * Stored for other components to read; nothing in this class uses it, or the protocol below.
	 */
	int responseHandlerBatchAtOnceCount=100;	
	PublishProtocol publishProtocol = null;
	public void createService() throws Exception {
	}
	public void startService() throws Exception {
		if(maxCapacity > 0) {
			// Also run on each restart, so anything queued before a stop and start is replaced by
			// an empty deque.
			queue = new LinkedBlockingDeque<Object>(maxCapacity);
		} else {
			queue = new LinkedBlockingDeque<Object>();
		}
		queueState = QUEUE_OPEN;
	}
	public void stopService() throws Exception {
		queueState = QUEUE_BLOCK;
		Iterator iter = queue.iterator();
		// Iterates without removing, so saved messages stay in the deque until destroyService
		// clears it.
		while( iter.hasNext() ) {
			Object object = iter.next();
			if( object instanceof PublishableMessage) {
				PublishableMessage msg = (PublishableMessage) object;
				XPMessageData msgData = msg.getData();
				if( msgData.getAction() == Constants.Action.RELI || msgData.getAction() == Constants.Action.RECT ) {
					RecoverFile recoverFile = new RecoverFile();
					// JSON, the format RecoverToDBFromFile reads back.
					recoverFile.makeRecoverFileToJSON(msgData);
				}
			}
		}
	}
	public void destroyService() throws Exception {
		queue.clear();
		queue = null;
	}
	public int getMaxCapacity() {
		return maxCapacity;
	}
	public void setMaxCapacity(int maxCapacity) {
		this.maxCapacity = maxCapacity;
	}
	/**
	 * Reports 0 while blocked, so callers that size their work by this see no room.
	 */
	public int remainingCapacity() {
		int remain = 0;
		if( queueState == QUEUE_OPEN) {
			remain = queue.remainingCapacity();
		}
		return remain;
	}
	public void drainTo(List msgList) {
		queue.drainTo(msgList);
	}
	public void drainTo(List msgList, int maxElements) {
		queue.drainTo(msgList, maxElements);
	}
	public boolean offer(Object message) {
		boolean offered= false;
		// When blocked, the message is refused without touching the deque and false is returned.
		if(queueState == QUEUE_OPEN ) {
			offered = queue.offer(message);
		}
		return offered;
	}

	public void put(Object message) {
		try {
			queue.put(message);
		} catch (InterruptedException e) {
			logger.error("",e);
			logger.error("message="+message );		
			// The interrupt is logged and the flag restored rather than thrown, so callers must
			// check the thread's interrupt status to notice it.
			Thread.currentThread().interrupt();
		}
	}
	public Object peek() {
		return queue.peek();
	}

	/**
	 * Adds at the head, letting an item jump ahead of those already waiting.
	 */
	public void putFirst(Object ob){
		try {
			queue.putFirst(ob);
		} catch (InterruptedException e) {
			logger.error("", e);
			logger.error("obejct="+ob);
			Thread.currentThread().interrupt();
		}
	}
	
	public Object take() throws InterruptedException {
		Object message = null;
		message = queue.take();
		return message;
	}
	public int size() {
		return queue.size();
	}
	public int getQueueState() {
		return queueState;
	}
	public void setQueueState(int queueState) {
		this.queueState = queueState;
	}
	public void setIsRequestOnlyStateZero(boolean isRequestOnlyStateZero) {
		this.isRequestOnlyStateZero = isRequestOnlyStateZero;
	}
	public boolean getIsRequestOnlyStateZero() {
		return isRequestOnlyStateZero;
	}
	public void setResponseHandlerBatchAtOnceCount(int count) {
		responseHandlerBatchAtOnceCount = count;
	}
	public int getResponseHandlerBatchAtOnceCount() {
		return responseHandlerBatchAtOnceCount;
	}
	public void setPublishProtocol(PublishProtocol publishProtocol) {
		this.publishProtocol = publishProtocol;
	}
	public PublishProtocol getPublishProtocol() {
		return publishProtocol;
	}

}
