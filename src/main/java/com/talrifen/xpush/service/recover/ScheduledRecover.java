/*
 * Wraps a one-thread ScheduledExecutorService that runs a RecoverToDBFromFile task at a fixed
 * rate. The period and fail limit set here are copied into the task only when startRecover is
 * called, and the queue setters pass straight through to the task. stopRecover cancels the current
 * run, while release shuts the executor down for good.
 */
package com.talrifen.xpush.service.recover;

import com.talrifen.xpush.service.dbConPool.DBCPService;
import com.talrifen.xpush.service.repository.RepositoryQueueService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ScheduledRecover {
	
	/**
	 * A single thread, so passes never overlap; a slow pass only delays the next one.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> recoverHandle;  //recover 작업
	RecoverToDBFromFile recoverTask;
	
	/**
	 * Start delay in milliseconds, like period.
	 */
	long initialDelay = 1;
	long period = 10 * 1000L;
	long recoverFailCount = 1000;
	
	public ScheduledRecover() {
		recoverTask = new RecoverToDBFromFile();
	}
	
	public void startRecover() {
		// Copied at start time, so changes made later through setPeriod or setRecoverFailCount
		// take effect only at the next startRecover.
		recoverTask.setPeriod(period);
		recoverTask.setRecoverFailCount(recoverFailCount);
		
		// The same period value sets both how often the task runs and how old a file must be
		// before it is processed.
		recoverHandle  = scheduler.scheduleAtFixedRate(recoverTask, initialDelay, period, TimeUnit.MILLISECONDS);
	}
	
	public void stopRecover() {
		// true interrupts a pass that is running. The handle is then cleared, so this must be
		// paired with a preceding startRecover.
		recoverHandle.cancel(true);
		recoverHandle = null;
	}

	public void release() {
		// Once shut down, the executor rejects new schedules, so startRecover cannot be used again
		// on this instance.
		scheduler.shutdown();
	}

	public long getInitialDelay() {
		return initialDelay;
	}

	public void setInitialDelay(long initialDelay) {
		this.initialDelay = initialDelay;
	}

	public long getPeriod() {
		return period;
	}

	public void setPeriod(long period) {
		this.period = period;
	}

	public long getRecoverFailCount() {
		return recoverFailCount;
	}

	public void setRecoverFailCount(long recoverFailCount) {
		this.recoverFailCount = recoverFailCount;
	}

	public void setDbcpService(DBCPService dbcpService) {
		this.recoverTask.setDbcpService(dbcpService);
	}

	public void setInsertMsgQueueService(RepositoryQueueService repositoryQueueService) {
		this.recoverTask.setInsertMsgQueueService(repositoryQueueService);
	}

	public void setUpdateMsgQueueService(RepositoryQueueService repositoryQueueService) {
		this.recoverTask.setUpdateMsgQueueService(repositoryQueueService);
	}

	public void setSelectMsgQueueService(RepositoryQueueService repositoryQueueService) {
		this.recoverTask.setSelectMsgQueueService(repositoryQueueService);
	}
	
	
	/**
	 * Prints the file's last-modified time as yyyyMMddHHmmss in the default time zone, along with
	 * the raw milliseconds.
	 */
	private void pringDate(File file) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar cal = Calendar.getInstance(); 
		  
		cal.setTimeInMillis(file.lastModified());
		String date = sdf.format(cal.getTime());
		  
		System.out.println("   File date:" + file.getName() + " ," + date + " -" + file.lastModified());
	}
	
}
