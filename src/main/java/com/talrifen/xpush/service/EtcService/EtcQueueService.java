/*
 * Nimbus service wrapping a deque of notification-failure messages, with an open or blocked state
 * and monitoring hooks. startService creates the deque, bounded when maxCapacity is positive, and
 * opens it. destroyService clears and drops it, so the queue methods work only between those two
 * calls. offer is the only path that checks the state and counts failed devices; put, putFirst,
 * take, peek and the drain methods go straight to the deque. Monitor reports show queue size
 * against maxCapacity, and resetMonitorStatus clears the fail counters.
 */
package com.talrifen.xpush.service.EtcService;

import com.talrifen.xpush.fw.io.IOUtil;
import com.talrifen.xpush.fw.service.monitor.Monitor;
import com.talrifen.xpush.fw.service.monitor.Monitorable;
import com.talrifen.xpush.service.notification.type.NotificationFailMessage;
import com.talrifen.xpush.service.repository.util.LinkedBlockingDeque;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import jp.ossc.nimbus.core.ServiceBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EtcQueueService extends ServiceBase implements Monitorable{

	private static final long serialVersionUID = -3294724619686557262L;

	private Logger logger = LoggerFactory.getLogger( this.getClass() );
	
	LinkedBlockingDeque<Object> queue;
	
	/**
	 * Any value of 0 or below makes startService use the deque's no-argument constructor instead
	 * of passing a capacity.
	 */
	int maxCapacity = -1;
	
	int queueState = QUEUE_OPEN;
	public static final int QUEUE_OPEN = 0;
	public static final int QUEUE_BLOCK = 1;

	boolean isRequestOnlyStateZero = true;
	int responseHandlerBatchAtOnceCount = 100;

	/**
	 * Running total of failed devices across offered messages. offer resets it to 0 on overflow
	 * and sets failCountOverflow.
	 */
	AtomicLong failCount = new AtomicLong(0);
	boolean failCountOverflow = false;

	@Override
	public void createService() throws Exception { }

	@Override
	public void startService() throws Exception {
		if(maxCapacity > 0){
			queue = new LinkedBlockingDeque<Object>(maxCapacity);
		}else{
			queue = new LinkedBlockingDeque<Object>();
		}

		queueState =QUEUE_OPEN;			
	}

	@Override
	public void stopService() throws Exception
	{
		
	}

	@Override
	public void destroyService() throws Exception
	{
		queue.clear();
		queue = null;
	}

	
	public int getMaxCapacity()
	{
		return maxCapacity;
	}

	public void setMaxCapacity( int maxCapacity )
	{
		this.maxCapacity = maxCapacity;
	}


	public int remainingCapacity() {
		int remain =0;
		// A blocked queue reports 0 remaining, so callers that size their work by this value see
		// it as full.
		if (queueState == QUEUE_OPEN) {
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
		boolean  offered = false;
		// When the state is QUEUE_BLOCK, the message is neither counted nor queued and offer
		// returns false.
		if (queueState == QUEUE_OPEN) {
			// Each offer adds the number of failed devices in the message, so anything other than
			// a NotificationFailMessage throws ClassCastException before it is queued. Example:
			// messages with 3 and 5 failed devices leave failCount at 8.
			failCount.addAndGet(((NotificationFailMessage)message).getFailDeviceInfo().size());
			// The counter is reset and the overflow flag set when the sum wraps negative or lands
			// exactly on Long.MAX_VALUE.
			if( failCount.get()<0 || failCount.get() == Long.MAX_VALUE )
			{
				failCount.set(0);
				failCountOverflow = true;
			}	
			offered = queue.offer(message) ;					
		}
		
		return offered;
	}

	public void put(Object message) {
		try {
			queue.put(message);
		} catch (InterruptedException e) {
			logger.error("",e);
			logger.error("message="+message);
			// Restores the interrupt flag, so the calling thread still sees the interruption after
			// the unqueued message is logged.
			Thread.currentThread().interrupt();
		}
	}

	public Object peek() {
		return queue.peek();
	}

	public void putFirst(Object ob) {
		try {
			queue.putFirst(ob);
		} catch (InterruptedException e) {
			logger.error("",e);
			logger.error("obejct="+ob);
			Thread.currentThread().interrupt();
		}
		
	}


	 public Object take () throws InterruptedException{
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
	//////////////////////////////////////////////////////////////////
	//                      Monitoring Functions
	/////////////////////////////////////////////////////////////////

	@Override
	public void acceptMonitorer( Monitor monitor )
	{
		monitor.registerMonitorable( this );
		
	}
	
	/**
	 * Buffer of 10000 delay samples read by getDelays. checkTimeIndex and isCheckTimeIndexRotated
	 * mark how much of it is filled.
	 */
	public static int MAX_CHECK_TIME_COUNT = 10000;
	private int checkTimeIndex = 0;
	private boolean isCheckTimeIndexRotated = false;
	long checkTimes[] = new long[MAX_CHECK_TIME_COUNT];
	
	private final int MONITOR_REPORT_ORDER = 110;
	private String monitorTargetName = "Etc Message Queue";
	@Override
	public void setMonitorTargetName( String monitorTargetName )
	{
		this.monitorTargetName  = monitorTargetName;
	}

	@Override
	public String getMonitorTargetName()
	{
		return monitorTargetName;
	}

	@Override
	public int getMonitorReportOrder()
	{
		return MONITOR_REPORT_ORDER;
	}

	public long[] getDelays()
	{
		// caller callee simultaneously problem, but that's not great problem
		// assume that responseHandler run faster then caller
		// the last index is erased
		int lastIndex = checkTimeIndex -1;
		if (isCheckTimeIndexRotated)
			lastIndex = checkTimes.length -1;
		
		// Example: index 3 and not rotated gives lastIndex 2 and a copy of slots 0 to 2. Index 0
		// gives an empty array, and once rotated all 10000 slots are copied.
		long[] delays = new long[lastIndex +1];
		for (int i = 0; i <= lastIndex ; i++)
		{
			delays[i] = checkTimes[i];
		}

		return delays;
	}
	
	public void resetQueueStatistics()
	{
		// Only marks the samples as empty; the array itself is not cleared.
		checkTimeIndex =0;
		isCheckTimeIndexRotated =false;
		
	}

	@Override
	public StringBuffer getMonitorReport(int detailLevel ) {
		// Negative detail levels produce an empty report.
		if( detailLevel < 0 ) return new StringBuffer();
		
		StringBuffer monitorReport = new StringBuffer();
		monitorReport.append(IOUtil.LFCR);
		
		monitorReport.append("\nMODULE : ").append(getMonitorTargetName()).append(IOUtil.LFCR);
		// A queue created without a capacity shows here as "/ -1" by default.
		monitorReport.append("\tin Q = ").append(this.size()).append(" / ").append(this.getMaxCapacity()).append(IOUtil.LFCR);
		return monitorReport;
	}
	
	@Override
	public void resetMonitorStatus() {
		// Clears the fail count and overflow flag but not the delay samples, which
		// resetQueueStatistics handles.
		failCount.set(0);
		failCountOverflow = false;
	}

	
	public long getFailCount() {
		return failCount.get();
	}

	public boolean getFailCountOverflow() {
		return failCountOverflow;
	}
}
