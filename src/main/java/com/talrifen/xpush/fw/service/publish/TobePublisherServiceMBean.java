package com.talrifen.xpush.fw.service.publish;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Management view across all containers of the publisher: address, port, start and reset times,
 * and user lookups.
 */
public interface TobePublisherServiceMBean {
	public String getPublishAddress();
	public int getContainerCount();
	public int getPublishPort();
	public java.util.Date getDateStart();		
	public java.util.Date getDateReset();		
	public java.util.Date getDateCurrent();
	public int getClientNumber();
	
	/**
	 * @return XPush 버전 정보
	 */
	public String getXpushVersion();	
	
	/**
	 * 사용자가 가입한 topic 정보 조회
	 * @param userId 조회할 유저 ID
	 * @return - 접속한 유저가 가입한 topic 정보 
	 */
	public String getUserInfoLists(String userId);
	
	/**
	 * <b>접속한 모든 유저 정보 출력</b><br/>
	 * <p>XPush Console에 접속중인 유저들의 정보를 출력한다.</p><br/>
	 * @return - 접속중인 유저 정보 
	 */
	public String getOnlineUsers() throws Exception;
	
	/**
	 * <p> publishQueue에 쌓여 있는 메세지의 수를 return. </p>
	 * @return publishQueue의 사이즈 
	 */
	public int getCountInPublisherQueue();	
	
	/**
	 * <p> 모든  Container의 Queue에 쌓여 있는 메세지의 총 수를 return. </p>
	 * @return Container가 가지고 있는 Queue의 사이즈 
	 */	
	public int getTotalCountInContainerQueue();
	
	/**
	 * <p> 모든  Container가 가지고 있는 Queue에 쌓여 있는 메세지 평균 수를 return. </p>
	 * @return Container의 평균 큐 사이즈 
	 */	
	public float getAverageCountInContainerQueue();	
	
	/**
	 * <b>접속한 유저 수 조회</b><br/>
	 * @return - 조건에 맞는 접속 유저 수 
	 */
	public long ConectUserInformationCount(String projectID, String userID, String topicType, String topicID);	
			
	/**
	 * Returns a raw ArrayList. The element type is fixed by the implementation, not by this
	 * interface.
	 */
	public ArrayList ConectUserInformation(Map<String, Object> map);
	
	/**
	 * The same four filters as ConectUserInformationCount, as strings.
	 */
	public ArrayList ConectUserInformation(String projectID, String userID, String topicType, String topicID);
}
