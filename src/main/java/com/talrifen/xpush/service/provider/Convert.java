/*
 * Static mappings between the push message types: PushMessage, PublishableMessage, XPMessage, the
 * node-to-node NodePushMessage and MobileNotification. The NodePushMessage conversions copy
 * action, charset, ids, topic and node id in both directions. Fields are carried as strings one
 * way and decoded from bytes the other way.
 */
package com.talrifen.xpush.service.provider;

import com.talrifen.xpush.fw.service.provider.MobileNotification;
import com.talrifen.xpush.fw.service.provider.NodePushMessage;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.fw.service.publish.Publishable;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageData;

import java.io.UnsupportedEncodingException;
import java.util.List;

public final class Convert {

	private Convert() {
	}

	public static PushMessage toPushMessage(Publishable publishable) {
		// Throws ClassCastException for a Publishable that is not a PublishableMessage.
		PublishableMessage publishableMessage = (PublishableMessage) publishable;
		return Convert.toPushMessage(publishableMessage);
	}

	public static PushMessage toPushMessage(PublishableMessage publishableMessage) {
		PushMessage pushmessage = new PushMessage();
		// The publishable's message type and id become the push topic type and topic id.
		pushmessage.setTopicType(publishableMessage.getMessageType());
		pushmessage.setTopicId(publishableMessage.getMessageId());

		for (String message : publishableMessage.getMessages()) {
			pushmessage.addData(message);
		}

		return pushmessage;
	}

	public static PublishableMessage toPublishableMessage(PushMessage pushmessage) {
		return new PublishableMessage(pushmessage);
	}

	public static XPMessage toXPMessage(PushMessage pushmessage) {
		PublishableMessage publishable = Convert.toPublishableMessage(pushmessage);
		return Convert.toXPMessage(publishable);
	}

	/**
	 * Wraps the publishable's XPMessageData as the only data of a new XPMessage.
	 */
	public static XPMessage toXPMessage(PublishableMessage publishable) {
		XPMessageData data = publishable.getData();
		XPMessage message = new XPMessage();
		message.addData(data);
		return message;
	}
	
	public static NodePushMessage convertXPMessageDataToNodePushMessage(XPMessageData xpMessageData) {
	    NodePushMessage nodeMsg = new NodePushMessage();
	    nodeMsg.setActionType(xpMessageData.getAction().name());

        // An unsupported charset is ignored, and the node message keeps the charset it already
        // had.
        try {
            nodeMsg.setCharsetName(xpMessageData.getCharsetName());
        } catch (UnsupportedEncodingException e) {
        }
	    
	    String msgID = xpMessageData.getMessageId();
	    // A null id is not copied, so the target keeps its own id.
	    if(msgID != null) {
	        nodeMsg.setMessageId(msgID);
	    }
        nodeMsg.setProjectID(xpMessageData.getProjectID());
        nodeMsg.setTopicId(xpMessageData.getTopicId());
        nodeMsg.setTopicType(xpMessageData.getTopicType());
        nodeMsg.setFromNodeID(xpMessageData.getNodeID());
        
        // Fields are appended in order, so the receiving side sees the same field sequence.
        List<String> srcData = xpMessageData.getFields();
        for (String str : srcData) {
            nodeMsg.addData(str);
        }
	    
	    return nodeMsg;
	}
	
	public static XPMessageData convertNodePushMessageToXPMessageData(NodePushMessage nodeMsg) {
	    XPMessageData xpMsgData = new XPMessageData();
        xpMsgData.setAction(nodeMsg.getActionType());
        xpMsgData.setCharsetName(nodeMsg.getCharsetName());
        
        String msgID = nodeMsg.getMessageId();
        if(msgID != null) {
            xpMsgData.setMessageId(msgID);
        }
        xpMsgData.setProjectID(nodeMsg.getProjectID());
        xpMsgData.setTopicId(nodeMsg.getTopicId());
        xpMsgData.setTopicType(nodeMsg.getTopicType());
        xpMsgData.setNodeID(nodeMsg.getFromNodeID());
        
        // Each field is decoded with the node message's charset; a field whose charset is
        // unsupported is dropped silently, and later fields move up one place.
        List<byte[]> srcData = nodeMsg.getValueBytesList();
        for (byte[] bytes : srcData) {
            try {
                xpMsgData.addField(new String(bytes, nodeMsg.getCharsetName()));
            } catch (UnsupportedEncodingException e) {
            }   
        }
        
        // Runs once every field has been added, before the data is returned.
        xpMsgData.compile();
        
	    return xpMsgData;
	}

	public static MobileNotification toMobileNotification(PublishableMessage publishableMessage) {
		MobileNotification mobileNotification = new MobileNotification();
		// For mobile use, the message type holds the OS and the message id holds the device token.
		mobileNotification.setOs(publishableMessage.getMessageType());
		mobileNotification.setDeviceToken(publishableMessage.getMessageId());
		
		for (String message : publishableMessage.getMessages()) {
			// Splits on the first '=' only: "alert=a=b" gives key "alert" and value "a=b", and
			// "badge" gives key "badge" with an empty value.
			String[] entries = message.split("=", 2);
			mobileNotification.addData(entries[0], entries.length > 1 ? entries[1] : "");
		}
		
		return mobileNotification;
	}

}
