/*
 * PushMessage subclass that also records a message id and the id of the node it came from, and
 * prints both together with the inherited fields.
 */
package com.talrifen.xpush.fw.service.provider;

import java.io.Serializable;

public class NodePushMessage extends PushMessage implements Serializable {
    private static final long serialVersionUID = 2143448674160701412L;
    private String messageId;
    private String fromNodeID;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getFromNodeID() {
        return fromNodeID;
    }

    public void setFromNodeID(String fromNode) {
        this.fromNodeID = fromNode;
    }

    /**
     * Reads the inherited actionType, topicType, topicId, charsetName and sendMilisec fields
     * directly, and gets the project id and value list through methods. Any null field prints as
     * "null".
     */
    public String toString() {
        return "NodePushMessage [fromNodeID=" + fromNodeID + ", projectID=" + this.getProjectID() + ", actionType="
                + this.actionType + ", messageId=" + messageId + ", topicType =" + this.topicType + ", topicId=" + this.topicId
                + ", valueBytesList=" + this.toStringValueList() + ", charsetName=" + charsetName + ", sendMilisec="
                + this.sendMilisec + "]";
    }
}
