/*
 * Carries a message that failed to reach some devices: its text parts, id, topic and the raw list
 * of failed device entries. After setNotificationHistoryManager, findUser or findUserWithProjectID
 * asks the history manager to resolve those entries into a map from device to details, which
 * getAllUserToString renders as text. The next queue service and the multiProject flag are only
 * stored here.
 */
package com.talrifen.xpush.service.notification.type;

import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.service.EtcService.EtcQueueService;
import com.talrifen.xpush.service.notification.NotificationHistoryManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class NotificationFailMessage
{
    private List<String> messages;
    private String messageID;
    private Topic topic;
    private ArrayList failDeviceInfo;
    private Map<String,ArrayList> deviceMap;
    private boolean multiProject = false;
    
    private EtcQueueService nextQueueService;
    private NotificationHistoryManager notificationHistoryManager;

    /**
     * The lists are stored as given, not copied, so later changes by the caller show through.
     */
    public NotificationFailMessage(List<String> messages, String messageID, Topic topic, ArrayList failDeviceInfo)
    {
        this.messages  = messages; 
        this.messageID = messageID;
        this.topic     = topic;
        this.failDeviceInfo = failDeviceInfo;

    }
    
    /**
     * Needs notificationHistoryManager set and failDeviceInfo non-null; with an empty list the
     * lookup is skipped and deviceMap keeps its previous value, which is null on a fresh object.
     */
    public void findUser()
    {
        if(failDeviceInfo.size()>0)
        {
            deviceMap = notificationHistoryManager.findDeviceInfo(failDeviceInfo);
        }
    }
    
    /**
     * Writes the same deviceMap as findUser, so whichever runs last decides its content.
     */
    public void findUserWithProjectID()
    {
        if(failDeviceInfo.size()>0)
        {
            deviceMap = notificationHistoryManager.findDeviceInfoWithProjectID(failDeviceInfo);
        }
    }

    public String getMessageID()
    {
        return messageID;
    }

    public void setMessageID(String messageID)
    {
        this.messageID = messageID;
    }

    public List<String> getMessages()
    {
        return messages;
    }

    public void setMessages(List<String> messages)
    {
        this.messages = messages;
    }
    
    public Topic getTopic()
    {
        return topic;
    }

    public void setTopic(Topic topic)
    {
        this.topic = topic;
    }

    public ArrayList getFailDeviceInfo()
    {
        return failDeviceInfo;
    }

    public void setFailDeviceInfo(ArrayList failDeviceInfo)
    {
        this.failDeviceInfo = failDeviceInfo;
    }

    public NotificationHistoryManager getNotificationHistoryManager()
    {
        return notificationHistoryManager;
    }

    public void setNotificationHistoryManager(NotificationHistoryManager notificationHistoryManager)
    {
        this.notificationHistoryManager = notificationHistoryManager;
    }

    public EtcQueueService getNextQueueService()
    {
        return nextQueueService;
    }

    public void setNextQueueService(EtcQueueService nextQueueService)
    {
        this.nextQueueService = nextQueueService;
    }
    
    public Map<String, ArrayList> getDeviceMap()
    {
        return deviceMap;
    }

    public void setDeviceMap(Map<String, ArrayList> deviceMap)
    {
        this.deviceMap = deviceMap;
    }

    public boolean isMultiProject()
    {
        return multiProject;
    }

    public void setMultiProject(boolean multiProject)
    {
        this.multiProject = multiProject;
    }

    /**
     * Emits one "(device,[detail, ...])" group per key with no separator between groups, so
     * {t1=[a, b]} gives "(t1,[a, b])"; order follows the map's key set, and the result is empty
     * when deviceMap is null.
     */
    public String getAllUserToString(){
        StringBuffer buffer = new StringBuffer();
        if(deviceMap!=null){
            for(String device : deviceMap.keySet()){
                buffer.append("(").append(device).append(",").append(Arrays.toString(deviceMap.get(device).toArray())).append(")");
            }
        }
        return buffer.toString();
    }
}
