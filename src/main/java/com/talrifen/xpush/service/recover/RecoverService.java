/*
 * Runs the push-message file-recovery service inside the Nimbus service lifecycle. On start it
 * builds a ScheduledRecover and a RecoverFile, makes sure the recover and recover-fail directories
 * exist, and passes the configured period, fail limit and the three looked-up queues to the
 * schedule. It then polls the recover directory for changes and starts recovery at once if files
 * are already waiting. startRecover and stopRecover are synchronized and share recoverState, so
 * the schedule is started at most once until it is stopped.
 */
package com.talrifen.xpush.service.recover;

import com.talrifen.xpush.service.repository.RepositoryQueueService;

import java.io.File;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;

import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecoverService extends ServiceBase {
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Default fail limit, passed to the schedule by setValue and replacing the schedule's own
	 * default of 1000; a file is moved aside once its count, after being raised by one, exceeds
	 * this value.
	 */
	private long recoverFailCount = 3;
	/**
	 * Left at 0 unless set; it becomes both the scheduler's fixed-rate period in milliseconds and
	 * the minimum file age, so it must be positive, because scheduleAtFixedRate rejects a
	 * non-positive period.
	 */
	private long recoverPeriod;
    private ServiceName insertMsgQueueServiceName = null;
    private RepositoryQueueService insertMsgQueueService = null;
    private ServiceName updateMsgQueueServiceName = null;
    private RepositoryQueueService updateMsgQueueService = null;
    private ServiceName selectMsgQueueServiceName = null;
    private RepositoryQueueService selectMsgQueueService = null;
    
    public final static int STATE_WAIT = 0;
    /** 실행중. */
    public final static int STATE_WORKING = 1;
    
    private int recoverState = STATE_WAIT;
    
    ScheduledRecover schedule;
    RecoverFile recoverFile;
    FileAlterationObserver observer;
    FileAlterationMonitor monitor;
    RecoverDirMonitorListener listener;
    
    /**
     * Polling interval in milliseconds for the directory monitor thread.
     */
    private Long FILE_OBSERVER_INTERVAL = 1000L;
    

    /**
     * コンストラクタ。
     */
    public RecoverService()
    {
    }
    
    @Override
	public void createService() throws Exception
	{
    	
    }
	
	@Override
	public void startService() throws Exception {
		// Fresh objects on every start, so a restart after destroyService, whose release shut the
		// old executor down, still gets a working scheduler.
		schedule = new ScheduledRecover();
		recoverFile = new RecoverFile();
		
		// Directory creation goes through getRecoverFile, so it must come after recoverFile is
		// built.
		checkRecoverDirectory();
		checkRecoverFailDirectory();
		
		// Values and queues are handed to the schedule before monitoring and checkStartRecover
		// begin, because startRecover reads insertMsgQueueService and ScheduledRecover copies the
		// period and fail count only at the moment it starts.
		setValue();
		refService();
		setReference();
		
		startMornitorRecoverDirectory();

		//recover file이 있으면  자동으로  Recover Start한다.
		checkStartRecover();
	}

	@Override
	public void stopService() throws Exception {
		// Stops the monitor before the schedule; stopRecover does nothing when the state is
		// already WAIT.
		stopMornitorRecoverDirectory();
		stopRecover();
	}
	
	@Override
	public void destroyService() throws Exception {
		release();
	}

	/**
	 * Each name that was never set leaves its queue null; with a null insert queue, startRecover
	 * returns without starting anything.
	 */
	private void refService() {
		if (insertMsgQueueServiceName != null)
			insertMsgQueueService = (RepositoryQueueService) ServiceManagerFactory.getServiceObject(insertMsgQueueServiceName);
		if (updateMsgQueueServiceName != null)
			updateMsgQueueService = (RepositoryQueueService) ServiceManagerFactory.getServiceObject(updateMsgQueueServiceName);
		if (selectMsgQueueServiceName != null)
			selectMsgQueueService = (RepositoryQueueService) ServiceManagerFactory.getServiceObject(selectMsgQueueServiceName);
	}
	
	private void setReference() {
		schedule.setInsertMsgQueueService(insertMsgQueueService);
		schedule.setSelectMsgQueueService(selectMsgQueueService);
		schedule.setUpdateMsgQueueService(updateMsgQueueService);
	}
	
	private void setValue() {
		schedule.setPeriod(recoverPeriod);
		schedule.setRecoverFailCount(recoverFailCount);
	}
	
	private void checkRecoverDirectory() {
		getRecoverFile().makeRecoverDirectory();
	}
	private void checkRecoverFailDirectory() {
		getRecoverFile().makeRecoverFailDirectory();
	}

	/**
	 * A null listing or an empty one leaves recovery idle; startRecover still applies its own
	 * state and queue checks.
	 */
	public void checkStartRecover() {
		File file[] = recoverFile.getListFilesFromRecoverDirectory();
		if(file != null && file.length > 0)
			startRecover();
	}
	
	/**
	 * recoverFile is cleared, so getRecoverFile returns null until the next startService builds a
	 * new one.
	 */
	public void release() {
		schedule.release();
		recoverFile.release();
		
		recoverFile = null;
	}

	public void startMornitorRecoverDirectory() {
		File recoverDir = recoverFile.getRecoverDirectory();
		
        //Observer : 디렉토리에 대한 모니터링을 수행
		observer = new FileAlterationObserver(recoverDir,recoverFile.getFilter());
 
        //특정 디렉토리 또는 파일에 대한 변경을 감지하는 Checker
		monitor = new FileAlterationMonitor(FILE_OBSERVER_INTERVAL);
 
        //Filter에서 걸린 파일을 어떻게 처리할지에 대해 구현됨
		listener = new RecoverDirMonitorListener(this);
 
        //옵저버에 리스너를 등록
		observer.addListener(listener);
 
        //옵저버를 모니터에 등록
		monitor.addObserver(observer);
 
        //모니터링 시작
        try {
			// A start failure is only printed, so startService carries on and files already
			// present can still start recovery through checkStartRecover.
			monitor.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void stopMornitorRecoverDirectory() {
		
		try {
			// The null checks let this run when monitoring never started or was already stopped.
			if(monitor != null) {
				monitor.stop();
				monitor.removeObserver(observer);
			}
	        if(observer != null) {
	        	observer.removeListener(listener);
	        	observer.destroy();
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
        // Cleared so that a later start builds a new observer, monitor and listener.
        listener = null;
        monitor = null;
        observer = null;
	}
	
	/**
	 * When the insert queue is unavailable or not configured the state stays WAIT, so a later call
	 * can still start recovery.
	 */
	public synchronized void startRecover() {
		//이미 working중이면 return.
		if(recoverState == STATE_WORKING)
			return;
		
		// Queue가 available하지 않으면 return
		if(insertMsgQueueService == null || insertMsgQueueService.getQueueState() == RepositoryQueueService.QUEUE_BLOCK) {
			return;
		}
		
		// Set inside the lock before scheduling, so a concurrent second call sees WORKING and
		// returns.
		recoverState = STATE_WORKING;
		schedule.startRecover();
	}

	public synchronized void stopRecover() {
		if(recoverState == STATE_WAIT)
			return;
		// Reset before cancelling, so startRecover can run again once this lock is released.
		recoverState = STATE_WAIT;
		schedule.stopRecover();
	}

	public RecoverFile getRecoverFile() {
		return recoverFile;
	}

	public void setRecoverFile(RecoverFile recoverFile) {
		this.recoverFile = recoverFile;
	}



	public ServiceName getInsertMsgQueueServiceName() {
		return insertMsgQueueServiceName;
	}

	public void setInsertMsgQueueServiceName(ServiceName _repositoryQueueServiceName) {
		insertMsgQueueServiceName = _repositoryQueueServiceName;
	}

	public ServiceName getUpdateMsgQueueServiceName() {
		return updateMsgQueueServiceName;
	}

	public void setUpdateMsgQueueServiceName(ServiceName updateMsgQueueServiceName) {
		this.updateMsgQueueServiceName = updateMsgQueueServiceName;
	}

	public ServiceName getSelectMsgQueueServiceName() {
		return selectMsgQueueServiceName;
	}

	public void setSelectMsgQueueServiceName(ServiceName selectMsgQueueServiceName) {
		this.selectMsgQueueServiceName = selectMsgQueueServiceName;
	}

	public ScheduledRecover getSchedule() {
		return schedule;
	}

	public void setSchedule(ScheduledRecover schedule) {
		this.schedule = schedule;
	}

	public int getRecoverState() {
		return recoverState;
	}

	public void setRecoverPeriod(long _period) {
		this.recoverPeriod = _period;
	}
	
	public long getRecoverFailCount() {
		return recoverFailCount;
	}

	public void setRecoverFailCount(long recoverFailCount) {
		this.recoverFailCount = recoverFailCount;
	}

}
