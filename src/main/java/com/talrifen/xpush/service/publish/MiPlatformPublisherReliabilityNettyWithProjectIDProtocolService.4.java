package com.talrifen.xpush.service.publish;
import com.talrifen.xpush.fw.io.ProtocolUser;
import com.talrifen.xpush.fw.service.publish.PublishDifferentProtocol;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageData;
import io.netty.channel.Channel;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import jp.ossc.nimbus.service.publish.MessageSendException;
import jp.ossc.nimbus.service.publish.ProtocolMismatchException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers publisher actions on a Netty channel. Each reply is built either as an XPMessage of
 * positional fields (runtime clients) or as a JSON map, chosen by the isRuntime flag of the
 * incoming message. Sessions are looked up by the channel's remote address string.
 */
public class MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService extends ServiceBase implements PublishProtocol, PublishDifferentProtocol {
	
	/**
	 * Holds the servants for this service, keyed by remote address string.
	 */
	private ProtocolUser protocolUser;

	private Logger logger = LoggerFactory.getLogger(getClass());

	public void sendRTIDOkRuntime(XPMessageData data, List<List> selectedList, Channel channel) throws MessageSendException, AnalyzeProcessException {
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.RTID);
		XPMessageData xpMessageData = new XPMessageData();
		xpMessageData.setAction(Constants.Action.RTID);
		xpMessageData.setUserId(data.getUserId());
		xpMessageData.setProjectID(data.getProjectID());
		xpMessageData.addField("OK");
		xpMessageData.initTopicTypeIdMap();

		
		// Each selected entry contributes its first two elements as a field pair after OK. For
		// example, [[A,1],[B,2]] gives OK, A, 1, B, 2. Every inner list needs at least two
		// elements, and any further elements are dropped.
		for(int i = 0 ; i <selectedList.size();i++) {
			List<String> groupList = selectedList.get(i);
			xpMessageData.addField(groupList.get(0));
			xpMessageData.addField(groupList.get(1));
		}
		message.addData(xpMessageData);
		runtimeSend(channel, message);
	}
	
	public void sendRTIDOkJson(XPMessageData data, List<List> selectedList, Channel channel) throws MessageSendException, AnalyzeProcessException {
		
		// The remote address string is the session key that servants are registered under.
		String sessionId = channel.remoteAddress().toString();
		MiPlatformPublisherServant servant = (MiPlatformPublisherServant) protocolUser.findServant(sessionId);
		// The session is refreshed before the reply is built, so a successful RTID also counts as
		// activity.
		servant.keepAlive();
		logger.debug("RepositoryService("+sessionId+") : RTID OK");
		HashMap<String, Object> map = this.makeOkResponseJsonRTID(selectedList, data);
		sendJsonMessage(channel, map);
		
	}
	
	public void sendAddfFailJson(Channel channel, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeNgResponseJsonADDF(errorMessage, topicTypeIds);
		sendJsonMessage(channel, map);

	}

	public void sendAddfFailRuntime(Channel channel, String code, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.ADDF);
		XPMessageData data = new XPMessageData();
		data.setAction(Constants.Action.ADDF);
		// Code and error text come first, followed by every topic entry in list order. An empty
		// list sends only code and text.
		data.addField(code);
		data.addField(errorMessage);
		for(int i=0; i<topicTypeIds.size(); i++) {
			data.addField(topicTypeIds.get(i));
		}
		message.addData(data);

		runtimeSend(channel, message);
		
	}
	
	public void sendADUIFailJson(Channel channel, String errorMessage, List<String> topicTypeIds, XPMessageData messageData) throws MessageSendException {
		
		logger.warn("RepositoryService("+channel.remoteAddress().toString() + ") : ADUI FAIL : " + errorMessage);
		HashMap<String, Object> map = this.makeNgResponseJsonADUI(errorMessage, topicTypeIds, messageData);
		sendJsonMessage(channel, map);
	}
	
	public void sendADUIFailJson(Channel channel, String code, String errorMessage, List<String> topicTypeIds, XPMessageData messageData) throws MessageSendException {
		
		logger.warn("RepositoryService("+channel.remoteAddress().toString() + ") : ADUI FAIL : " + errorMessage);
		HashMap<String, Object> map = this.makeNgResponseJsonADUI(code, errorMessage, topicTypeIds, messageData);
		sendJsonMessage(channel, map);
		
	}
	
	public void sendADUIFailRuntime(Channel channel, String code, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.ADUI);
		XPMessageData data = new XPMessageData();
		data.setAction(Constants.Action.ADUI);
		// Code and error text come first, followed by every topic entry in list order.
		data.addField(code);
		data.addField(errorMessage);
		for(int i=0; i<topicTypeIds.size(); i++) {
			data.addField(topicTypeIds.get(i));
		}
		message.addData(data);
		
		runtimeSend(channel, message);
		
	}
	
	public void sendUNUIFailJson(Channel channel, String errorMessage,
			List<String> topicTypeIds, XPMessageData messageData) throws MessageSendException {
		
		logger.warn("RepositoryService("+channel.remoteAddress().toString() + ") : UNUI FAIL : " + errorMessage);
		HashMap<String, Object> map = this.makeNgResponseJsonUNUI(errorMessage, topicTypeIds, messageData);
		sendJsonMessage(channel, map);
		
	}

	public void sendRTIDFailJson(Channel channel, String errorMessage,
			List<String> topicTypeIds, XPMessageData messageData) throws MessageSendException {
		
		logger.warn("RepositoryService("+channel.remoteAddress().toString() + ") : RTID FAIL : " + errorMessage);
		HashMap<String, Object> map = this.makeNgResponseJsonRTID(errorMessage, topicTypeIds, messageData);
		sendJsonMessage(channel, map);
		
	}
	public void sendUNUIFailRuntime(Channel channel, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.UNUI);
		XPMessageData data = new XPMessageData();
		data.setAction(Constants.Action.UNUI);
		// This overload always writes the literal NG as the status field.
		data.addField("NG");
		data.addField(errorMessage);
		for(int i=0; i<topicTypeIds.size(); i++) {
			data.addField(topicTypeIds.get(i));
		}
		message.addData(data);
		
		runtimeSend(channel, message);
		
	}
	
	public void sendUNUIFailRuntime(Channel channel, String code, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.UNUI);
		XPMessageData data = new XPMessageData();
		data.setAction(Constants.Action.UNUI);
		// Code and error text come first, followed by every topic entry in list order.
		data.addField(code);
		data.addField(errorMessage);
		for(int i=0; i<topicTypeIds.size(); i++) {
			data.addField(topicTypeIds.get(i));
		}
		message.addData(data);
		
		runtimeSend(channel, message);
		
	}

	public void sendRTIDFailRuntime(Channel channel, String code, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.RTID);
		XPMessageData data = new XPMessageData();
		data.setAction(Constants.Action.RTID);
		data.addField(code);
		data.addField(errorMessage);
		for(int i=0; i<topicTypeIds.size(); i++) {
			data.addField(topicTypeIds.get(i));
		}
		// The first two topic entries are also read as project ID and user ID. They must exist,
		// and they are sent as plain fields too.
		data.setProjectID(topicTypeIds.get(0));
		data.setUserId(topicTypeIds.get(1));
		message.addData(data);
		
		runtimeSend(channel, message);
		
	}
	
	public void sendMSGCFailJson(Channel channel, String errorMessage,
			List<String> topicTypeIds, XPMessageData messageData) throws MessageSendException {
		
		logger.warn("RepositoryService("+channel.remoteAddress().toString() + ") : MSGC FAIL : " + errorMessage);
		HashMap<String, Object> map = this.makeNgResponseJsonMSGC(errorMessage, topicTypeIds, messageData);
		sendJsonMessage(channel, map);

	}

	public void sendMSGCFailRuntime(Channel channel, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
		
		logger.warn("RepositoryService("+channel.remoteAddress().toString() + ") : MSGC FAIL : " + errorMessage);
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.MSGC);
		XPMessageData data = new XPMessageData();
		data.setAction(Constants.Action.MSGC);
		// This overload always writes the literal NG as the status field.
		data.addField("NG");
		data.addField(errorMessage);
		for(int i=0; i<topicTypeIds.size(); i++) {
			data.addField(topicTypeIds.get(i));
		}
		message.addData(data);
		
		runtimeSend(channel, message);
		
	}
	
	public void sendMSGCFailRuntime(Channel channel, String code, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
		
		logger.warn("RepositoryService("+channel.remoteAddress().toString() + ") : MSGC FAIL : " + errorMessage);
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.MSGC);
		XPMessageData data = new XPMessageData();
		data.setAction(Constants.Action.MSGC);
		// Code and error text come first, followed by every topic entry in list order.
		data.addField(code);
		data.addField(errorMessage);
		for(int i=0; i<topicTypeIds.size(); i++) {
			data.addField(topicTypeIds.get(i));
		}
		message.addData(data);
		
		runtimeSend(channel, message);
		
	}



	protected void sendAddfOkJson(Channel ch, List<String> topicTypeIds) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeOkResponseJsonADDF(topicTypeIds);
		sendJsonMessage(ch, map);
		
	}
	
	protected void sendAddfOkRuntime(Channel channel, List<String> topicTypeIds) throws MessageSendException {
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.ADDF);
		XPMessageData data = new XPMessageData();
		// This reply sets the session ID on the data instead of an action on the data.
		data.setSessionId(channel.remoteAddress().toString());
		data.addField(Constants.RESULT_OK_STRING);
		// Only the first two entries are sent back. A list with fewer than two entries throws.
		data.addField(topicTypeIds.get(0));
		data.addField(topicTypeIds.get(1));
		message.addData(data);
		
		runtimeSend(channel, message);
		
	}

	protected void sendRGSTOkJson(Channel channel, XPMessageData messageData) throws MessageSendException {

		HashMap<String, Object> map = this.makeOkResponseJsonRGST(messageData);
		sendJsonMessage(channel, map);
	}

	protected void sendRGSTOkRuntime(Channel channel, XPMessageData messageData) throws MessageSendException {

		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.RGST);
		XPMessageData data = new XPMessageData();
		data.setSessionId(channel.remoteAddress().toString());
		data.addField(Constants.RESULT_OK_STRING);
		// Field order is status, project, bundle, topic type, topic ID. The fail variant inserts
		// the error message after the status.
		data.addField(messageData.getProjectID());
		data.addField(messageData.getBundleID());
		data.addField(messageData.getTopicType());
		data.addField(messageData.getTopicId());
		message.addData(data);
		
		runtimeSend(channel, message);
	}

	protected void sendRGSTFailRuntime(Channel channel, String code, String errorMessage, XPMessageData messageData) throws MessageSendException {

		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.RGST);
		XPMessageData data = new XPMessageData();
		data.setSessionId(channel.remoteAddress().toString());
		data.addField(code);
		data.addField(errorMessage);
		data.addField(messageData.getProjectID());
		data.addField(messageData.getBundleID());
		data.addField(messageData.getTopicType());
		data.addField(messageData.getTopicId());
		message.addData(data);
		
		runtimeSend(channel, message);
	}

	protected void sendRGSTFailJson(Channel channel, String errorMessage, XPMessageData messageData) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeNgResponseJsonRGST(errorMessage, messageData);
		sendJsonMessage(channel, map);
	}
	
	protected void sendRGSTFailJson(Channel channel, String code, String errorMessage, XPMessageData messageData) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeNgResponseJsonRGST(code, errorMessage, messageData);
		sendJsonMessage(channel, map);
	}
	
	protected void sendUNRGOkJson(Channel channel, XPMessageData messageData) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeOkResponseJsonUNRG(messageData);
		sendJsonMessage(channel, map);
	}
	
	protected void sendUNRGOkRuntime(Channel channel, XPMessageData messageData) throws MessageSendException {
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.UNRG);
		XPMessageData data = new XPMessageData();
		data.setSessionId(channel.remoteAddress().toString());
		data.addField(Constants.RESULT_OK_STRING);
		// The same five-field order as the RGST OK reply.
		data.addField(messageData.getProjectID());
		data.addField(messageData.getBundleID());
		data.addField(messageData.getTopicType());
		data.addField(messageData.getTopicId());
		message.addData(data);
		runtimeSend(channel, message);
	}
	
	protected void sendUNRGFailJson(Channel channel, String errorMessage, XPMessageData messageData) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeNgResponseJsonUNRG(errorMessage, messageData);
		sendJsonMessage(channel, map);
	}
	
	protected void sendUNRGFailRuntime(Channel channel, String code, String errorMessage, XPMessageData messageData) throws MessageSendException {
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.UNRG);
		XPMessageData data = new XPMessageData();
		data.setSessionId(channel.remoteAddress().toString());
		// The status field here is always the NG constant, whatever code is passed in.
		data.addField(Constants.RESULT_NG_STRING);
		data.addField(errorMessage);
		data.addField(messageData.getProjectID());
		data.addField(messageData.getBundleID());
		data.addField(messageData.getTopicType());
		data.addField(messageData.getTopicId());
		message.addData(data);
		
		runtimeSend(channel, message);
	}

	protected void sendReqdOkJson(Channel channel, XPMessageData messageData) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeOkResponseJsonREQD(messageData);
		sendJsonMessage(channel, map);
	}

	protected void sendReqdOkRuntime(Channel channel, XPMessageData messageData) throws MessageSendException {
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.REQD);
		XPMessageData data = new XPMessageData();
		data.setSessionId(channel.remoteAddress().toString());
		data.addField(Constants.RESULT_OK_STRING);
		data.addField(messageData.getProjectID());
		data.addField(messageData.getUserId());
		
		// Field layout is OK, project, user, then each topic type followed by its own IDs. For
		// example, type T1 with IDs a and b gives OK, P, U, T1, a, b. Types and IDs share one flat
		// list, in the iteration order of these sets.
		Set<String> key = messageData.getTopicTypeIdMapToType();
		 Iterator<String> iter = key.iterator();
		 
		 while (iter.hasNext()){
		     String keyString = iter.next();
		     data.addField(keyString);
		     
		     Set<String> id = messageData.getTopicTypeIdMapToId(keyString);
		     Iterator<String> iterId = id.iterator();
		     
		     while(iterId.hasNext()) {
		    	 String idString = iterId.next();
		    	 data.addField(idString);
		     }
		}
		
		message.addData(data);
		runtimeSend(channel, message);
	}
	
	protected void sendReqdFailJson(Channel channel, String errorMessage, XPMessageData messageData) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeNgResponseJsonREQD(errorMessage, messageData);
		sendJsonMessage(channel, map);
	}
	
	protected void sendReqdFailRuntime(Channel channel, String code, String errorMessage, XPMessageData messageData) throws MessageSendException {
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.REQD);
		XPMessageData data = new XPMessageData();
		data.setSessionId(channel.remoteAddress().toString());
		data.addField(code);
		data.addField(errorMessage);
		// This failure reply carries only topic type and ID, with no project or user fields.
		data.addField(messageData.getTopicType());
		data.addField(messageData.getTopicId());
		message.addData(data);
		
		runtimeSend(channel, message);
	}
	
	protected void sendRectOkJson(Channel channel, XPMessageData messageData) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeOkResponseJsonRECT(messageData);
		sendJsonMessage(channel, map);
	}

	protected void sendRectOkRuntime(Channel channel, XPMessageData messageData) throws MessageSendException {
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.RECT);
		XPMessageData data = new XPMessageData();
		data.setSessionId(channel.remoteAddress().toString());
		data.addField(Constants.RESULT_OK_STRING);
		// Field order is OK, project, message ID.
		data.addField(messageData.getProjectID());
		data.addField(messageData.getMessageId());
		message.addData(data);
		runtimeSend(channel, message);
	}
	
	protected void sendRectFailJson(Channel channel, String errorMessage, XPMessageData messageData) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeNgResponseJsonRECT(errorMessage, messageData);
		sendJsonMessage(channel, map);
	}
	
	protected void sendRectFailRuntime(Channel channel, String code, String errorMessage, XPMessageData messageData) throws MessageSendException {
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.RECT);
		XPMessageData data = new XPMessageData();
		data.setSessionId(channel.remoteAddress().toString());
		data.addField(code);
		data.addField(errorMessage);
		// Only the message ID follows the code and error text; the project ID appears only in the
		// OK reply.
		data.addField(messageData.getMessageId());
		message.addData(data);
		
		runtimeSend(channel, message);
	}
	
	public void doUnsubscribeAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException,
			MessageSendException, AnalyzeProcessException {

		// Work is skipped when closing reports the channel is already going down.
		if (closing(channel)) {
			return;
		}

		// The first entry of the message list is the topic type and the rest are topic IDs. For
		// example, [T, a, b] unsubscribes IDs a and b under type T. An empty list throws here,
		// before any reply is sent.
		XPMessageData data = (XPMessageData) message.getDatas().get(0);

		List<String> messages = data.getMessages();

		String messageType = messages.get(0);
		
		List<String> messageIds = new ArrayList<String>(messages.size() - 1);
		for (int i = 1; i < messages.size(); i++) {
			messageIds.add(messages.get(i));
			logger.debug("publisher("+channel.remoteAddress().toString()+") : topic unsubscribed ("+ messageType + "," + messages.get(i)+ ")");
		}

		String sessionId = channel.remoteAddress().toString();
		MiPlatformPublisherServant servant = (MiPlatformPublisherServant) protocolUser.findServant(sessionId);
		// When no servant is bound to this address, the failure reply goes out first and the
		// exception is thrown after it. This way the client sees NG even though the caller also
		// gets an error.
		if (servant == null) {
			if (data.getIsRuntime()) {
				sendDelFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_NO_SESSION_STRING, messageType, messageIds);
			} else {
				sendDelFailJson(channel, Constants.RESPONSE_NO_SESSION_STRING, messageType, messageIds);
			}
			throw new AnalyzeProcessException("No session : " + sessionId);
		}

		// The keys are removed before keepAlive and before the OK reply, so a client that receives
		// OK will no longer be matched on those IDs.
		servant.removeKey(messageType, messageIds);
		servant.keepAlive();

		if (data.getIsRuntime()) {
			// The runtime OK echoes only the first two received fields, while the JSON OK lists
			// every parsed ID. Fewer than two fields throws in sendDelOkRuntime.
			List<String> topicTypeIds = data.getFields();
			sendDelOkRuntime(channel, topicTypeIds);
		} else {
			sendDelOkJson(channel, messageType, messageIds);
		}

		// The trace line reads field 0 as the topic type and the rest as IDs. An empty field list
		// throws here, after the reply has already been sent.
		List<String> topicTypeIds = data.getFields();
		logger.trace(
				"[Publisher] SessionID=" 
				+ channel.remoteAddress().toString() 
				+ ", Action=" + message.getHeader().getActionString() 
				+ ", UserId=" + servant.getUserProfile().getId() 
				+ ", TopicType=" + topicTypeIds.get(0) 
				+ ", TopicIds=" + topicTypeIds.subList(1, topicTypeIds.size()));
	}

	protected void sendDelFailJson(Channel channel, String errorMessage, String topicType, List<String> topicId) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeNgResponseJsonDELF(errorMessage, topicType, topicId);
		sendJsonMessage(channel, map);
	}
	
	protected void sendDelFailRuntime(Channel channel, String code, String errorMessage, String topicType, List<String> topicId) throws MessageSendException {
		
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.DELF);
		XPMessageData data = new XPMessageData();
		data.setSessionId(channel.remoteAddress().toString());
		data.addField(code);
		data.addField(errorMessage);
		// The topic type comes first, then every topic ID in list order.
		data.addField(topicType);
		for(int i = 0; i < topicId.size(); i++) {
			data.addField(topicId.get(i));
		}
		message.addData(data);
		
		runtimeSend(channel, message);
		
	}

	protected void sendDelOkJson(Channel channel, String topicType, List<String> topicId) throws MessageSendException {
		
		HashMap<String, Object> map = this.makeOkResponseJsonDELF(topicType, topicId);
		sendJsonMessage(channel, map);
	}

	protected void sendDelOkRuntime(Channel channel, List<String> topicTypeIds) throws MessageSendException {
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.DELF);
		XPMessageData data = new XPMessageData();
		data.setSessionId(channel.remoteAddress().toString());
		data.addField(Constants.RESULT_OK_STRING);
		data.addField(topicTypeIds.get(0));
		data.addField(topicTypeIds.get(1));
		message.addData(data);
		
		runtimeSend(channel, message);
	}

	public void doByeAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException,
			MessageSendException, AnalyzeProcessException {

		// Work is skipped when closing reports the channel is already going down.
		if (closing(channel)) {
			return;
		}

		String sessionId = channel.remoteAddress().toString();
		MiPlatformPublisherServant servant = (MiPlatformPublisherServant) protocolUser.findServant(sessionId);

		// A BYEC for an unknown or already ejected session is ignored without any reply, so
		// repeating it is harmless.
		if (servant == null) {
			return;
		}

		logger.info("publisher(" + sessionId + ") : Close Request ( Action = BYEC" + ", ProjectID = " + servant.getUserProfile().getProjectID()
				+ ", UserId = " + servant.getUserProfile().getId() + ")");

		// The servant is ejected before the channel closes. Only runtime clients have their
		// channel closed; a JSON client's channel stays open after BYEC.
		protocolUser.ejectServant(sessionId);
		boolean isRuntime = message.getIsRuntime();
		if (isRuntime) {
			channel.close();
		}
	}

	@Override
	public void doClose(Channel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

		// Work is skipped when closing reports the channel is already going down.
		if (closing(channel)) {
			return;
		}

		String sessionId = channel.remoteAddress().toString();
		MiPlatformPublisherServant servant = (MiPlatformPublisherServant) protocolUser.findServant(sessionId);

		// An unexpected disconnect with no bound servant needs no cleanup.
		if (servant == null) {
			return;
		}
		logger.info("[publisher] SessionID=" + sessionId + ", exceptional client closed, UserId=" + servant.getUserProfile().getId());
		protocolUser.ejectServant(sessionId);
	}
	
	public void doKeepAliveAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException,
			MessageSendException, AnalyzeProcessException {

		// Work is skipped when closing reports the channel is already going down.
		if (closing(channel)) {
			return;
		}

		String sessionId = channel.remoteAddress().toString();

		MiPlatformPublisherServant servant = (MiPlatformPublisherServant) protocolUser.findServant(sessionId);
		// Unlike unsubscribe, a keep-alive without a session throws without sending any reply to
		// the client.
		if (servant == null) {
			throw new AnalyzeProcessException("No session : " + sessionId);
		}
		servant.keepAlive();

		XPMessageData messageData = (XPMessageData) message.getDatas().get(0);
		
		// Each keep-alive is answered in the same format the client used: positional runtime
		// fields or JSON.
		if (messageData.getIsRuntime()) {
			sendKeepOkRuntime(channel);
		} else {
			sendKeepOkJson(channel);
		}
	}
}
