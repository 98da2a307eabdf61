/*
 * Serves one client protocol of a push server over Netty channels. doAction routes each incoming
 * action string (AUTH, ADDF, DELF, REQD, RECT, ACKN, ADUI, UNUI, MSGC, RGST, UNRG, KEEP, BYEC) to
 * a handler. Each handler finds the client's servant through protocolUser, using the channel's
 * remote address as the key, then updates that servant, the t_mobile table, or a repository queue,
 * and answers. The isRuntime flag on the incoming data picks the reply encoding: a JSON map sent
 * in a SockJS message frame, or a length-prefixed byte frame built by the runtimeSend family.
 * startService must run before any traffic, because it resolves the authenticator, queues,
 * connection pool, repository and container factory that the handlers and the buffering flush
 * thread depend on.
 */
package com.talrifen.xpush.service.publish;

import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.io.IOUtil;
import com.talrifen.xpush.fw.io.ProtocolUser;
import com.talrifen.xpush.fw.service.auth.AuthenticateException;
import com.talrifen.xpush.fw.service.auth.AuthenticateSystemException;
import com.talrifen.xpush.fw.service.auth.Authenticator;
import com.talrifen.xpush.fw.service.auth.UserProfile;
import com.talrifen.xpush.fw.service.publish.PublishDifferentProtocol;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.fw.service.publish.Publishable;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.fw.service.publish.PublishableMessageSet;
import com.talrifen.xpush.fw.service.publish.TobePublishContainerFactoryService;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.message.XPMessageHeader;
import com.talrifen.xpush.service.dbConPool.DBCPService;
import com.talrifen.xpush.service.repository.RepositoryQueueService;
import com.talrifen.xpush.service.repository.RepositoryService;
import com.talrifen.xpush.service.repository.job.sql.QuerySet;
import com.talrifen.xpush.sockjs.message.Frame;
import com.talrifen.xpush.sockjs.message.SockJsMessage;
import com.talrifen.xpush.util.ByteArrayUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.util.ReferenceCountUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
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
 * Runs as a Nimbus ServiceBase, so the setters below are applied before startService.
 * setProtocolUser must also be called before the first action arrives, because almost every
 * handler calls findServant or ejectServant on protocolUser without a null check.
 */
public class MiPlatformPublisherReliabilityNettyProtocolService extends ServiceBase implements PublishProtocol, PublishDifferentProtocol{

    private static final long serialVersionUID = 3498368319894562928L;
    /**
     * The container factory is always looked up under this fixed manager name and service name.
     * Unlike the other collaborators, it has no configurable ServiceName.
     */
    private final String MANAGER_NAME = "PushServer";
    private final String PUBLISH_CONTAINER_FACTORY = "PublishContainerFactory";
    
    /**
     * Required setting: startService throws IllegalArgumentException when it is null, before it
     * resolves anything else.
     */
    private ServiceName authenticatorServiceName;
   
    /**
     * Resolved from authenticatorServiceName in startService. doAuthAction uses it to authenticate
     * each new connection and also hands it to every servant it creates.
     */
    private Authenticator authenticator;
    /**
     * Passed unchanged to each new MiPlatformPublisherServant2 in doAuthAction. A change therefore
     * affects only servants created after it.
     */
    private long keepAlive = -1;
    
    private String companyCode;
    /**
     * Holds the separator and zero-read settings that the setters below forward to. The runtime
     * encoders in this class write Constants.COLUMN_SEPARATOR and Constants.ROW_SEPARATOR
     * directly, so these values reach only code that reads ioUtil.
     */
    private IOUtil ioUtil = new IOUtil();
    /**
     * Registry of live servants, keyed by the string form of each channel's remote address.
     * doAuthAction adds to it; BYEC, doClose and the error paths in doAction remove from it.
     */
    private ProtocolUser protocolUser;
    /**
     * Resolved unconditionally in startService. BufferingFlushThread calls flushServantBuffer on
     * it once per cycle.
     */
    private TobePublishContainerFactoryService containerFactoryService = null;
    
    /**
     * ACKN and RECT publishables are offered to this queue. Both handlers call offer on it
     * directly, so it must be configured before either action arrives.
     */
    private ServiceName updateMsgQueueServiceName = null;
    private RepositoryQueueService updateMsgQueueService = null;
    /**
     * REQD publishables go here. doRequestDataAction checks for null and answers with a REQD
     * failure when the queue is absent.
     */
    private ServiceName selectMsgQueueServiceName = null;
    private RepositoryQueueService selectMsgQueueService = null;
    
    /**
     * When true, an ADDF is routed through doInsertTopicAndSubsribe and queued, instead of
     * subscribing directly in doSubscribeAction.
     */
    private boolean autoInsertTopic;
    /**
     * When false, doInsertTopicAndSubsribe refuses every ADUI, UNUI, MSGC, and auto-insert ADDF
     * with a JSON H0 "ADUI_CONF_REGISTER" reply before it looks at the servant or the queue.
     */
    private boolean userRegister;
    /**
     * Defaults to AUTO_INSERT_TOPIC_APPEND. In this class it is exposed only through
     * getAutoInsertTopicMode.
     */
    private String autoInsertTopicMode = AUTO_INSERT_TOPIC_APPEND;
    private ServiceName insertTopicMsgQueueServiceName = null;
    /**
     * ADUI, UNUI and MSGC requests, and ADDF when autoInsertTopic is set, are offered here.
     * doInsertTopicAndSubsribe calls offer without a null check.
     */
    private RepositoryQueueService insertTopicMsgQueue = null;
    /**
     * Names the connection pool that doRGSTAction and doUNRGAction take JDBC connections from. If
     * it is unset, the null pool fails inside their try blocks and the client gets an NG failure
     * reply.
     */
    private ServiceName DbcpServiceName = null;
    private DBCPService dbcpService = null;
    /**
     * Supplies the QuerySet that carries registerDevice and updateDeviceInfo. setRepositoryService
     * can inject the service directly, but startService replaces it whenever repositoryServiceName
     * is set.
     */
    private ServiceName repositoryServiceName = null;
    private RepositoryService repositoryService = null;
    
    public static final String AUTO_INSERT_TOPIC_APPEND = "append";
    public static final String AUTO_INSERT_TOPIC_REPLACE = "replace";

   
    /**
     * Default of 30000 ms (1000 * 30). No other shown code reads it beyond its getter.
     */
    private int timeOut = 1000 * 30;
    
    private Logger logger = LoggerFactory.getLogger(getClass());
    public void setTimeOut(int time) {
    	timeOut = time;
    }
    public int getTimeOut() {
    	return timeOut;
    }
	
    public ServiceName getDbcpServiceName() {
        return DbcpServiceName;
    }

    public void setDbcpServiceName(ServiceName dbcpServiceName) {
        DbcpServiceName = dbcpServiceName;
    }
    
	public ServiceName getAuthenticatorServiceName() {
        return authenticatorServiceName;
    }

    public void setAuthenticatorServiceName(ServiceName serviceName) {
        authenticatorServiceName = serviceName;
    }

    /**
     * Separator settings live in ioUtil, so they survive the null check in startService, which
     * only builds a fresh IOUtil when the field is null.
     */
    public void setColumnSeparator(String separator) {
        ioUtil.setColumnSeparator(separator);
    }
    public String getColumnSeparator() {
        return ioUtil.getColumnSeparatorString();
    }
    
    public void setRowSeparator(String separator) {
        ioUtil.setRowSeparator(separator);
    }
    public String getRowSeparator() {
        return ioUtil.getRowSeparatorString();
    }

    /**
     * Only servants created after this call see the new value, because doAuthAction copies the
     * field into each servant at construction.
     */
    public void setKeepAlive(long millis) {
        keepAlive = millis;
    }
    public long getKeepAlive() {
        return keepAlive;
    }

    public void setCompanyCode(String code) {
        companyCode = code;
    }
    public String getCompanyCode(String code) {
        return companyCode;
    }
    
    /**
     * Both zero-read settings are stored in ioUtil, not in fields of this class.
     */
    public void setZeroReadMaxCount(int max) {
        ioUtil.setZeroReadMaxCount(max);
    }
    public int getZeroReadMaxCount() {
        return ioUtil.getZeroReadMaxCount(); 
    }
    
    public void setZeroReadSleepTime(long millis) {
        ioUtil.setZeroReadSleepTime(millis);
    }
    public long getZeroReadSleepTime() {
        return ioUtil.getZeroReadSleepTime(); 
    }

    /**
     * When false, ACKN messages are accepted and dropped: no queue offer, no reply, and the
     * servant is not ejected.
     */
    private boolean usedACKN = true;
    public void setUsedACKN(boolean usedACKN) {
    	this.usedACKN = usedACKN;
    }
    public boolean getUsedACKN() {
    	return this.usedACKN;
    }
    
    /**
     * When true, the flagged sendReliabiltyMessage overload relabels every reliable message as
     * URCV, both in the header and in the data's action.
     */
    private boolean usedURCV = false;
    public void setUsedURCV(boolean usedURCV) {
    	this.usedURCV = usedURCV;
    }
    public boolean getUsedURCV() {
    	return this.usedURCV;
    }
    
    /**
     * Both values start at -1, meaning buffering is off. Each must be positive for startService to
     * start the flush thread, and doAuthAction copies both into every new servant.
     */
    protected int bufferingMaxDelay = -1;
    protected int bufferingMaxCount = -1;
    /**
     * Bounds for the buffering settings: the delay is clamped to the range 100 to 1000 ms, and the
     * count is capped at 100 with no lower clamp above zero.
     */
    private static final int BUFFERING_DELAY_LOW_LIMIT = 100;
    private static final int BUFFERING_DELAY_HIGH_LIMIT = 1000;
    private static final int BUFFERING_COUNT_HIGH_LIMIT = 100;
    /**
     * Created and started only by startService, and only when both buffering settings are
     * positive; otherwise it stays null.
     */
    private BufferingFlushThread bufferingFlushThread;
    /**
     * Zero or negative input is ignored and the previous value (initially -1) is kept. For
     * example, 50 becomes 100 with a warning, 5000 becomes 1000, and 300 is stored as given.
     */
    public void setBufferingMaxDelay(int bufferingMaxDelay) {
        if(bufferingMaxDelay <= 0) {
            return;
        }
        // The clamped value is written to the parameter, so the single assignment at the end
        // stores the corrected number.
        if(bufferingMaxDelay < BUFFERING_DELAY_LOW_LIMIT) {
            logger.warn("bufferingMaxDelay " + bufferingMaxDelay + " lower than low limit" + BUFFERING_DELAY_LOW_LIMIT
                    + ". set as " + BUFFERING_DELAY_LOW_LIMIT);
            bufferingMaxDelay = BUFFERING_DELAY_LOW_LIMIT;
        }else
        if(bufferingMaxDelay > BUFFERING_DELAY_HIGH_LIMIT) {
            logger.warn("bufferingMaxDelay " + bufferingMaxDelay + " larger than low limit" + BUFFERING_DELAY_HIGH_LIMIT
                    + ". set as " + BUFFERING_DELAY_HIGH_LIMIT);
            bufferingMaxDelay = BUFFERING_DELAY_HIGH_LIMIT;
        }
        this.bufferingMaxDelay = bufferingMaxDelay;
    }
    public int getBufferingMaxDealy() {
        return this.bufferingMaxDelay;
    }

    /**
     * Zero or negative input is ignored. For example, 250 is stored as 100 with a warning, while 1
     * and 100 are stored unchanged.
     */
    public void setBufferingMaxCount(int bufferingMaxCount) {
        if(bufferingMaxCount <= 0) {
            return;
        }
        if(bufferingMaxCount > BUFFERING_COUNT_HIGH_LIMIT) {
            logger.warn("bufferingMaxCount " + bufferingMaxCount + " larger than low limit" + BUFFERING_COUNT_HIGH_LIMIT
                    + ". set as " + BUFFERING_COUNT_HIGH_LIMIT);
            bufferingMaxCount = BUFFERING_COUNT_HIGH_LIMIT;
        }
        this.bufferingMaxCount = bufferingMaxCount;
    }
    public int getBufferingMaxCount() {
        return this.bufferingMaxCount;
    }

    /**
     * Steps run in order: the required authenticator first, then each optional queue, pool and
     * repository only when its name is set, then the container factory every time, and finally the
     * flush thread. A failed lookup throws out of startService and skips the later steps.
     */
    public void startService() throws Exception {
       
        // Guards against a null ioUtil so that the separator getters and setters keep working
        // after start.
        if (ioUtil == null) {
            ioUtil = new IOUtil();
        }
        if(authenticatorServiceName == null) {
            throw new IllegalArgumentException("AuthenticatorServiceName must be specified.");
        }
        // Looked up by name through ServiceManagerFactory, so the authenticator service must
        // already be registered when this service starts.
        authenticator = (Authenticator)ServiceManagerFactory.getServiceObject(authenticatorServiceName);
    
        // Any queue whose name is left unset stays null. REQD handles that case with a failure
        // reply; ACKN, RECT and ADUI-style requests do not check.
        if (updateMsgQueueServiceName != null) {
            updateMsgQueueService = (RepositoryQueueService) ServiceManagerFactory.getServiceObject(updateMsgQueueServiceName);
        }
        
        if (selectMsgQueueServiceName != null) {
            selectMsgQueueService = (RepositoryQueueService) ServiceManagerFactory.getServiceObject(selectMsgQueueServiceName);
        }

        if (insertTopicMsgQueueServiceName != null) {
            insertTopicMsgQueue = (RepositoryQueueService) ServiceManagerFactory.getServiceObject(insertTopicMsgQueueServiceName);
        }

        if(DbcpServiceName != null) {
            dbcpService = (DBCPService) ServiceManagerFactory.getServiceObject(DbcpServiceName);
        }
        if (repositoryServiceName != null) {
            repositoryService = (RepositoryService) ServiceManagerFactory.getServiceObject(repositoryServiceName);
        }        

        // Must be resolved before the flush thread starts below, because the thread's first action
        // is to call flushServantBuffer on it.
        containerFactoryService = (TobePublishContainerFactoryService)ServiceManagerFactory
                .getServiceObject(new ServiceName(MANAGER_NAME,PUBLISH_CONTAINER_FACTORY));
        
        // Example: a delay of 200 and a count of 10 start the thread. A delay of 200 with the
        // count left at -1 starts nothing, and servants then get a count of -1.
        if(bufferingMaxDelay > 0 && bufferingMaxCount > 0) {
            bufferingFlushThread = new BufferingFlushThread();
            bufferingFlushThread.start();
        }
        
        logger.info("MiPlatformPublisherReliabilityNettyProtocol Service is started (Version 2)");
        
    }
    
