/*
 * Handles tasks a ThreadPoolExecutor refuses by putting them straight into that executor's work
 * queue. put blocks, so the submitting thread waits for room instead of the task being dropped. If
 * the wait is interrupted, it restores the interrupt flag and throws RejectedExecutionException,
 * so the caller sees that the task was not queued.
 */
package com.talrifen.xpush.service.repository;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pool에서 작업을 실행시키지 못하면 예외가 발생한다. 
Executor.execute( Runnable runner ); 이때 
RejectedExecutionHandler의 rejectedExecution(Runnable r, ThreadPoolExecutor executor) 메소드가 실행된다. 
 *
 */
class PolicyExecution implements RejectedExecutionHandler {
	private Logger logger = LoggerFactory.getLogger(getClass());
	String name = null;
	public PolicyExecution (String name) {
		this.name = name;
	}

	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor ) {
		String message = "";
		if( name != null) {
			message = name + " RepositoryService threadpool full.";
		} else {
			message = "RepositoryService threadpool full.";
		}
		// The active thread count is appended so the log shows how busy the pool was when it
		// refused.
		message = message + "("+executor.getActiveCount()+")";
			logger.debug("publisher : " + message );	
		try {
			executor.getQueue().put(r);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			throw new RejectedExecutionException("interrupted while waiting for a thread", e);
		}
	}
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
}
