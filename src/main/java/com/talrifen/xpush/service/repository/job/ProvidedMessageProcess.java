/*
 * Stores messages received from providers. For each message in the batch it inserts a message row
 * and a topic-message row in one transaction. After the commit it acknowledges the provider,
 * forwards the message to the receivers, publishes reliable messages to other nodes and queues the
 * message for notification. A failure rolls back only that message and sends a failure reply, then
 * the loop continues with the next message. Expiration comes from determineExpirationDate, and
 * timing goes to the provided-message statistics of the shared RepositoryService.
 */
package com.talrifen.xpush.service.repository.job;

import com.talrifen.xpush.fw.service.publish.IMessageReceiver;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.service.node.hazel.NodeManagerService;
import com.talrifen.xpush.service.notification.NotificationQueueService;
import com.talrifen.xpush.service.provider.SocketPushMessageProviderServant;
import com.talrifen.xpush.service.repository.MarshallMessage;
import com.talrifen.xpush.service.repository.RepositoryQueueService;
import com.talrifen.xpush.service.repository.job.sql.QuerySet;
import com.talrifen.xpush.service.repository.util.DateUtil;
import com.talrifen.xpush.util.DateTimeUtil;

import io.netty.channel.Channel;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProvidedMessageProcess extends AbstractRepositoryProcess
{

    /** logger */
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public static final String TOPIC_ACTIVE = "Y";
    public static final String TOPIC_INACTIVE = "N";

    @Override
    public Object executeQuery(Connection con, List<Object> msgList, RepositoryQueueService msgQueueService, List<IMessageReceiver> receivers)
    {
        // nRow holds the count from the latest insert. sumRow adds rows across the batch but is
        // reset to 0 on each failed message, so the total counts only rows written after the last
        // failure. For example, if A succeeds, B fails and C succeeds, the result is 2, which is
        // C's two rows.
        int nRow = 0;
        int sumRow = 0;
        MarshallMessage marshall = new MarshallMessage();

        try {
			// Auto-commit is turned off so the two inserts of one message commit or roll back
			// together; if this fails it is only logged and the loop still runs.
			if (con.getAutoCommit()) con.setAutoCommit(false);
		} catch (SQLException e2) {
			logger.error("AutoCommit :", e2);
		}

		for(int i=0;i < msgList.size();i++){ 
			long startTime = System.currentTimeMillis();
			// The cast sits outside the per-message try, so a list element that is not a
			// PublishableMessage throws and ends the whole batch.
			PublishableMessage publishable = (PublishableMessage)msgList.get(i);
			XPMessageData msg = publishable.getData();
			boolean committed = false;
			
			try {
				String msgID = msg.getMessageId();
				String topicType = msg.getTopicType();
				String topicID = msg.getTopicId();
				long longDateTime = msg.getRecvTimeMilisec();
				List<byte[]> msgField = msg.getByteFields();
				String strFields = marshall.marshallingMsgField(msgField);
				String dateTime = DateUtil.getDateTimeString(longDateTime);
				
				long requestedExpirationDate = msg.getExpirationDate();
				// A negative result means no expiration and selects the insert overloads without
				// an expiration argument.
				long determinedExpirationDate = this.determineExpirationDate(requestedExpirationDate);
				
				logger.debug("[Repository] ProviderMessageProcess.executeQuery() : insert T_MESSAGE Table : msgID="+msgID+", topicType="+topicType+", topicID="+topicID);
				
				//determinedExpirationDate가 -1일 때
				if(determinedExpirationDate < 0){
					QuerySet rSql = getrSql();
					if(msg.getProjectID() == null)
					{
						nRow = rSql.insertMessage(con,msgID, topicType, topicID, strFields, dateTime);
					}
					else
					{
						String projectID = msg.getProjectID();
						nRow = rSql.insertMessageWithProjectID(con,msgID, topicType, topicID, strFields, dateTime, projectID);
					}
				}
				//determinedExpirationDate가 -1이 아닐 때
				else{
					String expirationDate = DateTimeUtil.formatString(determinedExpirationDate);
					if(msg.getProjectID() == null)
					{
						nRow = getrSql().insertMessage(con,msgID, topicType, topicID, strFields, dateTime, expirationDate);
					}
					else
					{
						String projectID = msg.getProjectID();
						nRow = getrSql().insertMessageWithProjectID(con,msgID, topicType, topicID, strFields, dateTime, expirationDate, projectID);
					}
				}
				logger.trace("[Repository] ProviderMessageProcess.executeQuery() : messageId="+msgID+", T_MESSAGE Inserted row count="+nRow);
				logger.debug("[Repository] ProviderMessageProcess.executeQuery() : insert T_USER_MESSAGE Table : msgID="+msgID+", topicType="+topicType+", topicID="+topicID);

				// Exactly one message row is required; zero or several rows count as a failure and
				// are rolled back.
				if(nRow == 1){
					sumRow += nRow;
					nRow = 0;
					if(msg.getProjectID() == null)
					{
						nRow = getrSql().insertTopicMessage(con,msgID, topicType, topicID);
					}
					else
					{
						String projectID = msg.getProjectID();
						nRow = getrSql().insertTopicMessageWithProjectID(con,msgID, topicType, topicID, projectID);
					}
					logger.trace("[Repository] ProviderMessageProcess.executeQuery() : messageId="+msgID+", T_USER_MESSAGE Inserted row count="+nRow);
					sumRow += nRow;
					
					// The commit comes before any acknowledgement or forwarding, so the provider
					// and the receivers only hear of a message once both rows are committed.
					con.commit();
					// Marks the message as stored, so an exception raised later while forwarding
					// or publishing sends no failure reply to the provider.
					committed = true;
					// Provider acknowledgement and forwarding to receivers both require a non-null
					// receivers list. With null, neither happens, but the fail-count reset, node
					// publish and notification still run.
					if(receivers !=null){
						//Provider에게 잘 수신되었음을 보냄
						if(msg.getProviderServant() != null)
						{
							if(msg.getAction() == Constants.Action.OMNT)
							{
								providerProtocol.toSendOmntOk(msg);
							}
							else if(msg.getAction() == Constants.Action.RELI)
							{
								providerProtocol.toSendReliOk(msg);
								
								SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant)msg.getProviderServant();
								// Uses the channel's IP info when the servant has none; the value
								// is only logged.
								String ipInfo = servant.getIpInfo() !=null ?servant.getIpInfo() : servant.getChannelIpInfo();
								logger.trace("[Repository] ProviderMessageProcess.executeQuery() : provider("+ipInfo+") provider OK responsed");
							}
						}
						
						for(int j=0;j<receivers.size();j++){
							// The same PublishableMessage instance is handed to every receiver.
							receivers.get(j).putMessageToQueue((PublishableMessage)msgList.get(i));
						}
						logger.trace("[Repository] ProviderMessageProcess.executeQuery() : Forwarding messages to the container queue");
					}
			
					// A stored message resets the service's consecutive-failure counter; the
					// failure paths in this method do not change it.
					repositoryService.setContinualFailCount(0);
					
					// Another server에 등록된 Consumer 정보를 확인하여 Publish 수행
					if(msg.getAction() == Constants.Action.RELI){
						NodeManagerService nodeManagerService = this.getRepositoryService().getNodeManagerService();
						if( nodeManagerService != null ) {
							// Only RELI messages are published to other nodes, and only when at
							// least one other node is counted.
							if( nodeManagerService.getAnotherNodeCount() > 0 )
								nodeManagerService.publish(msg);
						}
					}
		
					NotificationQueueService notificationQueueService = repositoryService.getNotificationQueueService();
		            
		            if(notificationQueueService != null){
		            	// Emergency messages go to the front of the notification queue, all others
		            	// to the back.
		            	if (msg.getIsEmergencyMessage() == true){
		            		notificationQueueService.putFirst(publishable);
		            	}
		            	else{
		            		notificationQueueService.put(publishable);
		            	}
		                logger.debug("[Repository] ProvidedMessageProcess.executeQuery() : Insert message to Notification Queue");
		            }
		            
				}
				else{
					logger.trace("Insert fail. row count ="+nRow);
					sumRow = 0;
					con.rollback();
				}
				// Recorded for both the committed and the rolled-back path, but not when an
				// exception is thrown.
				long tookTime = System.currentTimeMillis()-startTime;
    	        this.setMonitoringData(tookTime);
				
			} catch (Exception e) {
				sumRow = 0;
				try {
					// Rollback is skipped on a closed connection, and a rollback error is only
					// logged, so the failure reply below is still attempted.
					if(!con.isClosed()) {
						con.rollback(); 
					}
				} catch (SQLException e1) {
					logger.error("rollback not sucess! ",e1);
				}
				logger.error("Exception :", e);
				logger.error("Exception occured in Message [messageId:"+msg.getMessageId()+"]");
				logger.debug("Exception occured in Message ["+msg+"]");
				
				//실패 응답 보내기 (RELI, OMNT)
				SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant)msg.getProviderServant();
				if(servant != null && !committed)
				{
					Channel channel = servant.getChannel();
					// Only RELI and OMNT actions get a failure reply, and only when a provider
					// servant is attached and the message was not committed.
					if(msg.getAction() == Constants.Action.RELI)
					{
						providerProtocol.sendReliFail(channel,Constants.RESPONSE_RELI_FAIL_STRING);
					}
					if(msg.getAction() == Constants.Action.OMNT)
					{
						providerProtocol.sendOmntFail(channel,Constants.RESPONSE_RELI_FAIL_STRING);
					}
				}
			}
		}
        // The boxed total goes back to DBProcessRunnable, which passes it to resultProcess, where
        // it is only logged.
        return new Integer(sumRow);
    }


    @Override
    public void resultProcess(Object result, List<Object> reqMsgList, List<IMessageReceiver> receiver)
    {
        logger.trace("[Repository] ProvidedMessageProcess.resultProcess() Total Inserted Count="+result);
    }


	@Override
	public void setMonitoringData(long tookTime) {
		// Timing and the thread counts below all go to the provided-message statistics object of
		// the repository service.
		repositoryService.setMonitoringData(repositoryService.getProvidedStatistics(), tookTime);
	}
	
	public void increaseThreadCount() {
		repositoryService.increaseThreadCount(repositoryService.getProvidedStatistics());
	}
	
	public void deceaseThreadCount() {
		repositoryService.decreaseThreadCount(repositoryService.getProvidedStatistics());
	}
	
	/*
	 * 적용할 만기 일자를 결정함.
	 * 
	 * 기본 Available Period(설정값)와 Maximum Available Period(설정값)을 이용하여 만기 일자를 결정함.
	 */
	private long determineExpirationDate(long requestedExpirationDate) {
		long determinedExpirationDate = -1L;
		
		int defaultAvailablePeriod = this.getRepositoryService().getAvailablePeriod();
		int maximumAvailablePeriod = this.getRepositoryService().getMaximumAvailablePeriod();
		
		// Take D as the default period and M as the maximum. A negative request with D = 7 becomes
		// dayFromNow(7). A value later than dayFromNow(M) is capped to it when M > 0, and so is a
		// negative one. A negative value survives only when M <= 0 and either D <= 0 or the
		// request was already negative.
		if(defaultAvailablePeriod > 0 && requestedExpirationDate < 0L) {
			long defaultExpirationDate = DateTimeUtil.dayFromNow(defaultAvailablePeriod);
			determinedExpirationDate = defaultExpirationDate;
		}
		else {
			determinedExpirationDate = requestedExpirationDate;
		}
		
		if(maximumAvailablePeriod > 0) {
			long allowedExpirationDate = DateTimeUtil.dayFromNow(maximumAvailablePeriod);
			if(determinedExpirationDate > allowedExpirationDate || determinedExpirationDate < 0L) {
				determinedExpirationDate = allowedExpirationDate;
			}
		}
		
		return determinedExpirationDate;
	}
}
