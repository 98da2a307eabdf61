/*
 * Base for embedded push-message providers: subclasses implement start and stop and pass incoming
 * messages to provideMessage, which wraps them as PublishableMessage and pushes them onto the
 * shared queue service. The PushMessage path reads queues, providerIpPort and protocolService, so
 * setQueues and setProtocol must both run before it. The XPMessageData path needs only queues.
 * setQueues derives providerIpPort from this host's first public address and the port of the
 * SocketPushMessageProvider service registered under PushServer.
 */
package com.talrifen.xpush.api;

import com.talrifen.xpush.fw.io.IOUtil;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.fw.service.queue.MonitorablePushMessageQueueService;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.service.provider.SocketPushMessageProviderProtocolService;
import com.talrifen.xpush.service.provider.SocketPushMessageProviderService;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import jp.ossc.nimbus.core.ServiceManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PushMessage를 전송하기 위해 사용되는 <code>PushMessageProvider</code>의
 * superclass.<p>
 */
public abstract class EmbeddedMessageProviderActor
{
  protected SocketPushMessageProviderProtocolService protocolService = null;
  /**
   * Defaults to a logger named after the concrete subclass, and setLogger replaces it.
   */
  private Logger logger = LoggerFactory.getLogger(getClass());
  protected MonitorablePushMessageQueueService queues = null;
  protected String providerIpPort = null;

  private IOUtil ioUtil = new IOUtil();

  public EmbeddedMessageProviderActor()
  {
  }

  public abstract void start();

  public abstract void stop();

  public final void setQueues(MonitorablePushMessageQueueService queues)
  {
    this.queues = queues;

    SocketPushMessageProviderService providerInfo = (SocketPushMessageProviderService) ServiceManagerFactory.getServiceObject("PushServer", "SocketPushMessageProvider");
    // If getLocalServerIp finds no address it returns null, and string concatenation then yields
    // "null:" followed by the port.
    this.providerIpPort = getLocalServerIp()+":"+providerInfo.getPort();
  }

  public final void setLogger(Logger logger)
  {
    this.logger = logger;
  }

  public final void setProtocol(PublishProtocol providerProtocol)
  {
    this.protocolService = (SocketPushMessageProviderProtocolService) providerProtocol;
  }

  protected final void provideMessage(PushMessage pushMessage)
  {
    if (pushMessage == null)
      return;

    PublishableMessage publishableMessage = new PublishableMessage(pushMessage);
    logger.debug("provider(embedded) : got push message, message="+publishableMessage.getDebugString());

    // Tags the message with this provider's host:port as its session id.
    publishableMessage.getData().setSessionId(this.providerIpPort);
    XPMessageData xpMessageData = publishableMessage.getData();
    xpMessageData.setRecvTimeMilisec(System.currentTimeMillis());

    // For RELI messages the id is generated before publishToNode runs, so the node receives the
    // message with its id already set.
    if(pushMessage.getActionType().equals("RELI"))
    	xpMessageData.generateMessageId();

    // Publishing comes before queueing, so an exception thrown by publishToNode leaves the message
    // unqueued.
    protocolService.publishToNode(xpMessageData);

    queues.push(publishableMessage);
  }

  protected final void provideMessage(XPMessageData pushMessage)
  {
    if (pushMessage == null)
      return;

    PublishableMessage publishableMessage = new PublishableMessage(pushMessage);
    // This path compiles and queues only: it sets no session id or receive time and does not
    // publish to the node.
    publishableMessage.compile();
    logger.debug("provider(embedded) : got push message, message="+publishableMessage.getDebugString());

    queues.push(publishableMessage);
  }
  
  // 루프백, 링크 로컬, 사이트 로컬이 아닌 첫 번째 주소를 반환한다.
  private String getLocalServerIp() {
	
	  try {
	Enumeration<NetworkInterface> networkInterfaces = null;
	
	networkInterfaces = NetworkInterface.getNetworkInterfaces();
		
		while(networkInterfaces.hasMoreElements()){
			NetworkInterface networkInterface = networkInterfaces.nextElement();
			Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses();
			while(enumIpAddr.hasMoreElements()){
				InetAddress inetAddress = enumIpAddr.nextElement();
				
				// Site-local covers the private IPv4 ranges 10.x, 172.16 to 172.31.x and
				// 192.168.x, so a host with only private addresses gets null, as does a
				// SocketException while listing interfaces.
				if(inetAddress.isLoopbackAddress()){
					continue;
				}
				if(inetAddress.isLinkLocalAddress()){
					continue;
				}
				if(inetAddress.isSiteLocalAddress()){
					continue;
				}
				
				return inetAddress.getHostAddress().toString();
			}
		}
	} catch (SocketException e1) {
		e1.printStackTrace();
	}
	  return null;
  }
}
