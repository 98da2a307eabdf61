/*
 * Contract for a provider endpoint: an id, a publish protocol, liveness and connection checks,
 * closing with an optional forced socket close, and a count.
 */
package com.talrifen.xpush.fw.service.provider;

import com.talrifen.xpush.fw.service.publish.PublishProtocol;

public interface PushMessageProviderServant 
{
	// id 속성 변경
	public void setId(String id);

	public String getId();
		
	public void setProtocol(PublishProtocol protocol);
	public PublishProtocol getProtocol();
	
	public boolean isAlive();
	public boolean isConnect();
	
	public boolean close();
	public boolean close(boolean isForceSocketClose);
	
	/**
	 * Provider 가 처리한 Message 갯수
	 */
	public int getProvideCount(); 
	
}
