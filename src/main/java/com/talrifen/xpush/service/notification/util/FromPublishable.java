package com.talrifen.xpush.service.notification.util;

import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.message.XPMessageData;

/**
 * publish 대상이 되는 메시지를 각각의 메시지로 부터 추출하기 위해 제공되는 Class
 * 각각의 값들을 추출하기 위해서는, 항상 PublishableMessage instance 가 필요하다. 
 */

public class FromPublishable {
    public static  Topic getTopic(PublishableMessage publishableMessage){
        XPMessageData xpData = publishableMessage.getData(); 
        return new Topic(xpData.getTopicType(), xpData.getTopicId());
    }
    
    public static Constants.Action getAction(PublishableMessage publishableMessage){
        XPMessageData xpData = publishableMessage.getData(); 
        return xpData.getAction();

    }

    public static String getMessageId(PublishableMessage publishableMessage) {
        return publishableMessage.getData().getMessageId();
    }
}
