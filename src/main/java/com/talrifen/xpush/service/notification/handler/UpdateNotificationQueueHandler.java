package com.talrifen.xpush.service.notification.handler;

import com.talrifen.xpush.service.notification.NotificationBuilderService;
import com.talrifen.xpush.service.notification.NotificationHistoryManager;
import com.talrifen.xpush.service.notification.UpdateNotificationQueueService;

import java.util.ArrayList;
import java.util.List;

import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;

/**
 *  이 클래스는 업데이트 대기중인 메시지에 대한 batchAtOnce 처리 방식
 *  이 클래스는 업데이트 대기중인 메시지에 대한  최대 갯수를 지정할 수 있다.
 *<pre>
   Attribute
		* processingAtOnceCount - 한 번에 처리할 메시지의 최대 갯수를 지정
		
		* batchAtOnceCount - jdbc batch 수행시의 최대 갯수 지정
		 	
		* updateQueue - batchAtOnce 처리를 위한 큐

</pre>
 */
public class UpdateNotificationQueueHandler implements DaemonRunnable{
	/** 한 번에 처리할 메시지 최대 수 **/
	private int processingAtOnceCount;
	
	/** jdbc batch 수행시의 최대 갯수 지정	 */
	private int batchAtOnceCount;
	
	/** 업데이트 되어야 할 메시지 queue */
	private UpdateNotificationQueueService updateQueue;
	
	/** 노티피케이션빌더 서비스 */
	private NotificationBuilderService notificationBuilderService;
	
	/** 노피피케이션 히스토리 매니저 */
	private NotificationHistoryManager notificationHistoryManager;
	
	/**
	 * ami 데몬 start 시 발생하는 이벤트 핸들러
	 */
	public boolean onStart() {
		// Returning false stops the daemon from starting while no update queue is configured.
		if( updateQueue == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * ami 데몬 stop 시 발생하는 이벤트 핸들러
	 */
	public boolean onStop() {
		return true;
	}
	
	/**
	 * ami 데몬 suspend 시 발생하는 이벤트 핸들러
	 */
	public boolean onSuspend() {
		return true;
	}
	/**
	 * ami 데몬 suspend 해제 시 발생하는 이벤트 핸들러
	 */
	public boolean onResume() {
		return true;
	}
	
	/**
	 * DaemonRunnable provide(DaemonControl) 인터페이스 구현<br>
	 * 이 메소드는 데몬에서 작업을 진행할 대상에 대해서 정의한다.<br>
	 * 여기서 대상이란 업데이트되어야할 노티피케이션 객체를 의미한다.<br> 
	 *  
	 * @param ctrl 
	 *              DaemonControl 
	 * @return updateList 
	 *              새로운 List 객체로 내부의 Queue에서 take 해온 메시지 업데이트 대상들
	 * @exception Throwable 
	 */
	public Object provide(DaemonControl ctrl) throws Throwable {
		Object msg = null;
		msg = updateQueue.take();
		
		// A null from take leaves nothing to process, and consume ignores the null result.
		if(msg != null) {
			List<Object> updateList = new ArrayList<Object>();
			updateList.add(msg);
			
			// A batch is the taken message plus up to processingAtOnceCount more, so it can hold
			// processingAtOnceCount + 1 entries. For example, with a count of 100 and 250 messages
			// waiting after take, the list gets 101.
			this.provideRemain(updateQueue, updateList, processingAtOnceCount);
			return updateList;
		} else {
			return null;
		}
	}
	
	/**
	 * 데몬 프로세스가 한번에 처리하는 메시지의 갯수만큼 내부의 queue를 분리
	 * @param updateQueue
	 * 				UpdateNotificationQueueService 객체
	 * @param updateList
	 * 				List 객체
	 * @param onceUnit
	 * 				한번에 가져올 최대 갯수
	 * 
	 */
	public void provideRemain(UpdateNotificationQueueService updateQueue, List<Object> updateList, int onceUnit){
		// The size is read once, before draining. Messages that arrive in the meantime wait for
		// the next provide call.
		int currentCount = updateQueue.size();
		
		if(currentCount > 0) {
			// Below the limit the whole queue is drained; at or above it, exactly onceUnit
			// messages are. processingAtOnceCount is 0 when never set, which always takes the
			// second branch with a limit of 0.
			if (currentCount < onceUnit) {
				updateQueue.drainTo(updateList);
			} else if (currentCount >= onceUnit){
				updateQueue.drainTo(updateList, onceUnit);
			}
		}
	}
	
	/** 
	 * provide() 에서 반환된 객체를 소비하는 메소드(서비스 실행 명령)
	 * @param paramObj. provide()에서 반환된 업데이트 대상 목록
	 * @param ctrl
	 */
	public void consume(Object paramObj, DaemonControl ctrl) throws Throwable {
		if(paramObj == null){
			return;
		}
		// The cast holds because provide only ever returns an ArrayList. batchAtOnceCount sets how
		// many rows go into each JDBC batch.
		ArrayList msgList = (ArrayList)paramObj;
		notificationHistoryManager.updateHistory(msgList, batchAtOnceCount);
	}
	/**
	 * ami 데몬 garbage 이벤트 발생시 처리하기 위한 이벤트 핸들러
	 */
	public void garbage() {

	}
	
	/**
	 * 
	 * @return 한번에 처리할 메시지의 최대 갯수
	 */
	public int getProcessingAtOnceCount() {
		return processingAtOnceCount;
	}
	/**
	 * 한번에 처리할 메시지의 갯수를 설정하기 위한 setter 메소드
	 * @param processingAtOnceCount
	 */
	public void setProcessingAtOnceCount(int processingAtOnceCount) {
		this.processingAtOnceCount = processingAtOnceCount;
	}
	
	/**
	 * 데이터베이스 batch 수행시 일정 건수를 나누기 가능
	 * @return 데이터베이스 batch 수행 시 일정 건수
	 */
	public int getBatchAtOnceCount() {
		return batchAtOnceCount;
	}
	
	/**
	 * 데이터베이스 batch 수행 시 일정건수 설정
	 * @param batchAtOnceCount
	 */
	public void setBatchAtOnceCount(int batchAtOnceCount) {
		this.batchAtOnceCount = batchAtOnceCount;
	}
	
	/**
	 *  UpdateNotificationQueueService 객체 조회
	 */
	public UpdateNotificationQueueService getUpdateQueue() {
		return updateQueue;
	}
	
	/**
	 * 업데이트 queue 설정
	 * @param updateQueue
	 */
	public void setUpdateQueue(UpdateNotificationQueueService updateQueue) {
		this.updateQueue = updateQueue;
	}
	
	public NotificationBuilderService getNotificationBuilderService() {
		return notificationBuilderService;
	}
	
	/**
	 * NotificationBuilderService 객체 설정
	 * @param notificationBuilderService
	 */
	public void setNotificationBuilderService(NotificationBuilderService notificationBuilderService) {
		this.notificationBuilderService = notificationBuilderService;
	}
	
	public NotificationHistoryManager getNotificationHistoryManager() {
		return notificationHistoryManager;
	}
	
	/**
	 * @param notificationHistoryManager
	 */
	public void setNotificationHistoryManager(
			NotificationHistoryManager notificationHistoryManager) {
		this.notificationHistoryManager = notificationHistoryManager;
	}
}
