/*
 * Handles the one HTTP reply to a push sent to a single device token: it records the outcome, then
 * closes the connection and shuts down the event loop group passed in. channelRead0 builds an
 * ApnsHttpResponse from the status, the apns-id header and, on failure, the parsed JSON error
 * body. An Unregistered reason marks the token inactive. The outcome becomes a Result and an
 * ApnsResult carrying the notification's message id, which is queued for update, fed to failover
 * when the service enables it, and passed to an optional processor.
 */
package com.talrifen.xpush.service.notification.job;

import com.talrifen.xpush.apns.http.ApnsHeader;
import com.talrifen.xpush.apns.http.ApnsHttpResponse;
import com.talrifen.xpush.apns.http.HttpErrorResponse;
import com.talrifen.xpush.apns.http.HttpStatusReason;
import com.talrifen.xpush.apns.type.Result;
import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.service.notification.ApnsNotifierService;
import com.talrifen.xpush.service.notification.NotificationHistoryManager;
import com.talrifen.xpush.service.notification.type.ApnsResult;
import com.talrifen.xpush.service.notification.type.ApnsResultSet;
import com.talrifen.xpush.service.notification.type.Notification;
import com.talrifen.xpush.service.notification.type.NotificationFailMessage;
import com.talrifen.xpush.service.notification.type.NotificationMultiAppWithProjectID;
import com.talrifen.xpush.service.notification.type.NotificationPayload;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class httpResponseHandler extends SimpleChannelInboundHandler<FullHttpResponse> {
    /**
     * Only read on failed responses, to parse the error body JSON.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    
    /**
     * Shut down by this handler once its channel has closed, on both the normal and the exception
     * path.
     */
    EventLoopGroup eventLoopGroup  = null;
    String device = null;
    String bundleID = null;
    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Either a Notification or a NotificationMultiAppWithProjectID; later steps use instanceof to
     * pick the accessors and the failover overload.
     */
    Object notification = null;
    ApnsNotifierService apnsNotifierService = null;
    NotificationHistoryManager notificationHistoryManager = null;
    
    public httpResponseHandler(EventLoopGroup eventLoopGroup, String device, Logger logger, Object notification, ApnsNotifierService apnsNotifierService, NotificationHistoryManager notificationHistoryManager){
        this.eventLoopGroup = eventLoopGroup;
        this.device = device;
        // Replaces the class-based logger set by the field initializer with the one the caller
        // supplies.
        this.logger = logger;
        this.notification = notification;
        this.apnsNotifierService = apnsNotifierService;
        this.notificationHistoryManager = notificationHistoryManager;
    }
    
    /**
     * Needs to be set before the reply is read; otherwise the Result gets a null bundle id.
     */
    public void setBundleID(String bundleID) {
        this.bundleID = bundleID;
    }
    
    /**
     * Logs the cause and forwards it. The channel is closed on this path as well, and the group
     * is shut down once the close completes.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.error("[APNs]: occured exception." + cause);
        // The close is issued before the exception is forwarded, and the group shutdown waits for
        // that close to finish.
        ctx.channel().close().addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                eventLoopGroup.shutdownGracefully();
            }
        });
        super.exceptionCaught(ctx, cause);
    }
    
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse msg) throws Exception {
        
        ApnsResultSet resultSet = new ApnsResultSet();
        
        ApnsHttpResponse response = new ApnsHttpResponse();
        
        // Left null when the reply lacks the apns-id header.
        response.setApnsID(msg.headers().get(ApnsHeader.APNS_ID));
        response.setStatus(msg.status());

        if (response.getStatus() == HttpResponseStatus.OK){
            // Success still carries an error response with the no-errors reason, so downstream
            // readers of the reason never get a missing object.
            response.setErrorResponse(new HttpErrorResponse(HttpStatusReason.NO_ERRORS_ENCOUNTERED.getReason()));
        } else {
            // Copies the whole body out before SimpleChannelInboundHandler releases msg after this
            // method returns.
            ByteBuf byteBufMessage = msg.content();
            int size = byteBufMessage.readableBytes();
            byte[] byteMessage = new byte[size];
            byteBufMessage.readBytes(byteMessage);
            
            // A malformed body throws here; Netty passes the exception to exceptionCaught, which
            // closes the channel.
            HttpErrorResponse errorResponse = mapper.readValue(byteMessage, HttpErrorResponse.class);
            response.setErrorResponse(errorResponse);
            
            // The constant is on the left, so a null reason simply fails the test. Only
            // Unregistered marks the token inactive here.
            if(HttpStatusReason.UNREGISTERED.getReason().equals(response.getErrorResponse().getReason()) ) {
                resultSet.addInactiveDevicetoken(device);
            }
        }
        logger.trace("[APNs] Response : " + response.toString());
        
        Result result = new Result();
        result.setHttpResponse(response);
        result.setToken(device);
        result.setBundle_id(bundleID);
        result.setMessage(null);
        // Exactly one counter is raised per reply: a 400 gives success 0 and failure 1, reported
        // as setResultReport(0, 1).
        if(response.getStatus() == HttpResponseStatus.OK){
            result.increaseSucess();
        } else {
            result.increaseFailure();
        }
        apnsNotifierService.setResultReport(result.getSucess(), result.getFailure());
        
        ApnsResult apnsResult = ApnsResult.fromHttpResult(result);

        String messageID = null;
        Topic topic = null;
        NotificationPayload notificationPayload = null;

        // For any other notification type, the message id, topic and payload remain null.
        if(notification instanceof Notification) {
          messageID = ((Notification) notification).getMessageId();
          topic = ((Notification) notification).getTopic();
          notificationPayload = ((Notification) notification).getPayload();
        } 
        
        if(notification instanceof NotificationMultiAppWithProjectID) 
        {
          messageID = ((NotificationMultiAppWithProjectID) notification).getMessageId();
          topic = ((NotificationMultiAppWithProjectID) notification).getTopic();
          notificationPayload = ((NotificationMultiAppWithProjectID) notification).getPayload();
        }

        
        apnsResult.setMessageId(messageID);
        resultSet.addApnsResult(apnsResult);
        // Queued for every reply, failed or not.
        apnsNotifierService.getUpdateNotificationQueueService().offer(resultSet);
                        
        if(apnsNotifierService.isFailOver()) 
        {
                    
          if(notification instanceof Notification) {
              excuteFailOver(apnsResult, (Notification) notification);
          } 
          
          if(notification instanceof NotificationMultiAppWithProjectID) 
          {
            excuteFailOver(apnsResult, (NotificationMultiAppWithProjectID) notification);
          }
        }
                    
        if(apnsNotifierService.getPushedApnsNotificationProcessor() != null) {
            logger.trace("[APNs] : Start PushedApnsNotificationProcessor");
            // Gets the topic and payload extracted above; both are null when the notification type
            // matched neither branch.
            apnsNotifierService.getPushedApnsNotificationProcessor().process(apnsResult, topic, notificationPayload);
        }
        
        // One response per connection: close it and release the event loop group.
        ChannelFuture channelFuture = ctx.channel().close();
        // Shutting the group down inside the close listener lets the close finish on its loop
        // first.
        channelFuture.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                eventLoopGroup.shutdownGracefully();
            }
        });
    }
    
    /**
     * The fail list holds the result only when the status is not 200, so with one token per
     * handler it has zero or one entry. The message list comes from a duplicate of the
     * notification.
     */
    public void excuteFailOver(ApnsResult result, Notification notification) 
    {
        Notification duplicated = notification.duplicate();
        String messageID = duplicated.getMessageId();
        Topic topic = duplicated.getTopic();
        List<String> messages = duplicated.getPayload().getMessageList();

        ArrayList<ApnsResult> failDeviceInfo = new ArrayList<>(); 
        if(!(result.getHttpResponse().getStatus() == HttpResponseStatus.OK)) {
            failDeviceInfo.add(result);
        }

        NotificationFailMessage failMessage = new NotificationFailMessage(messages, messageID, topic, failDeviceInfo);
        failMessage.setNotificationHistoryManager(notificationHistoryManager);
        failMessage.setNextQueueService(apnsNotifierService.getNextQueueService());
        failMessage.setMultiProject(false);

        // An empty list means the push succeeded, and nothing is offered to the next queue.
        if(failMessage.getFailDeviceInfo().size() > 0) {
            logger.debug("[APNs] : FailOver Devices Count = " + failMessage.getFailDeviceInfo().size());
            apnsNotifierService.getNextQueueService().offer(failMessage);
        }
    }
    
    /**
     * The multi-app counterpart of the method above; the only difference is that it marks the fail
     * message as multi-project.
     */
    public void excuteFailOver(ApnsResult result, NotificationMultiAppWithProjectID notification) 
    {
        NotificationMultiAppWithProjectID duplicated = notification.duplicate();
        String messageID = duplicated.getMessageId();
        Topic topic = duplicated.getTopic();
        List<String> messages = duplicated.getPayload().getMessageList();
        
        ArrayList<ApnsResult> failDeviceInfo = new ArrayList<>(); 
        if(!(result.getHttpResponse().getStatus() == HttpResponseStatus.OK)) {
            failDeviceInfo.add(result);
        }
        
        NotificationFailMessage failMessage = new NotificationFailMessage(messages, messageID, topic, failDeviceInfo);
        failMessage.setNotificationHistoryManager(notificationHistoryManager);
        failMessage.setNextQueueService(apnsNotifierService.getNextQueueService());
        failMessage.setMultiProject(true);
        
        if(failMessage.getFailDeviceInfo().size() > 0) {
            logger.debug("[APNs] : FailOver Devices Count = " + failMessage.getFailDeviceInfo().size());
            apnsNotifierService.getNextQueueService().offer(failMessage);
        }
    }
        
}
