package com.talrifen.xpush.fw.service.publish;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rejection policy of the container thread pools: a task that finds every thread busy waits for
 * one instead of being dropped, because the sender waits on each task's result.
 */
public class Policy implements RejectedExecutionHandler {
	private Logger logger = LoggerFactory.getLogger(getClass());

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		logger.debug("threadpool full.(" + executor.getActiveCount() + ")");
		try {
			executor.getQueue().put(r);
		} catch (InterruptedException e) {
			logger.warn("publisher : task dropped while waiting for a thread.", e);
			Thread.currentThread().interrupt();
			throw new RejectedExecutionException("interrupted while waiting for a thread", e);
		}
	}
}
