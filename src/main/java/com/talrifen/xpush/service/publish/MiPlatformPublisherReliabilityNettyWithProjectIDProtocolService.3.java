package com.talrifen.xpush.service.publish;
import com.talrifen.xpush.fw.io.ProtocolUser;
import com.talrifen.xpush.fw.service.auth.AuthenticateException;
import com.talrifen.xpush.fw.service.auth.AuthenticateSystemException;
import com.talrifen.xpush.fw.service.auth.Authenticator;
import com.talrifen.xpush.fw.service.auth.UserProfile;
import com.talrifen.xpush.fw.service.publish.PublishDifferentProtocol;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.service.repository.RepositoryQueueService;
import io.netty.channel.Channel;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import jp.ossc.nimbus.service.publish.MessageSendException;
import jp.ossc.nimbus.service.publish.ProtocolMismatchException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * publisher 인증 프로토콜 처리를 위한 프로토콜 서비스
 * 
 */

public class MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService extends ServiceBase implements PublishProtocol, PublishDifferentProtocol {

    private Authenticator authenticator;

    private long keepAlive = -1;

    private ProtocolUser protocolUser;

    /*
     INSERT_TOPIC_MSG가 process 가능한 상태를 확인하기 위한 flag
     process 가능한 상태일때만 INSERT_TOPIC_MSG를 queue에 offer
     */
    private boolean userRegister;

    // INSERT_TOPIC_MSG를 offer 할 queue
    private RepositoryQueueService insertTopicMsgQueue = null;

    // MiPlatformPublisherServant 에 설정할 변수들
    protected int bufferingMaxDelay = -1;
    protected int bufferingMaxCount = -1;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public void doAuthAction(XPMessage message, Channel channel)
        throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException {
        logger.debug("publisher(" + channel.remoteAddress().toString() + ") : doAuthAction()");

        XPMessageData data = (XPMessageData) message.getDatas().get(0);

        if ((data == null) || (data.getFields().size() != 2)) {
            throw new ProtocolMismatchException("Length of data record is illegal.");
        }

        if ((data.getProjectID() == null) || (data.getProjectID().length() == 0)) {
            throw new ProtocolMismatchException("ProjectID is value NULL");
        }

        String projectID = data.getProjectID();
        String firstAuthToken = (String) data.getFields().get(0);
        String secondAuthToken = (String) data.getFields().get(1);

        // 원격 주소를 servantId 로 사용해 session 1개당 1개 servant 매칭
        String servantId = channel.remoteAddress().toString();
        logger.debug("publisher(" + channel.remoteAddress().toString() + ") : projectID=" + projectID + ", id=" + firstAuthToken);

        MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) protocolUser.findServant(servantId);
        if (servant == null) {

            UserProfile userProfile = null;
            try {
                userProfile = authenticator.authenticate(projectID, firstAuthToken.toString(), secondAuthToken.toString());
                if (userProfile == null) {
                    logger.warn("publisher(" + channel.remoteAddress().toString() + ") : userProfile by authenticator is null");
                }
            } catch (AuthenticateException e) {
                logger.warn("publisher(" + channel.remoteAddress().toString() + ") : auth failed. projectID:" + projectID + ", id=" + firstAuthToken);

                if (data.getIsRuntime()) {
                    sendAuthFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_AUTH_FAIL_STRING);
                } else {
                    sendAuthFailJson(channel, Constants.RESPONSE_AUTH_FAIL_STRING);
                }

                throw new AnalyzeProcessException(e);

            } catch (AuthenticateSystemException e) {
                logger.error("publisher(" + channel.remoteAddress().toString() + ") : auth system error", e);

                if (data.getIsRuntime()) {
                    sendAuthFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
                } else {
                    sendAuthFailJson(channel, Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
                }

                throw new AnalyzeProcessException(e);

            }

            servant = new MiPlatformPublisherServant2(channel, authenticator, userProfile, keepAlive);
            servant.setProjectID(projectID);
            servant.setId(servantId);
            // MiPlatformPublisherServant 에 설정할 변수들
            servant.setBufferingMaxDelay(this.bufferingMaxDelay);
            servant.setBufferingMaxCount(this.bufferingMaxCount);

            servant.setIsRuntime(data.getIsRuntime());

            //Protocol Container 에 추가
            if (!protocolUser.entryServant(servant)) {
                logger.warn("protocolUser : container is full");
                throw new AnalyzeProcessException("Could not entry : " + servantId);
            }

            logger.debug("publisher(" + servant.getAllIpInfo() + ") : auth success");
            logger.debug("publisher(" + servant.getAllIpInfo() + ") : channel created with servant Id " + servantId);

        }

