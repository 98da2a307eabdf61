/*
 * Setter-only contract for an APNs sender: it takes a connector and a payload as plain Object, a
 * target device, topics and a project id, the services it reports through, a logger, a
 * feedback-service flag and a retry count.
 */
package com.talrifen.xpush.service.notification.type;

import com.talrifen.xpush.service.notification.ApnsNotifierService;
import com.talrifen.xpush.service.notification.InfoApnsService;
import com.talrifen.xpush.service.notification.NotificationHistoryManager;

import org.slf4j.Logger;

public interface ApnsProvider
{
    public void setConnector(Object connector);

    public void setPayloadData(Object payloadData, String device, String[] topic, String projectID);

    public void setResource(ApnsNotifierService apnsNotifierService, NotificationHistoryManager notificationHistoryManager, InfoApnsService infoApnsService);

    public void setLogger(Logger logger);

    public void setFeedbackService(Boolean feedbackService);

    public void setRetry(int retryCount);

}
