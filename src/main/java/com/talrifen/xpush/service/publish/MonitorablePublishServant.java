/*
 * Lets monitoring read a servant's total sent count and a subscription report for a given
 * connection count.
 */
package com.talrifen.xpush.service.publish;

import com.talrifen.xpush.fw.service.publish.MonitorableServant;

public interface MonitorablePublishServant extends MonitorableServant {
	
	/**
	* 현재까지 전송한 메시지 개수를 반환합니다.
	*/
	public long getPublishCount();
	
	public String getSubscriptionReport(int connCount);
}
