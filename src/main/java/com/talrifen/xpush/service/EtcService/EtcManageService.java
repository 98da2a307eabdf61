/*
 * Nimbus service that holds a queue priority map and a failover flag. On start it resolves the
 * queue named under priority "1" to an EtcQueueService in the "PushServer" manager. The map must
 * be injected before startService because it is read without a null check. The other lifecycle
 * hooks do nothing.
 */
package com.talrifen.xpush.service.EtcService;

import java.util.HashMap;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManager;
import jp.ossc.nimbus.core.ServiceManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EtcManageService extends ServiceBase{
	private Logger logger = LoggerFactory.getLogger( this.getClass() );
	private HashMap<String, String> queuePriority;
	private Boolean failOver = false;
	private EtcQueueService firstQueue;

	@Override
	public void createService() throws Exception{
	
	}

	@Override
	public void startService() throws Exception
	{
		logger.info( getServiceName() + " service is started" );
		
		// Only key "1" is looked up. With no such entry, firstQueue keeps whatever setFirstQueue
		// gave it, or null.
		String queueName = queuePriority.get("1");
		if(queueName != null){
			ServiceManager manager = ServiceManagerFactory.findManager("PushServer");
			firstQueue = (EtcQueueService) manager.getService(queueName);
		}
	}
	
	@Override
	public void stopService() throws Exception{
		
	}

	@Override
	public void destroyService() throws Exception{

	}

	public Boolean getFailOver() {
		return failOver;
	}

	public void setFailOver(Boolean failOver) {
		this.failOver = failOver;
	}

	public HashMap<String, String> getQueuePriority() {
		return queuePriority;
	}

	public void setQueuePriority(HashMap<String, String> queuePriority) {
		this.queuePriority = queuePriority;
	}
	
	public EtcQueueService getFirstQueue() {
		return firstQueue;
	}

	public void setFirstQueue(EtcQueueService firstQueue) {
		this.firstQueue = firstQueue;
	}
	
	public void setLogger( Logger logger )
	{
		this.logger = logger;
	}
}
