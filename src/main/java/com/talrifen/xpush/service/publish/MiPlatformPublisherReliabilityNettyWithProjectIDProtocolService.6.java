package com.talrifen.xpush.service.publish;

import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.service.publish.PublishDifferentProtocol;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.service.repository.RepositoryService;
import com.talrifen.xpush.sockjs.message.Frame;
import com.talrifen.xpush.sockjs.message.SockJsMessage;
import com.talrifen.xpush.util.ByteArrayUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import jp.ossc.nimbus.service.publish.MessageSendException;
import jp.ossc.nimbus.service.publish.ProtocolMismatchException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the JSON reply maps for SockJS channels and the length-prefixed binary frames for raw
 * channels. Most JSON replies echo the ProjectID of the request. The SocketChannel-based methods
 * have empty bodies, so nothing is sent through them.
 */
public class MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService extends ServiceBase implements PublishProtocol, PublishDifferentProtocol {

    private ServiceName repositoryServiceName = null;
    private RepositoryService repositoryService = null;
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /* Publish JSON */
    public HashMap makeOkResponseJsonREQD(XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "REQD");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("UserID", messageData.getUserId());
        map.put("TopicType", messageData.getTopicType()); 
        map.put("TopicId", messageData.getTopicId());
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    /**
     * "Result" carries the NG constant. "ErrorCode" is a fixed placeholder that does not vary with
     * the error.
     */
    public HashMap makeNgResponseJsonREQD(String errorMessage, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "REQD");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("TopicType", messageData.getTopicType()); 
        map.put("TopicId", messageData.getTopicId());
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    public HashMap makeOkResponseJsonRECT(XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "RECT");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("MessageID", messageData.getMessageId());
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    public HashMap makeNgResponseJsonRECT(String errorMessage, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "RECT");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("MessageID", messageData.getMessageId());
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    /**
     * The list is read at indexes 1 to 3 (user, topic type, topic id), so it must hold at least 4
     * elements. Index 0 is never read.
     */
    public HashMap makeOkResponseJsonADUI(List<String> topicTypeIds, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "ADUI");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("ProjectID", messageData.getProjectID());
        map.put("UserID", topicTypeIds.get(1));
        map.put("TopicType", topicTypeIds.get(2));
        map.put("TopicId", topicTypeIds.get(3));
        return map;
    }

    public HashMap makeNgResponseJsonADUI(String errorMessage, List<String> topicTypeIds, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "ADUI");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("UserID", topicTypeIds.get(1));
        map.put("TopicType", topicTypeIds.get(2));
        map.put("TopicId", topicTypeIds.get(3));
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    /**
     * This overload puts the caller's code into "Result" in place of the NG constant. The other
     * fields match the plain NG variant.
     */
    public HashMap makeNgResponseJsonADUI(String code, String errorMessage, List<String> topicTypeIds, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "ADUI");
        map.put("Result", code);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("UserID", topicTypeIds.get(1));
        map.put("TopicType", topicTypeIds.get(2));
        map.put("TopicId", topicTypeIds.get(3));
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    public HashMap makeOkResponseJsonUNUI(List<String> topicTypeIds, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "UNUI");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("UserID", topicTypeIds.get(1));
        map.put("TopicType", topicTypeIds.get(2));
        map.put("TopicId", topicTypeIds.get(3));
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    public HashMap makeNgResponseJsonUNUI(String errorMessage, List<String> topicTypeIds, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "UNUI");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("UserID", topicTypeIds.get(1));
        map.put("TopicType", topicTypeIds.get(2));
        map.put("TopicId", topicTypeIds.get(3));
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    /**
     * Only index 1 of the list is read, so at least 2 elements are required.
     */
    public HashMap makeNgResponseJsonRTID(String errorMessage, List<String> topicTypeIds, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "RTID");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("UserID", topicTypeIds.get(1));
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    /**
     * The "UserID" value comes from the topic type slot and "DeviceToken" from the topic id slot
     * of the message data. Callers must fill those slots accordingly.
     */
    public HashMap makeOkResponseJsonRGST(XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "RGST");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("UserID", messageData.getTopicType());
        map.put("DeviceToken", messageData.getTopicId());
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    public HashMap makeNgResponseJsonRGST(String errorMessage, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "RGST");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("UserID", messageData.getTopicType());
        map.put("DeviceToken", messageData.getTopicId());
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    /**
     * Same as the NG variant above, except that "Result" holds the supplied code.
     */
    public HashMap makeNgResponseJsonRGST(String code, String errorMessage, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "RGST");
        map.put("Result", code);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("UserID", messageData.getTopicType());
        map.put("DeviceToken", messageData.getTopicId());
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    public HashMap makeOkResponseJsonUNRG(XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "UNRG");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("UserID", messageData.getTopicType());
        map.put("DeviceToken", messageData.getTopicId());
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    public HashMap makeNgResponseJsonUNRG(String errorMessage, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "UNRG");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("UserID", messageData.getTopicType());
        map.put("DeviceToken", messageData.getTopicId());
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    /**
     * An empty selection still yields one entry, for the requested type and id, with count "0". A
     * non-empty selection lists each row instead. Each row must hold Strings at indexes 0 (type),
     * 1 (id) and 2 (count); any other type throws ClassCastException.
     */
    public HashMap makeOkResponseJsonMSGC(List<String> topicTypeIds, List<List> selectedList, XPMessageData messageData) {
        HashMap<String, Object> map = null;
        int size = selectedList.size();
        if (size == 0) {
            ArrayList<HashMap> subList = new ArrayList<HashMap>();
            HashMap<String, String> subMap = new HashMap<String, String>();
            subMap.put("type", topicTypeIds.get(2));
            subMap.put("id", topicTypeIds.get(3));
            subMap.put("count", "0");
            subList.add(subMap);

            map = new HashMap<String, Object>();
            map.put("Action", "MSGC");
            map.put("Result", Constants.RESULT_OK_STRING);
            map.put("UserID", topicTypeIds.get(1));
            map.put("MsgcList", subList);
            map.put("ProjectID", messageData.getProjectID());
        } else {
            ArrayList<HashMap> subList = new ArrayList<HashMap>();
            map = new HashMap<String, Object>();
            map.put("Action", "MSGC");
            map.put("Result", Constants.RESULT_OK_STRING);
            map.put("UserID", topicTypeIds.get(1));
            map.put("ProjectID", messageData.getProjectID());
            for (int i = 0; i < size; i++) {
                List list = selectedList.get(i);
                HashMap<String, String> subMap = new HashMap<String, String>();
                subMap.put("type", (String) list.get(0));
                subMap.put("id", (String) list.get(1));
                subMap.put("count", (String) list.get(2));
                subList.add(subMap);
            }
            map.put("MsgcList", subList);
        }
        return map;
    }

    public HashMap makeNgResponseJsonMSGC(String errorMessage, List<String> topicTypeIds, XPMessageData messageData) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "MSGC");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("UserID", topicTypeIds.get(1));
        map.put("TopicType", topicTypeIds.get(2));
        map.put("TopicId", topicTypeIds.get(3));
        map.put("ProjectID", messageData.getProjectID());
        return map;
    }

    /**
     * Unlike MSGC, an empty selection gives an empty "MsgcList". Rows are read only at indexes 0
     * and 1, which must be Strings. "UserID" comes from the message data, not from a topic list.
     */
    public HashMap makeOkResponseJsonRTID(List<List> selectedList, XPMessageData messageData) {
        HashMap<String, Object> map = null;
        int size = selectedList.size();
        if (size == 0) {
            ArrayList<HashMap> subList = new ArrayList<HashMap>();
            map = new HashMap<String, Object>();
            map.put("Action", "RTID");
            map.put("Result", Constants.RESULT_OK_STRING);
            map.put("ProjectID", messageData.getProjectID());
            map.put("UserID", messageData.getUserId());
            map.put("MsgcList", subList);
        } else {
            ArrayList<HashMap> subList = new ArrayList<HashMap>();
            map = new HashMap<String, Object>();
            map.put("Action", "RTID");
            map.put("Result", Constants.RESULT_OK_STRING);
            map.put("ProjectID", messageData.getProjectID());
            map.put("UserID", messageData.getUserId());
            for (int i = 0; i < size; i++) {
                List list = selectedList.get(i);
                HashMap<String, String> subMap = new HashMap<String, String>();
                subMap.put("type", (String) list.get(0));
                subMap.put("id", (String) list.get(1));
                subList.add(subMap);
            }
            map.put("MsgcList", subList);
        }
        return map;
    }

    /**
     * KEEP and BYEC carry only "Action", with no ProjectID or Result.
     */
    public HashMap makeOkResponseJsonKEEP() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "KEEP");
        return map;
    }

    @Override
    public HashMap makeOkResponseJsonBYEC() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", "BYEC");
        return map;
    }

    public HashMap makeJsonPUSH(XPMessageData data) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("Action", "PUSH");
        map.put("TopicType", data.getTopicType());
        map.put("TopicId", data.getTopicId());
        // The field list is placed as is, whereas RELI and URCV decode byte fields into strings.
        map.put("Message", data.getFields());
        return map;
    }

    public HashMap makeJsonRELI(XPMessageData data) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("Action", "RELI");
        map.put("TopicType", data.getTopicType());
        map.put("TopicId", data.getTopicId());
        map.put("MessageID", data.getMessageId());
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < data.getByteFields().size(); i++) {
            // new String(byte[]) decodes with the JVM default charset, while the binary senders
            // below encode with UTF-8. Non-ASCII content therefore depends on the platform
            // default.
            list.add(new String((byte[]) data.getByteFields().get(i)));
        }
        map.put("Message", list);
        return map;
    }

    public HashMap makeJsonURCV(XPMessageData data) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("Action", "URCV");
        map.put("TopicType", data.getTopicType());
        map.put("TopicId", data.getTopicId());
        map.put("MessageID", data.getMessageId());
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < data.getByteFields().size(); i++) {
            // This uses the same default-charset decoding as RELI. Each byte field becomes one
            // string in "Message", in the same order.
            list.add(new String((byte[]) data.getByteFields().get(i)));
        }

        map.put("Message", list);
        return map;
    }

    @Override
    public void sendJsonMessage(Channel channel, HashMap<String, Object> map) {
        ObjectMapper mapper = new ObjectMapper();
        SockJsMessage jsMessage = null;
        try {
            // The key order in the JSON text follows HashMap iteration order, not insertion order,
            // so receivers must look keys up by name.
            jsMessage = new SockJsMessage(mapper.writeValueAsString(map));
            Frame f = Frame.messageFrame(jsMessage);
            channel.writeAndFlush(f);
        } catch (JsonGenerationException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured JsonGenerationException." + e);
        } catch (JsonMappingException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured JsonMappingException." + e);
        } catch (IOException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException." + e);
        }
    }

    @Override
    public void sendCloseMessage(Channel channel) {
        // 1000 is the normal-closure status code.
        Frame f = Frame.closeFrame(1000, "Go away!");
        channel.writeAndFlush(f);
    }

    @Override
    public void analyze(SelectionKey selectionKey, SocketChannel socketChannel) throws IOException, ProtocolMismatchException,
            MessageSendException, AnalyzeProcessException, ConnectionClosedException {
    }

    @Override
    public void analyze(SocketChannel socketChannel) throws IOException, ProtocolMismatchException,
            MessageSendException, AnalyzeProcessException, ConnectionClosedException {
    }

    @Override
    public void write(SocketChannel socketChannel, String message) throws MessageSendException {
    }

    @Override
    public void sendMessage(SocketChannel socketChannel, Object message) throws MessageSendException {
    }

    @Override
    public void sendReliabiltyMessage(SocketChannel socketChannel, Object message) throws MessageSendException {
    }

    /**
     * @return the repositoryServiceName
     */
    public ServiceName getRepositoryServiceName() {
        return repositoryServiceName;
    }

    /**
     * @param repositoryServiceName the repositoryServiceName to set
     */
    public void setRepositoryServiceName(ServiceName repositoryServiceName) {
        this.repositoryServiceName = repositoryServiceName;
    }

    /**
     * @return the repositoryService
     */
    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    /**
     * @param repositoryService the repositoryService to set
     */
    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    /**
     * Builds the 6-byte header: 0, 3, then the 4-byte body length.
     */
    public byte[] makeLengthFormat (int bodySize ) {
    
        // The length passed in counts only the body, terminator included, never these six header
        // bytes. A KEEP body is the single 0xFF byte, so its header carries 1 and the whole frame
        // is 7 bytes. A BYEC body is 4 ASCII bytes plus 0xFF, so its header carries 5 and the
        // frame is 11 bytes. Only indexes 0 to 3 of the converted value are read.
        byte[] abc = ConversionVersion2.IntToByte(bodySize);
        byte[] byteHead = new byte[] {0, 3, abc[0], abc[1], abc[2], abc[3]};
          
        return byteHead;
    }
    
    
    /**
     * send BYEC
     */
    public void runtimeSendBYEC (Channel channel) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // The action name is written as UTF-8 bytes, so "BYEC" takes exactly 4 bytes of the
            // body.
            byteArrayOutputStream.write(Constants.Action.BYEC.name().getBytes("utf-8"));
            // terminator byte 0xFF
            byteArrayOutputStream.write(-1);

            byte[] messageBody = byteArrayOutputStream.toByteArray();
            byte[] length = makeLengthFormat(messageBody.length);
            // 순서대로 합치기
            byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
            // The buffer is sized to the exact frame. Netty releases the buffer once the write
            // completes or fails, so it must not be reused after writeAndFlush.
            ByteBuf sendData = Unpooled.buffer(pushmessage.length);
            sendData.writeBytes(pushmessage);
            channel.writeAndFlush(sendData);
        } catch (UnsupportedEncodingException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException." + e);
        } catch (IOException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException." + e);
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException." + e);
            } 
        }
    }
    
    /**
     * send KEEP
     */
    public void runtimeSendKEEP (Channel channel) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // terminator byte 0xFF
        byteArrayOutputStream.write(-1);

        byte[] messageBody = byteArrayOutputStream.toByteArray();;
        byte[] length = makeLengthFormat(messageBody.length);
        // 순서대로 합치기
        byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
        // The frame is handed to Netty, which releases the buffer after writing it. The buffer
        // belongs to the channel from here on.
        ByteBuf sendData = Unpooled.buffer(pushmessage.length);
        sendData.writeBytes(pushmessage);
        channel.writeAndFlush(sendData);
        try {
            byteArrayOutputStream.close();
        } catch (IOException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException." + e);
        }
    }
    
    /**
     * send PUSH 
     */
    public void runtimeSendPUSH (Channel channel, XPMessage message) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(Constants.Action.PUSH.name().getBytes("utf-8"));
            // Only the first data entry of the message is sent, and only its field list. An empty
            // data list throws IndexOutOfBoundsException, and a non-XPMessageData entry throws
            // ClassCastException. Neither is caught here, because only IOException and its
            // subclasses are caught.
            List<String> UserIdtopicTypeId = ((XPMessageData) message.getDatas().get(0)).getFields();
            // The 17 byte goes between fields and never after the last one, and nothing separates
            // the action name from the first field. For fields ["u1", "t"] the body is "PUSH",
            // "u1", 17, "t", 0xFF, which is 9 bytes. An empty field list gives "PUSH" followed
            // directly by 0xFF.
            for (int i = 0; i < UserIdtopicTypeId.size(); i++) {
                byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
                if(UserIdtopicTypeId.size()-1 != i) {
                    // separator byte between fields
                    byteArrayOutputStream.write(17);
                }
            }
            // terminator byte 0xFF
            byteArrayOutputStream.write(-1);

            byte[] messageBody = byteArrayOutputStream.toByteArray();;
            byte[] length = makeLengthFormat(messageBody.length);
            // 순서대로 합치기
            byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
            // The buffer is sized to the frame, and ownership passes to Netty on writeAndFlush.
            ByteBuf sendData = Unpooled.buffer(pushmessage.length);
            sendData.writeBytes(pushmessage);
            channel.writeAndFlush(sendData);
        } catch (UnsupportedEncodingException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException." + e);
        } catch (IOException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException." + e);
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException." + e);
            }
        }
    }
    
    
    
}
