/*
 * Turns the single HTTP response for one push to one device token into result records, then closes
 * the connection and shuts down the event loop group it was given. channelRead0 fills an
 * ApnsHttpResponse from the status and apns-id header and, for non-200 replies, from the JSON
 * error body. It wraps that in a Result and an ApnsResult stamped with the notification's message
 * id, and offers a result set to the service's update queue. When the service has failover on,
 * excuteFailOver queues a NotificationFailMessage for a failed push. The pushed-notification
 * processor then runs if one is set.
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

class Http2ResponseHandler extends SimpleChannelInboundHandler<FullHttpResponse> {
    /**
     * Used only on the non-200 path, to map the JSON error body onto HttpErrorResponse.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    
    /**
     * Owned by this handler: it is shut down after the channel closes, both after a response is
     * read and after an exception.
     */
    EventLoopGroup eventLoopGroup  = null;
    String device = null;
    String bundleID = null;
    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Expected to be a Notification or a NotificationMultiAppWithProjectID; channelRead0 and
     * failover branch on which one it is.
     */
    Object notification = null;
    ApnsNotifierService apnsNotifierService = null;
    NotificationHistoryManager notificationHistoryManager = null;
    
    public Http2ResponseHandler(EventLoopGroup eventLoopGroup, String device, Logger logger, Object notification, ApnsNotifierService apnsNotifierService, NotificationHistoryManager notificationHistoryManager){
        this.eventLoopGroup = eventLoopGroup;
        this.device = device;
        // The caller's logger replaces the class-based logger from the field initializer, so all
        // output from this handler goes to the caller's logger.
        this.logger = logger;
        this.notification = notification;
        this.apnsNotifierService = apnsNotifierService;
        this.notificationHistoryManager = notificationHistoryManager;
    }
    
    /**
     * Must be called before the response arrives, or the Result built in channelRead0 carries a
     * null bundle id.
     */
    public void setBundleID(String bundleID) {
        this.bundleID = bundleID;
    }
    
    /**
     * Logs the cause and forwards it down the pipeline, then closes the channel and shuts down
     * eventLoopGroup once the close has completed.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.error("[APNs]: occured exception." + cause);
        super.exceptionCaught(ctx, cause);
        ctx.channel().close().addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                eventLoopGroup.shutdownGracefully();
            }
        });
    }
    
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse msg) throws Exception {
        
        ApnsResultSet resultSet = new ApnsResultSet();
        
        ApnsHttpResponse response = new ApnsHttpResponse();
        
        // Null if the response has no apns-id header.
        response.setApnsID(msg.headers().get(ApnsHeader.APNS_ID));
        response.setStatus(msg.status());

        if (response.getStatus() == HttpResponseStatus.OK){
            logger.trace("[APNs] channelRead Response : " + response.toString());
            // A 200 still gets an error-response object carrying the no-errors reason, so later
            // code that reads the reason finds one on every path.
            response.setErrorResponse(new HttpErrorResponse(HttpStatusReason.NO_ERRORS_ENCOUNTERED.getReason()));
        } else {
            logger.trace("[APNs] Response : " + response.toString());
            // The readable bytes are copied out because SimpleChannelInboundHandler releases msg
            // once channelRead0 returns; readBytes also moves the reader index to the end.
            ByteBuf byteBufMessage = msg.content();
            int size = byteBufMessage.readableBytes();
            byte[] byteMessage = new byte[size];
            byteBufMessage.readBytes(byteMessage);
            
            // A body that is not valid JSON makes readValue throw, which Netty routes to
            // exceptionCaught, so that path also closes the channel and shuts down the group.
            HttpErrorResponse errorResponse = mapper.readValue(byteMessage, HttpErrorResponse.class);
            response.setErrorResponse(errorResponse);
            
            // These three reasons each mark the device token inactive; since the reason is one
            // string, at most one test matches and the token is added once.
            if(HttpStatusReason.UNREGISTERED.getReason().equals(response.getErrorResponse().getReason()) ) {
                resultSet.addInactiveDevicetoken(device);
            }
            if(response.getErrorResponse().getReason().equals("BadDeviceToken") ) {
                resultSet.addInactiveDevicetoken(device);
            }
            if(response.getErrorResponse().getReason().equals("BadTopic") ) {
                resultSet.addInactiveDevicetoken(device);
            }
        }
        logger.trace("[APNs] Response : " + response.toString());
        
        Result result = new Result();
        result.setHttpResponse(response);
        result.setToken(device);
        result.setBundle_id(bundleID);
        result.setMessage(null);
        // Each Result counts exactly one outcome: a 410 gives success 0 and failure 1, so
        // setResultReport(0, 1) is reported.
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

        // If the notification is neither type, messageID, topic and payload all stay null and the
        // ApnsResult is sent without a message id.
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
        // The result set is queued for every response; on success its inactive-token list is left
        // empty.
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
                    
        // The processor is optional and receives the topic and payload taken from the notification
        // above, which may be null.
        if(apnsNotifierService.getPushedApnsNotificationProcessor() != null) {
            logger.trace("[APNs] : Start PushedApnsNotificationProcessor");
            apnsNotifierService.getPushedApnsNotificationProcessor().process(apnsResult, topic, notificationPayload);
        }
        
        // One response per connection: close it and release the event loop group.
        ChannelFuture channelFuture = ctx.channel().close();
        // The group is shut down only once the close has completed, so the close runs on its event
        // loop before the loop stops.
        channelFuture.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                eventLoopGroup.shutdownGracefully();
            }
        });
    }
    
    /**
     * Builds the failover message from a duplicate of the notification. Only a non-200 result is
     * put in the fail list, so a successful push queues nothing. At most one device is listed,
     * since each handler serves one token.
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
        // False marks this as the single-project form; the multi-app overload below sets true.
        failMessage.setMultiProject(false);

        // Skipped on success because the fail list is then empty, so the next queue only ever sees
        // messages with a failed device.
        if(failMessage.getFailDeviceInfo().size() > 0) {
            logger.debug("[APNs] : FailOver Devices Count = " + failMessage.getFailDeviceInfo().size());
            apnsNotifierService.getNextQueueService().offer(failMessage);
        }
    }
    
    /**
     * Same flow as the single-project overload, for the multi-app notification type, with the
     * multi-project flag set.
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
