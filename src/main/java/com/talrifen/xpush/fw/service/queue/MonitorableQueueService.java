/*
 * Nimbus DefaultQueueService subclass that adds a capacity limit, per-message wait timing and
 * Monitor reporting. push starts the timer on TimeCheckable messages, then checks capacity before
 * handing the message to the superclass. Each element returned through the overridden
 * getQueueElement hook has its timer stopped, and the elapsed time goes into a ring of
 * MAX_CHECK_TIME_COUNT slots read by getDelays. It uses the superclass's queueElements and count
 * fields directly.
 */
package com.talrifen.xpush.fw.service.queue;

import com.talrifen.xpush.fw.io.IOUtil;
import com.talrifen.xpush.fw.service.monitor.Monitor;
import com.talrifen.xpush.fw.service.monitor.Monitorable;
import com.talrifen.xpush.fw.service.monitor.TimeCheckable;

import jp.ossc.nimbus.service.queue.DefaultQueueService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 기본 Queue Class
 */
public class MonitorableQueueService extends DefaultQueueService implements Monitorable
{
	public static int MAX_CHECK_TIME_COUNT = 10000;

	private int checkTimeIndex = 0;
	private boolean isCheckTimeIndexRotated = false;
	
	/**
	 * A negative value means no limit; 0 makes push drop every message.
	 */
	private int maxCapacity   = -1;  

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	long[] checkTimes = new long[MAX_CHECK_TIME_COUNT];
	
	public void setMaxCapacity(int maxCapacity) {
		this.maxCapacity = maxCapacity;
	}

	public int getMaxCapacity() {
		return this.maxCapacity;
	}
	
	@Override
	public void push(Object o) {

		// The timer starts before the capacity check, so dropped messages have their timer started
		// too.
		if (o instanceof TimeCheckable) {			
			((TimeCheckable) o).startTimeCheck();
		}
		
		// Dropped messages are only logged. push returns void, so callers are not told.
		if (maxCapacity >= 0 && this.queueElements.size() >= maxCapacity) { 
			this.logger.info("queue is full. message dropped. queue max capacity is " + maxCapacity); 

			return ;
		}
			
		super.push(o);
				
	}
	
	@Override
	protected Object getQueueElement(final long timeout, final boolean flag) {
		// timeout and flag are passed through unchanged. A null result records nothing.
		Object object =super.getQueueElement(timeout, flag);
		
		if(object instanceof TimeCheckable){
			((TimeCheckable)object).finishTimeCheck();
			// After slot 9999 the index wraps to 0, and the flag marks the ring as full.
			checkTimes[checkTimeIndex] = ((TimeCheckable)object).getCheckedTime();
			checkTimeIndex++;
			if(checkTimeIndex >= MAX_CHECK_TIME_COUNT){
				checkTimeIndex = 0;
				isCheckTimeIndexRotated = true;
			}
		}
		
		return object;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// Monitorable ADD START
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	private final int MONITOR_REPORT_ORDER = 30;
	/** モニタ対象名 */
	private String monitorTargetName;
	
	/**
	 * Monitorのaccept
	 */
	public void acceptMonitorer(Monitor monitor) {
		monitor.registerMonitorable(this);
	}
	
	/**
	 * モニタ対象名の設定
	 */
	public void setMonitorTargetName(String name) {
		this.monitorTargetName = name;
	}
	
	/**
	 * モニタ対象名の取得
	 */
	public String getMonitorTargetName() {
		return monitorTargetName;
	}
	
	/**
	 * レポート順の取得
	 */
	public int getMonitorReportOrder() {
		return MONITOR_REPORT_ORDER;
	}
	
	public long[] getDelays(){
		// With no records and no wrap, lastIndex is -1 and an empty array is returned, not null.
		// Once wrapped, the whole ring is returned in slot order.
		int lastIndex = checkTimeIndex - 1;
		
		if(isCheckTimeIndexRotated){
			lastIndex = checkTimes.length - 1;
		}
		
		long[] delays = new long[lastIndex + 1];
		
		for(int i=0; i<=lastIndex; i++){
			delays[i] = checkTimes[i];
		}
		
		return delays;
	}
	
	/**
	 * Old values stay in the array and remain hidden until the ring fills again.
	 */
	public void resetQueueStatistics(){
		checkTimeIndex = 0;
		isCheckTimeIndexRotated = false;
	}
	
	/**
	 * キュー内の件数の取得
	 */
	public int getCountInQueue() {
		return this.queueElements.size();
	} 
	
	/**
	 * レポートの取得
	 */
	public StringBuffer getMonitorReport(int level) {
		// A negative level yields an empty report.
		if (level < 0){
			return new StringBuffer();
		}
		
		StringBuffer monitorReport = new StringBuffer();
		monitorReport.append("MODULE : ").append(getMonitorTargetName()).append(IOUtil.LFCR);		
		monitorReport.append("\tPush Count = ").append(getCount()).append(IOUtil.LFCR);
	
		return monitorReport;
	}
	
	/**
	 * レポートのプッシュカウントを０にリセットする
	 */
	public void resetMonitorStatus() {
		// Clears the inherited counter that getMonitorReport prints.
		count = 0;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// Monitorable ADD END
	//////////////////////////////////////////////////////////////////////////////////////////////
}
