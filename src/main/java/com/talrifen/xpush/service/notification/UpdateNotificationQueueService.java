/*
 * Queues objects in a LinkedBlockingDeque whose lifetime runs from startService to destroyService.
 * Between those calls producers use offer, which a QUEUE_BLOCK state refuses, put, which is
 * time-checked and dropped when full, or putFirst, which is unchecked; consumers take or drain.
 * Its monitor report names it "Notification Result Update Queue" and, unlike
 * NotificationQueueService, starts without a leading line break.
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

public class UpdateNotificationQueueService extends ServiceBase implements Monitorable {
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Created by startService and nulled by destroyService; every queue method dereferences it
	 * directly.
	 */
	LinkedBlockingDeque <Object> queue = null; 

	/**
	 * Gates only offer and remainingCapacity; the other queue methods act regardless of it.
	 */
	int queueState = QUEUE_OPEN;
	public static final int QUEUE_OPEN = 0;
	public static final int QUEUE_BLOCK = 1;

	
	private static final long serialVersionUID = -15463311110024122L;

	public UpdateNotificationQueueService() {
		super();
	}

	public void createService() throws Exception {
	}

	public void startService() throws Exception {
		
		// A capacity of zero or below builds an unbounded deque.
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
		// Reports zero while blocked even when the deque has room.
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
		// Stamped before the capacity test, so a dropped message still has its time check started.
		if (message instanceof TimeCheckable)
			((TimeCheckable) message).startTimeCheck();
		
		// With the default -1 nothing is dropped; with 50 set and 50 queued the message is logged
		// and discarded; with 0 every message is discarded.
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
			// Head insertion that ignores the queue state and maxCapacity, so the next take
			// returns it.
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
	 * Read at startService to size the deque and on every put for the drop test, so set it before
	 * starting.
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
	private String monitorTargetName = "Notification Result Update Queue";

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
	 * Returns checkTimes[0..checkTimeIndex-1], or the full array once rotated; an index of 0 that
	 * is not rotated yields an empty array.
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

		monitorReport.append("\nMODULE : ").append(getMonitorTargetName()).append(IOUtil.LFCR);
		// An unbounded queue shows its limit as -1, for example "in Q = 3 / -1".
		monitorReport.append("\tin Q = ").append(this.size()).append(" / ").append(getMaxCapacity()).append(IOUtil.LFCR);

		return monitorReport;
	}

	public void resetMonitorStatus() {
		return;
	}

}
