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

/**
 * Queue of pending APNs notifications, bounded only when maxCapacity is above zero.
 */
public class ApnsNotifiableQueueService extends ServiceBase implements Monitorable{
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	LinkedBlockingDeque<Object> queue;
	
	int queueState=0;
	
	//queue open
	public static final int QUEUE_OPEN=0;
	//queue block
	public static final int QUEUE_BLOCK=1;
	private static final long serialVersionUID = -6665800291379301754L;
		
	@Override
	public void createService() throws Exception {
	}
	
	@Override
	public void startService() throws Exception {
		
		// Both 0 and -1 give an unbounded queue. With 0, put still drops every message because
		// size() >= 0 always holds.
		if (maxCapacity > 0) {
			queue = new LinkedBlockingDeque<Object>(maxCapacity);
		}
		else {
			queue = new LinkedBlockingDeque<Object>();
		}
		
		queueState=QUEUE_OPEN;
	}
	
	@Override
	public void stopService() throws Exception {
	}
	
	@Override
	public void destroyService() throws Exception {
		
		queue.clear();
		queue = null;
	}
	
	/**
	 * Returns the remaining capacity in the queue.
	 * @return remaining capacity in the queue, 0 if the queue is not open
	 */
	public int remainingCapacity() {
		int remain = 0;
		
		// queueState gates only offer and remainingCapacity. put, putFirst and take ignore it.
		if (queueState == QUEUE_OPEN) {
			remain = queue.remainingCapacity();
		}

		return remain;
	}
	
	/**
	 * Moves all available elements from the queue into the given list.
	 * 
	 * @param msgList
	 */
	public void drainTo(List msgList){
		queue.drainTo(msgList);
	}


	public void drainTo(List msgList, int maxElements) {

		queue.drainTo(msgList, maxElements);
	}
	/**
	 * Inserts the message specified object into the queue. 
	 * @param message (NotificationMessage)
	 * @return overflow or queue not open: false, otherwise true
	 */
	public boolean offer(Object message) {
		
		boolean bool = false;
		
		if (queueState == QUEUE_OPEN) {
			bool = queue.offer(message);
		}
		
		return bool;
	}

	/**
	 * Inserts the message specified object into the queue.
	 * The message is dropped when the queue is full.
	 * @param message (NotificationMessage)
	 */
	public void put (Object message) {
		// Timing starts before the capacity check, so dropped messages have also been started.
		if(message instanceof TimeCheckable) {
			((TimeCheckable)message).startTimeCheck();
		}
			
		// Drops instead of blocking when full. The check and the put are not atomic, so a
		// concurrent producer can still block in put on a bounded queue.
		if (maxCapacity >= 0) {
			if (queue.size() >= maxCapacity) {
				logger.info("queue is full. message dropped. queue max capacity is "+maxCapacity);
				return;
			}
		}
		
		
		try {
			
			queue.put(message);

		} catch (InterruptedException e) {
			// On interrupt the message is not queued; it only appears in the log.
			logger.error("",e);
			logger.error("message="+message);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * @return head of the queue without removing it, or null if empty
	*/
	
	public Object peek() {
		
		return queue.peek();
	}
	
	public void putFirst(Object ob) {

		try {
			// Skips both the capacity check and queueState, and blocks while a bounded queue is
			// full.
			queue.putFirst(ob);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			logger.error("",e);
			logger.error("obejct="+ob);
		}
	}

	/**
	 * @return message in the queue in FIFO order
	 * @throws InterruptedException
	 */
	public Object take() throws InterruptedException {

		// Blocks until a message is available.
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

	/**
	 * Read once when each instance is built; changing it later does not resize an existing
	 * checkTimes.
	 */
	public static int MAX_CHECK_TIME_COUNT = 10000;
	
	private int checkTimeIndex = 0;
	
	private boolean isCheckTimeIndexRotated = false;
	
	//Inqueue max capacity 
	private int maxCapacity =-1;
	
	
	/**
	 * 
	 * @param maxCapacity
	 * -1: no limit (inmemory max capacity)
	 * 0~: setting value
	 */
	public void setMaxCapacity(int maxCapacity) {
		this.maxCapacity=maxCapacity;
	}
	public int getMaxCapacity() {
		return maxCapacity;
	}

	
	
	long[] checkTimes = new long[MAX_CHECK_TIME_COUNT];
		
	private final int MONITOR_REPORT_ORDER = 70;
	
	private String monitorTargetName = "Apns Notification Message Queue";
	
	
	/**
	 * Monitorer 서비스를 접수합니다.
	 * 
	 * @param monitor
	 *            Monitorer 서비스
	 */
	public void acceptMonitorer(final Monitor monitor) {
		monitor.registerMonitorable(this);
	}
	
	/**
	 * 모니터용 타깃 이름을 설정합니다.
	 * 
	 * @param name
	 *            모니터용 타깃 이름
	 */
	public void setMonitorTargetName(final String name) {
		monitorTargetName = name;
	}
	
	/**
	 * 모니터용 타깃 이름을 취득합니다.
	 * 
	 * @return 모니터용 타깃 이름
	 */
	public String getMonitorTargetName() {
		return monitorTargetName;
	}
	
	/**
	 * 모니터 리포트 출력 순서를 취득합니다.
	 * 
	 * @return 모니터 리포트 출력 순서
	 */
	public int getMonitorReportOrder() {
		return MONITOR_REPORT_ORDER;
	}
	
	
	/**
	 * Copies checkTimes up to the write index: with index 3 and no rotation that is entries 0 to
	 * 2; once rotated, all MAX_CHECK_TIME_COUNT entries.
	 */
	public long[] getDelays() {
		int lastIndex = checkTimeIndex - 1;
		if (isCheckTimeIndexRotated) {
			lastIndex = checkTimes.length-1;
		}
		long[] delays = new long[lastIndex + 1];
		for (int i = 0; i <= lastIndex; i++) {
			delays[i] = checkTimes[i];
		}
		return delays;
	}
	
	public void resetQueueStatistics() {
		checkTimeIndex = 0;
		isCheckTimeIndexRotated = false;
	}
	

	/**
	 * 모니터 리포트 문자열을 생성하여 반환합니다.
	 * 
	 * @param detailLevel
	 *            모니터 레벨
	 * @return 모니터 리포트 문자열
	 * @see Monitor
	 */
	public StringBuffer getMonitorReport(final int detailLevel) {
		// A negative level yields an empty report.
		if (detailLevel < 0) {
			return new StringBuffer();
		}
		final StringBuffer monitorReport = new StringBuffer();
		
		monitorReport.append("\nMODULE : ").append(getMonitorTargetName()).append(IOUtil.LFCR);
		// An unbounded queue reports its capacity as -1, e.g. "in Q = 12 / -1".
		monitorReport.append("\tin Q = ").append(size()).append(" / ").append(getMaxCapacity()).append(IOUtil.LFCR);
		
		
		return monitorReport;
	}
	
	public void resetMonitorStatus() {
	}
	
}