    /**
     * Clears the running flag only; the thread is neither interrupted nor joined. It exits once
     * its current sleep ends, at most bufferingMaxDelay ms later, possibly after one more flush.
     */
    public void stopService() throws Exception {
        if(bufferingFlushThread != null) {
            bufferingFlushThread.isRunning = false;
        }
    }
    public void setProtocolUser(ProtocolUser protocolUser) {
        this.protocolUser = protocolUser;
    }
    public ProtocolUser getProtocolUser() {
        return this.protocolUser;
    }
    /**
     * Returns true only when a servant is registered for this channel and its closing flag is set.
     * The DELF, ADDF, KEEP, BYEC, REQD, ACKN and RECT handlers and doClose use it to ignore
     * requests silently on a connection that is shutting down.
     */
    protected boolean closing(Channel ch) {
        
        // The string form of the remote address is the session id throughout this class:
        // doAuthAction stores it with setId, and every lookup rebuilds it the same way.
        String servantId = ch.remoteAddress().toString();
        if(servantId == null) {
            return false;
        }
        // Casts to MiPlatformPublisherServant2, the type doAuthAction creates.
        MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)protocolUser.findServant(servantId);
        if(servant == null) {
            return false;
        }
        return servant.closing.get();
    }
    /**
     * Matches the action with an exact, case-sensitive equals. An unknown action only logs a
     * warning. AUTH failures close the channel. Every other action's ProtocolMismatchException,
     * MessageSendException or AnalyzeProcessException ejects the servant, using the exception text
     * as the reason. An IOException propagates to the caller.
     */
    public void doAction(String action, XPMessage xpMessage, Channel channel) throws IOException {
        
    	// The channel is closed rather than the servant ejected, because a failed AUTH never
    	// registered a servant under this address.
    	if (action.equals("AUTH") == true) {
            try {
                doAuthAction(xpMessage, channel);
            } catch (ProtocolMismatchException e) {
            	channel.close();
            } catch (MessageSendException e) {
            	channel.close();
            } catch (AnalyzeProcessException e) {
            	channel.close();
            }
            return;
        }else if (action.equals("ADDF") == true) {
        	 try {
        		 // Read on every ADDF, so changing autoInsertTopic affects the next ADDF without a
        		 // restart.
        		 if(autoInsertTopic) {
                   doInsertTopicAndSubsribe(xpMessage, channel);
        		 }else {
        		   doSubscribeAction(xpMessage, channel);        			   
        		 }
             } catch (ProtocolMismatchException e) {
            	 // The reason passed to ejectServant is "e=" followed by the exception's toString.
            	 getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
             } catch (MessageSendException e) {
            	 getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
             } catch (AnalyzeProcessException e) {
                 getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
             }
        	 
             return;
        }else if (action.equals("DELF") == true) {
            
            try {
                doUnsubscribeAction(xpMessage, channel);
            } catch (ProtocolMismatchException e) {
                getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
            } catch (MessageSendException e) {
                getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
            } catch (AnalyzeProcessException e) {
                getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
            }
            return;
        }else if (action.equals("REQD") == true) {
            
            try {
                doRequestDataAction(xpMessage, channel);
            } catch (ProtocolMismatchException e) {
                getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
            } catch (MessageSendException e) {
                getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
            } catch (AnalyzeProcessException e) {
                getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);                
            }
            return;
        
        }else if (action.equals("RECT") == true) {
            
            try {
                doReceiptAction(xpMessage, channel);
            } catch (ProtocolMismatchException e) {
                getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
            } catch (MessageSendException e) {
                getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
            } catch (AnalyzeProcessException e) {
                getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);                
            }
            return;
            
        }else if (action.equals("ACKN") == true) {
            
            try {
            	// With usedACKN false this try block does nothing, and the ACKN is dropped with no
            	// reply.
            	if(usedACKN) {
                    doAcknowledgeAction(xpMessage, channel);
                }
            } catch (ProtocolMismatchException e) {
            	getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
            } catch (MessageSendException e) {
            	getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
            } catch (AnalyzeProcessException e) {
            	getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);                
            }
            return;
         }else if (action.equals("ADUI") == true) {
            
            try {
                // ADUI, UNUI and MSGC all go to the same method, which tells them apart by the
                // header action. None of them declares ProtocolMismatchException, so there is no
                // catch clause for it.
                doInsertTopicAndSubsribe(xpMessage, channel);
            } catch (AnalyzeProcessException e) {
            	getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
            } catch (MessageSendException e) {
            	getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
            }
            return;
            
         }else if (action.equals("UNUI") == true) {
            
            try {
                doInsertTopicAndSubsribe(xpMessage, channel);
            } catch (AnalyzeProcessException e) {
            	getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
            } catch (MessageSendException e) {
            	getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
            }
            return;
            
          }else if (action.equals("MSGC") == true) {
            
            try {
                doInsertTopicAndSubsribe(xpMessage, channel);
            } catch (AnalyzeProcessException e) {
            	getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
            } catch (MessageSendException e) {
            	getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
            }
            return;  
       }else if (action.equals("RGST") == true) {
            
            try {
                doRGSTAction(xpMessage, channel);
            } catch (ProtocolMismatchException e) {
                getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
            } catch (MessageSendException e) {
                getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
            } catch (AnalyzeProcessException e) {
                getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
            }
            return;
          }else if (action.equals("UNRG") == true) {
            
            try {
                doUNRGAction(xpMessage, channel);
            } catch (ProtocolMismatchException e) {
                getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
            } catch (MessageSendException e) {
                getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
            } catch (AnalyzeProcessException e) {
                getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
            }
            return;        
        } else {
            // KEEP and BYEC get the same eject-on-error handling as the branches above. They sit
            // in a nested else, and falling out of it ends the method.
            if (action.equals("KEEP") == true) {
                
                try {
                    doKeepAliveAction(xpMessage, channel);
                } catch (ProtocolMismatchException e) {
                    getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
                } catch (MessageSendException e) {
                    getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
                } catch (AnalyzeProcessException e) {
                    getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
                }
            } else if (action.equals("BYEC") == true) {
                
                try {
                    doByeAction(xpMessage, channel);
                } catch (ProtocolMismatchException e) {
                    getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
                } catch (MessageSendException e) {
                    getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
                } catch (AnalyzeProcessException e) {
                    getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
                }
            } else {
                // An unrecognised action leaves the channel and servant untouched.
                logger.warn("doAction() bad Action:" + action);
            }
        }
    }
    
    //RGST
    public void doRGSTAction(XPMessage message, Channel channel) throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException {
        // Registers a (user, device token) pair in t_mobile. Any other user's registered row with
        // the same token is first set to REGISTER='N'. Then the exact pair is checked: a row with
        // REGISTER='Y' is refused with F1, a row with another value is re-registered, and no row
        // at all leads to an insert through QuerySet.registerDevice. The OK reply is sent only
        // when no branch returned early.
        String sessionId = channel.remoteAddress().toString();
        logger.debug("publisher(" + sessionId + ") : doRGSTAction()");
        
        // RGST reuses the topic slots: topicType carries the user id and topicId carries the
        // device token. Fields 0 and 1 (OS and OS version) are read only on the insert path.
        XPMessageData data = message.getDatas().get(0);
        String userId = data.getTopicType();
        String deviceToken = data.getTopicId();
        logger.debug("publisher(" + sessionId + ") : userId=" + userId + ", deviceToken=" + deviceToken);
        
        Connection dbCon = null;
        ResultSet rs = null;
        
        ResultSet resultSet = null;
        
        PreparedStatement query_checkSql = null;
        PreparedStatement query_updateSql = null;
        
        PreparedStatement query_oneDeviceMultiUserSelectSql = null;  
        PreparedStatement query_oneDeviceMultiUserUpdateSql = null; 
       
        try{
            // The check and re-register statements bind the device token as parameter 1 and the
            // user id as parameter 2, which is the reverse of the cross-user select below.
            String checkSql = "select * from t_mobile where DEVICE_TOKEN=? and USER_ID=?";
            String sql = "insert into t_mobile(USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE)  values(?, ?, ?, ?, 'Y', 'Y')";
            String updateSql = "update t_mobile set REGISTER='Y' where DEVICE_TOKEN=? and USER_ID=?";
            // A missing pool or repository service raises NullPointerException here. The generic
            // catch turns it into an NG reply carrying the RGST failure text.
            dbCon = dbcpService.getConnection();
            QuerySet querySet = repositoryService.getQuerySet();
            
            // unregister the same device for any other user
            String oneDeviceMultiUserSelectSql=  "select id  from t_mobile where user_id!=? and device_token=? and register='Y'";
            // Marks one row per id found by the select, so another user's registration of the same
            // token is switched off before this user's row is touched.
            String oneDeviceMultiUserUpdateSql = "update t_mobile set REGISTER='N' where id=?";
            
            
            // The select binds the user id first, then the token, and matches rows where user_id
            // differs and register='Y'. For example, token T held by userA, when userB registers
            // T, returns userA's row id.
            query_oneDeviceMultiUserSelectSql = dbCon.prepareStatement(oneDeviceMultiUserSelectSql);
            query_oneDeviceMultiUserSelectSql.setString(1, userId);
            query_oneDeviceMultiUserSelectSql.setString(2, deviceToken);
            resultSet = query_oneDeviceMultiUserSelectSql.executeQuery();
            // Each matching id gets its own prepared update, which is executed, committed when
            // auto-commit is off, and closed inside the loop. The finally block therefore never
            // sees these statements.
            while(resultSet.next()){
                String t_mobile_id = resultSet.getString("ID");
                query_oneDeviceMultiUserUpdateSql = dbCon.prepareStatement(oneDeviceMultiUserUpdateSql);
                query_oneDeviceMultiUserUpdateSql.setString(1, t_mobile_id);
                query_oneDeviceMultiUserUpdateSql.executeUpdate();
                // Committing per row means rows already unregistered stay so, even if a later step
                // in this method fails.
                if(!dbCon.getAutoCommit()) dbCon.commit();
                if(query_oneDeviceMultiUserUpdateSql != null){
                    query_oneDeviceMultiUserUpdateSql.close();
                }
            }
            // Looks up the exact (token, user) pair, whatever its REGISTER value.
            query_checkSql = dbCon.prepareStatement(checkSql);
            query_checkSql.setString(1, deviceToken);
            query_checkSql.setString(2, userId);            
            rs = query_checkSql.executeQuery();
            
            // Only the first matching row is examined; its REGISTER column decides between
            // refusing and re-registering.
            if (rs.next()) {
                String register = rs.getString("REGISTER");
                
                // Returning from inside the try still runs the finally block, which closes the
                // statements and the connection. The OK reply at the end is skipped.
                if ("Y".equals(register) == true) {
                    logger.info("publisher(" + sessionId + ") : Registration is failed. (userId=" + userId + ", deviceToken=" + deviceToken + ") is already registered.");
                    // The F1 code and the "ALREADY_REGISTERED_DEVICE" text distinguish a duplicate
                    // registration from the F0 database failures.
                    if(data.getIsRuntime()) {
                        sendRGSTFailRuntime(channel, Constants.RESULT_F1_STRING, "ALREADY_REGISTERED_DEVICE",data);
                    } else {
                        sendRGSTFailJson(channel, Constants.RESULT_F1_STRING, "ALREADY_REGISTERED_DEVICE",data);
                    }   
                    return ;
                } else {
                    // Re-registration flips REGISTER to 'Y' on the existing row and leaves its OS
                    // columns unchanged.
                    query_updateSql = dbCon.prepareStatement(updateSql);
                    query_updateSql.setString(1, deviceToken);
                	query_updateSql.setString(2, userId);
                    query_updateSql.executeUpdate();
                    
                    // Commits explicitly only when the pooled connection is not in auto-commit
                    // mode, the same rule the other writes in this method follow.
                    if(!dbCon.getAutoCommit()) dbCon.commit();
                    
                    logger.info("publisher(" + sessionId + ") : (userId=" + userId + ", deviceToken=" + deviceToken + ") is registered again.");
                }
            } else {
            	// New pairs need at least two fields. With fewer, get throws
            	// IndexOutOfBoundsException, which the generic catch turns into an NG reply.
            	String os = data.getFields().get(0);
                String osversion = data.getFields().get(1);
            	logger.trace("publisher(" + sessionId + ") : (userId=" + userId + ", deviceToken=" + deviceToken + ", os=" + os + ", osversion=" + osversion + ")");

                // registerDevice returns an update count. Only exactly 1 counts as success: 0, or
                // any count above 1, yields F0 "DATABASE_ERROR".
                int updated = querySet.registerDevice(dbCon, userId, deviceToken, os, osversion);
                if (updated == 1) {
                    if(!dbCon.getAutoCommit()) dbCon.commit();
                    
                    logger.info("publisher(" + sessionId + ") : (userId=" + userId + ", deviceToken=" + deviceToken + ") is registered.");
                } else {
                    // Any count other than 1 is logged as a uniqueness problem; the commit above
                    // is skipped in that case.
                    logger.error("publisher(" + sessionId + ") : (userId=" + userId + ", deviceToken=" + deviceToken + ") is not unique.");
                    if(data.getIsRuntime()) {
                        sendRGSTFailRuntime(channel,Constants.RESULT_F0_STRING, "DATABASE_ERROR",data);
                    } else {
                        sendRGSTFailJson(channel,Constants.RESULT_F0_STRING, "DATABASE_ERROR",data);
                    }     
                    return;
                }
            }
        }catch(SQLException e){
            // SQL failures are reported as F0 "DATABASE_ERROR". All other exceptions fall through
            // to the NG reply below.
            logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured SQLException." + e);
            if(data.getIsRuntime()) {
                sendRGSTFailRuntime(channel,Constants.RESULT_F0_STRING, "DATABASE_ERROR",data);
            } else {
                sendRGSTFailJson(channel,Constants.RESULT_F0_STRING, "DATABASE_ERROR",data);
            }
            return;
        }catch(Exception e){
            // Catches everything else, including a null pool or repository service and too few
            // fields on insert.
            logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured Exception." + e);
            if(data.getIsRuntime()) {
                sendRGSTFailRuntime(channel,Constants.RESULT_NG_STRING, Constants.RESPONSE_RGST_FAIL_STRING,data);
            } else {
                sendRGSTFailJson(channel,Constants.RESULT_NG_STRING, Constants.RESPONSE_RGST_FAIL_STRING,data);
            }
            return;
        }finally{
            // Closes result sets, then statements, then the connection. If one close throws, the
            // rest are skipped, an NG failure is sent, and returning from finally skips the OK
            // reply below.
            try {
            	if(rs != null){
                    rs.close();
                }
                
                if( resultSet != null){
                    resultSet.close();
                }
            	
            	if(query_checkSql != null){
            		query_checkSql.close();
            	}
                if(query_updateSql != null){
                    query_updateSql.close();
                }
                
                if(query_oneDeviceMultiUserSelectSql != null){
                    query_oneDeviceMultiUserSelectSql.close();
                }
                
            	if(dbCon != null){
                    dbCon.close();
                }
            } catch (SQLException e) {
                // A failed close is reported with RESULT_NG_STRING and the RGST failure text, not
                // the F0 database code.
                logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured Close SQLException." + e);
                if(data.getIsRuntime()) {
                    sendRGSTFailRuntime(channel,Constants.RESULT_NG_STRING, Constants.RESPONSE_RGST_FAIL_STRING,data);
                } else {
                    sendRGSTFailJson(channel,Constants.RESULT_NG_STRING, Constants.RESPONSE_RGST_FAIL_STRING,data);
                }
                return;
            }
        }
        
        // Reached only when no branch returned. The reply encoding follows the isRuntime flag of
        // the incoming data record.
        if(data.getIsRuntime()) {
            sendRGSTOkRuntime(channel,data);
        } else {
            sendRGSTOkJson(channel,data);
        }
        
        logger.info("[Publisher] SessionID=" + sessionId + ", Action=" + message.getHeader().getActionString() + ", UserId=" + userId + ", DeviceToken=" + deviceToken);
    }

    //UNRG
    public void doUNRGAction(XPMessage message, Channel channel) throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException {
        // Unregisters a device by passing the token (carried in topicId) to
        // QuerySet.updateDeviceInfo with true, then replies OK or NG in the client's encoding. The
        // JSON failure reply carries only the message; the runtime one also carries NG, user id
        // and token.
        String sessionId = channel.remoteAddress().toString();
        logger.debug("publisher(" + sessionId + ") : doUNRGAction()");
        
        // The user id comes from topicType and the device token from topicId, the same slot use as
        // RGST.
        XPMessageData data = message.getDatas().get(0);
        String userId = data.getTopicType();
        String deviceToken = data.getTopicId();
        logger.debug("publisher(" + sessionId + ") : userId=" + userId + ", deviceToken=" + deviceToken);
        
        Connection dbCon = null;
        
        
        // The database write below goes through QuerySet.updateDeviceInfo; this string is only a
        // local.
        String sql = "update t_mobile set REGISTER='N' where DEVICE_TOKEN=?";
        
        try{
            // A missing pool or repository service fails here, and the generic catch answers with
            // the UNRG failure text.
            dbCon = dbcpService.getConnection();
            // No commit is issued in this method, so persistence depends on
            // QuerySet.updateDeviceInfo or the connection's auto-commit setting.
            QuerySet querySet = repositoryService.getQuerySet();
                
            // UPDATE REGISTER
            querySet.updateDeviceInfo(dbCon, deviceToken, true);
            
            
        }catch(SQLException e){
            // SQL and other exceptions produce the same reply; only the log text differs.
            logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured SQLException." + e);
            if(data.getIsRuntime()) {
                sendUNRGFailRuntime(channel,Constants.RESULT_NG_STRING, Constants.RESPONSE_UNRG_FAIL_STRING,data);
            } else {
                sendUNRGFailJson(channel,Constants.RESPONSE_UNRG_FAIL_STRING,data);
            }
            return;
        }catch(Exception e){
            logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured Exception." + e);
            if(data.getIsRuntime()) {
                sendUNRGFailRuntime(channel,Constants.RESULT_NG_STRING, Constants.RESPONSE_UNRG_FAIL_STRING,data);
            } else {
                sendUNRGFailJson(channel,Constants.RESPONSE_UNRG_FAIL_STRING,data);
            }
            return;
        }finally{
            try {
                // A failure to close sends a failure reply and returns from finally, so the OK
                // reply below is skipped.
                if(dbCon != null){
                    dbCon.close();
                }
            } catch (SQLException e) {
                logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured Close SQLException." + e);
                if(data.getIsRuntime()) {
                    sendUNRGFailRuntime(channel,Constants.RESULT_NG_STRING, Constants.RESPONSE_UNRG_FAIL_STRING,data);
                } else {
                    sendUNRGFailJson(channel,Constants.RESPONSE_UNRG_FAIL_STRING,data);
                }
                return;
            }
        }
        
        // Reached only when updateDeviceInfo and the close both succeeded.
        if(data.getIsRuntime()) {
            sendUNRGOkRuntime(channel,data);
        } else {
            sendUNRGOkJson(channel,data);
        }
        
        logger.info("[Publisher] SessionID=" + sessionId + ", Action=" + message.getHeader().getActionString() + ", UserId=" + userId + ", DeviceToken=" + deviceToken);
    }
    
    //AUTH
    public void doAuthAction(XPMessage message, Channel channel) throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException {
        // Authenticates a new connection and registers a servant for it. The first data record
        // must hold exactly two fields, the two tokens passed to the authenticator. When a servant
        // already exists for the remote address, authentication is skipped and OK is sent again,
        // so a repeated AUTH on one connection does not create a second servant. Failures send a
        // reply first and then throw, and doAction closes the channel.
        logger.debug("publisher(" + channel.remoteAddress().toString() + ") : doAuthAction()");
        
        // Only the first data record is read. The null check below covers a null record, while an
        // empty data list throws from get(0) instead.
        XPMessageData data = message.getDatas().get(0);
        // A wrong field count raises ProtocolMismatchException before any reply is sent; doAction
        // then closes the channel.
        if (data == null || data.getFields().size() != 2) {
            throw new ProtocolMismatchException("Length of data record is illegal.");
        }
        // Field 0 is also the id written to the logs; field 1 is never logged.
        String firstAuthToken = data.getFields().get(0);
        String secondAuthToken = data.getFields().get(1);
        
        String servantId = channel.remoteAddress().toString(); 
        logger.debug("publisher(" + channel.remoteAddress().toString() + ") : id=" + firstAuthToken);
        
        // Looking up first makes AUTH idempotent per connection: a second AUTH on the same channel
        // goes straight to the OK reply.
        MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)protocolUser.findServant(servantId);
        if(servant == null){
            UserProfile userProfile = null;
            try {
                // A null profile is only logged. The servant is still created with it, and later
                // handlers that call getUserProfile().getId() depend on a non-null profile.
                userProfile = authenticator.authenticate(firstAuthToken.toString(), secondAuthToken.toString());
                
                if (userProfile == null) {
                	logger.warn("publisher(" + channel.remoteAddress().toString() + ") : userProfile by authenticator is null");
                }
            } catch (AuthenticateException e) {
                // An ordinary authentication rejection gets the AUTH failure text; the catch below
                // uses a separate system-error text.
                logger.warn("publisher(" + channel.remoteAddress().toString() + ") : auth failed. id=" + firstAuthToken);               
                if(data.getIsRuntime()) {
                    sendAuthFailRuntime(channel,Constants.RESULT_NG_STRING, Constants.RESPONSE_AUTH_FAIL_STRING);
                } else {
                    sendAuthFailJson(channel,Constants.RESPONSE_AUTH_FAIL_STRING);
                }
                // The reply is written before the exception, so the client can receive the reason
                // before doAction closes the channel.
                throw new AnalyzeProcessException(e);
            } catch (AuthenticateSystemException e) {
                logger.error("publisher(" + channel.remoteAddress().toString() + ") : auth system error",e);               
                if(data.getIsRuntime()) {
                    sendAuthFailRuntime(channel,Constants.RESULT_NG_STRING, Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
                } else {
                    sendAuthFailJson(channel,Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
                }
                throw new AnalyzeProcessException(e);
            }

            // The servant takes the channel, authenticator, profile and the current keepAlive and
            // buffering settings. Each later setting change affects only servants created
            // afterwards.
            servant = new MiPlatformPublisherServant2(channel, authenticator, userProfile, keepAlive);
            servant.setId(servantId);
            servant.setBufferingMaxDelay(bufferingMaxDelay);
            servant.setBufferingMaxCount(bufferingMaxCount);
            // Stores this AUTH message's encoding on the servant, the value later used to decide
            // how data sent to this client is encoded.
            servant.setIsRuntime(data.getIsRuntime());
            
            // A false return means the registry refused the servant. No failure reply is sent; the
            // exception makes doAction close the channel.
            if(!protocolUser.entryServant(servant)){
                logger.warn("protocolUser : container is full");
                throw new AnalyzeProcessException("Could not entry : " + servantId);
            }

            logger.debug("publisher(" + servant.getAllIpInfo() + ") : auth success");
            logger.debug("publisher(" + servant.getAllIpInfo() + ") : channel created with servant Id " + servantId);
        }
        

        // The session id returned to the client is the remote-address string that keys the
        // servant.
        if(data.getIsRuntime()) {
            sendAuthOkRuntime(channel,new String(servantId));
        } else {
            sendAuthOkJson(channel,servantId);
        }
        logger.debug("[Publisher] SessionID=" + channel.remoteAddress().toString() + ", Action=" +  message.getHeader().getActionString() + ", UserId=" + firstAuthToken);
    }
    /**
     * JSON failure reply for AUTH, built by makeNgResponseJsonAUTH and written as a SockJS message
     * frame.
     */
    public void sendAuthFailJson(Channel channel, String errorMessage) throws MessageSendException {
        
        HashMap<String,Object> map = makeNgResponseJsonAUTH(errorMessage);
        sendJsonMessage(channel,map);
        
    }
    /**
     * JSON success reply carrying the remote-address session id.
     */
    protected void sendAuthOkJson(Channel channel, String sessionId) throws MessageSendException {

        HashMap<String,Object> map = makeOkResponseJsonAUTH(sessionId);
        sendJsonMessage(channel,map);
        
    }
    
    /**
     * Converts a map built by makeJsonPUSH into runtime fields in this order: TopicType, TopicId,
     * then each entry of the Message list. The map must contain a non-null Message list of
     * Strings.
     */
    protected void sendPushRuntime(Channel channel, HashMap<String,Object> map) throws MessageSendException {
        
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.PUSH);
        XPMessageData data = new XPMessageData();

        data.setSessionId(channel.remoteAddress().toString());
        // The map values are cast to String without checks, so the map must come from makeJsonPUSH
        // or have the same shape.
        data.addField((String)map.get("TopicType"));
        data.addField((String)map.get("TopicId"));
        // Unchecked cast: the elements must be Strings, which holds for maps from makeJsonPUSH
        // because it stores the data's fields list.
        List<String> messages = (List<String>)map.get("Message");
        for(int i=0; i<messages.size(); i++) {
            data.addField(messages.get(i));
        }
        message.addData(data);
        runtimeSend(channel, message);
    }
    /**
     * Same conversion as sendPushRuntime, with MessageID written first. Example: MessageID m1,
     * Exchange, KOSPI and messages [r1, r2] become the fields m1, Exchange, KOSPI, r1, r2.
     */
    protected void sendReliRuntime(Channel channel, HashMap<String,Object> map) throws MessageSendException {
        
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.RELI);
        XPMessageData data = new XPMessageData();

        data.setSessionId(channel.remoteAddress().toString());
        // The MessageID position matters: runtimeSendRELI writes the fields in list order, so the
        // receiver sees the id straight after the action name.
        data.addField((String)map.get("MessageID"));
        data.addField((String)map.get("TopicType"));
        data.addField((String)map.get("TopicId"));
        List<String> messages = (List<String>)map.get("Message");
        for(int i=0; i<messages.size(); i++) {
            data.addField(messages.get(i));
        }
        message.addData(data);
        runtimeSend(channel, message);
    }
    /**
     * Identical layout to sendReliRuntime, labelled URCV, so the URCV and RELI runtime frames
     * differ only in their action name.
     */
    protected void sendUrcvRuntime(Channel channel, HashMap<String,Object> map) throws MessageSendException {
        
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.URCV);
        XPMessageData data = new XPMessageData();

        data.setSessionId(channel.remoteAddress().toString());
        data.addField((String)map.get("MessageID"));
        data.addField((String)map.get("TopicType"));
        data.addField((String)map.get("TopicId"));
        List<String> messages = (List<String>)map.get("Message");
        for(int i=0; i<messages.size(); i++) {
            data.addField(messages.get(i));
        }
        message.addData(data);
        runtimeSend(channel, message);
    }
    /**
     * The runtime AUTH success frame carries OK and then the session id, joined by the column
     * separator after the action name.
     */
    protected void sendAuthOkRuntime(Channel channel, String sessionId) throws MessageSendException {

        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.AUTH);
        XPMessageData data = new XPMessageData();
        // The session id appears both on the data object and as the second field; runtimeSendAUTH
        // writes only the fields.
        data.setSessionId(sessionId);
        
        data.addField(Constants.RESULT_OK_STRING);      
        data.addField(sessionId);

        message.addData(data);
        runtimeSend(channel, message);
        
    }
    
    /**
     * No session id is set, because on this path no servant was registered; the frame holds just
     * the code and the message.
     */
    protected void sendAuthFailRuntime(Channel channel, String code, String errorMessage) throws MessageSendException {
        
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.AUTH);
        
        // Field order is code, then message, mirroring the success frame's OK and session id.
        XPMessageData data = new XPMessageData();
        data.addField(code);
        data.addField(errorMessage);
        
        message.addData(data);

        runtimeSend(channel, message);
    }
    /**
     * Builds an NG frame under the HEAD action, with the error message as its second field.
     */
    protected void sendFailRuntime(Channel channel, String errorMessage) throws MessageSendException {
        
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.HEAD);
        
        XPMessageData data = new XPMessageData();
        data.addField(Constants.RESULT_NG_STRING);
        data.addField(errorMessage);
        
        message.addData(data);

        runtimeSend(channel, message);
    }
    /**********************************************************************************************************
     * ADUI, UNUI, MSGC
     * Insert a new Topic and Subscribe to the specified Topic
    **********************************************************************************************************/
    public void doInsertTopicAndSubsribe(XPMessage message, Channel channel) throws AnalyzeProcessException, MessageSendException {

       // Queues ADUI, UNUI and MSGC requests, and ADDF when autoInsertTopic is set, on
       // insertTopicMsgQueue. No reply is sent here on success: the OK replies come from the
       // sendADUIOk, sendUNUIOk and sendMSGCOk methods. A refused offer gets an action-specific
       // failure reply; a missing servant or a bad field count throws, and doAction ejects the
       // servant.
       if(!userRegister){
    	   // This rejection always answers in JSON, whatever the client's isRuntime flag, and it
    	   // does not need a servant to exist.
    	   XPMessageData messageData = message.getDatas().get(0);
           messageData.setAction(message.getAction());
           List<String> topicTypeIds = messageData.getFields();
           // Uses the four-argument JSON overload, so Result carries H0 and the fields must hold
           // at least three entries for the UserID, TopicType and TopicId keys.
           sendADUIFailJson(channel,Constants.RESULT_H0_STRING ,"ADUI_CONF_REGISTER" , topicTypeIds);
           return;
       }
       
        // Checked only after the userRegister gate, so a disabled feature answers even
        // unauthenticated connections.
        String sessionId = channel.remoteAddress().toString();
        MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) protocolUser.findServant(sessionId);
        // No failure reply is sent for a missing session on this path; only the exception reaches
        // doAction.
        if (servant == null) {
            throw new AnalyzeProcessException("No session : " + sessionId);
        }
        
        // The incoming data record is changed in place: action, servant, user id and session id
        // are set on it, and PublishableMessage wraps this same record.
        XPMessageData messageData = message.getDatas().get(0);
        messageData.setAction(message.getAction());
        // Attaching the servant lets whatever drains insertTopicMsgQueue reach the requesting
        // client without another registry lookup.
        messageData.setServant(servant);
        messageData.setUserId(servant.getUserProfile().getId());
        messageData.setSessionId(sessionId);

        // Built before validation, but offered only after the field-count check below passes.
        PublishableMessage publishables = new PublishableMessage(messageData);
        
        // For ADUI, UNUI and MSGC the layout is user id, topic type, topic id. For an auto-insert
        // ADDF it is topic type followed by ids.
        List<String> topicTypeIds = messageData.getFields();

        // Compares the header action, not the data record's action, although the two were just
        // made equal.
        if (message.getHeader().getAction() == Constants.Action.ADUI ||
              message.getHeader().getAction() == Constants.Action.UNUI || 
              message.getHeader().getAction() == Constants.Action.MSGC){
            
        	  logger.trace("[Publisher] SessionID=" + sessionId + ", Action=" + message.getHeader().getActionString() + ", UserId=" + topicTypeIds.get(0) + ", TopicType=" + topicTypeIds.get(1) + ", TopicIds=" + topicTypeIds.subList(2, topicTypeIds.size()));
        	  
            // Exactly three fields are accepted. For example, [user01, Exchange, KOSPI] passes,
            // while a fourth topic id fails as "Bad Protocol" and leads doAction to eject the
            // servant.
            if (topicTypeIds.size() != 3){
                  throw new AnalyzeProcessException("Bad Protocol. Action =[" + message.getHeader().getActionString() + "]");
            }

        } else {
        	// Reached only for an ADDF routed here by autoInsertTopic. The user id for the log
        	// comes from the servant, because the fields start with the topic type.
        	logger.trace("[Publisher] SessionID=" + sessionId + ", Action=" + message.getHeader().getActionString() + ", UserId=" + servant.getUserProfile().getId() + ", TopicType=" + topicTypeIds.get(0) + ", TopicIds=" + topicTypeIds.subList(1, topicTypeIds.size()));
        }
        
        // Builds a debug suffix in the form ", [a], [b], [c]", with one bracketed entry per field.
        int size = topicTypeIds.size();
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<size; i++){
            buffer.append(", [");
            buffer.append(topicTypeIds.get(i));
            buffer.append("]");
        }
        logger.debug("publisher(" + sessionId + ") : action=" + message.getHeader().getActionString() + buffer.toString());

        // A false offer means the queue did not accept the request. The client then gets a failure
        // reply matching the action, and the servant stays registered.
        if (!insertTopicMsgQueue.offer(publishables)) {
            logger.warn("publisher(" + sessionId + ") : action=" + message.getHeader().getActionString() + ", QUEUE_OFFER_FAIL");            
            
            // ADDF can reach this point only when autoInsertTopic routed it here; it uses the same
            // NG codes as the direct ADDF path.
            if(message.getHeader().getAction() == Constants.Action.ADDF){
	            if(messageData.getIsRuntime()) {
	                sendAddfFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING ,topicTypeIds);
	            } else {
	                sendAddfFailJson(channel, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING , topicTypeIds);
	            }
            }
            // ADUI failures carry H0 as the result code, while UNUI and MSGC use NG.
            if(message.getHeader().getAction() == Constants.Action.ADUI){
                if(messageData.getIsRuntime()) {
                    sendADUIFailRuntime(channel, Constants.RESULT_H0_STRING, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING ,topicTypeIds);
                } else {
                    sendADUIFailJson(channel, Constants.RESULT_H0_STRING , Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING ,topicTypeIds);
                }
            }
          if(message.getHeader().getAction() == Constants.Action.UNUI){
              if(messageData.getIsRuntime()) {
                  sendUNUIFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING , topicTypeIds);
              } else {
                  sendUNUIFailJson(channel, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING , topicTypeIds);
              }
          }
          if(message.getHeader().getAction() == Constants.Action.MSGC){
              if(messageData.getIsRuntime()) {
                  sendMSGCFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING , topicTypeIds);
              } else {
                  sendMSGCFailJson(channel, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING , topicTypeIds);
              }
          }

        }
        
        return;
    }
    
    //ADDF
    public void doSubscribeAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {
        // Ignores the request while the connection is closing. Otherwise it subscribes through the
        // data-record overload and then logs. Only the first data record is used; further records
        // are ignored.
        if (closing(channel) == true) {
            return;
        }
        // The overload below does the lookup, subscription and reply. If it throws, the log lines
        // after it never run.
        XPMessageData data = message.getDatas().get(0);
        // Resolves to the XPMessageData overload, because data is typed XPMessageData.
        doSubscribeAction(data, channel);   
        
        List<String> topicTypeIds = data.getFields();
        
        // Looked up a second time only for logging, after the overload has already confirmed the
        // servant exists.
        MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) protocolUser.findServant(channel.remoteAddress().toString());
        logger.trace("[Publisher] SessionID=" + channel.remoteAddress().toString() + ", Action=" + message.getHeader().getActionString() + ", UserId=" + servant.getUserProfile().getId() + ", TopicType=" + topicTypeIds.get(0) + ", TopicIds=" + topicTypeIds.subList(1, topicTypeIds.size()));
        
    }
   
    //ADDF
    public void doSubscribeAction(XPMessageData data, Channel channel) throws MessageSendException, AnalyzeProcessException {
        
        // Subscribes the servant to the fields' topic type and ids, refreshes its keep-alive, and
        // replies OK. The fields must hold the topic type at index 0 and at least one id after it,
        // because the logging and the OK replies index position 1.
        List<String> topicTypeIds = data.getFields();
        String sessionId = channel.remoteAddress().toString();
        logger.info("publisher(" + channel.remoteAddress().toString() + ") : topic subscribed ( topic Type = " + topicTypeIds.get(0) + ", topic Ids = " + topicTypeIds.subList(1, topicTypeIds.size()) + ")");
        // A missing servant gets a failure reply in the client's encoding before the exception, so
        // the client learns why before doAction ejects the session.
        MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(sessionId);
        if(servant == null){
            if(data.getIsRuntime()) {
                sendAddfFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_NO_SESSION_STRING ,topicTypeIds);
            } else {
                sendAddfFailJson(channel, Constants.RESPONSE_NO_SESSION_STRING , topicTypeIds);
            }
            // The thrown exception makes doAction call ejectServant for this address.
            throw new AnalyzeProcessException("No session : " + sessionId);
        }
        // The whole list is passed, topic type included, so the servant receives the same layout
        // the client sent.
        servant.addTopicId(topicTypeIds);
        // Any accepted ADDF counts as activity and refreshes the servant's keep-alive.
        servant.keepAlive();

        // The OK reply echoes the topic type and only the first id, in both encodings.
        if(data.getIsRuntime()) {
            sendAddfOkRuntime(channel, topicTypeIds);
        } else {
            sendAddfOkJson(channel, topicTypeIds);
        }

    }
    
    //ADUI
    public void sendADUIOkJson(XPMessageData data, Channel channel) throws MessageSendException, AnalyzeProcessException {        
        // JSON OK reply for a queued ADUI, sent only while the servant is still registered; it
        // refreshes the servant's keep-alive before replying. A missing servant produces the
        // three-argument ADUI failure reply (Result NG) and an AnalyzeProcessException.
        List<String> topicTypeIds = data.getFields();        
        String sessionId = channel.remoteAddress().toString();
        MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(sessionId);
        
        // The session may have ended while the request sat in the queue; this check covers that
        // case.
        if(servant == null){
            sendADUIFailJson(channel, Constants.RESPONSE_NO_SESSION_STRING , topicTypeIds);
            throw new AnalyzeProcessException("No session : " + sessionId);
        }
        // A completed ADUI counts as activity on the session.
        servant.keepAlive();

        logger.debug("RepositoryService(" + sessionId + ") : ADUI OK");
        // Reads fields 0 to 2 as user id, topic type and topic id, the layout
        // doInsertTopicAndSubsribe enforced.
        HashMap<String,Object> map = makeOkResponseJsonADUI(topicTypeIds);
        sendJsonMessage(channel,map);
    }
    
    //ADUI
    public void sendADUIOkRuntime(XPMessageData data, Channel channel) throws MessageSendException, AnalyzeProcessException {
        
        // Runtime OK reply for ADUI. Unlike the JSON variant, it does not check that the servant
        // still exists or refresh its keep-alive.
        XPMessage xpMsg = new XPMessage();
        xpMsg.setAction(Constants.Action.ADUI);
        XPMessageData xpMessageData = new XPMessageData();
        xpMessageData.setAction(Constants.Action.ADUI);
        xpMessageData.setSessionId(channel.remoteAddress().toString());
        // The literal "OK" goes first, followed by every incoming field, e.g. OK, user01,
        // Exchange, KOSPI.
        xpMessageData.addField("OK");
        for(int i=0; i<data.getFields().size(); i++) {
            xpMessageData.addField(data.getFields().get(i));
        }
        xpMsg.addData(xpMessageData);
        runtimeSend(channel, xpMsg);
    }    
    
    //UNUI
    public void sendUNUIOkJson(XPMessageData data, Channel channel) throws MessageSendException, AnalyzeProcessException {        
        // JSON OK reply for a queued UNUI, with the same session check and keep-alive refresh as
        // sendADUIOkJson.
        List<String> topicTypeIds = data.getFields();        
        String sessionId = channel.remoteAddress().toString();
        MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(sessionId);
        
        if(servant == null){
            sendUNUIFailJson(channel, Constants.RESPONSE_NO_SESSION_STRING , topicTypeIds);
            throw new AnalyzeProcessException("No session : " + sessionId);
        }
        // A completed UNUI refreshes the keep-alive just as ADUI does.
        servant.keepAlive();

        logger.debug("RepositoryService(" + sessionId + ") : UNUI OK");
        HashMap<String,Object> map = makeOkResponseJsonUNUI(topicTypeIds);
        sendJsonMessage(channel,map);
    }
    
    //UNUI
    public void sendUNUIOkRuntime(XPMessageData data, Channel channel) throws MessageSendException, AnalyzeProcessException {
        
        // Runtime OK reply for UNUI: the literal OK followed by every incoming field, with no
        // session check.
        XPMessage xpMsg = new XPMessage();
        xpMsg.setAction(Constants.Action.UNUI);
        XPMessageData xpMessageData = new XPMessageData();
        xpMessageData.setAction(Constants.Action.UNUI);
        xpMessageData.setSessionId(channel.remoteAddress().toString());
        xpMessageData.addField("OK");
        for(int i=0; i<data.getFields().size(); i++) {
            xpMessageData.addField(data.getFields().get(i));
        }
        xpMsg.addData(xpMessageData);
        runtimeSend(channel, xpMsg);
    }   
    //MSGC
