/*
 * Sends one message through a PublisherServant and records how long the send took. The elapsed
 * time, including the keepAlive call made for a MiPlatformPublisherServant2, is added to this
 * servant's slot in a delay array that other tasks may share, under that slot's lock. A
 * MessageSendException is logged at trace level and adds no delay, and call always returns null.
 */
package com.talrifen.xpush.fw.service.publish;

import com.talrifen.xpush.service.publish.MiPlatformPublisherServant2;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import jp.ossc.nimbus.service.publish.MessageSendException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b> 비동기 전송을 위한 스레드 처리</b>
 *
 */
class WorkThread implements Callable<String> {
	private Logger logger = LoggerFactory.getLogger(getClass());
	Object message;
	int slotIndex;
	PublisherServant publisherServant;
	long[] pushServantDelays;
	ReentrantLock[] rlock;
	
	public WorkThread(Object msg, PublisherServant psServant, ReentrantLock[] aRlock, int idx, long[] delays) {
		message = msg;
		publisherServant = psServant;
		slotIndex = idx;
		pushServantDelays = delays;
		rlock = aRlock;
	}
	
	/**
	 * Sends the message and adds the elapsed time to the servant's delay slot.
	 */
	@Override
	public String call() {
		try {
			long stime = System.currentTimeMillis();
			
			publisherServant.sendMessage(message);
			if(publisherServant instanceof MiPlatformPublisherServant2){
				MiPlatformPublisherServant2 mi2Servant = (MiPlatformPublisherServant2) publisherServant;
				mi2Servant.keepAlive();
			}
			
			long elapsed = System.currentTimeMillis() - stime;
			// The per-slot lock keeps concurrent tasks on the same slot from losing increments;
			// slotIndex must be valid for both arrays.
			rlock[slotIndex].lock();
			try {
				pushServantDelays[slotIndex] += elapsed;
			} finally {
				rlock[slotIndex].unlock();
			}
		} catch (MessageSendException e) {
			logger.trace("publisher(" + publisherServant.getAllIpInfo() + ") : exception occured.", e);
		}
		return null;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}
}