        //response
        //servant 를 찾던 못찾던, servant 를 생성하던 간에 AUTH 에 대한 응답은 주게 된다.
        if (data.getIsRuntime()) {
            sendAuthOkRuntime(channel, new String(servantId));
        } else {
            sendAuthOkJson(channel, servantId);
        }

        logger.debug("[Publisher] SessionID=" + channel.remoteAddress().toString() + ", Action=" + message.getHeader().getActionString() + ", projectID=" + projectID
            + ", UserId=" + firstAuthToken);

    }

    public void sendAuthFailJson(Channel channel, String errorMessage) throws MessageSendException {

        HashMap<String, Object> map = makeNgResponseJsonAUTH(errorMessage);

        sendJsonMessage(channel, map);

    }

    protected void sendAuthOkJson(Channel channel, String sessionId) throws MessageSendException {

        HashMap<String, Object> map = makeOkResponseJsonAUTH(sessionId);

        sendJsonMessage(channel, map);

    }

    protected void sendPushRuntime(Channel channel, HashMap<String, Object> map) throws MessageSendException {

        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.PUSH);

        XPMessageData data = new XPMessageData();
        data.setSessionId(channel.remoteAddress().toString());

        data.addField((String) map.get("TopicType"));
        data.addField((String) map.get("TopicId"));
        List<String> messages = (List<String>) map.get("Message");

        for (int i = 0; i < messages.size(); i++) {
            data.addField(messages.get(i));
        }

        message.addData(data);

        runtimeSend(channel, message);

    }

    protected void sendReliRuntime(Channel channel, HashMap<String, Object> map) throws MessageSendException {

        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.RELI);

        XPMessageData data = new XPMessageData();
        data.setSessionId(channel.remoteAddress().toString());

        data.addField((String) map.get("MessageID"));
        data.addField((String) map.get("TopicType"));
        data.addField((String) map.get("TopicId"));

        List<String> messages = (List<String>) map.get("Message");

        for (int i = 0; i < messages.size(); i++) {
            data.addField(messages.get(i));
        }

        message.addData(data);

        runtimeSend(channel, message);

    }

    protected void sendUrcvRuntime(Channel channel, HashMap<String, Object> map) throws MessageSendException {

        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.URCV);

        XPMessageData data = new XPMessageData();
        data.setSessionId(channel.remoteAddress().toString());

        data.addField((String) map.get("MessageID"));
        data.addField((String) map.get("TopicType"));
        data.addField((String) map.get("TopicId"));

        List<String> messages = (List<String>) map.get("Message");

        for (int i = 0; i < messages.size(); i++) {
            data.addField(messages.get(i));
        }

        message.addData(data);

        runtimeSend(channel, message);

    }

    protected void sendAuthOkRuntime(Channel channel, String sessionId) throws MessageSendException {

        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.AUTH);

        XPMessageData data = new XPMessageData();
        data.setSessionId(sessionId);
        data.addField(Constants.RESULT_OK_STRING);
        data.addField(sessionId);

        message.addData(data);

        runtimeSend(channel, message);

    }

    protected void sendAuthFailRuntime(Channel channel, String code, String errorMessage) throws MessageSendException {

        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.AUTH);

        XPMessageData data = new XPMessageData();
        data.addField(code);
        data.addField(errorMessage);

        message.addData(data);

        runtimeSend(channel, message);

    }

    protected void sendFailRuntime(Channel channel, String errorMessage) throws MessageSendException {

        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.HEAD);

        XPMessageData data = new XPMessageData();
        data.addField(Constants.RESULT_NG_STRING);
        data.addField(errorMessage);

        message.addData(data);

        runtimeSend(channel, message);

    }

    /**
     * INSERT_TOPIC_MSG를 queue에 offer
     */
    public void doInsertTopicAndSubsribe(XPMessage message, Channel channel)
        throws AnalyzeProcessException, MessageSendException {
        // 서버가 정상기동 되지 않았으면(이때 userRegister == false), Queue에 쌓지 않고 ADUI 실패 응답 후 바로 리턴
        if (!userRegister) {
            XPMessageData messageData = (XPMessageData) message.getDatas().get(0);
            messageData.setAction(message.getAction());

            List<String> topicTypeIds = messageData.getFields();

            sendADUIFailJson(channel, Constants.RESULT_H0_STRING, "ADUI_CONF_REGISTER", topicTypeIds, messageData);
            return;
        }

        String sessionId = channel.remoteAddress().toString();

        MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) protocolUser.findServant(sessionId);
        if (servant == null) {
            throw new AnalyzeProcessException("No session : " + sessionId);
        }

        XPMessageData messageData = (XPMessageData) message.getDatas().get(0);
        messageData.setAction(message.getAction());
        messageData.setServant(servant);

        String inputUserID = ((XPMessageData) message.getDatas().get(0)).getUserId();
        messageData.setUserId(servant.getUserProfile().getId());

        messageData.setSessionId(sessionId);

        PublishableMessage publishables = new PublishableMessage(messageData);

        List<String> topicTypeIds = null;

        if (message.getHeader().getAction() != Constants.Action.RTID) {
            topicTypeIds = messageData.getFields();
        }

        if ((message.getHeader().getAction() == Constants.Action.ADUI) || (message.getHeader().getAction() == Constants.Action.UNUI)
            || (message.getHeader().getAction() == Constants.Action.MSGC)) {
            logger.info("Publisher(" + sessionId + ") :  ( Action=" + message.getHeader().getActionString() + ", ProjectID=" + messageData.getProjectID() + ", UserId="
                + topicTypeIds.get(0) + ", TopicType=" + topicTypeIds.get(1) + ", TopicIds=" + topicTypeIds.subList(2, topicTypeIds.size()) + " )");

            // Message rows에 [0]:projectId [1]:UserId [2]:TopicType [3]:TopicId ..순으로 담기도록 projectId를 맨 앞에 추가
            // INSERT_TI-ADUI,UNUI,MSGC 의 경우 data rows[2]에 topicId가 저장 되어 있는 형태임
            if (topicTypeIds.size() != 3) {
                throw new AnalyzeProcessException("Bad Protocol. Action =[" + message.getHeader().getActionString() + "]");
            } else {
                topicTypeIds.add(0, messageData.getProjectID());
            } //end of if

        } else if (message.getHeader().getAction() == Constants.Action.RTID) {
            // RTID 는 topicId, topicType이 없으므로 입력된 UserId만 로그에 남김
            messageData.setUserId(inputUserID);
            logger.info("Publisher(" + sessionId + ") :  ( Action=" + message.getHeader().getActionString() + ", ProjectID=" + messageData.getProjectID() + ", UserId="
                + messageData.getUserId() + " )");

        } else {
            logger.trace("[Publisher] SessionID=" + sessionId + ", Action=" + message.getHeader().getActionString() + ", UserId=" + servant.getUserProfile().getId()
                + ", TopicType=" + topicTypeIds.get(1) + ", TopicIds=" + topicTypeIds.subList(1, topicTypeIds.size()));
        }

        // 큐에 등록
        if (!insertTopicMsgQueue.offer(publishables)) {
            logger.warn("publisher(" + sessionId + ") : action=" + message.getHeader().getActionString() + ", QUEUE_OFFER_FAIL");

            if (message.getHeader().getAction() == Constants.Action.ADDF) {
                if (messageData.getIsRuntime()) {
                    sendAddfFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds);
                } else {
                    sendAddfFailJson(channel, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds);
                }
            }
            if (message.getHeader().getAction() == Constants.Action.ADUI) {
                if (messageData.getIsRuntime()) {
                    sendADUIFailRuntime(channel, Constants.RESULT_H0_STRING, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds);
                } else {
                    sendADUIFailJson(channel, Constants.RESULT_H0_STRING, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds, messageData);
                }
            }
            if (message.getHeader().getAction() == Constants.Action.UNUI) {
                if (messageData.getIsRuntime()) {
                    sendUNUIFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds);
                } else {
                    sendUNUIFailJson(channel, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds, messageData);
                }
            }
            if (message.getHeader().getAction() == Constants.Action.MSGC) {
                if (messageData.getIsRuntime()) {
                    sendMSGCFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds);
                } else {
                    sendMSGCFailJson(channel, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds, messageData);
                }
            }
            if (message.getHeader().getAction() == Constants.Action.RTID) {
                if (messageData.getIsRuntime()) {
                    sendMSGCFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds);
                } else {
                    sendMSGCFailJson(channel, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, topicTypeIds, messageData);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void doSubscribeAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

        //close 상태이면
        if (closing(channel)) {
            return;
        }

        XPMessageData data = (XPMessageData) message.getDatas().get(0);

        doSubscribeAction(data, channel);

        List<String> topicTypeIds = data.getFields();

        MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) protocolUser.findServant(channel.remoteAddress().toString());
        logger.trace("[Publisher] SessionID=" + channel.remoteAddress().toString() + ", Action=" + message.getHeader().getActionString() + ", UserId="
            + servant.getUserProfile().getId() + ", TopicType=" + topicTypeIds.get(0) + ", TopicIds=" + topicTypeIds.subList(1, topicTypeIds.size()));
    }

    @SuppressWarnings("unchecked")
    public void doSubscribeAction(XPMessageData data, Channel channel) throws MessageSendException, AnalyzeProcessException {

        // protocolUser에서 관리되는 servant에 topicId를 추가

        List<String> topicTypeIds = data.getFields();

        logger.info("publisher(" + channel.remoteAddress().toString() + ") : topic subscribed ( Actioin = ADDF, topic Type = " + topicTypeIds.get(0) + ", topic Ids = "
            + topicTypeIds.subList(1, topicTypeIds.size()) + ")");

        String sessionId = channel.remoteAddress().toString();

        MiPlatformPublisherServant servant = (MiPlatformPublisherServant) protocolUser.findServant(sessionId);
        if (servant == null) {

            if (data.getIsRuntime()) {
                sendAddfFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_NO_SESSION_STRING, topicTypeIds);
            } else {
                sendAddfFailJson(channel, Constants.RESPONSE_NO_SESSION_STRING, topicTypeIds);
            }

            throw new AnalyzeProcessException("No session : " + sessionId);
        }

        servant.addTopicId(data.getProjectID(), topicTypeIds);
        // Servant 세션 유지를 위한 keepAlive
        servant.keepAlive();

        if (data.getIsRuntime()) {
            sendAddfOkRuntime(channel, topicTypeIds);
        } else {
            sendAddfOkJson(channel, topicTypeIds);
        }
    }

    public void sendADUIOkJson(XPMessageData data, Channel channel) throws MessageSendException, AnalyzeProcessException {

        List<String> topicTypeIds = data.getFields();

        String sessionId = channel.remoteAddress().toString();
        MiPlatformPublisherServant servant = (MiPlatformPublisherServant) this.protocolUser.findServant(sessionId);
        if (servant == null) {
            sendADUIFailJson(channel, Constants.RESPONSE_NO_SESSION_STRING, topicTypeIds, data);
            throw new AnalyzeProcessException("No session : " + sessionId);
        }

        servant.keepAlive();
        logger.debug("RepositoryService(" + sessionId + ") : ADUI OK");

        HashMap<String, Object> map = makeOkResponseJsonADUI(topicTypeIds, data);

        sendJsonMessage(channel, map);
    }

    public void sendADUIOkRuntime(XPMessageData data, Channel channel) throws MessageSendException, AnalyzeProcessException {
        XPMessage xpMsg = new XPMessage();
        xpMsg.setAction(Constants.Action.ADUI);

        XPMessageData xpMessageData = new XPMessageData();
        xpMessageData.setAction(Constants.Action.ADUI);
        xpMessageData.setSessionId(channel.remoteAddress().toString());
        xpMessageData.addField("OK");

        for (int i = 0; i < data.getFields().size(); i++) {
            xpMessageData.addField((String) data.getFields().get(i));
        }

        xpMsg.addData(xpMessageData);

        runtimeSend(channel, xpMsg);

    }

    public void sendUNUIOkJson(XPMessageData data, Channel channel) throws MessageSendException, AnalyzeProcessException {

        List<String> topicTypeIds = data.getFields();

        String sessionId = channel.remoteAddress().toString();
        MiPlatformPublisherServant servant = (MiPlatformPublisherServant) this.protocolUser.findServant(sessionId);
        if (servant == null) {
            sendUNUIFailJson(channel, Constants.RESPONSE_NO_SESSION_STRING, topicTypeIds, data);
            throw new AnalyzeProcessException("No session : " + sessionId);
        }

        servant.keepAlive();
        logger.debug("RepositoryService(" + sessionId + ") : UNUI OK");

        HashMap<String, Object> map = makeOkResponseJsonUNUI(topicTypeIds, data);

        sendJsonMessage(channel, map);
    }

    public void sendUNUIOkRuntime(XPMessageData data, Channel channel) throws MessageSendException, AnalyzeProcessException {
        XPMessage xpMsg = new XPMessage();
        xpMsg.setAction(Constants.Action.UNUI);

        XPMessageData xpMessageData = new XPMessageData();
        xpMessageData.setAction(Constants.Action.UNUI);
        xpMessageData.setSessionId(channel.remoteAddress().toString());
        xpMessageData.addField("OK");

        for (int i = 0; i < data.getFields().size(); i++) {
            xpMessageData.addField((String) data.getFields().get(i));
        }

        xpMsg.addData(xpMessageData);

        runtimeSend(channel, xpMsg);

    }

    public void sendMSGCOkJson(XPMessageData data, List<List> selectedList, Channel channel) throws MessageSendException, AnalyzeProcessException {

        List<String> topicTypeIds = data.getFields();

        String sessionId = channel.remoteAddress().toString();
        MiPlatformPublisherServant servant = (MiPlatformPublisherServant) this.protocolUser.findServant(sessionId);
        if (servant == null) {
            sendMSGCFailJson(channel, Constants.RESPONSE_NO_SESSION_STRING, topicTypeIds, data);
            throw new AnalyzeProcessException("No session : " + sessionId);
        }

        servant.keepAlive();
        logger.debug("RepositoryService(" + sessionId + ") : MSGC OK");

        HashMap<String, Object> map = makeOkResponseJsonMSGC(topicTypeIds, selectedList, data);

        sendJsonMessage(channel, map);
    }

    public void sendMSGCOkRuntime(XPMessageData data, List<List> selectedList, Channel channel) throws MessageSendException, AnalyzeProcessException {
        List<String> topicTypeIds = data.getFields();

        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.MSGC);
        int size = selectedList.size();
        if (size == 0) {
            XPMessageData xpMessageData = new XPMessageData();
            xpMessageData.setAction(Constants.Action.MSGC);
            xpMessageData.addField("OK");

            for (int i = 0; i < topicTypeIds.size(); i++) {
                xpMessageData.addField(topicTypeIds.get(i));
            }

            for (int i = 2; i < topicTypeIds.size(); i++) {
                xpMessageData.addField(topicTypeIds.get(i));
            }

            xpMessageData.addField("0");

            message.addData(xpMessageData);
            runtimeSend(channel, message);

        } else {
            for (int i = 0; i < size; i++) {
                XPMessageData xpMessageData = new XPMessageData();
                xpMessageData.setAction(Constants.Action.MSGC);
                xpMessageData.addField("OK");

                xpMessageData.addField(topicTypeIds.get(0));
                xpMessageData.addField(topicTypeIds.get(1));

                xpMessageData.addField(topicTypeIds.get(2));
                xpMessageData.addField(topicTypeIds.get(3));

                List list = selectedList.get(i);
                xpMessageData.addField((String) list.get(0));
                xpMessageData.addField((String) list.get(1));
                xpMessageData.addField((String) list.get(2));

                message.addData(xpMessageData);
            }

            runtimeSend(channel, message);

        }

    }

}