public void sendMSGCOkJson(XPMessageData data, List<List> selectedList, Channel channel) throws MessageSendException, AnalyzeProcessException {        
        // JSON OK reply for MSGC. selectedList holds one row per topic, each [type, id, count].
        // When no rows were selected, makeOkResponseJsonMSGC reports the requested topic with a
        // count of "0".
        List<String> topicTypeIds = data.getFields();        
        String sessionId = channel.remoteAddress().toString();
        MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(sessionId);
        
        if(servant == null){
            sendMSGCFailJson(channel, Constants.RESPONSE_NO_SESSION_STRING , topicTypeIds);
            throw new AnalyzeProcessException("No session : " + sessionId);
        }
        // Refreshes keep-alive only after confirming the session still exists.
        servant.keepAlive();

        logger.debug("RepositoryService(" + sessionId + ") : MSGC OK");
        // Passes the request fields for the user id and the empty-result fallback, and the rows
        // for the counts.
        HashMap<String,Object> map = makeOkResponseJsonMSGC(topicTypeIds, selectedList);
        sendJsonMessage(channel,map);

    }
    
  //MSGC
    public void sendMSGCOkRuntime(XPMessageData data, List<List> selectedList, Channel channel) throws MessageSendException, AnalyzeProcessException {
        
        // Builds runtime MSGC records that each hold seven fields, the layout runtimeSendMSGC
        // reads by index. Every record starts with OK, user, type and id, followed by a type, an
        // id and a count.
        List<String> topicTypeIds = data.getFields();
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.MSGC);
        // Rows are read with casts to String, so each row must hold at least three String
        // elements.
        int size = selectedList.size();
        // Empty result example: fields [u1, Exchange, KOSPI] produce OK, u1, Exchange, KOSPI,
        // Exchange, KOSPI, 0.
        if (size == 0){
            XPMessageData xpMessageData = new XPMessageData();
            xpMessageData.setAction(Constants.Action.MSGC);
            xpMessageData.addField("OK");
            for(int i=0; i<topicTypeIds.size(); i++) {
                xpMessageData.addField(topicTypeIds.get(i));                
            }
            // Starting at index 1 repeats the type and id, so the empty reply has the same
            // seven-field shape as a row reply.
            for(int i=1; i<topicTypeIds.size(); i++) {
                xpMessageData.addField(topicTypeIds.get(i));
            }
            // A count of "0" stands for the empty selection.
            xpMessageData.addField("0");
            message.addData(xpMessageData);
            runtimeSend(channel, message);
        }else {
        	// One record per row. Rows [[Exchange, KOSPI, 3], [Exchange, NASDAQ, 1]] give two
        	// records, each starting with OK and the three request fields.
        	for (int i=0; i < size; i++) {
        		XPMessageData xpMessageData = new XPMessageData();
        		xpMessageData.setAction(Constants.Action.MSGC);
        		xpMessageData.addField("OK");
        		xpMessageData.addField(topicTypeIds.get(0));
        		xpMessageData.addField(topicTypeIds.get(1));
        		xpMessageData.addField(topicTypeIds.get(2));
        		// The request fields must hold at least three entries, because indexes 0 to 2 are
        		// read for every row.
        		List list = selectedList.get(i);
        		xpMessageData.addField((String)list.get(0));
        		xpMessageData.addField((String)list.get(1));
        		xpMessageData.addField((String)list.get(2));
        		message.addData(xpMessageData);
        	}
        	// All records go out in one message; runtimeSendMSGC joins them with the row
        	// separator.
        	runtimeSend(channel, message);
        }    
                
        
    }  
    

    /**
     * Only the topic type and the first id reach the JSON map, so the fields must hold at least
     * two entries.
     */
    public void sendAddfFailJson(Channel channel, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
        HashMap<String,Object> map = makeNgResponseJsonADDF(errorMessage, topicTypeIds);
        sendJsonMessage(channel,map);
        
    }
    /**
     * Runtime ADDF failure carrying the code, the message, then every field, so unlike the JSON
     * variant all requested ids are echoed.
     */
    public void sendAddfFailRuntime(Channel channel, String code, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
     
     XPMessage message = new XPMessage();
     message.setAction(Constants.Action.ADDF);
     
     XPMessageData data = new XPMessageData();
     data.setAction(Constants.Action.ADDF);
     data.addField(code);
     data.addField(errorMessage);
     for(int i=0; i<topicTypeIds.size(); i++) {
         data.addField(topicTypeIds.get(i));
     }
    
     message.addData(data);

     runtimeSend(channel, message);
 }
    
  //ADUI
    public void sendADUIFailJson(Channel channel, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
        
        // Three-argument form: Result is always NG. It reads fields 0 to 2, so the list must hold
        // at least three entries.
        logger.warn("RepositoryService(" + channel.remoteAddress().toString() + ") : ADUI FAIL : " + errorMessage);
        HashMap<String,Object> map = makeNgResponseJsonADUI(errorMessage, topicTypeIds);
        sendJsonMessage(channel,map);
        
    }
    //ADUI
    public void sendADUIFailJson(Channel channel, String code, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
        
        // Four-argument form: the given code goes into Result, which is how the H0 results for
        // ADUI are sent.
        logger.warn("RepositoryService(" + channel.remoteAddress().toString() + ") : ADUI FAIL : " + errorMessage);
        // Resolves to the three-String overload of makeNgResponseJsonADUI, which puts the code
        // into Result.
        HashMap<String,Object> map = makeNgResponseJsonADUI(code, errorMessage, topicTypeIds);
        sendJsonMessage(channel,map);
        
    }    
    
  //ADUI
    public void sendADUIFailRuntime(Channel channel, String code, String errorMessage, List<String> topicTypeIds) throws MessageSendException {
     
        
        // Runtime ADUI failure layout: code, message, then every field.
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.ADUI);
        
        XPMessageData data = new XPMessageData();
        data.setAction(Constants.Action.ADUI);
        data.addField(code);
        
        data.addField(errorMessage);
        for(int i=0; i<topicTypeIds.size(); i++) {
            data.addField(topicTypeIds.get(i));
        }
       
        message.addData(data);

        runtimeSend(channel, message);
    }

    //UNUI
    public void sendUNUIFailJson(Channel channel,  String errorMessage, List<String> topicTypeIds) throws MessageSendException {
        
        // JSON UNUI failure with Result NG; it needs the three-field user, type and id layout.
        logger.warn("RepositoryService(" + channel.remoteAddress().toString() + ") : UNUI FAIL : " + errorMessage);
        HashMap<String,Object> map = makeNgResponseJsonUNUI(errorMessage, topicTypeIds);
        sendJsonMessage(channel,map);
        
    }
    
    //UNUI
    public void sendUNUIFailRuntime(Channel channel,  String errorMessage, List<String> topicTypeIds) throws MessageSendException {
     
        
        // Three-argument runtime form: the result code is always the literal "NG".
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.UNUI);
        
        XPMessageData data = new XPMessageData();
        data.setAction(Constants.Action.UNUI);
        // A fixed literal, not RESULT_NG_STRING, unlike the overload below, which takes the code
        // as a parameter.
        data.addField("NG");
        
        data.addField(errorMessage);
        for(int i=0; i<topicTypeIds.size(); i++) {
            data.addField(topicTypeIds.get(i));
        }
       
        message.addData(data);

        runtimeSend(channel, message);
    }
    //UNUI
    public void sendUNUIFailRuntime(Channel channel, String code,  String errorMessage, List<String> topicTypeIds) throws MessageSendException {
     
        
        // Four-argument runtime form, used by doInsertTopicAndSubsribe with RESULT_NG_STRING when
        // the queue refuses an offer.
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.UNUI);
        
        XPMessageData data = new XPMessageData();
        data.setAction(Constants.Action.UNUI);
        data.addField(code);        
        data.addField(errorMessage);
        for(int i=0; i<topicTypeIds.size(); i++) {
            data.addField(topicTypeIds.get(i));
        }
       
        message.addData(data);

        runtimeSend(channel, message);
    }
    
    
    //MSGC
    public void sendMSGCFailJson(Channel channel,  String errorMessage, List<String> topicTypeIds) throws MessageSendException {
        
        // JSON MSGC failure; the fields are read as user, type and id.
        logger.warn("RepositoryService(" + channel.remoteAddress().toString() + ") : MSGC FAIL : " + errorMessage);
        HashMap<String,Object> map = makeNgResponseJsonMSGC(errorMessage, topicTypeIds);
        sendJsonMessage(channel,map);
        
    }
   //MSGC
    public void sendMSGCFailRuntime(Channel channel,  String errorMessage, List<String> topicTypeIds) throws MessageSendException {
     
        // Builds an NG MSGC record of the message and every field, then hands the XPMessage object
        // itself to writeAndFlush instead of passing it through runtimeSend.
        logger.warn("RepositoryService(" + channel.remoteAddress().toString() + ") : MSGC FAIL : " + errorMessage);

        
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.MSGC);
        
        XPMessageData data = new XPMessageData();
        data.setAction(Constants.Action.MSGC);
        data.addField("NG");
        data.addField(errorMessage);
        for(int i=0; i<topicTypeIds.size(); i++) {
            data.addField(topicTypeIds.get(i));
        }
       
        message.addData(data);

        // The encoding of this XPMessage is left to the channel pipeline, since no byte frame is
        // built here.
        channel.writeAndFlush(message);
    }
    
    //MSGC
    public void sendMSGCFailRuntime(Channel channel, String code,  String errorMessage, List<String> topicTypeIds) throws MessageSendException {
     
        // Same as the overload above, except that the code is taken as a parameter;
        // doInsertTopicAndSubsribe calls this form with RESULT_NG_STRING.
        logger.warn("RepositoryService(" + channel.remoteAddress().toString() + ") : MSGC FAIL : " + errorMessage);

        
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.MSGC);
        
        XPMessageData data = new XPMessageData();
        data.setAction(Constants.Action.MSGC);
        data.addField(code);
        data.addField(errorMessage);
        for(int i=0; i<topicTypeIds.size(); i++) {
            data.addField(topicTypeIds.get(i));
        }
       
        message.addData(data);

        channel.writeAndFlush(message);
    }
    
    /**
     * JSON ADDF success echoing the topic type and the first id.
     */
    protected void sendAddfOkJson(Channel channel, List<String> topicTypeIds) throws MessageSendException {
        HashMap<String,Object> map = makeOkResponseJsonADDF(topicTypeIds);
        sendJsonMessage(channel,map);
        
    }
    /**
     * Runtime ADDF success: OK, the topic type and the first id. For example, [Exchange, KOSPI,
     * NASDAQ] is answered with OK, Exchange, KOSPI.
     */
    protected void sendAddfOkRuntime(Channel channel, List<String> topicTypeIds) throws MessageSendException {
        
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.ADDF);
        
        XPMessageData data = new XPMessageData();
        data.setSessionId(channel.remoteAddress().toString());
        data.addField(Constants.RESULT_OK_STRING);
        // Requires at least two fields; a type-only list throws IndexOutOfBoundsException here.
        data.addField(topicTypeIds.get(0));
        data.addField(topicTypeIds.get(1));
        message.addData(data);

        runtimeSend(channel, message);
    }
    /**
     * JSON RGST success carrying the user id and token from the request's topic slots.
     */
    protected void sendRGSTOkJson(Channel channel, XPMessageData messageData) throws MessageSendException {
        HashMap<String,Object> map = makeOkResponseJsonRGST(messageData);
        sendJsonMessage(channel,map);
        
    }
    /**
     * Runtime RGST success layout: OK, user id (topicType), device token (topicId).
     */
    protected void sendRGSTOkRuntime(Channel channel, XPMessageData messageData) throws MessageSendException {
        
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.RGST);
        XPMessageData data = new XPMessageData();
        data.setSessionId(channel.remoteAddress().toString());
        data.addField(Constants.RESULT_OK_STRING);
        // The topic slots are read back from the request data, the same values doRGSTAction wrote
        // to the database.
        data.addField(messageData.getTopicType());
        data.addField(messageData.getTopicId());
        message.addData(data);
        
        runtimeSend(channel, message);
    }
    /**
     * Runtime RGST failure layout: code (F1, F0 or NG from doRGSTAction), message, user id, token.
     */
    protected void sendRGSTFailRuntime(Channel channel, String code, String errorMessage, XPMessageData messageData) throws MessageSendException {
        
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.RGST);
        XPMessageData data = new XPMessageData();
        data.setSessionId(channel.remoteAddress().toString());
        data.addField(code);
        data.addField(errorMessage);
        data.addField(messageData.getTopicType());
        data.addField(messageData.getTopicId());
        message.addData(data);

        runtimeSend(channel, message);
    }
    /**
     * The Result here is always NG; doRGSTAction calls the four-argument overload below so that F1
     * and F0 reach the client.
     */
    protected void sendRGSTFailJson(Channel channel, String errorMessage, XPMessageData messageData) throws MessageSendException {
        
        HashMap<String,Object> map = makeNgResponseJsonRGST(errorMessage, messageData);
        sendJsonMessage(channel,map);
        
    }
    /**
     * The code parameter becomes the JSON Result value.
     */
    protected void sendRGSTFailJson(Channel channel,String code, String errorMessage, XPMessageData messageData) throws MessageSendException {
        
        HashMap<String,Object> map = makeNgResponseJsonRGST(code, errorMessage, messageData);
        sendJsonMessage(channel,map);
        
    }
    // UNRG
    protected void sendUNRGOkJson(Channel channel, XPMessageData messageData) throws MessageSendException {
        // JSON UNRG success using the topic slots as user id and device token.
        HashMap<String,Object> map = makeOkResponseJsonUNRG(messageData);
        sendJsonMessage(channel,map);
    }
    /**
     * Runtime UNRG success layout: OK, user id, token.
     */
    protected void sendUNRGOkRuntime(Channel channel, XPMessageData messageData) throws MessageSendException {
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.UNRG);
        XPMessageData data = new XPMessageData();
        data.setSessionId(channel.remoteAddress().toString());
        data.addField(Constants.RESULT_OK_STRING);
        data.addField(messageData.getTopicType());
        data.addField(messageData.getTopicId());
        message.addData(data);
        
        runtimeSend(channel, message);
    }
    /**
     * JSON UNRG failure; it carries the message and the two topic slots, and its Result is always
     * NG.
     */
    protected void sendUNRGFailJson(Channel channel, String errorMessage, XPMessageData messageData) throws MessageSendException {
        HashMap<String,Object> map = makeNgResponseJsonUNRG(errorMessage, messageData);
        sendJsonMessage(channel,map);
    }
    /**
     * Runtime UNRG failure layout: the NG result constant, message, user id, token.
     */
    protected void sendUNRGFailRuntime(Channel channel, String code, String errorMessage, XPMessageData messageData) throws MessageSendException {
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.UNRG);
        XPMessageData data = new XPMessageData();
        data.setSessionId(channel.remoteAddress().toString());
        // The Result slot is filled from RESULT_NG_STRING, so every UNRG runtime failure reports
        // NG.
        data.addField(Constants.RESULT_NG_STRING);
        data.addField(errorMessage);
        data.addField(messageData.getTopicType());
        data.addField(messageData.getTopicId());
        message.addData(data);

        runtimeSend(channel, message);
    }
    // REQD
    protected void sendReqdOkJson(Channel channel, XPMessageData messageData) throws MessageSendException {
        // JSON REQD success built from the data record's user id and its single topic type and
        // topic id.
        HashMap<String,Object> map = makeOkResponseJsonREQD(messageData);
        sendJsonMessage(channel,map);
    }
    /**
     * Runtime REQD success: OK, user id, then each topic type followed by its ids. For example,
     * {Fruit: [Mango, Apple]} gives OK, user01, Fruit, Mango, Apple.
     */
    protected void sendReqdOkRuntime(Channel channel, XPMessageData messageData) throws MessageSendException {
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.REQD);
        XPMessageData data = new XPMessageData();
        data.setSessionId(channel.remoteAddress().toString());
        data.addField(Constants.RESULT_OK_STRING);
        // The user id was set from the servant's profile in doRequestDataAction, not taken from
        // the client.
        data.addField(messageData.getUserId());
        // Types and ids are written in the iteration order of the sets the data record returns, so
        // the order follows those collections.
        Set<String> key = messageData.getTopicTypeIdMapToType();
        Iterator<String> iter = key.iterator();
        while (iter.hasNext()) {
            String keyString = iter.next();
            data.addField(keyString);
            // Each type's ids follow it directly with no count, so a receiver can tell an id from
            // the next type only by knowing the type names.
            Set<String> id = messageData.getTopicTypeIdMapToId(keyString);
            Iterator<String> iterId = id.iterator();
            while (iterId.hasNext()) {
                String idString = iterId.next();
                data.addField(idString);
            }
        }
        message.addData(data);
        
        runtimeSend(channel, message);
    }
    /**
     * JSON REQD failure carrying the single topic type and id of the request.
     */
    protected void sendReqdFailJson(Channel channel, String errorMessage, XPMessageData messageData) throws MessageSendException {
        HashMap<String,Object> map = makeNgResponseJsonREQD(errorMessage, messageData);
        sendJsonMessage(channel,map);
    }
    /**
     * Runtime REQD failure layout: code, message, topic type, topic id.
     */
    protected void sendReqdFailRuntime(Channel channel, String code, String errorMessage, XPMessageData messageData) throws MessageSendException {
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.REQD);
        XPMessageData data = new XPMessageData();
        data.setSessionId(channel.remoteAddress().toString());
        data.addField(code);
        data.addField(errorMessage);
        data.addField(messageData.getTopicType());
        data.addField(messageData.getTopicId());
        message.addData(data);

        runtimeSend(channel, message);
    }
    // RECT
    protected void sendRectOkJson(Channel channel, XPMessageData messageData) throws MessageSendException {
        // JSON RECT success echoing the message id.
        HashMap<String,Object> map = makeOkResponseJsonRECT(messageData);
        sendJsonMessage(channel,map);
    }
    /**
     * Runtime RECT success layout: OK, message id.
     */
    protected void sendRectOkRuntime(Channel channel, XPMessageData messageData) throws MessageSendException {
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.RECT);
        XPMessageData data = new XPMessageData();
        data.setSessionId(channel.remoteAddress().toString());
        data.addField(Constants.RESULT_OK_STRING);
        // The message id comes from the request data, so the client can match the reply to the
        // receipt it sent.
        data.addField(messageData.getMessageId());
        message.addData(data);
        
        runtimeSend(channel, message);
    }
    /**
     * JSON RECT failure echoing the message id.
     */
    protected void sendRectFailJson(Channel channel, String errorMessage, XPMessageData messageData) throws MessageSendException {
        HashMap<String,Object> map = makeNgResponseJsonRECT(errorMessage, messageData);
        sendJsonMessage(channel,map);
    }
    /**
     * Runtime RECT failure layout: code, message, message id.
     */
    protected void sendRectFailRuntime(Channel channel, String code, String errorMessage, XPMessageData messageData) throws MessageSendException {
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.RECT);
        XPMessageData data = new XPMessageData();
        data.setSessionId(channel.remoteAddress().toString());
        data.addField(code);
        data.addField(errorMessage);
        data.addField(messageData.getMessageId());
        message.addData(data);

        runtimeSend(channel, message);
    }
    //DELF
    public void doUnsubscribeAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {
        // Removes topic ids from the servant's subscriptions. The fields are read as the topic
        // type followed by ids, e.g. [Exchange, KOSPI, NASDAQ] removes KOSPI and NASDAQ under
        // Exchange. A missing servant gets a failure reply and then an exception, so doAction
        // ejects the session.
        if (closing(channel) == true) {
            return;
        }
        
        // Only the first data record is used; an empty field list throws from get(0) below.
        XPMessageData data = message.getDatas().get(0);
        List<String> messages = data.getFields();
        // Index 0 is always the topic type; everything after it is treated as ids.
        String messageType = messages.get(0);
        // Sized to the number of ids, i.e. the field count minus the type.
        List<String> messageIds = new ArrayList<String>(messages.size() - 1);
        for (int i = 1; i < messages.size(); i++) {
            messageIds.add(messages.get(i));
            logger.debug("publisher(" + channel.remoteAddress().toString() + ") : topic unsubscribed (" + messageType + "," + messages.get(i) + ")");
        }
        
        String sessionId = channel.remoteAddress().toString();
        // Looked up after the ids are collected, so the failure reply can echo the type and ids.
        MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(sessionId);
        if(servant == null){

            // The runtime failure echoes every id; the JSON failure echoes only the first.
            if(data.getIsRuntime()) {
                sendDelFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_NO_SESSION_STRING, messageType, messageIds);
            } else {
                sendDelFailJson(channel, Constants.RESPONSE_NO_SESSION_STRING ,messageType, messageIds);
            }
            throw new AnalyzeProcessException("No session : " + sessionId);
        }
        // Removes only the listed ids under that type; other subscriptions are kept.
        servant.removeKey(messageType, messageIds);
        servant.keepAlive();
        
        // The runtime OK echoes the first two fields, the type and first id, just as the JSON OK
        // does.
        if(data.getIsRuntime()) {
        	List<String> topicTypeIds = data.getFields();           
            sendDelOkRuntime(channel, topicTypeIds);
        } else {
            // Passes the split type and ids, and makeOkResponseJsonDELF uses only the first id.
            sendDelOkJson(channel, messageType, messageIds);
        }
        
        List<String> topicTypeIds = data.getFields();
        logger.trace("[Publisher] SessionID=" + channel.remoteAddress().toString() + ", Action=" + message.getHeader().getActionString() + ", UserId=" + servant.getUserProfile().getId() + ", TopicType=" + topicTypeIds.get(0) + ", TopicIds=" + topicTypeIds.subList(1, topicTypeIds.size()));
    
    }
    /**
     * JSON DELF failure; only the first id is reported, so the id list must be non-empty.
     */
    protected void sendDelFailJson(Channel channel, String errorMessage, String topicType, List<String> topicId) throws MessageSendException {
        HashMap<String,Object> map = makeNgResponseJsonDELF(errorMessage, topicType, topicId);
        sendJsonMessage(channel,map);
        
    }
    /**
     * Runtime DELF failure layout: code, message, topic type, then every id.
     */
    protected void sendDelFailRuntime(Channel channel, String code, String errorMessage, String topicType, List<String> topicId) throws MessageSendException {
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.DELF);
        XPMessageData data = new XPMessageData();
        data.setSessionId(channel.remoteAddress().toString());
        data.addField(code);
        data.addField(errorMessage);
        // The type is written as one field, followed by one field per id.
        data.addField(topicType);
        for(int i=0; i<topicId.size(); i++) {
            data.addField((topicId.get(i)));
        }
        message.addData(data);

        runtimeSend(channel, message);
    }
    /**
     * JSON DELF success for the type and the first id.
     */
    protected void sendDelOkJson(Channel channel, String topicType, List<String> topicId) throws MessageSendException {
        HashMap<String,Object> map = makeOkResponseJsonDELF(topicType, topicId);
        sendJsonMessage(channel,map);
        
    }
    /**
     * Runtime DELF success layout: OK, type, first id, taken from the raw request fields.
     */
    protected void sendDelOkRuntime(Channel channel, List<String> topicTypeIds) throws MessageSendException {
        
        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.DELF);
        XPMessageData data = new XPMessageData();
        data.setSessionId(channel.remoteAddress().toString());
        data.addField(Constants.RESULT_OK_STRING);
        data.addField(topicTypeIds.get(0));
        data.addField(topicTypeIds.get(1));
        message.addData(data);
        
        runtimeSend(channel, message);
    }
    /**
     * Handles a client goodbye: ignored while closing or when no servant is registered, otherwise
     * the servant is ejected. The channel is closed here only for runtime clients; no reply frame
     * is sent in either encoding.
     */
    public void doByeAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {
        if (closing(channel) == true) {
            return;
        }
    	
    	String sessionId = channel.remoteAddress().toString();
        // A missing servant returns silently, so a repeated BYEC does nothing.
        MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(sessionId);
        if(servant == null){
            return;
        }
        logger.info("[publisher] SessionID=" + sessionId + ", Action=BYEC, UserId=" + servant.getUserProfile().getId());
        // Ejecting first removes the servant from the registry, so later handlers on this address
        // see no session.
        protocolUser.ejectServant(sessionId);
        
        // The flag is read from the message, not from its first data record as the other handlers
        // do.
        boolean isRuntime = message.getIsRuntime();
        if(isRuntime){
        	channel.close();
        }
    }
    /**
     * Removes the servant for a connection that ended without BYEC. Nothing is sent and the
     * channel is not closed here, and the method does nothing when the servant is already closing
     * or gone.
     */
    public void doClose(Channel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {
        if (closing(channel) == true) {
            return;
        }
       
    	String sessionId = channel.remoteAddress().toString();
        MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(sessionId);
        if(servant == null){
            return;
        }
        logger.info("[publisher] SessionID=" + sessionId + ", exceptional client closed, UserId=" + servant.getUserProfile().getId());
        // Uses the single-argument ejectServant, with no reason text, unlike the error paths in
        // doAction.
        protocolUser.ejectServant(sessionId);
    }
    
    /**
     * Refreshes the servant's keep-alive and echoes KEEP in the client's encoding. Without a
     * registered servant it throws, so doAction ejects the address.
     */
    public void doKeepAliveAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {
        if (closing(channel) == true) {
            return;
        }
        String sessionId = channel.remoteAddress().toString();
        MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(sessionId);
        if(servant == null){
            throw new AnalyzeProcessException("No session : " + sessionId);
        }
        // The keep-alive is refreshed before the reply, so it is counted even if sending fails.
        servant.keepAlive();
        
        // The encoding comes from the first data record; the record's other contents are not used.
        XPMessageData messageData = message.getDatas().get(0);
        if(messageData.getIsRuntime()) {
            sendKeepOkRuntime(channel);
        } else {
            sendKeepOkJson(channel);
        }
    }

    /**
     * Queues a data request for the servant on selectMsgQueueService and answers at once. The OK
     * reply only confirms that the request was queued. A missing queue or a refused offer gets a
     * REQD failure reply instead, and the servant stays registered.
     */
    public void doRequestDataAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {
        if (closing(channel) == true) {
            return;
        }
        
        String sessionId = channel.remoteAddress().toString();
        MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)protocolUser.findServant(sessionId);
        if(servant == null){
            throw new AnalyzeProcessException("No session : " + sessionId);
        }
       
        // The first record is changed in place with the action, session id and the servant
        // profile's user id before it is queued.
        XPMessageData messageData = message.getDatas().get(0);        
        messageData.setAction(message.getAction());
        messageData.setSessionId(sessionId);
        messageData.setUserId(servant.getUserProfile().getId());
        
        // Counts the data records in the request.
        int XPMessageDataLen = message.getDatas().size();                
        // Example: a REQD carrying two data records is refused with a JSON REQD failure and
        // returns, whatever the client's encoding.
        if( XPMessageDataLen >= 2 ){
            sendReqdFailJson(channel, Constants.RESPONSE_REQD_FAIL_STRING , messageData);
            return;
        }
        
        for(int i=1; i < XPMessageDataLen; i++){
            messageData.getTopicTypeIdMap().putAll(message.getDatas().get(i).getTopicTypeIdMap());
        }
        
        // The servant is attached so the queued request can be traced back to this client.
        messageData.setServant(servant);
        PublishableMessage publishables = new PublishableMessage(messageData);
        
        // An absent queue is answered with a failure reply and a warning, not an exception, so the
        // session survives.
        if (selectMsgQueueService == null) {
            if(messageData.getIsRuntime()) {
                sendReqdFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_REQD_FAIL_STRING ,messageData);
            } else {
                sendReqdFailJson(channel, Constants.RESPONSE_REQD_FAIL_STRING , messageData);
            }
            logger.warn("publisher(" + channel.remoteAddress().toString() + ") : action=" + message.getHeader().getActionString() + " Fail : selectMsgQueueService is null.");
        } else if (!selectMsgQueueService.offer(publishables)) {
            // A refused offer is answered like a missing queue, with the same failure text.
            if(messageData.getIsRuntime()) {
                sendReqdFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_REQD_FAIL_STRING ,messageData);
            } else {
                sendReqdFailJson(channel, Constants.RESPONSE_REQD_FAIL_STRING , messageData);
            }
            logger.warn("publisher(" + channel.remoteAddress().toString() + ") : action=" + message.getHeader().getActionString() + " Fail");
        } else {
			// Reached only after a successful offer.
			if(messageData.getIsRuntime()) {
			sendReqdOkRuntime(channel, messageData);
			} else {
			sendReqdOkJson(channel, messageData);
			}
            
            logger.trace("[Publisher] doRequestDataAction SessionID=" + channel.remoteAddress().toString() + ", Action=" + message.getHeader().getActionString() + ", UserId="
					+ servant.getUserProfile().getId() + ", TopicType=" + messageData.getTopicType() + ", TopicIds="
					+ messageData.getTopicTypeIdMap().get(messageData.getTopicType()));  
        }
    }

    /**
     * Queues an acknowledgement on updateMsgQueueService and sends no reply either way. A refused
     * offer is only logged, together with the queue's size and capacity.
     */
    public void doAcknowledgeAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException,
            MessageSendException, AnalyzeProcessException {
        if (closing(channel) == true) {
            return;
        }

        String sessionId = channel.remoteAddress().toString();
        MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) protocolUser.findServant(sessionId);
        if (servant == null) {
            throw new AnalyzeProcessException("No session : " + sessionId);
        }

        // Only the first data record is used, and it is changed in place before it is queued.
        XPMessageData messageData = message.getDatas().get(0);
        messageData.setAction(message.getAction());
        messageData.setSessionId(sessionId);
        messageData.setUserId(servant.getUserProfile().getId());

        // Wraps the same record that was just changed, so the queue sees the action, session and
        // user id.
        PublishableMessage publishables = new PublishableMessage(messageData);

		logger.trace("[Publisher] doAcknowledgeAction SessionID=" + sessionId + ", Action="
				+ message.getHeader().getActionString() + ", UserId=" + servant.getUserProfile().getId()
				+ ", messageID=" + messageData.getMessageId());
        // updateMsgQueueService is used without a null check, so it must be configured whenever
        // ACKN is enabled.
        if (updateMsgQueueService.offer(publishables)) {
            logger.debug("publisher(" + sessionId + ") : action=" + message.getHeader().getActionString() + " Message ID="+message.getDatas().get(0).getMessageId() + " Success");
        } else {
            // Logs the current size against the maximum capacity to show how full the queue was
            // when the offer was refused.
            logger.warn("updateMsgQueueService Queue : " + updateMsgQueueService.size() + "/" + updateMsgQueueService.getMaxCapacity());
            logger.warn("publisher(" + sessionId + ") : action=" + message.getHeader().getActionString() + " updateMsgQueueService.offer() ACKN Fail");

        }
    }

    /**
     * Like doAcknowledgeAction, but it replies: OK with the message id when the offer succeeds,
     * and an NG RECT failure when it is refused.
     */
    public void doReceiptAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException,
            MessageSendException, AnalyzeProcessException {
        if (closing(channel) == true) {
            return;
        }

        String sessionId = channel.remoteAddress().toString();
        MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) protocolUser.findServant(sessionId);
        if (servant == null) {
            throw new AnalyzeProcessException("No session : " + sessionId);
        }

        // The message id echoed in both replies comes from this first record.
        XPMessageData messageData = message.getDatas().get(0); 
        messageData.setAction(message.getAction());
        messageData.setSessionId(sessionId);
        messageData.setUserId(servant.getUserProfile().getId());

        PublishableMessage publishables = new PublishableMessage(messageData);

        
		logger.trace("[Publisher] doReceiptAction SessionID=" + sessionId + ", Action="
				+ message.getHeader().getActionString() + ", UserId=" + servant.getUserProfile().getId()
				+ ", messageID=" + messageData.getMessageId());
        // The reply follows the offer result, so the client learns whether the receipt was queued.
        if (updateMsgQueueService.offer(publishables)) {
            if(messageData.getIsRuntime()) {
                sendRectOkRuntime(channel, messageData);
            } else {
                sendRectOkJson(channel, messageData);
            }                      
            logger.debug("publisher(" + sessionId + ") : action=" + message.getHeader().getActionString() + " Message ID=" + message.getDatas().get(0).getMessageId() + " Success");
        } else {
            // A refused receipt is answered, not thrown, so the session stays registered.
            if(messageData.getIsRuntime()) {
                sendRectFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_RECT_FAIL_STRING ,messageData);
            } else {
                sendRectFailJson(channel, Constants.RESPONSE_RECT_FAIL_STRING , messageData);
            }
            logger.warn("updateMsgQueueService Queue : " + updateMsgQueueService.size() + "/" + updateMsgQueueService.getMaxCapacity());
            logger.warn("publisher(" + sessionId + ") : action=" + message.getHeader().getActionString() + " updateMsgQueueService.offer() RECT Fail");
        }
        
    }
    
    /**
     * JSON keep-alive reply consisting of the action name only.
     */
    protected void sendKeepOkJson(Channel channel) throws MessageSendException {

        HashMap<String,Object> map = makeOkResponseJsonKEEP();
        sendJsonMessage(channel,map);
        
    }
    /**
     * The runtime keep-alive frame is built by runtimeSendKEEP, which writes only the terminator
     * after the length header and ignores the data record.
     */
    protected void sendKeepOkRuntime(Channel channel) throws MessageSendException {

        XPMessage message = new XPMessage();
        message.setAction(Constants.Action.KEEP);
        XPMessageData data = new XPMessageData();
        data.setSessionId(channel.remoteAddress().toString());
        // Sets isRuntime on the outgoing record; runtimeSendKEEP does not read it.
        data.setIsRuntime(true);
        message.addData(data);
        runtimeSend(channel, message);
    }
    
    /**
     * JSON goodbye reply consisting of the action name only; doByeAction does not call it.
     */
    protected void sendByecOkJson(Channel channel) throws MessageSendException {

        HashMap<String,Object> map = makeOkResponseJsonBYEC();
        sendJsonMessage(channel,map);
        
    }
    

	/**
	 * Encodes only PUSH, RELI and URCV as JSON. Every other action falls through the switch and
	 * nothing is sent. It always returns true, even when sendJsonMessage logs a failure.
	 */
	public boolean makeJsonDataAndSend(XPMessage message, Object c) {            
        Channel channel = (Channel) c;
        
        XPMessageHeader header = message.getHeader();

        List<XPMessageData> datas = message.getDatas();
        // Only the first data record is encoded, so a message built from a PublishableMessageSet
        // sends just its first entry here.
        XPMessageData data = datas.get(0);

        HashMap<String,Object> map = null;

        // A switch on an enum value throws NullPointerException if the header carries no action.
        switch (header.getAction()) {
        case PUSH:
            map = makeJsonPUSH(data);
            sendJsonMessage(channel,map);
            break;
        case RELI:
            map = makeJsonRELI(data);
            sendJsonMessage(channel,map);
            break;
        case URCV:
            map = makeJsonURCV(data);
            sendJsonMessage(channel,map);
            break;
        }

        // The return value does not report whether anything was written.
        return true;
    }

    /**
     * Runtime counterpart of makeJsonDataAndSend: it builds the same maps, then converts them to
     * runtime fields. Send exceptions are logged and not rethrown, and the method always returns
     * true.
     */
    public boolean makeRuntimeDataAndSend(XPMessage message, Object c) {            
        Channel channel = (Channel) c;
        
        XPMessageHeader header = message.getHeader();

        List<XPMessageData> datas = message.getDatas();
        XPMessageData data = datas.get(0);

        HashMap<String,Object> map = null;

        switch (header.getAction()) {
        case PUSH:
            // The map step makes the runtime PUSH reuse makeJsonPUSH's field choice, so both
            // encodings carry the same topic and message values.
            map = makeJsonPUSH(data);
            try {
            	sendPushRuntime(channel,map);
            } catch (MessageSendException e) {
            	// Errors are logged with the exception's toString only; the caller is not told.
            	logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured MessageSendException."+ e);
            }
            break;
        case RELI:
            map = makeJsonRELI(data);
            try {
            	sendReliRuntime(channel,map);
            } catch (MessageSendException e) {
            	logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured MessageSendException."+ e);
            }
            break;
        case URCV:
            map = makeJsonURCV(data);
            try {
            	sendUrcvRuntime(channel,map);
            } catch (MessageSendException e) {
            	logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured MessageSendException."+ e);
            }
            break;
        }

        return true;
    }
    
    /**
     * Always JSON: this overload does not consult the servant's encoding.
     */
    protected void sendMessage(Object channel, XPMessage message) throws MessageSendException {
        makeJsonDataAndSend(message, channel);
    }

    /**
     * Routes on the caller-supplied flag, not on any setting of this class.
     */
    protected void sendMessage(boolean isRuntime, Object channel, XPMessage message) throws MessageSendException {
        if(isRuntime) {
        	makeRuntimeDataAndSend(message, channel);
        } else {
        	makeJsonDataAndSend(message, channel);
        }
    }

        
    /**
     * Wraps a Publishable in an XPMessage and sends it as JSON. A null action becomes KEEP. A
     * PublishableMessage contributes its data, a PublishableMessageSet contributes the data of
     * each member, and other types add nothing. Because the JSON encoder handles only PUSH, RELI
     * and URCV, a KEEP sent this way writes nothing.
     */
    public void sendMessage(Object c, String action, Publishable publishable) throws MessageSendException {
        
        Channel channel = (Channel) c;
        // The cast succeeds for null, so this check is what reports a missing channel as
        // MessageSendException.
        if (channel == null) {
            logger.debug("publisher : socket channel is null");
            throw new MessageSendException("null socket channel");
        }
        
        XPMessage message = null;
        // The XPMessage(String) constructor turns the action text into the message's action.
        if (action != null) {
            message = new XPMessage(action);
        } else {
            message = new XPMessage();
            message.setAction(Constants.Action.KEEP);
        }
        // A null publishable leaves the message without data. makeJsonDataAndSend would then fail
        // at get(0) for PUSH, RELI or URCV.
        if (publishable != null) {
            
            if (publishable instanceof PublishableMessage) {
                message.addData(((PublishableMessage)publishable).getData());   
            } else if (publishable instanceof PublishableMessageSet) {
                // Members are added in the set's iteration order, but the encoder sends only the
                // first.
                for (PublishableMessage pmsg : ((PublishableMessageSet)publishable).getPublishableMessages()) {
                    message.addData(pmsg.getData());
                }   
            }
        }
        
        // Goes through the JSON-only overload.
        sendMessage(channel, message);
    }    

    /**
     * Same as the overload above, but the flag chooses between runtime and JSON encoding.
     */
    public void sendMessage(boolean isRuntime, Object c, String action, Publishable publishable) throws MessageSendException {
        
        Channel channel = (Channel) c;
        if (channel == null) {
            logger.debug("publisher : socket channel is null");
            throw new MessageSendException("null socket channel");
        }
        
        XPMessage message = null;
        if (action != null) {
            message = new XPMessage(action);
        } else {
            message = new XPMessage();
            message.setAction(Constants.Action.KEEP);
        }
        if (publishable != null) {
            
            if (publishable instanceof PublishableMessage) {
                message.addData(((PublishableMessage)publishable).getData());   
            } else if (publishable instanceof PublishableMessageSet) {
                for (PublishableMessage pmsg : ((PublishableMessageSet)publishable).getPublishableMessages()) {
                    message.addData(pmsg.getData());
                }   
            }
        }
        
        // The flag is passed through unchanged to the routing overload.
        sendMessage(isRuntime, channel, message);
    }

    /**
     * Unpacks an Object[] of the form {action string, optional PublishableMessage}. When element 1
     * is present and its data has byte fields, the action is taken from that data and the
     * publishable is sent. Otherwise only element 0's action is used, with no data. Example:
     * {"KEEP"} sends a KEEP with no data.
     */
    public void sendMessage(Object socketChannel,Object object) throws MessageSendException{
        // The argument must be an Object[]; anything else throws ClassCastException.
        Object[] objects = (Object[])object;
        
        // Element 1 is cast to PublishableMessage before any instanceof test, so it must be that
        // type or null.
        XPMessageData xPMessageData = (objects.length >= 2 && objects[1] != null) ? ((PublishableMessage)objects[1]).getData() : null;
        
        String action;
        Publishable publishable;
      
        // Byte fields decide the branch: data without byte fields is dropped, and element 0
        // supplies the action.
        if (objects.length >= 2 && objects[1] != null && xPMessageData.getByteFields() != null) {
           
            if (objects[1] instanceof Publishable) {
                publishable = (Publishable)objects[1];
            } else {
                publishable = null;
            }    
            // The data's own action overrides element 0, so the string in element 0 is ignored on
            // this branch.
            XPMessageData messageData = ((PublishableMessage)publishable).getData();
            action = messageData.getActionString(messageData.getAction());
        } else {
            // Element 0 must be a String when this branch is taken.
            publishable = null;
            action = (String)objects[0];
        }
        
        sendMessage(socketChannel,action, publishable);
    }
    
    /**
     * Flagged twin of the unpacking overload above; the flag is forwarded to the routing overload.
     */
    public void sendMessage(boolean isRuntime, Object socketChannel,Object object) throws MessageSendException{
        Object[] objects = (Object[])object;
        
        XPMessageData xPMessageData = (objects.length >= 2 && objects[1] != null) ? ((PublishableMessage)objects[1]).getData() : null;
        
        String action;
        Publishable publishable;
      
        if (objects.length >= 2 && objects[1] != null && xPMessageData.getByteFields() != null) {
           
            if (objects[1] instanceof Publishable) {
                publishable = (Publishable)objects[1];
            } else {
                publishable = null;
            }    
            XPMessageData messageData = ((PublishableMessage)publishable).getData();
            action = messageData.getActionString(messageData.getAction());
        } else {
            publishable = null;
            action = (String)objects[0];
        }
        
        // Forwards the flag with the resolved action and publishable.
        sendMessage(isRuntime, socketChannel,action, publishable);
    }

    /**
     * Sends one reliable message as JSON. The object must be a PublishableMessage; its data's
     * action names the frame, and RELI is used when the data has no action.
     */
    public void sendReliabiltyMessage(Channel channel, Object object) throws MessageSendException {
     
        if (channel == null) {
            logger.debug("publisher : socket channel is null");
            throw new MessageSendException("null socket channel");
        }
        
        XPMessage message = null;
                
        // A non-PublishableMessage argument throws ClassCastException before anything is sent.
        XPMessageData data = ((PublishableMessage) object).getData(); 
        Constants.Action action = data.getAction();
        String StringAction;
        // The data's own action wins; RELI is only the fallback for data without one.
        if (action != null) {
            StringAction = data.getActionString(action);
            message = new XPMessage(StringAction);
        } else {
            message = new XPMessage();
            message.setAction(Constants.Action.RELI);          
        }
        
       message.addData(data);
        
        // JSON-only path: makeJsonDataAndSend encodes only PUSH, RELI and URCV, so data carrying
        // another action sends nothing.
        sendMessage(channel, message);            

        
    }

    /**
     * Flagged twin of the reliable send. When usedURCV is set it also relabels the message as
     * URCV, so the client receives URCV frames in either encoding.
     */
    public void sendReliabiltyMessage(boolean isRuntime, Channel channel, Object object) throws MessageSendException {

        if (channel == null) {
            logger.debug("publisher : socket channel is null");
            throw new MessageSendException("null socket channel");
        }
        
        XPMessage message = null;
                
        // The object must be a PublishableMessage; the same data record is added to the outgoing
        // message.
        XPMessageData data = ((PublishableMessage) object).getData(); 
        Constants.Action action = data.getAction();
        String StringAction = data.getActionString(action);
        if (action != null) {
            
            message = new XPMessage(StringAction);
        } else {
            message = new XPMessage();
            message.setAction(Constants.Action.RELI);          
        }
        // Replaces the message built above and sets the data's action to URCV, so the header and
        // makeJsonURCV or sendUrcvRuntime agree on the label.
        if( usedURCV ) {
        	message = new XPMessage ("URCV");
        	data.setAction(Constants.Action.URCV);
        }
       message.addData(data);
       
       // The caller's flag picks runtime or JSON encoding for the possibly relabelled message.
       sendMessage(isRuntime, channel, message);       
    }
    /**
     * Flushes every servant's buffer through the container factory once per bufferingMaxDelay
     * cycle, so buffered output waits roughly one delay plus the flush time. It runs until
     * isRunning is cleared.
     */
    public class BufferingFlushThread extends Thread {
        /**
         * Volatile so that a flag change made from stopService or stopRunning on another thread is
         * seen by the loop.
         */
        private volatile boolean isRunning =true;
        
        /**
         * Has the same effect as stopService, which writes the field directly.
         */
        public void stopRunning() {
            isRunning = false;
        }
        /**
         * An interruption only cuts the current sleep short; the loop goes on until isRunning is
         * false.
         */
        public void run() {
            // Returns at once when buffering is not configured, i.e. when the delay still holds
            // its negative default.
            if(bufferingMaxDelay < 0) {
                return;
            }
            // The flag is checked once per cycle, so a stop request takes effect after the current
            // flush and sleep.
            while(isRunning) {
                try {
                    // containerFactoryService is resolved in startService before this thread is
                    // started, so it is set on the first pass.
                    containerFactoryService.flushServantBuffer();
                    // Sleeps for the clamped delay, between 100 and 1000 ms, after each flush.
                    sleep(bufferingMaxDelay);
                }catch(InterruptedException e) {
                }
            }
        }
     }
	/**
	 * Read by doAction on each ADDF to choose between queued and direct subscription.
	 */
	public boolean isAutoInsertTopic() {
		return autoInsertTopic;
	}
	/**
	 * Takes effect on the next ADDF, since doAction reads the field per request.
	 */
	public void setAutoInsertTopic(boolean autoInsertTopic) {
		this.autoInsertTopic = autoInsertTopic;
	}
	
    /**
     * Gates every request that reaches doInsertTopicAndSubsribe, checked per request.
     */
    public void setUserRegister(boolean userRegister) {
        this.userRegister = userRegister;
    }
    
	public ServiceName getInsertTopicMsgQueueServiceName() {
		return insertTopicMsgQueueServiceName;
	}
       /**
        * Resolved in startService; a name set afterwards has no effect until the next start.
        */
       public void setInsertTopicMsgQueueServiceName(ServiceName ServiceName) {
		   this.insertTopicMsgQueueServiceName = ServiceName;
	   }
	
	public ServiceName getUpdateMsgQueueServiceName() {
		return updateMsgQueueServiceName;
	}
    /**
     * Resolved in startService; ACKN and RECT use the resulting queue without a null check.
     */
    public void setUpdateMsgQueueServiceName(ServiceName ServiceName) {
		   this.updateMsgQueueServiceName = ServiceName;
	   }

	public ServiceName getSelectMsgQueueServiceName() {
		return selectMsgQueueServiceName;
	}
	/**
	 * Resolved in startService; REQD answers with a failure when no queue was resolved.
	 */
	public void setSelectMsgQueueServiceName(ServiceName ServiceName) {
		   this.selectMsgQueueServiceName = ServiceName;
	   }
	
	
	
	/**
	 * No setter appears in this class, so the value stays AUTO_INSERT_TOPIC_APPEND unless set by
	 * other means.
	 */
	public String getAutoInsertTopicMode() {
		return autoInsertTopicMode;
	}

	public boolean getUserRegister() {
        return userRegister;
    }
	
    /********************** TO MAKE TO OLD JSON MESSAGE DATA*******************/
    /**
     * { "Action":"AUTH"
     * , "Result":"OK"
     * , "SessionID":"15"
      }
     * @param sessionId
     * @return
     */
    public HashMap makeOkResponseJsonAUTH( String sessionId ) {
        
        // Typed as HashMap<String,String> but returned as a raw HashMap, which the senders accept
        // as HashMap<String,Object> through unchecked conversion.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Action", "AUTH");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("SessionID", sessionId);
        return map;        
        
    }

    /**
     * { "Action":"AUTH"
     * , "ErrorCode":"..."
     * , "ErrorMessage":"<![CDATA[ authentication failed ]]>"
     * , "Result":"NG"
      }
     * @param errorMessage
     * @return
     */
    public HashMap makeNgResponseJsonAUTH( String errorMessage ){
        
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Action", "AUTH");
        map.put("Result", Constants.RESULT_NG_STRING);
        // ErrorCode is always the fixed text "..."; the caller's text goes into ErrorMessage.
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        return map;      
    }

    /**
     * { "Action":"ADDF"
     * , "Result":"OK"
     * , "TopicType":"Exchange"
     * , "TopicId":"KOSPI"
      }
     * @param topicTypeIds
     * @return
     */
    public HashMap makeOkResponseJsonADDF( List<String> topicTypeIds ){

        // Needs at least two fields; only the topic type and the first id are reported.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Action", "ADDF");
        map.put("Result", Constants.RESULT_OK_STRING);
        // Index 0 is the topic type and index 1 the first id; later ids are not included.
        map.put("TopicType", topicTypeIds.get(0));
        map.put("TopicId", topicTypeIds.get(1));
        return map;    
    }

    /**
     * { "Action":"ADDF"
     * , "ErrorCode":"..."
     * , "ErrorMessage":"<![CDATA[ authentication failed ]]>"
     * , "Result":"NG"
     * , "TopicType":"Exchange"
     * , "TopicId":"KOSPI"
      }
     * @param errorMessage
     * @return
     */
    public HashMap makeNgResponseJsonADDF( String errorMessage, List<String> topicTypeIds ){
        // Reports the topic type and first id alongside the error text; fewer than two fields
        // throws.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Action", "ADDF");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("TopicType", topicTypeIds.get(0));
        map.put("TopicId", topicTypeIds.get(1));
        return map;      
    }
    /**
     * { "Action":"DELF"
     * , "Result":"OK"
     * , "TopicType":"Exchange"
     * , "TopicId":"NASDAQ"
      }
     * @param topicType
     * @param topicId
     * @return
     */
    public HashMap makeOkResponseJsonDELF(String topicType, List<String> topicId){

        // Takes the type and id list separately, as doUnsubscribeAction splits them, and reports
        // only the first id.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Action", "DELF");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("TopicType", topicType);
        // An empty id list throws IndexOutOfBoundsException here.
        map.put("TopicId", topicId.get(0));
        return map;    
    }

    /**
     * { "Action":"DELF"
     * , "ErrorCode":"0"
     * , "ErrorMessage":"<![CDATA[none]]>"
     * , "Result":"NG"
     * , "TopicType":"Exchange"
     * , "TopicId":"KOSPI"	
      }
     * @param errorMessage
     * @param topicType
     * @param topicId
     * @return
     */
    public HashMap makeNgResponseJsonDELF( String errorMessage, String topicType,List<String> topicId){
        // DELF failure map; it reports the type and first id.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Action", "DELF");
        map.put("Result", Constants.RESULT_NG_STRING);
        // ErrorCode is "0" for DELF, unlike the "..." used by the other failure maps.
        map.put("ErrorCode", "0");
        map.put("ErrorMessage", errorMessage);
        map.put("TopicType", topicType);
        map.put("TopicId", topicId.get(0));
        return map;      
    }
  
    /**
     * { "Action":"REQD"
     * , "Result":"OK"
     * , "UserID":"user01"
     * , "TopicType":"Fruit"
     * , "TopicId":"Mango"
      }
     * @param messageData
     * @return
     */
    public HashMap makeOkResponseJsonREQD(XPMessageData messageData){

        // Reports a single topic type and id from the data record, even though the runtime REQD
        // reply lists every type and id in its map.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Action", "REQD");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("UserID", messageData.getUserId());
        map.put("TopicType", messageData.getTopicType());
        // UserID is the profile id that doRequestDataAction wrote into the data.
        map.put("TopicId", messageData.getTopicId());
        return map;    
    }

    /**
     * { "Action":"REQD"
     * , "ErrorCode":"..."
     * , "ErrorMessage":"<![CDATA[ invalid message id ]]>"
     * , "Result":"NG"
     * , "TopicType":"Fruit"
     * , "TopicId":"Mango"
      }
     * @param errorMessage
     * @param messageData
     * @return
     */
    public HashMap makeNgResponseJsonREQD( String errorMessage,	XPMessageData messageData ){
        // REQD failure map; ErrorCode is the fixed "...".
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Action", "REQD");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("TopicType", messageData.getTopicType());
        map.put("TopicId", messageData.getTopicId());
        return map;      
    }

    /**
     * { "Action":"RECT"
     * , "Result":"OK"
     * , "MessageID":"20121212151211"
      }
     * @param messageData
     * @return
     */
    public HashMap makeOkResponseJsonRECT(XPMessageData messageData){

        // RECT success map keyed by the message id only.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Action", "RECT");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("MessageID", messageData.getMessageId());
        return map;    
    }
    /**
     { "Action":"RECT"
     * , "ErrorCode":"...."
     , "Result":"NG"
     * , "ErrorMessage":"<![CDATA[ service not available ]]>"
     * , "MessageID":"20121212151211"
      }
     * @param errorMessage
     * @param messageData
     * @return
     */
    public HashMap makeNgResponseJsonRECT( String errorMessage,	XPMessageData messageData ){
        // RECT failure map carrying the message id.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Action", "RECT");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("MessageID", messageData.getMessageId());
        return map;      
    }
    /**
     * { "Action":"ADUI"
     * , "Result":"OK"
     * , "UserID":"user01"
     * , "TopicType":"Exchange"
     * , "TopicId":"KOSPI"
      }
     * @param topicTypeIds
     * @return
     */
    public HashMap makeOkResponseJsonADUI( List<String> topicTypeIds ){

        // Reads fields 0 to 2 as user id, topic type and topic id, the layout
        // doInsertTopicAndSubsribe accepts for ADUI.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Action", "ADUI");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("UserID", topicTypeIds.get(0));
        map.put("TopicType", topicTypeIds.get(1));
        map.put("TopicId", topicTypeIds.get(2));
        return map;    
    }
    /**
     * { "Action":"ADUI"
     * , "ErrorCode":"..."
     * , "ErrorMessage":"<![CDATA[ authentication failed ]]>"
     * , "Result":"NG"
     * , "UserID":"user01"
     * , "TopicType":"Exchange"
     * , "TopicId":"KOSPI"
      }
     * @param errorMessage
     * @return
     */
    public HashMap makeNgResponseJsonADUI( String errorMessage, List<String> topicTypeIds ){
        // Result is always NG; the fields must hold at least three entries.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Action", "ADUI");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("UserID", topicTypeIds.get(0));
        map.put("TopicType", topicTypeIds.get(1));
        map.put("TopicId", topicTypeIds.get(2));
        return map;      
    }
  //ADUI
    public HashMap makeNgResponseJsonADUI( String code, String errorMessage, List<String> topicTypeIds ){
        // Variant whose Result is the supplied code, e.g. H0 from the userRegister gate or the
        // queue-offer failure.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Action", "ADUI");
        // Puts the code where the other failure maps put RESULT_NG_STRING.
        map.put("Result", code);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        
        map.put("UserID", topicTypeIds.get(0));
        map.put("TopicType", topicTypeIds.get(1));
        map.put("TopicId", topicTypeIds.get(2));
      
        return map;      
    }
    /**
     * { "Action":"UNUI"
     * , "Result":"OK"
     * , "UserID":"user01"
     * , "TopicType":"Exchange"
     * , "TopicId":"KOSPI"
      }
     * @param topicTypeIds
     * @return
     */
    public HashMap makeOkResponseJsonUNUI( List<String> topicTypeIds ){

        // UNUI success map with the same three-field layout as ADUI.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Action", "UNUI");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("UserID", topicTypeIds.get(0));
        map.put("TopicType", topicTypeIds.get(1));
        map.put("TopicId", topicTypeIds.get(2));
        return map;    
    }
    /**
     * { "Action":"UNUI"
     * , "ErrorCode":"..."
     * , "ErrorMessage":"<![CDATA[ authentication failed ]]>"
     * , "Result":"NG"
     * , "UserID":"user01"
     * , "TopicType":"Exchange"
     * , "TopicId":"KOSPI"
      }
     * @param errorMessage
     * @return
     */
    public HashMap makeNgResponseJsonUNUI( String errorMessage, List<String> topicTypeIds ){
        // UNUI failure map; Result is always NG.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Action", "UNUI");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("UserID", topicTypeIds.get(0));
        map.put("TopicType", topicTypeIds.get(1));
        map.put("TopicId", topicTypeIds.get(2));
        return map;      
    }
    
    /**
     * { "Action":"RGST"
     * , "Result":"OK"
     * , "UserID":"user01"
     * , "DeviceToken":"device01"
      }
     * @param messageData
     * @return
     */
    public HashMap makeOkResponseJsonRGST(XPMessageData messageData){

        // UserID and DeviceToken are read from the topic slots, matching how doRGSTAction reads
        // the request.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Action", "RGST");
        map.put("Result", Constants.RESULT_OK_STRING);
        map.put("UserID", messageData.getTopicType());
        map.put("DeviceToken", messageData.getTopicId());
        return map;    
    }
    /**
     * { "Action":"RGST"
     * , "ErrorCode":"..."
     * , "ErrorMessage":"<![CDATA[ register device failed ]]>"
     * , "Result":"NG"
     * , "UserID":"user01"
     * , "DeviceToken":"device01"
      }
     * @param errorMessage
     * @return
     */
    public HashMap makeNgResponseJsonRGST(String errorMessage, XPMessageData messageData ){
        // RGST failure map with Result NG.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Action", "RGST");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("UserID", messageData.getTopicType());
        map.put("DeviceToken", messageData.getTopicId());
        return map;      
    }
    /**
     * RGST failure map whose Result is the supplied code (F1, F0 or NG in doRGSTAction).
     */
    public HashMap makeNgResponseJsonRGST(String code, String errorMessage, XPMessageData messageData ){
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Action", "RGST");
        // The code replaces RESULT_NG_STRING in Result; ErrorCode stays "...".
        map.put("Result", code);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        map.put("UserID", messageData.getTopicType());
        map.put("DeviceToken", messageData.getTopicId());
        return map;      
    }

    // UNRG
    public HashMap makeOkResponseJsonUNRG(XPMessageData messageData){
		
		// UNRG success map built from the topic slots.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Action", "UNRG");
		map.put("Result", Constants.RESULT_OK_STRING);
		map.put("UserID", messageData.getTopicType());
		map.put("DeviceToken", messageData.getTopicId());
		return map;
	}

	public HashMap makeNgResponseJsonUNRG(String errorMessage, XPMessageData messageData) {
		// UNRG failure map; Result is always NG.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Action", "UNRG");
		map.put("Result", Constants.RESULT_NG_STRING);
		map.put("ErrorCode", "...");
		map.put("ErrorMessage", errorMessage);
		map.put("UserID", messageData.getTopicType());
		map.put("DeviceToken", messageData.getTopicId());
		return map;
	}
     
    
  //MSGC
    public HashMap makeOkResponseJsonMSGC( List<String> topicTypeIds, List<List> selectedList ){

        // Builds {Action, Result, UserID, MsgcList}, where MsgcList holds one {type, id, count}
        // map per row. The user id always comes from request field 0.
        HashMap<String,Object> map = null;
        int size = selectedList.size();
        
        // The empty-result branch still yields a one-entry MsgcList, so the list is never empty.
        if (size == 0){
            ArrayList<HashMap> subList = new ArrayList<HashMap>();
            HashMap<String,String> subMap = new HashMap<String,String>();
            // Falls back to the requested type and id (fields 1 and 2), with a count of "0".
            subMap.put("type",topicTypeIds.get(1));
            subMap.put("id",topicTypeIds.get(2));
            subMap.put("count", "0");
            subList.add(subMap);
            
            map = new HashMap<String,Object>();
            map.put("Action", "MSGC");
            map.put("Result", Constants.RESULT_OK_STRING);
            map.put("UserID", topicTypeIds.get(0));
            map.put("MsgcList", subList);
            
        }else{
            // Example: rows [[Exchange, KOSPI, 3], [Exchange, NASDAQ, 1]] give two MsgcList
            // entries, with counts "3" and "1".
            ArrayList<HashMap> subList = new ArrayList<HashMap>();
            map = new HashMap<String,Object>();
            map.put("Action", "MSGC");
            map.put("Result", Constants.RESULT_OK_STRING);
            map.put("UserID", topicTypeIds.get(0));
            // Rows are used in list order, so MsgcList follows the order of selectedList.
            for (int i = 0;i < size; i++){        
                List list = selectedList.get(i);
                
                HashMap<String,String> subMap = new HashMap<String,String>();
                // Each row element is cast to String, so counts must already be Strings, not
                // numbers.
                subMap.put("type",(String)list.get(0));
                subMap.put("id",(String)list.get(1));
                subMap.put("count", (String)list.get(2));
                subList.add(subMap);
            }
            map.put("MsgcList", subList);
        }

        return map;    
    }
    
  //MSGC
    public HashMap makeNgResponseJsonMSGC( String errorMessage, List<String> topicTypeIds ){
        // MSGC failure map reading user, type and id from fields 0 to 2.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Action", "MSGC");
        map.put("Result", Constants.RESULT_NG_STRING);
        map.put("ErrorCode", "...");
        map.put("ErrorMessage", errorMessage);
        
        map.put("UserID", topicTypeIds.get(0));
        map.put("TopicType", topicTypeIds.get(1));
        map.put("TopicId", topicTypeIds.get(2));
      
        return map;      
    }
    
    /**
     { "Action":"KEEP"
      }
     * @return
     */
    public HashMap makeOkResponseJsonKEEP(){

        // Keep-alive map; it has no Result key.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Action", "KEEP");
        return map;    
    }
    /**
     { "Action":"BYEC"
      }    
     * @return
     */
    public HashMap makeOkResponseJsonBYEC(){
        // Goodbye map; it has no Result key.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Action", "BYEC");
        return map;  
        
    }
    
    /********************** TO MAKE TO OLD JSON MESSAGE DATA*******************/
    /**
   { "Action":"PUSH"
    ,"TopicType":"Exchange"
    ,"TopicId":"KOSPI"
    ,"Message":["r123456","r123457","r123458","r123459"].....
    }
     */
    public HashMap makeJsonPUSH( XPMessageData data ){

        // PUSH map; the Message value is the data's String field list itself, whereas RELI and
        // URCV decode byte fields.
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("Action", "PUSH");
        map.put("TopicType", data.getTopicType());
        map.put("TopicId", data.getTopicId());
        // The same list object is stored in the map, and sendPushRuntime later reads it back by
        // casting.
        map.put("Message", data.getFields());
        return map;
        
    }

    /**
    { "Action":"RELI"
    ,"TopicType":"Exchange"
    ,"TopicId":"KOSPI"
    ,"MessageID":"20121212151211"
    ,"Message":["r123456","r123457","r123458","r123459"].....
    }
     */
    public HashMap makeJsonRELI( XPMessageData data ){

        // RELI map with the message id; the Message list is decoded from the data's byte fields.
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("Action", "RELI");
        map.put("TopicType", data.getTopicType());
        map.put("TopicId", data.getTopicId());
        map.put("MessageID", data.getMessageId());
        List<String> list = new ArrayList<String>();
        
        // getByteFields must be non-null, or the size call throws.
        for (int i=0; i<data.getByteFields().size(); i++){
            // new String(byte[]) decodes with the platform default charset, while the runtime
            // encoders write UTF-8.
            list.add(new String(data.getByteFields().get(i)));
        }
        
        map.put("Message", list);
        return map;
    }  

    /**
     { "Action":"URCV"
     ,"TopicType":"Exchange"
     ,"TopicId":"KOSPI"
     ,"MessageID":"20121212151211"
     ,"Message":["r123456","r123457","r123458","r123459"].....
     }
     */
     public HashMap makeJsonURCV( XPMessageData data ){

         // URCV map with the same layout and byte-field decoding as RELI.
         HashMap<String,Object> map = new HashMap<String,Object>();
         map.put("Action", "URCV");
         map.put("TopicType", data.getTopicType());
         map.put("TopicId", data.getTopicId());
         map.put("MessageID", data.getMessageId());
         List<String> list = new ArrayList<String>();
         
         // The byte fields are decoded with the platform default charset, the same as in
         // makeJsonRELI.
         for (int i=0; i<data.getByteFields().size(); i++){
             list.add(new String(data.getByteFields().get(i)));
         }
         
         map.put("Message", list);
         return map;
     }
     
    /**
     * Serializes the map with Jackson, wraps the string in a SockJsMessage, and writes it as a
     * SockJS message frame. Serialization errors are logged and swallowed, so callers never see a
     * MessageSendException from here.
     */
    @Override
     public void sendJsonMessage(Channel channel, HashMap<String,Object> map) {
        // A new ObjectMapper is created for every message.
        ObjectMapper mapper = new ObjectMapper();
        SockJsMessage jsMessage = null;
        try {
            // A map with nested lists, such as MsgcList or Message, becomes JSON arrays.
            jsMessage = new SockJsMessage(mapper.writeValueAsString(map));
            Frame f = Frame.messageFrame(jsMessage);
            // The write is asynchronous and its result is not examined, so write failures are not
            // reported here.
            channel.writeAndFlush(f);
        } catch (JsonGenerationException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured JsonGenerationException."+ e);
        } catch (JsonMappingException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured JsonMappingException."+ e);
        } catch (IOException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured IOException."+ e);
        }
        
    }
    
    /**
     * Sends a SockJS close frame with code 1000 and a fixed reason text; it does not close the
     * channel itself.
     */
    @Override
	public void sendCloseMessage(Channel channel) {
		Frame f = Frame.closeFrame(1000, "Go away!");
		channel.writeAndFlush(f);
	}
    
    /**
     * The SocketChannel-based PublishProtocol methods below have empty bodies; all protocol work
     * in this class goes through Netty Channel parameters.
     */
    @Override
    public void analyze(SelectionKey key, SocketChannel channel)
    		throws IOException, ProtocolMismatchException, MessageSendException,
    		AnalyzeProcessException, ConnectionClosedException {
    }
    
    @Override
    public void analyze(SocketChannel channel) throws IOException,
    		ProtocolMismatchException, MessageSendException,
    		AnalyzeProcessException, ConnectionClosedException {
    }

    @Override
    public void write(SocketChannel channel, String data)
    		throws MessageSendException {
    }

    @Override
    public void sendMessage(SocketChannel socketChannel, Object object)
    		throws MessageSendException {
    }

    @Override
    public void sendReliabiltyMessage(SocketChannel socketChannel, Object object)
    		throws MessageSendException {
    }

	/**
	 * Both the name and the service can be set; startService replaces the service whenever the
	 * name is set.
	 */
	public ServiceName getRepositoryServiceName() {
		return repositoryServiceName;
	}

	public void setRepositoryServiceName(ServiceName repositoryServiceName) {
		this.repositoryServiceName = repositoryServiceName;
	}
    
	public RepositoryService getRepositoryService() {
		return repositoryService;
	}

	/**
	 * Direct injection; it is overwritten at start when repositoryServiceName is configured.
	 */
	public void setRepositoryService(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}
	
	/**
	 * Builds the six-byte frame header that every runtime frame starts with: the fixed bytes 0x00
	 * and 0x02, then the four bytes ConversionVersion2.IntToByte returns for the body length, in
	 * that order. For example, a 10-byte body yields a 16-byte frame.
	 */
	public byte[] makeLengthFormat(int bodySize) {
		
		// The length covers only the body, not these six header bytes.
		byte [] sizeBytes = ConversionVersion2.IntToByte(bodySize);
    	// The header size is fixed at six bytes, whatever the body length.
    	byte [] byteHead = new byte[6];       		
        byteHead[0] = 0x00;
        byteHead[1] = 0x02;
        // The four length bytes are copied in the order IntToByte returns them.
        byteHead[2] = sizeBytes[0];
        byteHead[3] = sizeBytes[1];
        byteHead[4] = sizeBytes[2];
        byteHead[5] = sizeBytes[3];
        	
        return byteHead;
	}
	
    /**
     * Writes a goodbye frame whose body is the action name followed by the terminator, with no
     * fields.
     */
    public void runtimeSendBYEC(Channel channel) {
    	
    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    	
    	try {
    		// The action name is the enum constant's name, encoded as UTF-8.
    		byteArrayOutputStream.write(Constants.Action.BYEC.name().getBytes("utf-8"));
    		byteArrayOutputStream.write(Constants.TERMINATOR);
    		
    		byte[] messageBody = byteArrayOutputStream.toByteArray();
    		// The length header is computed after the body is complete, so it covers the
    		// terminator too.
    		byte[] length = makeLengthFormat(messageBody.length);         			 
    		// Header first, then body, joined into one array.
    		byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
    		// A new unpooled buffer of exactly the frame size carries the bytes to Netty.
    		ByteBuf sendData = Unpooled.buffer(pushmessage.length);
    		sendData.writeBytes(pushmessage);
    		
    		// The ByteBuf's release is left to Netty once it is written.
    		channel.writeAndFlush(sendData);
    		
    	} catch (UnsupportedEncodingException e) {
    		logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured UnsupportedEncodingException."+ e);
    	} catch (IOException e) {
    		logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured IOException."+ e);
    	} finally {
    		try {
    			byteArrayOutputStream.close();                	
    		} catch (IOException e) {
    			logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured Close IOException."+ e);
    		}
    	}
    }

    /**
     * The keep-alive frame body is just the terminator, with no action name, so the whole frame is
     * the six-byte header plus the terminator.
     */
    public void runtimeSendKEEP(Channel channel) {
    	
    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    	
		// Unlike the other encoders, this one writes no action name.
		byteArrayOutputStream.write(Constants.TERMINATOR);
		
		byte[] messageBody = byteArrayOutputStream.toByteArray();
		byte[] length = makeLengthFormat(messageBody.length);         			 
		byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
		ByteBuf sendData = Unpooled.buffer(pushmessage.length);
		sendData.writeBytes(pushmessage);
		
		channel.writeAndFlush(sendData);
		
		try {
			byteArrayOutputStream.close();                	
		} catch (IOException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured IOException."+ e);
		}
    }

    /**
     * Writes "PUSH" and then the first record's fields joined by the column separator, ending with
     * the terminator. The first field follows the action name with no separator, so every body
     * starts with the four-character action. Example: [Exchange, KOSPI, r1] becomes PUSH, then
     * Exchange, separator, KOSPI, separator, r1, terminator.
     */
    public void runtimeSendPUSH(Channel channel, XPMessage message) {
    	
    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    	
    	try {
    		// Every action name used by these encoders is four characters long, which keeps the
    		// action a fixed-width prefix of the body.
    		byteArrayOutputStream.write(Constants.Action.PUSH.name().getBytes("utf-8"));
    		List<String> UserIdtopicTypeId = message.getDatas().get(0).getFields();
    		
    		// An empty field list yields a body of just the action name and the terminator.
    		for(int i=0; i<UserIdtopicTypeId.size(); i++) {
    			byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
                // attach separator except last element
                if(UserIdtopicTypeId.size() - 1 != i) {
                	// A separator goes between fields only, never after the last one.
                	byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
                }
    		}
    		// The terminator closes the body before its length is measured.
    		byteArrayOutputStream.write(Constants.TERMINATOR);
			
    		// Only the first data record is written; any further records in the message are
    		// ignored.
    		byte[] messageBody = byteArrayOutputStream.toByteArray();
    		byte[] length = makeLengthFormat(messageBody.length);         			 
    		byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
    		ByteBuf sendData = Unpooled.buffer(pushmessage.length);
    		sendData.writeBytes(pushmessage);
    		
    		channel.writeAndFlush(sendData);
    		
    	} catch (UnsupportedEncodingException e) {
    		logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured UnsupportedEncodingException."+ e);
    	} catch (IOException e) {
    		logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured IOException."+ e);
    	} finally {
    		try {
    			byteArrayOutputStream.close();                	
    		} catch (IOException e) {
    			logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured Close IOException."+ e);
    		}
    	}
    }

    /**
     * RELI frame: action name, then the fields that sendReliRuntime laid out (message id, type,
     * id, messages), joined by the column separator.
     */
    public void runtimeSendRELI(Channel channel, XPMessage message) {
    	
    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    	
    	try {
    		byteArrayOutputStream.write(Constants.Action.RELI.name().getBytes("utf-8"));
    		List<String> UserIdtopicTypeId = message.getDatas().get(0).getFields();
    		for(int i=0; i<UserIdtopicTypeId.size(); i++) {
    			byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
                // attach separator except last element
                if(UserIdtopicTypeId.size() - 1 != i) {
                	byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
                }
    		}
    		byteArrayOutputStream.write(Constants.TERMINATOR);
			
    		byte[] messageBody = byteArrayOutputStream.toByteArray();
    		byte[] length = makeLengthFormat(messageBody.length);         			 
    		byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
    		ByteBuf sendData = Unpooled.buffer(pushmessage.length);
    		sendData.writeBytes(pushmessage);
    		
    		channel.writeAndFlush(sendData);
    		
    	} catch (UnsupportedEncodingException e) {
    		logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured UnsupportedEncodingException."+ e);
    	} catch (IOException e) {
    		logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured IOException."+ e);
    	} finally {
    		try {
    			byteArrayOutputStream.close();                	
    		} catch (IOException e) {
    			logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured Close IOException."+ e);
    		}
    	}
    }

    /**
     * URCV frame with the same layout as RELI, differing only in the leading action name.
     */
    public void runtimeSendURCV(Channel channel, XPMessage message) {
    	
    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    	
    	try {
    		byteArrayOutputStream.write(Constants.Action.URCV.name().getBytes("utf-8"));
    		List<String> UserIdtopicTypeId = message.getDatas().get(0).getFields();
    		
    		for(int i=0; i<UserIdtopicTypeId.size(); i++) {
    			byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
                // attach separator except last element
                if(UserIdtopicTypeId.size() - 1 != i) {
                	byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
                }
    		}
    		byteArrayOutputStream.write(Constants.TERMINATOR);
			
    		byte[] messageBody = byteArrayOutputStream.toByteArray();
    		byte[] length = makeLengthFormat(messageBody.length);         			 
    		byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
    		ByteBuf sendData = Unpooled.buffer(pushmessage.length);
    		sendData.writeBytes(pushmessage);
    		
    		channel.writeAndFlush(sendData);
    		
    	} catch (UnsupportedEncodingException e) {
    		logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured UnsupportedEncodingException."+ e);
    	} catch (IOException e) {
    		logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured IOException."+ e);
    	} finally {
    		try {
    			byteArrayOutputStream.close();                	
    		} catch (IOException e) {
    			logger.error("[MiPlatformPublisherReliabilityNettyProtocolService] : Occured Close IOException."+ e);
    		}
    	}
    }
    
    /**
     * REQD frame: action name, then the fields joined by the column separator, e.g. OK, user,
     * type, ids. Errors here are printed to standard error, not logged.
     */
    public void runtimeSendREQD(Channel channel, XPMessage message) {
    	
    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    	
    	try {
    		byteArrayOutputStream.write(Constants.Action.REQD.name().getBytes("utf-8"));
    		List<String> UserIdtopicTypeId = message.getDatas().get(0).getFields();
    		
    		for(int i=0; i<UserIdtopicTypeId.size(); i++) {
    			byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
                // attach separator except last element
                if(UserIdtopicTypeId.size() - 1 != i) {
                	byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
                }
    		}
    		byteArrayOutputStream.write(Constants.TERMINATOR);
			
    		byte[] messageBody = byteArrayOutputStream.toByteArray();
    		byte[] length = makeLengthFormat(messageBody.length);         			 
    		byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
    		ByteBuf sendData = Unpooled.buffer(pushmessage.length);
    		sendData.writeBytes(pushmessage);
    		
    		channel.writeAndFlush(sendData);
    		
    	} catch (UnsupportedEncodingException e) {
    		// From this encoder on, exceptions go to printStackTrace instead of the class logger.
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
    		try {
    			byteArrayOutputStream.close();                	
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }

    /**
     * RECT frame: action name, then OK or the failure code, followed by the message id fields.
     */
    public void runtimeSendRECT(Channel channel, XPMessage message) {
    	
    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    	
    	try {
    		byteArrayOutputStream.write(Constants.Action.RECT.name().getBytes("utf-8"));
    		List<String> UserIdtopicTypeId = message.getDatas().get(0).getFields();
    		
    		for(int i=0; i<UserIdtopicTypeId.size(); i++) {
    			byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
                // attach separator except last element
                if(UserIdtopicTypeId.size() - 1 != i) {
                	byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
                }
    		}
    		byteArrayOutputStream.write(Constants.TERMINATOR);
			
    		byte[] messageBody = byteArrayOutputStream.toByteArray();
    		byte[] length = makeLengthFormat(messageBody.length);         			 
    		byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
    		ByteBuf sendData = Unpooled.buffer(pushmessage.length);
    		sendData.writeBytes(pushmessage);
    		
    		channel.writeAndFlush(sendData);
    		
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
    		try {
    			byteArrayOutputStream.close();                	
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * AUTH frame: action name, then OK and the session id, or the code and error message.
     */
    public void runtimeSendAUTH(Channel channel, XPMessage message) {
    	
    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    	
    	try {
    		byteArrayOutputStream.write(Constants.Action.AUTH.name().getBytes("utf-8"));
    		List<String> UserIdtopicTypeId = message.getDatas().get(0).getFields();
    		
    		for(int i=0; i<UserIdtopicTypeId.size(); i++) {
                byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
                // attach separator except last element
                if(UserIdtopicTypeId.size() - 1 != i) {
                	byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
                }
            }
    		byteArrayOutputStream.write(Constants.TERMINATOR);
			
    		byte[] messageBody = byteArrayOutputStream.toByteArray();
    		byte[] length = makeLengthFormat(messageBody.length);         			 
    		byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
    		ByteBuf sendData = Unpooled.buffer(pushmessage.length);
    		sendData.writeBytes(pushmessage);
    		
    		channel.writeAndFlush(sendData);
    		
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
    		try {
    			byteArrayOutputStream.close();                	
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * ADDF frame: action name, then the reply fields, e.g. OK, type, first id.
     */
    public void runtimeSendADDF(Channel channel, XPMessage message) {
    	
    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    	
    	try {
    		byteArrayOutputStream.write(Constants.Action.ADDF.name().getBytes("utf-8"));
    		List<String> UserIdtopicTypeId = message.getDatas().get(0).getFields();
    		
    		for(int i=0; i<UserIdtopicTypeId.size(); i++) {
    			byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
                // attach separator except last element
                if(UserIdtopicTypeId.size() - 1 != i) {
                	byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
                }
    		}
    		byteArrayOutputStream.write(Constants.TERMINATOR);
			
    		byte[] messageBody = byteArrayOutputStream.toByteArray();
    		byte[] length = makeLengthFormat(messageBody.length);         			 
    		byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
    		ByteBuf sendData = Unpooled.buffer(pushmessage.length);
    		sendData.writeBytes(pushmessage);
    		
    		channel.writeAndFlush(sendData);
    		
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
    		try {
    			byteArrayOutputStream.close();                	
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * DELF frame: action name, then the reply fields joined by the column separator.
     */
    public void runtimeSendDELF(Channel channel, XPMessage message) {
    	
    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    	
    	try {
    		byteArrayOutputStream.write(Constants.Action.DELF.name().getBytes("utf-8"));
    		List<String> UserIdtopicTypeId = message.getDatas().get(0).getFields();
    		
    		for(int i=0; i<UserIdtopicTypeId.size(); i++) {
    			byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
                // attach separator except last element
                if(UserIdtopicTypeId.size() - 1 != i) {
                	byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
                }
    		}
    		byteArrayOutputStream.write(Constants.TERMINATOR);
			
    		byte[] messageBody = byteArrayOutputStream.toByteArray();
    		byte[] length = makeLengthFormat(messageBody.length);         			 
    		byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
    		ByteBuf sendData = Unpooled.buffer(pushmessage.length);
    		sendData.writeBytes(pushmessage);
    		
    		channel.writeAndFlush(sendData);
    		
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
    		try {
    			byteArrayOutputStream.close();                	
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * ADUI frame: action name, then OK or the code, followed by the echoed request fields.
     */
    public void runtimeSendADUI(Channel channel, XPMessage message) {
    	
    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    	
    	try {
    		byteArrayOutputStream.write(Constants.Action.ADUI.name().getBytes("utf-8"));
    		List<String> UserIdtopicTypeId = message.getDatas().get(0).getFields();
    		
    		for(int i=0; i<UserIdtopicTypeId.size(); i++) {
    			byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
                // attach separator except last element
                if(UserIdtopicTypeId.size() - 1 != i) {
                	byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
                }
    		}
    		byteArrayOutputStream.write(Constants.TERMINATOR);
			
    		byte[] messageBody = byteArrayOutputStream.toByteArray();
    		byte[] length = makeLengthFormat(messageBody.length);         			 
    		byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
    		ByteBuf sendData = Unpooled.buffer(pushmessage.length);
    		sendData.writeBytes(pushmessage);
    		
    		channel.writeAndFlush(sendData);
    		
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
    		try {
    			byteArrayOutputStream.close();                	
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * UNUI frame with the same layout as ADUI.
     */
    public void runtimeSendUNUI(Channel channel, XPMessage message) {
    	
    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    	
    	try {
    		byteArrayOutputStream.write(Constants.Action.UNUI.name().getBytes("utf-8"));
    		List<String> UserIdtopicTypeId = message.getDatas().get(0).getFields();
    		
    		for(int i=0; i<UserIdtopicTypeId.size(); i++) {
    			byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
                // attach separator except last element
                if(UserIdtopicTypeId.size() - 1 != i) {
                	byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
                }
    		}
    		byteArrayOutputStream.write(Constants.TERMINATOR);
			
    		byte[] messageBody = byteArrayOutputStream.toByteArray();
    		byte[] length = makeLengthFormat(messageBody.length);         			 
    		byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
    		ByteBuf sendData = Unpooled.buffer(pushmessage.length);
    		sendData.writeBytes(pushmessage);
    		
    		channel.writeAndFlush(sendData);
    		
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
    		try {
    			byteArrayOutputStream.close();                	
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }

    /**
     * MSGC frame built from every data record, each expected to hold seven fields. The first
     * record contributes fields 0 to 3 (OK, user, type, id); every record then contributes fields
     * 4 to 6 (type, id, count). Records are separated by the row separator, and the last one ends
     * with the terminator. Example with two rows: MSGC OK|u|t|id|Ex|KOSPI|3, row separator,
     * Ex|NASDAQ|1, terminator.
     */
    public void runtimeSendMSGC(Channel channel, XPMessage message) {
    	
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		try {
			byteArrayOutputStream.write(Constants.Action.MSGC.name().getBytes("utf-8"));
			
			// Unlike the other encoders, this one walks all data records, not just the first.
			int size = message.getDatas().size();
		
			for (int i = 0; i < size; i++) {
				List<String> UserIdtopicTypeId = message.getDatas().get(i).getFields();
				
				// Fields 0 to 3 are written once, from the first record, as a shared prefix.
				if (i == 0) {
					// When the first field isn't OK, fields 0 to 4 are written, followed by the
					// byte value 255 instead of the terminator, and the loop stops, so no later
					// record is written.
					if (!UserIdtopicTypeId.get(0).equals("OK")) {				
						byteArrayOutputStream.write(UserIdtopicTypeId.get(0).getBytes("utf-8"));
						byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
						byteArrayOutputStream.write(UserIdtopicTypeId.get(1).getBytes("utf-8"));
						byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
						byteArrayOutputStream.write(UserIdtopicTypeId.get(2).getBytes("utf-8"));
						byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
						byteArrayOutputStream.write(UserIdtopicTypeId.get(3).getBytes("utf-8"));
						byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
						byteArrayOutputStream.write(UserIdtopicTypeId.get(4).getBytes("utf-8"));
						// This branch ends the body with the byte value 255 rather than
						// Constants.TERMINATOR.
						byteArrayOutputStream.write(255);
						break;
					}
					// OK path: the shared prefix ends with a separator, so the first row's type
					// follows directly.
					byteArrayOutputStream.write(UserIdtopicTypeId.get(0).getBytes("utf-8"));
					byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
					byteArrayOutputStream.write(UserIdtopicTypeId.get(1).getBytes("utf-8"));
					byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
					byteArrayOutputStream.write(UserIdtopicTypeId.get(2).getBytes("utf-8"));
					byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
					byteArrayOutputStream.write(UserIdtopicTypeId.get(3).getBytes("utf-8"));
					byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
					
				}
				// Indexes 4 to 6 must exist in every record, which the seven-field records from
				// sendMSGCOkRuntime provide.
				byteArrayOutputStream.write(UserIdtopicTypeId.get(4).getBytes("utf-8")); 
				byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
				byteArrayOutputStream.write(UserIdtopicTypeId.get(5).getBytes("utf-8")); 
				byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
				byteArrayOutputStream.write(UserIdtopicTypeId.get(6).getBytes("utf-8")); 
				
				// The last record gets the terminator; every earlier one gets the row separator,
				// so the body ends exactly once.
				if(i == size-1){	
					byteArrayOutputStream.write(Constants.TERMINATOR);
				} else {
					byteArrayOutputStream.write(Constants.ROW_SEPARATOR);
				}
			}
			byte[] messageBody = byteArrayOutputStream.toByteArray();
			byte[] length = makeLengthFormat(messageBody.length);
			byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
			ByteBuf sendData = Unpooled.buffer(pushmessage.length);
			sendData.writeBytes(pushmessage);

			channel.writeAndFlush(sendData);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * RGST frame: action name, then the result code, optional message, user id and token, joined
	 * by the column separator.
	 */
	public void runtimeSendRGST(Channel channel, XPMessage message) {
		
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		try {
			byteArrayOutputStream.write(Constants.Action.RGST.name().getBytes("utf-8"));
			List<String> UserIdtopicTypeId = message.getDatas().get(0).getFields();

			for (int i = 0; i < UserIdtopicTypeId.size(); i++) {
				byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
				// attach separator except last element
				if (UserIdtopicTypeId.size() - 1 != i) {
					byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
				}
			}
			byteArrayOutputStream.write(Constants.TERMINATOR);

			byte[] messageBody = byteArrayOutputStream.toByteArray();
			byte[] length = makeLengthFormat(messageBody.length);
			byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
			ByteBuf sendData = Unpooled.buffer(pushmessage.length);
			sendData.writeBytes(pushmessage);

			channel.writeAndFlush(sendData);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * UNRG frame with the same layout as RGST.
	 */
	public void runtimeSendUNRG(Channel channel, XPMessage message) {
		
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		try {
			byteArrayOutputStream.write(Constants.Action.UNRG.name().getBytes("utf-8"));
			List<String> UserIdtopicTypeId = message.getDatas().get(0).getFields();

			for (int i = 0; i < UserIdtopicTypeId.size(); i++) {
				byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
				// attach separator except last element
				if (UserIdtopicTypeId.size() - 1 != i) {
					byteArrayOutputStream.write(Constants.COLUMN_SEPARATOR);
				}
			}
			byteArrayOutputStream.write(Constants.TERMINATOR);

			byte[] messageBody = byteArrayOutputStream.toByteArray();
			byte[] length = makeLengthFormat(messageBody.length);
			byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);
			ByteBuf sendData = Unpooled.buffer(pushmessage.length);
			sendData.writeBytes(pushmessage);

			channel.writeAndFlush(sendData);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Picks the byte-frame encoder by the message's action. Actions with no encoder here, such as
	 * HEAD, write nothing. Each test is independent, but an action matches at most one of them.
	 */
	@Override
	public void runtimeSend(Channel channel, XPMessage msg) {
		// True for any non-null msg, since the parameter is already typed XPMessage.
		if (msg instanceof XPMessage) {

			XPMessage message = msg;

			// BYEC and KEEP frames ignore the message contents; the other encoders read its data
			// records.
			if (message.getAction() == Constants.Action.BYEC) {
				runtimeSendBYEC(channel);
			}
			if (message.getAction() == Constants.Action.KEEP) {
				runtimeSendKEEP(channel);
			}
			if (message.getAction() == Constants.Action.PUSH) {
				runtimeSendPUSH(channel, message);
			}
			if (message.getAction() == Constants.Action.RELI) {
				runtimeSendRELI(channel, message);
			}
			if (message.getAction() == Constants.Action.URCV) {
				runtimeSendURCV(channel, message);
			}
			if (message.getAction() == Constants.Action.REQD) {
				runtimeSendREQD(channel, message);
			}
			if (message.getAction() == Constants.Action.RECT) {
				runtimeSendRECT(channel, message);
			}
			if (message.getAction() == Constants.Action.AUTH) {
				runtimeSendAUTH(channel, message);
			}
			if (message.getAction() == Constants.Action.ADDF) {
				runtimeSendADDF(channel, message);
			}
			if (message.getAction() == Constants.Action.DELF) {
				runtimeSendDELF(channel, message);
			}
			if (msg.getAction() == Constants.Action.ADUI) {
				runtimeSendADUI(channel, message);
			}
			if (msg.getAction() == Constants.Action.UNUI) {
				runtimeSendUNUI(channel, message);
			}
			if (msg.getAction() == Constants.Action.MSGC) {
				runtimeSendMSGC(channel, message);
			}
			if (msg.getAction() == Constants.Action.RGST) {
				runtimeSendRGST(channel, message);
			}
			if (msg.getAction() == Constants.Action.UNRG) {
				runtimeSendUNRG(channel, message);
			}
		}
		// ReferenceCountUtil.release does nothing unless the object implements Netty's
		// ReferenceCounted. The ByteBuf frames written above are separate objects handed to the
		// channel.
		ReferenceCountUtil.release(msg);
	}
}
