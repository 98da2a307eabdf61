/*
 * Handles tasks a ThreadPoolExecutor rejects: it logs the pool's active count, then blocks the
 * submitting thread on the queue's put until space frees. This turns a full pool into backpressure
 * instead of a dropped task.
 */
package com.talrifen.xpush.service.notification.handler;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyExecutionHandler implements RejectedExecutionHandler {
	private Logger logger = LoggerFactory.getLogger(getClass());
	String name = null;
	
	public PolicyExecutionHandler(String name) {
		this.name = name;
	}
	
	// 거절된 작업은 큐가 빌 때까지 대기 후 다시 넣음
	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        String message = (name != null) ? name+"threadpool full." : "threadpool full.";
        message += "("+executor.getActiveCount()+")";
        logger.debug("[Notification] : " + message);
		try {
			executor.getQueue().put(r);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag before throwing, so the caller still sees the
			// interruption.
			Thread.currentThread().interrupt();
			throw new RejectedExecutionException(message, e);
		}
	}
}
