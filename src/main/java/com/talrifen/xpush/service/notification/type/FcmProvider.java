/*
 * Setter contract for an FCM sender: it takes a connector and a payload as plain Object, a message
 * id, registration ids and a project id, the services it reports through and a logger.
 */
package com.talrifen.xpush.service.notification.type;

import com.talrifen.xpush.service.notification.GcmNotifierService;
import com.talrifen.xpush.service.notification.InfoFcmWithProjectIDService;
import com.talrifen.xpush.service.notification.NotificationHistoryManager;

import org.slf4j.Logger;

public interface FcmProvider
{
    public void setConnector(Object connector);
    public void setPayloadData(Object payloadData, String messageId, String[] regIds, String projectID);
    public void setResource(GcmNotifierService gcmNotifierService, NotificationHistoryManager notificationHistoryManager,  InfoFcmWithProjectIDService infoFcmWithProjectIDService);
    public void setLogger(Logger logger);
}
