package com.talrifen.xpush.service.publish;
import com.talrifen.xpush.fw.io.ProtocolUser;
import com.talrifen.xpush.fw.service.publish.PublishDifferentProtocol;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.fw.service.publish.Publishable;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.fw.service.publish.PublishableMessageSet;
import com.talrifen.xpush.fw.service.publish.TobePublishContainerFactoryService;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.message.XPMessageHeader;
import com.talrifen.xpush.service.connection.ConnectionManagerService;
import com.talrifen.xpush.service.repository.RepositoryQueueService;
import io.netty.channel.Channel;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import jp.ossc.nimbus.service.publish.MessageSendException;
import jp.ossc.nimbus.service.publish.ProtocolMismatchException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService extends ServiceBase implements PublishProtocol, PublishDifferentProtocol {

	private ProtocolUser protocolUser;

	private ServiceName updateMsgQueueServiceName=null; 
	private RepositoryQueueService updateMsgQueueService=null;
	
	private ServiceName selectMsgQueueServiceName=null;
	private RepositoryQueueService selectMsgQueueService=null;

	private boolean usedURCV = false;
	
	public void doRequestDataAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {
		
		// When closing(channel) is true the request is dropped: no reply, no queueing, no
		// exception.
		if(closing(channel)) {
			return;
		}
		
		// The session key is the remote address string. Servant lookup only succeeds if the
		// servant was registered under this same string.
		String sessionId = channel.remoteAddress().toString();
		MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) protocolUser.findServant(sessionId);
		if(servant == null){
			throw new AnalyzeProcessException("No session : "+sessionId);
		}
		
		// Only the first data entry is used. An empty data list throws IndexOutOfBoundsException
		// here.
		XPMessageData messageData = message.getDatas().get(0);
		
		logger.info("publisher("+messageData.getSessionId()+") : request message ( Action = "+message.getHeader().getActionString()+", ProjectID = "+messageData.getProjectID() +", UserID = "+messageData.getUserId()+", TopicType = "+messageData.getTopicType()+", TopicId = "+messageData.getTopicTypeIdMap().get(messageData.getTopicType())+" )");
		
		// Session and user id from the incoming data are replaced by server-side values: the
		// channel address and the servant's profile id. The log line above still shows the values
		// as received.
		messageData.setAction(message.getAction());
		messageData.setSessionId(sessionId);
		messageData.setUserId(servant.getUserProfile().getId());
		
		int XPMessageDataLen = message.getDatas().size();
		
		// Two or more data entries are always rejected. The reply is the JSON failure form even
		// for runtime clients, and nothing is queued.
		if(XPMessageDataLen >= 2){	//여러 건의 데이터가 오면 실패 응답.
			sendReqdFailJson(channel, Constants.RESPONSE_REQD_FAIL_STRING, messageData);
			return;
		}

		for(int i = 1; i < XPMessageDataLen; i++){
			messageData.getTopicTypeIdMap().putAll(message.getDatas().get(i).getTopicTypeIdMap());
		}
		
		messageData.setServant(servant);
		PublishableMessage publishables = new PublishableMessage(messageData);
		// Without a select queue service the request is answered with a failure reply rather than
		// an exception.
		if(selectMsgQueueService!=null){
			// The OK reply is sent only after the queue accepts the message. A refused offer gets
			// the failure reply in the client's format, runtime or JSON.
			if(selectMsgQueueService.offer(publishables)){
				if(messageData.getIsRuntime()) sendReqdOkRuntime(channel, messageData);
				else sendReqdOkJson(channel, messageData);
				
				logger.trace("[Publisher] doRequestDataAction SessionID=" + channel.remoteAddress().toString() + ", Action=" + message.getHeader().getActionString() + ", "
						+ "ProjectID=" + messageData.getProjectID() + ", UserId=" + servant.getUserProfile().getId() + ", TopicType="+messageData.getTopicType()+", TopicIds=" + messageData.getTopicTypeIdMap().get(messageData.getTopicType()));
			}else{
				if(messageData.getIsRuntime()) sendReqdFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_REQD_FAIL_STRING, messageData);
				else sendReqdFailJson(channel, Constants.RESPONSE_REQD_FAIL_STRING, messageData);
				
				logger.warn("publisher("+channel.remoteAddress().toString()+") : action="+message.getHeader().getActionString()+" Fail");
			}
		}else{
			if(messageData.getIsRuntime()) sendReqdFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_REQD_FAIL_STRING, messageData);
			else sendReqdFailJson(channel, Constants.RESPONSE_REQD_FAIL_STRING, messageData);
			
			logger.warn("publisher("+channel.remoteAddress().toString()+") : action="+message.getHeader().getActionString()+" Fail : selectMsgQueueService is null.");
		}
	}
	
	/**
	 * ACKN never sends a reply to the client. A refused queue offer is only logged with the
	 * current size and capacity.
	 */
	public void doAcknowledgeAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

		if(closing(channel)) {
			return;
		}
		
		String sessionId = channel.remoteAddress().toString();
		MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) protocolUser.findServant(sessionId);
		if(servant == null){
			throw new AnalyzeProcessException("No session : "+sessionId);
		}
		
		XPMessageData messageData = message.getDatas().get(0);
		// The incoming user id only has to be non-null. It is overwritten with the servant's id
		// right after, but a null one is rejected as a protocol mismatch before that.
		if(messageData.getUserId()==null){
			logger.warn("Publisher("+sessionId+"), projectID="+messageData.getProjectID()+", userID="+messageData.getUserId()+", messageID="+messageData.getMessageId());	
			throw new ProtocolMismatchException();
		}
		
		messageData.setAction(message.getAction());
		messageData.setSessionId(sessionId);
		messageData.setUserId(servant.getUserProfile().getId());
		
		PublishableMessage publishables = new PublishableMessage(messageData);
		
		logger.trace("[Publisher] doAcknowledgeAction SessionID=" + sessionId + ", Action=" + message.getHeader().getActionString() + ", "
				+ "ProjectID=" + messageData.getProjectID() + ", UserId=" + servant.getUserProfile().getId() + ", messageID=" + messageData.getMessageId());
		
		// updateMsgQueueService must be set before ACKN or RECT traffic arrives. There is no
		// fallback reply path here.
		if(updateMsgQueueService.offer(publishables)){
			logger.debug("publisher("+sessionId+") : action="+message.getHeader().getActionString()+" Message ID="+message.getDatas().get(0).getMessageId()+" Success");
		}else{
			logger.warn("updateMsgQueueService Queue : "+updateMsgQueueService.size()+"/"+updateMsgQueueService.getMaxCapacity());
			logger.warn("publisher("+sessionId+") : action="+message.getHeader().getActionString()+" updateMsgQueueService.offer() ACKN Fail");
		}
	}
	
	/**
	 * Same checks and rewrites as ACKN, but the client gets a RECT OK or failure reply depending
	 * on whether the update queue accepted the message.
	 */
	public void doReceiptAction(XPMessage message, Channel channel)	throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

		if(closing(channel)) {
			return;
		}
		
		String sessionId = channel.remoteAddress().toString();
		MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) protocolUser.findServant(sessionId);
		if(servant == null){
			throw new AnalyzeProcessException("No session : "+sessionId);
		}
		
		XPMessageData messageData = message.getDatas().get(0);
		if(messageData.getUserId()==null){
			logger.warn("Publisher("+sessionId+"), projectID="+messageData.getProjectID()+", userID="+messageData.getUserId()+", messageID="+messageData.getMessageId());	
			throw new ProtocolMismatchException();
		}
		messageData.setAction(message.getAction());
		messageData.setSessionId(sessionId);
		messageData.setUserId(servant.getUserProfile().getId());
		
		PublishableMessage publishables = new PublishableMessage(messageData);

		logger.trace("[Publisher] doReceiptAction SessionID=" + sessionId + ", Action=" + message.getHeader().getActionString() + ", "
				+ "ProjectID=" + messageData.getProjectID() + ", UserId=" + servant.getUserProfile().getId() + ", messageID=" + messageData.getMessageId());
		
		if(updateMsgQueueService.offer(publishables)){
			if(messageData.getIsRuntime()) sendRectOkRuntime(channel, messageData);
			else sendRectOkJson(channel, messageData);
			
			logger.debug("publisher("+sessionId+") : action="+message.getHeader().getActionString()+" Message ID="+messageData.getMessageId()+" Success");
		}else{
			if(messageData.getIsRuntime()) sendRectFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_RECT_FAIL_STRING, messageData);
			else sendRectFailJson(channel, Constants.RESPONSE_RECT_FAIL_STRING, messageData);
			
			logger.warn("updateMsgQueueService Queue : "+updateMsgQueueService.size()+"/"+updateMsgQueueService.getMaxCapacity());
			logger.warn("publisher("+sessionId+") : action="+message.getHeader().getActionString()+" updateMsgQueueService.offer() RECT Fail");
		}
	}

    protected void sendKeepOkJson(Channel socketChannel) throws MessageSendException {
    	HashMap map = makeOkResponseJsonKEEP();
		sendJsonMessage(socketChannel, map);
    }
    
    /**
     * The runtime KEEP reply holds one data entry whose session id is the channel's remote address
     * and whose runtime flag is set.
     */
    protected void sendKeepOkRuntime(Channel socketChannel) throws MessageSendException {
		XPMessage message = new XPMessage();
    	message.setAction(Constants.Action.KEEP);
		XPMessageData data = new XPMessageData();
		data.setSessionId(socketChannel.remoteAddress().toString());
		data.setIsRuntime(true);
		message.addData(data);
		runtimeSend(socketChannel, message);		
    }

    protected void sendByecOkJson(Channel socketChannel) throws MessageSendException {
    	HashMap map = makeOkResponseJsonBYEC();
		sendJsonMessage(socketChannel, map);
    }

	/**
	 * Only the first data entry is encoded. Actions other than PUSH, RELI and URCV send nothing,
	 * and the method returns true in every case.
	 */
	public boolean makeJsonDataAndSend(XPMessage message, Object c) {
		Channel channel = (Channel) c;
		XPMessageHeader header = message.getHeader();
		List<XPMessageData> datas = message.getDatas();
		XPMessageData data = datas.get(0);

		HashMap<String, Object> map = null;

		switch(header.getAction()){
		case PUSH:
			map = makeJsonPUSH(data);
			sendJsonMessage(channel, map);
			break;
		case RELI:
			map = makeJsonRELI(data);
			sendJsonMessage(channel, map);
			break;
		case URCV:
			map = makeJsonURCV(data);
			sendJsonMessage(channel, map);
			break;
		}
		return true;
	}
	
	/**
	 * Payloads are built by the same JSON map builders, then sent in runtime form. Send failures
	 * are logged and swallowed, so callers always get true.
	 */
	public boolean makeRuntimeDataAndSend(XPMessage message, Object c) {
		Channel channel = (Channel) c;
		XPMessageHeader header = message.getHeader();
		List<XPMessageData> datas = message.getDatas();
		XPMessageData data = datas.get(0);

		HashMap<String, Object> map = null;

		switch(header.getAction()){
		case PUSH:
			map = makeJsonPUSH(data);
			try {
				sendPushRuntime(channel, map);
			} catch (MessageSendException e) {
				logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured MessageSendException." + e);
			}
			break;
		case RELI:
			map = makeJsonRELI(data);
			try {
				sendReliRuntime(channel, map);
			} catch (MessageSendException e) {
				logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured MessageSendException." + e);
			}
			break;
		case URCV:
			map = makeJsonURCV(data);
			try {
				sendUrcvRuntime(channel, map);
			} catch (MessageSendException e) {
				logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured MessageSendException." + e);
			}
			break;
		}
		return true;
	}
	
	protected void sendMessage(Object channel, XPMessage message) throws MessageSendException {
		makeJsonDataAndSend(message, channel);
	}
	
	/**
	 * isRuntime selects the encoder: the runtime form for runtime clients, JSON otherwise.
	 */
	protected void sendMessage(boolean isRuntime, Object channel, XPMessage message) throws MessageSendException {
		if(isRuntime){
			makeRuntimeDataAndSend(message, channel);
		}
		else{
			makeJsonDataAndSend(message, channel);
		}
	}

	/** PublishableMessage, PublishableMessageSet 두가지를 모두 처리한다. */
	public void sendMessage(Object c, String action, Publishable publishable) throws MessageSendException {
		Channel channel = (Channel) c;
		if (channel == null){
			logger.debug("publisher : socket channel is null");
			throw new MessageSendException("null socket channel");
		}
		XPMessage message = null;
		
		if(action != null){
			message = new XPMessage(action);
		}else{
			message = new XPMessage();
			message.setAction(Constants.Action.KEEP);	
		}
		
		if(publishable != null){
			if(publishable instanceof PublishableMessage){

				message.addData(((PublishableMessage) publishable).getData());
		        
			}else if(publishable instanceof PublishableMessageSet){	    			    		

				for(PublishableMessage pmsg : ((PublishableMessageSet) publishable).getPublishableMessages()){

					message.addData(pmsg.getData());
		        }    				
	    	} 	         	
		}
		sendMessage(channel, message);
	}
	
	public void sendMessage(boolean isRuntime, Object c, String action, Publishable publishable) throws MessageSendException {
		Channel channel = (Channel) c;
		if (channel == null){
			logger.debug("publisher : socket channel is null");
			throw new MessageSendException("null socket channel");
		}
		XPMessage message = null;
		
		if(action != null){
			message = new XPMessage(action);
		}else{
			message = new XPMessage();
			message.setAction(Constants.Action.KEEP);	
		}
		
		if(publishable != null){
			if(publishable instanceof PublishableMessage){

				message.addData(((PublishableMessage) publishable).getData());
		        
			}else if(publishable instanceof PublishableMessageSet){	    			    		

				for(PublishableMessage pmsg : ((PublishableMessageSet) publishable).getPublishableMessages()){

					message.addData(pmsg.getData());
		        }    				
	    	} 	         	
		}
		sendMessage(isRuntime, channel, message);
	}
	
	/** objects[0]에는 action 문자열, objects[1]에는 publishable 오브젝트가 넘어온다. */
	@Override
	public void sendMessage(Object socketChannel, Object object) throws MessageSendException{
		Object[] objects = (Object[])object;
		XPMessageData xPMessageData = ((PublishableMessage)objects[1]).getData();
		String action = null;
		Publishable publishable = null;
		// When the publishable in objects[1] carries no byte fields, it is dropped, and only the
		// action string in objects[0] is sent, with no data. Otherwise objects[0] is ignored and
		// the action comes from the data's own action.
		if(objects.length<2 || objects[1]==null || xPMessageData.getByteFields()==null) {
			publishable = null;
			action = (String)objects[0];
		}
		else {
			if(objects[1] instanceof Publishable) {
				publishable = (Publishable)objects[1];
			}	 
            XPMessageData messageData = ((PublishableMessage)publishable).getData();
            action = messageData.getActionString(messageData.getAction());
		}
		sendMessage(socketChannel, action, publishable);
	}
	
	@Override
	public void sendMessage(boolean isRuntime, Object socketChannel, Object object) throws MessageSendException{
		Object[] objects = (Object[])object;
		XPMessageData xPMessageData = ((PublishableMessage)objects[1]).getData();
		String action = null;
		Publishable publishable = null;
		// Same rule as the non-runtime variant: with no byte fields only objects[0] is used as the
		// action; otherwise the data's action wins.
		if(objects.length<2 || objects[1]==null || xPMessageData.getByteFields()==null) {
			publishable = null;
			action = (String)objects[0];
		}
		else {
			if(objects[1] instanceof Publishable) {
				publishable = (Publishable)objects[1];
			}	 
            XPMessageData messageData = ((PublishableMessage)publishable).getData();
            action = messageData.getActionString(messageData.getAction());
		}
		sendMessage(isRuntime, socketChannel, action, publishable);
	}
	
    @Override
    public void sendReliabiltyMessage(Channel channel, Object publishable) throws MessageSendException {
    	if(channel==null){
			logger.debug("publisher : socket channel is null");
			throw new MessageSendException("null socket channel");
    	}
		XPMessage message = null;
		XPMessageData data = ((PublishableMessage) publishable).getData();
		Constants.Action action = data.getAction();
		
		if (action != null) {
			String StringAction = data.getActionString(action);
			message = new XPMessage(StringAction);
		}else{
			message = new XPMessage();
			message.setAction(Constants.Action.RELI);
		}
		message.addData(data);
		
		sendMessage(channel, message);
	}

	@Override
	public void sendReliabiltyMessage(boolean isRuntime, Channel channel, Object publishable) throws MessageSendException {
    	if(channel==null){
			logger.debug("publisher : socket channel is null");
			throw new MessageSendException("null socket channel");
    	}
		XPMessage message = null;
		XPMessageData data = ((PublishableMessage) publishable).getData();
		Constants.Action action = data.getAction();
		String StringAction = data.getActionString(action); // URCV 또는 기타 다른것.. 구분용도..
				
		if (action != null) {
			message = new XPMessage(StringAction);
		}else{
			message = new XPMessage();
			message.setAction(Constants.Action.RELI);
		}

		// When usedURCV is set, both the header and the data are forced to URCV, whatever action
		// was derived above. The data object itself is changed, so later readers of it also see
		// URCV.
		if(usedURCV) {
			message = new XPMessage("URCV");
			data.setAction(Constants.Action.URCV);
		}
		message.addData(data);

		sendMessage(isRuntime, channel, message);
	}
	
    private TobePublishContainerFactoryService containerFactoryService = null;
    
    private ServiceName connectionManagerServiceName = null;
    
    public ServiceName getConnectionManagerServiceName() {
    	return connectionManagerServiceName;
    }
    public void setConnectionManagerServiceName(ServiceName serviceName) {
    	this.connectionManagerServiceName = serviceName;
    }
	
	private ConnectionManagerService connectionManagerService = null;
	
	public ConnectionManagerService getConnectionManagerService() {
		return this.connectionManagerService;
	}
	public void setConnectionManagerService(ConnectionManagerService service) {
		this.connectionManagerService = service;
	}
	
	private boolean autoInsertTopic;
	private boolean userRegister;
	/**
	 * Default mode is "append" until changed. This class only reads it back through the getter.
	 */
	private String autoInsertTopicMode="append";
	public boolean isAutoInsertTopic(){
		return autoInsertTopic;
	}
	public void setAutoInsertTopic(boolean autoInsertTopic){
		this.autoInsertTopic = autoInsertTopic;
	}
	
	public void setUserRegister(boolean isUserRegister){
		this.userRegister = isUserRegister;
	}
	
	
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	public boolean getUserRegister(){
		return this.userRegister;
	}
	
	public HashMap makeOkResponseJsonAUTH(String sessionID){	
    	HashMap<String, String> map = new HashMap<String, String>();
    
        map.put("Action", "AUTH");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("SessionID", sessionID);
     
    	return map;
    }
    
    public HashMap makeNgResponseJsonAUTH(String errorMessage){
    	HashMap<String, String> map = new HashMap<String, String>();
    	
        map.put("Action", "AUTH");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        
    	return map;
    }
    
    public HashMap makeOkResponseJsonADDF(List<String> topicTypeIds){
    	HashMap<String, String> map = new HashMap<String, String>();
    	
        map.put("Action", "ADDF");
        map.put("Result", Constants.RESULT_OK_STRING);
        // topicTypeIds needs at least two entries. A list of one entry throws
        // IndexOutOfBoundsException at the next line.
        map.put("TopicType", topicTypeIds.get(0));	//topicTypeIds 0 -> TopicType , 1 -> TopicId 
        map.put("TopicId", topicTypeIds.get(1));	//topicTypeIds 0 -> TopicType , 1 -> TopicId 
    	
        return map;
    }
    
    public HashMap makeNgResponseJsonADDF(String errorMessage ,List<String> topicTypeIds){
    	HashMap<String, String> map = new HashMap<String, String>();
    	
        map.put("Action", "ADDF");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        // Same two-entry requirement as the OK form; the error text alone is not enough to build
        // this reply.
        map.put("TopicType", topicTypeIds.get(0));	//topicTypeIds 0 -> TopicType , 1 -> TopicId 
        map.put("TopicId", topicTypeIds.get(1));	//topicTypeIds 0 -> TopicType , 1 -> TopicId 
    	
        return map;
    }
    public HashMap makeOkResponseJsonDELF(String topicType, List<String> topicId){
    	HashMap<String, String> map = new HashMap<String, String>();
    	
        map.put("Action", "DELF");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("TopicType", topicType);
        // Only the first topic id is reported. An empty list throws IndexOutOfBoundsException.
        map.put("TopicId",topicId.get(0));
    	
        return map;
    }
    
    public HashMap makeNgResponseJsonDELF(String errorMessage, String topicType, List<String> topicId){
    	HashMap<String, String> map = new HashMap<String, String>();
    	
        map.put("Action", "DELF");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "0");
        map.put("ErrorMessage", errorMessage);
        map.put("TopicType", topicType);
        // As in the OK form, only the first topic id is reported and the list must not be empty.
        map.put("TopicId", topicId.get(0));
    	
        return map;
    }
    
	
	public String getAutoInsertTopicMode() {
		return this.autoInsertTopicMode;
	}
	
	private ServiceName insertTopicMsgQueueServiceName=null;
	public ServiceName getInsertTopicMsgQueueServiceName(){
		return insertTopicMsgQueueServiceName;
	}
	
	public void setInsertTopicMsgQueueServiceName(ServiceName insertTopicMsgQueueServiceName){
		this.insertTopicMsgQueueServiceName=insertTopicMsgQueueServiceName;
	}

	
	
    /**
     * Flushes servant buffers through containerFactoryService, then sleeps bufferingMaxDelay
     * milliseconds, and repeats. The flush happens before the first sleep.
     */
    public class BufferingFlushThread extends Thread{
    	
    	private boolean isRunning = true;

    	public void stopRunning(){
    		isRunning = false;
    	}

    	@Override
    	public void run(){
    		
    		// A negative delay, the default of -1, ends the thread at once, so no periodic
    		// flushing happens.
    		if(bufferingMaxDelay < 0){
    			return;
    		}
    		
    		while(isRunning){
    			try{
    				containerFactoryService.flushServantBuffer();
    				sleep(bufferingMaxDelay);
    			}catch(InterruptedException e){
    			}
    		}
    	}    	
    }
	
    public ServiceName getUpdateMsgQueueServiceName(){
        return updateMsgQueueServiceName;
    }

    public void setUpdateMsgQueueServiceName(ServiceName updateMsgQueueServiceName){
    	this.updateMsgQueueServiceName=updateMsgQueueServiceName;
    }
    
    public ServiceName getSelectMsgQueueServiceName(){
    	return selectMsgQueueServiceName;
    }
    
    public void setSelectMsgQueueServiceName(ServiceName selectMsgQueueServiceName)
    {
    	this.selectMsgQueueServiceName=selectMsgQueueServiceName;
    }
    
	/**
	 * Milliseconds between buffer flushes. The default of -1 disables the flush thread. A value of
	 * 0 makes it flush again with no pause.
	 */
	protected int bufferingMaxDelay = -1;
}
