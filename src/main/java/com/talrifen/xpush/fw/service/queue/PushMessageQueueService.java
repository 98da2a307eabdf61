/*
 * Plain blocking FIFO queue run as a Nimbus service, without capacity logging, timing or
 * monitoring. startService creates the queue, bounded when maxCapacity is positive, so it must run
 * before any other queue call.
 */
package com.talrifen.xpush.fw.service.queue;

import java.util.concurrent.LinkedBlockingQueue;

import jp.ossc.nimbus.core.ServiceBase;

/**
 * 기본 Queue Class
 */ 

public class PushMessageQueueService extends ServiceBase {

	public LinkedBlockingQueue queue = null;
	
	public int maxCapacity   = -1;
	
	public void setMaxCapacity(int maxCapacity){
		this.maxCapacity = maxCapacity;
	}
	
	public int getMaxCapacity(){
		return maxCapacity;
	}
	
	
	public void createService() throws Exception {}
	
	public void startService() throws Exception {
		if(maxCapacity > 0)
			queue = new LinkedBlockingQueue(maxCapacity);
		else
			queue = new LinkedBlockingQueue();
	}
	
	public void stopService() throws Exception {}
	
	public void destroyService() {}
	
	public int getSize(){ return queue.size(); }

	public void setClear(){ queue.clear(); }
	 
	/**
	 * offer never blocks; it returns false when a bounded queue is full.
	 */
	public boolean push(Object message){ return queue.offer(message); }		
	
	public Object get(){ 
		Object object = this.pull(); 
				
		return object; 
	}
	
	public Object pull(){ 
		
		try {
			
			// Blocks on take; an interrupt ends the wait and pull returns null.
			Object message = queue.take();
			
			return message;
			
		} catch (InterruptedException e) {}
		
		return null;
	}
	
	public void remove(){ queue.poll(); }
	
}
