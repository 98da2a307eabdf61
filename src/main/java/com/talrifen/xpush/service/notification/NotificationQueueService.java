/*
 * Buffers messages in a LinkedBlockingDeque run as a lifecycle service and reports how full it is
 * to a monitor. startService builds the deque, bounded only when maxCapacity is positive, and
 * reopens the state. destroyService clears the deque and nulls it, so queue calls must fall
 * between the two. Producers use offer, which a QUEUE_BLOCK state refuses, or put, which starts a
 * time check on TimeCheckable messages and drops them when full; putFirst bypasses both gates.
 * Consumers take one message or drain a batch into a list.
 */
package com.talrifen.xpush.service.notification;

import com.talrifen.xpush.fw.io.IOUtil;
import com.talrifen.xpush.fw.service.monitor.Monitor;
import com.talrifen.xpush.fw.service.monitor.Monitorable;
import com.talrifen.xpush.fw.service.monitor.TimeCheckable;
import com.talrifen.xpush.service.repository.util.LinkedBlockingDeque;

import java.util.List;

import jp.ossc.nimbus.core.ServiceBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationQueueService extends ServiceBase implements Monitorable {
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Null before startService and after destroyService, so any queue method called then throws
	 * NullPointerException.
	 */
	LinkedBlockingDeque <Object> queue = null; 
	
	/**
	 * Read only by offer and remainingCapacity; put, putFirst, take and drainTo ignore it.
	 */
	int queueState = QUEUE_OPEN;
	public static final int QUEUE_OPEN = 0;
	public static final int QUEUE_BLOCK = 1;
		// QUEUE_BLOCK : offer()로 메시지 유입이 불가능한 상태

	
	private static final long serialVersionUID = -6665800291379301754L;

	public NotificationQueueService() {
		super();
	}

	public void createService() throws Exception {
	}

	public void startService() throws Exception {
		
		// Zero or the default -1 selects the unbounded constructor.
		if (maxCapacity > 0) {
			queue = new LinkedBlockingDeque(maxCapacity);
		} else {
			queue = new LinkedBlockingDeque();
		}

		queueState = QUEUE_OPEN;
	}

	public void stopService() throws Exception {
	}

	public void destroyService() throws Exception {
		queue.clear();
		queue = null;
	}

	public int remainingCapacity() {
		int remain = 0;
		// A blocked queue reports zero room whatever the deque holds, so callers that size batches
		// from this see no space.
		if (queueState == QUEUE_OPEN) {
			remain = queue.remainingCapacity();
		}
		return remain;
	}
	
	public void drainTo(List msgList) {
		queue.drainTo(msgList);
	}

	public void drainTo(List msgList, int occupiedLooperQueueCount) {
		queue.drainTo(msgList, occupiedLooperQueueCount);
	}
	
	public boolean offer(Object ob) {
		boolean bool = false;
		if (queueState == QUEUE_OPEN) {
			bool = queue.offer(ob);
		}
		return bool;
	}
	
	public void put(Object message) {
		// The timer starts before the capacity test, so messages that are then dropped are stamped
		// too.
		if (message instanceof TimeCheckable)
			((TimeCheckable) message).startTimeCheck();
		
		// Example: with maxCapacity 100 and 100 queued, it logs and returns and nothing is added;
		// the default -1 never drops; 0 drops every message, since size is always at least 0.
		if (maxCapacity >= 0 && queue.size() >= maxCapacity) {
				logger.info("queue is full. message dropped. queue max capacity is " + maxCapacity);
				return;
		}
		
		try {
			queue.put(message);
		} catch (InterruptedException e) {
			logger.error("", e);
			logger.error("message=" + message);
		}
	}

	public Object peek() {
		return queue.peek();
	}

	public void putFirst(Object ob) {
		try {
			// Inserts at the head, so the next take returns it; no state or capacity check
			// applies.
			queue.putFirst(ob);
		} catch (InterruptedException e) {
			logger.error("", e);
			logger.error("obejct=" + ob);
		}
	}
	
	public Object take() throws InterruptedException {
		return queue.take();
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

	public static int MAX_CHECK_TIME_COUNT = 10000;
	private int checkTimeIndex = 0;
	private boolean isCheckTimeIndexRotated = false;
	/**
	 * Must be set before startService to bound the deque; put also reads it on every call.
	 */
	private int maxCapacity = -1;
	
	public void setMaxCapacity(int maxCapacity) {
		this.maxCapacity = maxCapacity;
	}
	
	public int getMaxCapacity() {
		return this.maxCapacity;
	}
	
	long checkTimes[] = new long[MAX_CHECK_TIME_COUNT];

	///////////////////////////
	// Monitor Implements
	///////////////////////////
	private final int MONITOR_REPORT_ORDER = 60;
	private String monitorTargetName = "Notification Message Queue";

	@Override
	public void acceptMonitorer(Monitor monitor) {
		monitor.registerMonitorable(this);
	}

	@Override
	public void setMonitorTargetName(String name) {
		monitorTargetName = name;
	}

	@Override
	public String getMonitorTargetName() {
		return monitorTargetName;
	}

	@Override
	public int getMonitorReportOrder() {
		return MONITOR_REPORT_ORDER;
	}

	/**
	 * Copies the first checkTimeIndex entries, or the whole array once rotated; for example, index
	 * 5 unrotated gives checkTimes[0..4], and index 0 gives an empty array.
	 */
	public long[] getDelays() {
		int firstIndex = 0;
		int lastIndex = checkTimeIndex - 1;
		
		if(isCheckTimeIndexRotated == true)
			lastIndex = checkTimes.length - 1;
		
		long[] delays = new long[lastIndex - firstIndex + 1];
		for(int i=firstIndex; i<=lastIndex; i++)
			delays[i] = checkTimes[i];
		
		return delays;
	}
	
	public void resetQueueStatistics() {
		checkTimeIndex = 0;
		isCheckTimeIndexRotated = false;
	}
	
	@Override
	public StringBuffer getMonitorReport(int detailLevel) {
		if (detailLevel < 0)
			return new StringBuffer();

		StringBuffer monitorReport = new StringBuffer();

		monitorReport.append(IOUtil.LFCR);
		monitorReport.append("\nMODULE : ").append(getMonitorTargetName()).append(IOUtil.LFCR);
		// Unbounded queues print the limit as -1, for example "in Q = 12 / -1".
		monitorReport.append("\tin Q = ").append(this.size()).append(" / ").append(getMaxCapacity()).append(IOUtil.LFCR);

		return monitorReport;
	}

	public void resetMonitorStatus() {
		return;
	}

}
