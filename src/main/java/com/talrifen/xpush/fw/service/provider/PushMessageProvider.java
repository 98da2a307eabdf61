/*
 * Contract for a component that is given a monitorable queue service and receives one or several
 * publishable messages.
 */
package com.talrifen.xpush.fw.service.provider;

import com.talrifen.xpush.fw.service.publish.Publishable;
import com.talrifen.xpush.fw.service.queue.MonitorablePushMessageQueueService;

public interface PushMessageProvider
{  
	public void setQueues(MonitorablePushMessageQueueService queues);
	public MonitorablePushMessageQueueService getQueues();	
	public void receiveMessage(Publishable msg);
	public void receiveMessage(Publishable[] msg);
	
}
