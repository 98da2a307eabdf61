/*
 * Holds pending FCM messages in a deque under the service lifecycle, with an open/block state and
 * a monitor report. startService builds the deque, bounded when maxCapacity is positive, and must
 * run before any queue call; destroyService clears it and drops the reference. Producers add with
 * put, offer or putFirst, and the notifier daemons in this package block on take. Only offer and
 * remainingCapacity consult queueState; the other methods act on the deque directly.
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

public class GcmNotifiableQueueService extends ServiceBase implements Monitorable {

	private Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Null until startService runs and again after destroyService.
	 */
	LinkedBlockingDeque<Object> queue;
	int queueState = QUEUE_OPEN;
	public static final int QUEUE_OPEN = 0;
	public static final int QUEUE_BLOCK = 1;
	
	public GcmNotifiableQueueService() {
		super();
	}

	public void createService() throws Exception {
	}
	
	public void startService() throws Exception{	
		// The default maxCapacity of -1, or 0, gives an unbounded deque; any positive value caps
		// it.
		if(maxCapacity > 0) {
			queue = new LinkedBlockingDeque<Object>(maxCapacity);
		} else {
			queue = new LinkedBlockingDeque<Object>();
		}
		queueState = QUEUE_OPEN;
	}
	
	public void stopService() throws Exception {

	}
	
	public void destroyService() throws Exception {
		queue.clear();
		queue = null;
	}
	
	/**
	 * Reports 0 while blocked, so callers checking room see the queue as full.
	 */
	public int remainingCapacity( ) {
		int remain = 0;
		if(queueState == QUEUE_OPEN) {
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

	/**
	 * Returns false without enqueueing when blocked or when a bounded deque is full; it never
	 * waits.
	 */
	public boolean offer(Object message) {
		boolean bool = false;
		if(queueState == QUEUE_OPEN) {
			bool = queue.offer(message);
		}
		return bool;
	}
	
	/**
	 * The time check starts before the capacity test, so it runs even for a message that is then
	 * dropped.
	 */
	public void put(Object message) {
		if (message instanceof TimeCheckable) {
			((TimeCheckable)message).startTimeCheck();
		}
		
		// A positive cap drops and logs the message rather than blocking once size reaches it;
		// with -1 the test is skipped and put goes straight to the deque.
		if (maxCapacity >=0 && queue.size()>= maxCapacity) {
			logger.info("queue is full. message dropped. queue max capacity is "+ maxCapacity);
			
		} else {
			try {
				queue.put(message);
			} catch (InterruptedException e) {
				logger.error("",e);
				logger.error("message="+message);
				// The message is not queued; restoring the interrupt flag lets the calling thread
				// still see the interruption.
				Thread.currentThread().interrupt();
				
			}
		}
	}
	
	public Object peek() {
		return queue.peek();
	}
	
	/**
	 * Inserts at the head so this item is taken next; neither queueState nor maxCapacity is
	 * checked here.
	 */
	public void putFirst(Object ob){
		try {
			queue.putFirst(ob);
		} catch (InterruptedException e) {
			logger.error("",e);
			logger.error("obejct="+ob);
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Blocks until an element is available; interruption surfaces as InterruptedException to the
	 * caller.
	 */
	public Object take() throws InterruptedException  {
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


	private static final long serialVersionUID = -6665800291379301754L;

	public static int MAX_CHECK_TIME_COUNT = 10000;
	
	/**
	 * Next write position in checkTimes; with isCheckTimeIndexRotated it decides how much of the
	 * array getDelays returns.
	 */
	private int checkTimeIndex  = 0;
	private boolean isCheckTimeIndexRotated = false;
	private int maxCapacity = -1;

	long [] checkTimes = new long [MAX_CHECK_TIME_COUNT];


	public void setMaxCapacity(int maxCapacity) {
		this.maxCapacity = maxCapacity;
	}
	
	public int getMaxCapacity() {
		return this.maxCapacity;
	}
	
	/**
	 * Position of this queue's section among monitored components.
	 */
	private final int MONITOR_REPORT_ORDER = 80;
	
	private String monitorTargetName = "FCM Notification Message Queue";
	
	@Override
	public void acceptMonitorer(Monitor monitor) {
		monitor.registerMonitorable(this);

	}

	@Override
	public void setMonitorTargetName(String targetName) {
		this.monitorTargetName = targetName;
	}

	@Override
	public String getMonitorTargetName() {
		return this.monitorTargetName;
	}

	
	@Override
	public int getMonitorReportOrder() {
		return MONITOR_REPORT_ORDER;
	}
	
	/**
	 * Copies recorded check times: unrotated with checkTimeIndex 3 gives entries 0 to 2; once
	 * rotated, all MAX_CHECK_TIME_COUNT entries are returned.
	 */
	public long[] getDelays() {
		int lastIndex = checkTimeIndex - 1;
		if (isCheckTimeIndexRotated) {
			lastIndex = checkTimes.length - 1;
		}

		long [] delays = new long[lastIndex + 1];
		for (int i = 0; i <= lastIndex; i ++) {
			delays[i] = checkTimes[i];
			
		}
		return delays;
	}

	/**
	 * Only resets the index and rotation flag; old values stay in checkTimes but are no longer
	 * returned.
	 */
	public void resetQueueStatistics() {
		checkTimeIndex = 0;
		isCheckTimeIndexRotated = false;
	}

	@Override
	public void resetMonitorStatus() {
		
	}
	
	/**
	 * A negative detail level yields an empty report; otherwise one module line plus "in Q = size
	 * / max", where max -1 shows an unbounded queue.
	 */
	public StringBuffer getMonitorReport(int detailLevel) {
		if (detailLevel < 0) {
			return new StringBuffer();   
		}

		
		StringBuffer monitorReport = new StringBuffer();
		monitorReport.append("\nMODULE : ").append(getMonitorTargetName()).append(IOUtil.LFCR);

		monitorReport.append("\tin Q = ").append(size()).append(" / ").append(getMaxCapacity()).append(IOUtil.LFCR);


		return monitorReport;
		
	}
}
