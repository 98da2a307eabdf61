/*
 * Blocking FIFO message queue run as a Nimbus service that also reports to a Monitor. push
 * enforces an optional capacity, starts a timer on TimeCheckable messages and counts pushes. get
 * blocks for the next message, stops its timer and records the elapsed time in a ring of
 * MAX_CHECK_TIME_COUNT slots, which getDelays copies out. startService must run before push, get
 * or any size call, since it creates the queue.
 */
package com.talrifen.xpush.fw.service.queue;

import com.talrifen.xpush.fw.io.IOUtil;
import com.talrifen.xpush.fw.service.monitor.Monitor;
import com.talrifen.xpush.fw.service.monitor.Monitorable;
import com.talrifen.xpush.fw.service.monitor.TimeCheckable;

import java.util.concurrent.LinkedBlockingQueue;

import jp.ossc.nimbus.core.ServiceBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 기본 Queue Class
 */
public class MonitorablePushMessageQueueService extends ServiceBase implements Monitorable {
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Size of the delay ring. Changing it after an instance is built does not resize that
	 * instance's array.
	 */
	public static int MAX_CHECK_TIME_COUNT = 10000;
	
	public LinkedBlockingQueue queue = null;	
	
	/**
	 * A negative value means no limit. Set it before startService, which sizes the queue from it.
	 */
	public int maxCapacity   = -1;
	private int checkTimeIndex = 0;
	private boolean isCheckTimeIndexRotated = false;
	long[] checkTimes = new long[MAX_CHECK_TIME_COUNT];
	
	/**
	 * Counts pushes that passed the capacity check, whatever offer returns; resetMonitorStatus
	 * sets it back to zero.
	 */
	public long count = 0;
	
	public void setMaxCapacity(int maxCapacity){
		this.maxCapacity = maxCapacity;
	}
	
	public int getMaxCapacity(){
		return this.maxCapacity;
	}
	
	public boolean push(Object message){ 
		
		boolean isOffered;
		
		// With maxCapacity 0, every message is dropped here, even though startService builds an
		// unbounded queue for that value.
		if(maxCapacity >= 0 && queue.size() >= maxCapacity){
			this.logger.info("queue is full. message dropped. queue max capacity is " + maxCapacity);
			
			return false;
		}
		
		if(message instanceof TimeCheckable){			
			((TimeCheckable)message).startTimeCheck();
		}

		isOffered = queue.offer(message);
		
		// Wraps the counter: at Long.MAX_VALUE it restarts at 0 and is then incremented to 1.
		if(count == Long.MAX_VALUE || count < 0){
			count = 0;
		}
		
		count++;
		
		return isOffered; 
	}
	
	public Object get(){ 
		Object object = this.pull(); 
		
		if(object instanceof TimeCheckable){
			((TimeCheckable)object).finishTimeCheck();
			// Ring write. After slot 9999 the index returns to 0, and the rotated flag marks every
			// slot as filled.
			checkTimes[checkTimeIndex] = ((TimeCheckable)object).getCheckedTime();
			checkTimeIndex++;
			if(checkTimeIndex >= MAX_CHECK_TIME_COUNT){
				checkTimeIndex = 0;
				isCheckTimeIndexRotated = true;
			}
		}
		
		return object; 
	}
	
	public Object pull(){ 
		
		try {
			// Blocks until a message arrives. An interrupt ends the wait and null is returned,
			// which get passes on without recording a delay.
			Object message = queue.take();
			
			return message;
			
		} catch (InterruptedException e) {}
		
		return null;
	}
	
	public void remove(){ 
		// Removes the head without blocking; does nothing on an empty queue.
		queue.poll(); 
	}
	
	public int getSize(){ 
		return queue.size(); 
	}

	public void setClear(){ 
		queue.clear(); 
	}
	
	public long getCount(){ 
		return count; 
	}
	
	public void createService() throws Exception {}
	
	public void startService() throws Exception {
		if(maxCapacity > 0){
			this.queue = new LinkedBlockingQueue(maxCapacity);
		}
		else
		{
			this.queue = new LinkedBlockingQueue();	
		}
	}
	
	public void stopService() throws Exception {}
	
	public void destroyService() {}
	 
	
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
	
	public int getCheckTimeIndex(){
		return checkTimeIndex;
	}
	
	public boolean getIsCheckTimeIndexRotated(){
		return isCheckTimeIndexRotated;
	}
	
	public long[] getDelays(){
				
		int lastIndex = checkTimeIndex;
		
		// Once rotated, the whole ring is returned in slot order, so older and newer delays are
		// mixed. Otherwise only the filled prefix is returned; for example, three gets give an
		// array of three. Returns null when nothing has been recorded.
		if(isCheckTimeIndexRotated){
			lastIndex = checkTimes.length - 1;
		}else{
			if(lastIndex == 0){
				return null;
			}
			lastIndex = checkTimeIndex - 1;
		}
		
		long[] delays = new long[lastIndex + 1];
		
		for(int i=0; i<=lastIndex; i++){
			delays[i] = checkTimes[i];
		}
		
		return delays;
	}
	
	/**
	 * Only the index and flag are reset. Old values stay in the array but fall outside what
	 * getDelays returns.
	 */
	public void resetQueueStatistics(){
		checkTimeIndex = 0;
		isCheckTimeIndexRotated = false;
	}
	
	public int getCountInQueue() {
		return getSize();
	}
	
	
	/**
	 * レポートの取得
	 */
	public StringBuffer getMonitorReport(int level) {
		// A negative level yields an empty report; any other level lists the target name and push
		// count, each line ended by IOUtil.LFCR.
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
		count = 0L;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// Monitorable ADD END
	//////////////////////////////////////////////////////////////////////////////////////////////
}
