/*
 * Serves a user's not-yet-received messages for subscribed topics in pages of at most
 * MAX_COUNT_NO_RECV, one topic or one page per call. executeQuery reads only the first request. A
 * RequestNoReceiveMessage that still holds message IDs gets its next page loaded from them.
 * Otherwise one topic type/ID is taken from the message's topic map and its unreceived rows are
 * counted, and the topic is answered with nothing, with all rows, or with the first page of its ID
 * list. Rounds that pass the early checks end in putQueue, which queues a new
 * RequestNoReceiveMessage carrying the leftover topics and IDs. resultProcess hands the returned
 * messages to the first receiver.
 */
package com.talrifen.xpush.service.repository.job;

import com.talrifen.xpush.fw.service.publish.IMessageReceiver;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.service.publish.MiPlatformPublisherServant2;
import com.talrifen.xpush.service.repository.MarshallMessage;
import com.talrifen.xpush.service.repository.RepositoryQueueService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestNoReceiveMessageProcess extends AbstractRepositoryProcess {
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Both the threshold and the page size: up to this many unreceived rows are selected in one
	 * query, and above it the IDs are fetched and served this many per round. It is public static
	 * and not final, so any assignment changes paging for every instance.
	 */
	public static int MAX_COUNT_NO_RECV = 10;
	
	/**
	 * Returns whichever key the map's iterator yields first, so the order of topic types depends
	 * on the map implementation. Gives null for an empty map or an empty first key.
	 */
	private String getTopicType(Map<String, Set<String>> topics){
		Set<String> topicTypes = topics.keySet();
		if(topicTypes.size() <=0) return null;
				
		Iterator<String> typesIter = topicTypes.iterator();
		
		String topicType = typesIter.next(); 
		if(topicType == null || topicType.length() <= 0){
			return null;
		}
		
		return topicType;
	}
	
	/**
	 * Takes the first ID of the set stored under topicType, or null when that set is empty or its
	 * first ID is empty. The caller passes a type taken from the same map's keys.
	 */
	private String  getTopicId(Map<String, Set<String>> topics , String topicType){
		Set<String> ids = topics.get(topicType);
		
		if(ids.size() <=0)  return null;
		Iterator<String> idsIter = ids.iterator();
		
		String topicID =idsIter.next(); 
		if(topicID == null || topicID.length() <= 0){
			return null;
		}
		
		return topicID;
	}
	
	@Override
	public Object executeQuery(Connection con, List<Object> msgList , RepositoryQueueService msgQueueService, List<IMessageReceiver> receivers) {
		
		long startTime = System.currentTimeMillis();   
		List<PublishableMessage> selectedMsgList = null;
		List<String>  msgIDList =null;
		
		logger.debug("[Repository] RequestNoReceiveMessageProcess.executeQuery()");
		
		// msgList must hold at least one element; any further requests in the list are ignored.
		Object request = msgList.get(0);
		XPMessageData msg = null;
		if(request instanceof PublishableMessage){
			PublishableMessage pubMessage = (PublishableMessage)request;
			msg = pubMessage.getData();
		}else if(request instanceof XPMessageData){
			msg = (XPMessageData)request;
		}else{
			logger.error("[Repository] RequestNoReceiveMessageProcess.executeQuery() Wrong Message Class" + request.getClass().getName());
			return null;
		}
		
		// Reached when a PublishableMessage carries no data. This is reported as an exception
		// rather than a null return.
		if(msg ==  null){
			throw new NullPointerException();
		}
	
        // A RequestNoReceiveMessage here is a follow-up queued by putQueue. Its leftover IDs are
        // drained page by page before any topic in its map is touched.
        if(msg instanceof RequestNoReceiveMessage){
			
			RequestNoReceiveMessage lastMsg = (RequestNoReceiveMessage)msg;
			msgIDList = lastMsg.getMsgIDList();
			
			if(msgIDList != null && msgIDList.size()>0) {
				
				MiPlatformPublisherServant2 servant = lastMsg.getServant();
				
				// A null project ID selects the unscoped query; an empty string counts as a
				// project ID.
				if(isNull(servant.getProjectID())){
					selectedMsgList =  paginationSelectMsg(con , msgIDList);
				}else{
					selectedMsgList =  paginationSelectMsg(con , msgIDList , servant.getProjectID());
				}
				
				// Example: 25 leftover IDs give a page of 10 and 15 are re-queued, then 10 and 5,
				// then 5 and an empty list. On the next round the empty list fails the size check
				// and the topic path runs.
				if(servant.isAlive()){
					putQueue(servant, msgQueueService, msg,msgIDList);
					
				    long tookTime =  (System.currentTimeMillis() - startTime);
				    setMonitoringData(tookTime);   
					return selectedMsgList;
				} else{
					logger.warn("[REQD]("+servant.getChannel().remoteAddress().toString()+"): Request message putQueue Fail. Servant is Dead!.");
				}
			}
		}
		
		// From here one topic type/ID pair is handled per round; the rest of the map waits for
		// later rounds.
		String projectID = msg.getProjectID();
		String userID = msg.getUserId();
		Map<String, Set<String>> topics = msg.getTopicTypeIdMap();
		
		if(topics.size() == 0) return null ;
		String topicType = getTopicType(topics);
		if(topicType ==null) return null;
		
		String topicID = getTopicId( topics , topicType);
		
		// A missing user ID or topic ID ends the round without re-queuing, so the remaining topics
		// in the map are not processed.
		if(userID == null || topicID == null || topicID.length() <= 0){
			return null;
		}
		
		MiPlatformPublisherServant2 servant = msg.getServant();
		if(servant.isAlive() == false) return null; 
		// Stays -1 if the count query throws. In that case no branch below matches and null is
		// returned, but the topic is still removed and the rest re-queued.
		long count = -1;
		
		// The same flag is passed to every count and select below, so all queries in a round
		// filter rows alike.
		boolean isRequestOnlyStateZero = msgQueueService.getIsRequestOnlyStateZero();
		
		try{
			if(isNull(projectID)){
				count = getrSql().countNotReceivedMessageTopic(con,  userID, topicType, topicID ,isRequestOnlyStateZero);
			}else{
				count = getrSql().countNotReceivedMessageTopic(con, projectID, userID, topicType, topicID ,isRequestOnlyStateZero);
		    }
			
			logger.debug("[Repository] Not Recevied Messaeg Count=["+count+"], ProjectID="+projectID+", userID="+userID+ ", topicType="+ topicType +", topicID="+topicID);
		}catch(SQLException e){
			logger.error("SQLException" , e);
		}
		
		 // Example with the page size 10: a count of 7 selects all 7 rows at once. A count of 23
		 // fetches 23 IDs, returns the first 10, and leaves 13 in msgIDList for putQueue.
		 if (count == 0){
			 // if there is no missing message, return empty
			selectedMsgList  = new ArrayList<PublishableMessage>();
			
		 }else if (count > 0 && count <= MAX_COUNT_NO_RECV){
			 // if there is some missing message, return all missing messages
			 	try{
			 		if(isNull(projectID)){
			 			List<List> list = getrSql().selectNotReceivedMessage(con, userID, topicType, topicID ,isRequestOnlyStateZero);
                        selectedMsgList = convertMessageFromString(list);
			 		}else{
			 			 List<List> list = getrSql().selectNotReceivedMessage(con, projectID, userID,  topicType, topicID ,isRequestOnlyStateZero);
	                     selectedMsgList = convertMessageFromString(list);
			 		}
			 	}catch(SQLException e){
			 		logger.error("SQLException" , e);
			 	}
		}
        else if (count > MAX_COUNT_NO_RECV){
        	
        	try {
        		if(isNull(projectID)){
        			msgIDList = getrSql().selectNotReceivedMessageIDTopicList(con, userID, topicType, topicID ,isRequestOnlyStateZero);
                }else{
                	msgIDList = getrSql().selectNotReceivedMessageIDTopicList(con, projectID, userID, topicType, topicID ,isRequestOnlyStateZero);
                }
        		
        		if(msgIDList != null){
                    if(isNull(projectID)){
						selectedMsgList =  paginationSelectMsg(con , msgIDList);
					}else{
						selectedMsgList =  paginationSelectMsg(con , msgIDList , projectID);
					}
                    
        		}else{
        			 logger.error("[Repository] msgIDList is null projectID="+projectID+", userID="+userID+ " topicType="+ topicType +" topicID="+topicID);
        		}
        		
        	 }catch(SQLException e){logger.error("SQLException" , e);}
        	
		}
        
        // This runs before putQueue, which reads the same message's topic map, so the topic
        // handled in this round is not picked again.
        msg.setTopicTypeIdMapRemove(topicType, topicID);
        
    	// queue the remaining topics and message IDs for the next round
    	  putQueue(servant, msgQueueService,msg,msgIDList);
        
		// Elapsed milliseconds for the whole round go to the request statistics.
		long tookTime =  (System.currentTimeMillis() - startTime);
		setMonitoringData(tookTime);
		return selectedMsgList;
	}
	
	/**
	 * The new request takes the servant, user, topic map and ID list from msg, and the project ID
	 * only when it is non-null. It is queued only while the servant is alive and something is
	 * left: at least one topic type, or a non-empty ID list. With neither, the user's catch-up
	 * ends here.
	 */
	private void putQueue(MiPlatformPublisherServant2 servant, RepositoryQueueService msgQueueService, XPMessageData msg, List<String> msgIDList){
		
		RequestNoReceiveMessage retryReceiveMsg = new RequestNoReceiveMessage();
		Map<String, Set<String>> topics = msg.getTopicTypeIdMap();
		retryReceiveMsg.setMsgIDList(msgIDList);
		retryReceiveMsg.setTopicTypIdMap(topics);
		retryReceiveMsg.setServant(msg.getServant());
 	    retryReceiveMsg.setUserId(msg.getUserId());
 	    
 	    if(!isNull(msg.getProjectID())){
 	    	retryReceiveMsg.setProjectID(msg.getProjectID());
 	    }
 	    
 	    Set<String> topicTypes = topics.keySet();
 	    logger.debug("[REQD] topicTypes="+topicTypes + " topicTypes.size="+topicTypes.size());
 	   
 	    if(servant.isAlive()){
 	    	if(topicTypes.size() > 0 ){
 	 	    	msgQueueService.put(retryReceiveMsg);
 	 	    }else if(topicTypes.size() == 0 && msgIDList != null && msgIDList.size() > 0){
 	 	    	msgQueueService.put(retryReceiveMsg);
 	 	    }
 	    }else{
 	    	logger.warn("[REQD]("+servant.getChannel().remoteAddress().toString()+"): Request message putQueue Fail. Servant is Dead!.");
 	    }
	}
	

	/**
	 * Makes up to three offers and sleeps one second after each failure, so a queue that stays
	 * full holds the caller about three seconds before the error is logged.
	 */
	private void putMessageRetry(RepositoryQueueService msgQueueService , Object msg){
		
		boolean isOffer = false;
		for(int offerCount=0 ; offerCount < 3 ; offerCount++){
			
			isOffer = msgQueueService.offer(msg);
			if(isOffer) return;
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		logger.error("Can't offer to MessageQueue :" +msg );
	}

	/**
	 * Only the receiver at index 0 gets messages, in list order, so the receiver list must not be
	 * empty. An empty or non-list result is passed to failProcess.
	 */
	@Override
	public void resultProcess(Object result, List<Object> reqMsgList, List<IMessageReceiver> receiver) {
		
		if( result != null && result instanceof List<?>){
			
			List<PublishableMessage> list = (List<PublishableMessage>)result;
			
			if(list.size()<=0){
				failProcess(result, reqMsgList);
				return;
			}
			
			for(int i=0 ; i<list.size(); i++){
				XPMessageData xpMessageData = list.get(i).getData();
				
				logger.debug("[REQD] resultProcess: [MessageID="+xpMessageData.getMessageId()
															 +", ProjectID="+xpMessageData.getProjectID()
															 +", topicType="+xpMessageData.getTopicType()
															 +", topicID="+xpMessageData.getTopicId()+"]");
				receiver.get(0).putMessageToQueue(list.get(i));
			}
		}else{
			failProcess(result, reqMsgList);
		}
	}
	
	/**
	 * Only logs the result and the requests at debug level; nothing is re-queued or sent.
	 */
	public void  failProcess(Object result , List<Object> msgList){
		logger.debug("RequestNoReciveMessage.failProcess() checkSuccess=" + result);

		for (Object object : msgList) {
			if(object instanceof PublishableMessage){
				PublishableMessage pMsg  =(PublishableMessage)object;
				logger.debug(pMsg.getData().toString());
			}else if(object instanceof RequestNoReceiveMessage){
				RequestNoReceiveMessage msg = (RequestNoReceiveMessage)object;
				logger.debug(msg.toString());
			}
		}

		if (result instanceof List<?>) {
			List<PublishableMessage> list = (List<PublishableMessage>) result;
			logger.debug("result List size=" + list.size());
			for (PublishableMessage publishableMessage : list) {
				logger.debug(publishableMessage.getData().toString());
			}
		}
	}
	
	/**
	 * Loads the first min(size, MAX_COUNT_NO_RECV) IDs one query each and converts each row by its
	 * column count. It then removes that many IDs from the front of the caller's list. A lookup
	 * that throws is logged and skipped, but its ID is still removed. Example: 13 IDs give up to
	 * 10 messages, and 3 IDs remain in the caller's list.
	 */
	private List<PublishableMessage> paginationSelectMsg(Connection con , List<String> msgIDList){
		
		List<PublishableMessage> selectedMsgList =  new ArrayList<PublishableMessage> ();
		MarshallMessage marshall = new MarshallMessage();
		int countOnePage = MAX_COUNT_NO_RECV;
		int lastCount = msgIDList.size();
		
		if(lastCount < MAX_COUNT_NO_RECV){
			countOnePage = lastCount;
		}
		
		for(int i=0; i<countOnePage ; i++ ){
			String msgID = msgIDList.get(i);
			List msgData = null;
			try {
				msgData = getrSql().selectMessage(con, msgID);
				PublishableMessage pubMessage = null;
				if(msgData.size() ==4)
					pubMessage = makePublishableMessageFromDB(marshall , msgData);
				else
					pubMessage = makePublishableMessageFromDBWithProjectID(marshall , msgData);
				
				selectedMsgList.add(pubMessage);
			} catch (SQLException e) {
				logger.error("SQLExcetion " , e);
			}
		}
		
		// drop the IDs of this page from the pending list
		removeSentMessageID(msgIDList , countOnePage);
		
		return selectedMsgList;
	}
	
	/**
	 * Same paging and removal as the unscoped version, but each lookup is limited to projectID.
	 */
	private List<PublishableMessage> paginationSelectMsg(Connection con , List<String> msgIDList , String projectID){
		
		List<PublishableMessage> selectedMsgList =  new ArrayList<PublishableMessage> ();
		MarshallMessage marshall = new MarshallMessage();
		int countOnePage = MAX_COUNT_NO_RECV;
		int lastCount = msgIDList.size();
		
		if(lastCount < MAX_COUNT_NO_RECV){
			countOnePage = lastCount;
		}
		
		for(int i=0; i<countOnePage ; i++ ){
			String msgID = msgIDList.get(i);
			List msgData = null;
			try {
				msgData = getrSql().selectMessage(con, msgID ,projectID);
				PublishableMessage pubMessage = null;
				if(msgData.size() ==4)
					pubMessage = makePublishableMessageFromDB(marshall , msgData);
				else
					pubMessage = makePublishableMessageFromDBWithProjectID(marshall , msgData);
				
				selectedMsgList.add(pubMessage);
			} catch (SQLException e) {
				logger.error("SQLExcetion " , e);
			}
		}
		
		// drop the IDs of this page from the pending list
		removeSentMessageID(msgIDList , countOnePage);
		
		return selectedMsgList;
	}
	
	/**
	 * Each call removes index 0, and the remaining IDs shift down. count must not exceed the list
	 * size.
	 */
	private void removeSentMessageID(List<String> msgIDList , int count){
		
		for(int i=0 ; i<count ; i++){
			msgIDList.remove(0);
		}
		
	}
	
	/**
	 * Drops the first count IDs of the request through its own removeMessageID, front first like
	 * removeSentMessageID.
	 */
	private void  removeSentMessage(RequestNoReceiveMessage willSendMsgIDList , int count){
		for(int i=0 ; i<count ; i++){
			willSendMsgIDList.removeMessageID(0);
		}
	}
	
	
	//------------------------------------------------------------------------------------
	// Transform List<List> to List<PublishableMessage>
	//------------------------------------------------------------------------------------
	private List<PublishableMessage> convertMessageFromString(List<List> msgList){
		   
		   // A null row list gives a null result rather than an empty list.
		   if(msgList ==null) return null;
		   
		   List<PublishableMessage> xpMsgList = new ArrayList<PublishableMessage>();
		   MarshallMessage marshall = new MarshallMessage();
		   for(int i=0 ; i<msgList.size() ; i++){
			   List msgData = msgList.get(i);
			    
			   PublishableMessage pubMessage =null;
			   // Four columns are read as a row without a project; any other width is read as a
			   // row whose fifth column is the project ID.
			   if(msgData.size()== 4)
				   pubMessage = makePublishableMessageFromDB(marshall , msgData);
			   else
				   pubMessage = makePublishableMessageFromDBWithProjectID(marshall , msgData);
			   
			   xpMsgList.add(pubMessage);
		   }
		   
		   return xpMsgList;
	}
	
	/**
	 * Row columns in order: message ID, topic type, topic ID, marshalled field string. The action
	 * is set to RELI. Topic bytes use the platform default charset of String.getBytes().
	 */
	private PublishableMessage makePublishableMessageFromDB(MarshallMessage marshall ,  List msgData){
		XPMessageData message = new XPMessageData();
		String msgID =(String) msgData.get(0);
		String topicType = (String) msgData.get(1);
		String topicId = (String) msgData.get(2);
		String fieldData = (String) msgData.get(3);
								
		message.setAction(Constants.Action.RELI);
		message.setMessageId(msgID);
		message.setBTopicType(topicType.getBytes());
		message.setBTopicId(topicId.getBytes());
		message.setTopic(topicType,topicId);
								
		List<byte[]> fields = marshall.unmarshallingMsgField(fieldData);
		message.setByteFields(fields);
		
		PublishableMessage pubMessage = new PublishableMessage(message);
		
		return pubMessage;
		
	}
	
	
	/**
	 * Same as the four-column conversion, plus column index 4 as the project ID.
	 */
	private PublishableMessage makePublishableMessageFromDBWithProjectID(MarshallMessage marshall ,  List msgData){
		
		XPMessageData message = new XPMessageData();
        String msgID =(String) msgData.get(0);
        String topicType = (String) msgData.get(1);
        String topicId = (String) msgData.get(2);
        String fieldData = (String) msgData.get(3);
        String projectID = (String) msgData.get(4);
        
        message.setAction(Constants.Action.RELI);
        message.setMessageId(msgID);
        message.setBTopicType(topicType.getBytes());
        message.setBTopicId(topicId.getBytes());
        message.setTopic(topicType,topicId);
        message.setProjectID(projectID);
        
        List<byte[]> fields = marshall.unmarshallingMsgField(fieldData);
        message.setByteFields(fields);
        PublishableMessage pubMessage = new PublishableMessage(message);
         
        return pubMessage;
	}
	
	
	@Override
	public void setMonitoringData(long tookTime){
		repositoryService.setMonitoringData(repositoryService.getRequestStatistics(), tookTime);
	}
	
	@Override
	public void increaseThreadCount(){
		repositoryService.increaseThreadCount(repositoryService.getRequestStatistics());
	}
	
	@Override
	public void deceaseThreadCount(){
		repositoryService.decreaseThreadCount(repositoryService.getRequestStatistics());
	}
	
	/**
	 * Only null counts as missing; an empty string is treated as a real project ID.
	 */
	private boolean isNull(String value){
		if(value == null) return true;
		
		return false;
	}

}
