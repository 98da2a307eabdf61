/*
 * Holds the server-side state of one connected client, over either an NIO SocketChannel or a Netty
 * Channel depending on which constructor was used, and sends to it through the PublishProtocol.
 * keepAlive() records when a keep-alive arrives, and isAlive() combines that time, the socket's
 * state and a probe write to decide whether the client is still reachable. close() shuts whichever
 * transport is set, logs the user out through the Authenticator and marks the servant dead. The
 * remote address string is built once and cached in ipInfo for both transports.
 */
package com.talrifen.xpush.fw.io;

import com.talrifen.xpush.fw.service.auth.AuthenticateSystemException;
import com.talrifen.xpush.fw.service.auth.Authenticator;
import com.talrifen.xpush.fw.service.auth.UserProfile;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;

import io.netty.channel.Channel;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import jp.ossc.nimbus.service.publish.MessageSendException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 연결된 클라이언트와의 interface를 구현한 Servant의 기본 클래스
 */
public class DefaultServant implements Servant {

	protected Authenticator authenticator;
	
	protected boolean isConnect = false;
	/**
	 * Largest allowed gap in milliseconds between keep-alive messages; -1 turns the timeout off.
	 */
	protected long keepAlive = -1;

	/**
	 * Time of the last keep-alive received; stays -1 until the first one, which also keeps the
	 * timeout check off.
	 */
	protected long keepAliveReceiveTime = -1;
	protected String id;
	protected PublishProtocol publishProtocol;
	protected SocketChannel socketChannel;
	protected Channel channel;
	protected boolean isAlive = true;
	/**
	 * Set by the first isAlive() call made while not connected, so the second such call marks the
	 * servant dead.
	 */
	protected boolean isNoConnectAlive = false;
	protected UserProfile userProfile;

	/**
	 * Replaced by the logger passed to either constructor.
	 */
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	protected String ipInfo;
		
	public String getId() {
		return this.id;
	}
	
	public void setId(String id) {
		this.id = id;
	}	
	
	public void setProtocol(PublishProtocol publishProtocol) {
		this.publishProtocol = publishProtocol;
	}

	public PublishProtocol getProtocol() {
		return publishProtocol;
	}
	
	public void setUserProfile(UserProfile userProfile)	{
		this.userProfile = userProfile;
	}
	
	public UserProfile getUserProfile() {
		return this.userProfile;
	}
	
	public SocketChannel getSocketChannel() {
		return socketChannel;
	}
	
	public Channel getChannel() {
		return channel;
	}
	
	public void setChanne(Channel channel) {
		this.channel = channel;
	}
 
	public DefaultServant(SocketChannel socketChannel, Authenticator authenticator, Logger logger, UserProfile userProfile, long keepAlive) {
		this.socketChannel = socketChannel;
		this.authenticator = authenticator;
		this.logger = logger;
		this.userProfile = userProfile;
		this.keepAlive = keepAlive;
	}
	
	public DefaultServant(Channel channel, Authenticator authenticator, Logger logger, UserProfile userProfile, long keepAlive) {
		this.channel = channel;
		this.authenticator = authenticator;
		this.logger = logger;
		this.userProfile = userProfile;
		this.keepAlive = keepAlive;
	}

	public boolean close() {
		return close(false);
	}

	/**
	 * Returns false only when logout throws AuthenticateSystemException; the transports are closed
	 * and the state reset in every case, so the servant is dead even when the result is false.
	 */
	public boolean close(boolean isForced) {
		boolean result = true;

		if (socketChannel != null && (socketChannel.isConnected() || socketChannel.isOpen())) {
			try {
				socketChannel.close();
			} catch (IOException e) {
				logger.warn("socket closing exception", e);
			}
			// Nulled even if close threw, so a repeated close() leaves the socket alone.
			socketChannel = null;
		}

		if (channel != null) {
			channel.close();
			channel = null;
		}

		try {
			authenticator.logout(userProfile);
		} catch (AuthenticateSystemException e) {
			result = false;
		}
		isAlive = false;
		userProfile = null;
		isNoConnectAlive = false;

		return result;
	}

	/**
	 * While not connected, the first call only sets isNoConnectAlive and returns the current flag,
	 * and the next call reports dead. While connected over a socket, the call fails when the
	 * keep-alive gap is exceeded, e.g. keepAlive 30000 with the last receipt 40000 ms ago;
	 * otherwise it probes the link by writing a null message. For a Channel-only servant no check
	 * runs and the stored flag is returned.
	 */
	public boolean isAlive() {		
		if (!isConnect) {
			if (isNoConnectAlive) {
				isAlive = false;
			} else {
				isNoConnectAlive = true;
			}
		} else {
			if (isAlive && socketChannel != null) {				
				if (keepAlive != -1 && keepAliveReceiveTime != -1
						&& (keepAlive < (System.currentTimeMillis() - keepAliveReceiveTime))) {
					isAlive = false;
					return false;
				}				
				// A local copy keeps the checks and the probe on one reference even if close()
				// nulls the field meanwhile, and the lock serializes the probe with other code
				// that synchronizes on the same channel object.
				final SocketChannel sc = socketChannel;
				synchronized (sc != null ? sc : this) {
					if (sc == null || !sc.isConnected() || !sc.isOpen()) {
				    	isAlive = false;
				    } else {
				    	try {
				    		publishProtocol.write(sc, null);
				    	} catch (MessageSendException ee) {
				    		isAlive = false;
				    	}
				    }
				}
			}
		}
		return isAlive;
	}

	public boolean isConnect() {
		return isConnect;
	}

	/**
	 * Ignored until connected, so no timeout can start before that.
	 */
	public void keepAlive() {
		if (!isConnect) {
			return;
		}
		keepAliveReceiveTime = System.currentTimeMillis();
	}
	
	/**
	 * Always passes the NIO socket channel, which is null for a servant built from a Netty
	 * Channel.
	 */
	public void write(String message) throws MessageSendException {
		publishProtocol.write(socketChannel, message);
	}
	
	/**
	 * Builds the host address, a colon and the remote port on the first call that succeeds, and
	 * caches the result in ipInfo, which getChannelIpInfo shares. Returns null while the socket or
	 * its address is not available, so a later call can try again.
	 */
	public String getIpInfo() {
		if (socketChannel == null)		return null;
		
		if (ipInfo != null)		return ipInfo;
		Socket socket = socketChannel.socket();
		if (socket == null)		return null;
		if (socket.getInetAddress() == null)	return null;
		
		ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();		
		return ipInfo;
	}

	public String getChannelIpInfo() {
	    if (channel == null) {
            return null;
        }

	    if (ipInfo != null) {
            return ipInfo;
        }

	    if (channel.remoteAddress() == null) {
            return null;
        }

	    // Uses the address's own toString form, which can differ from the host:port form of
	    // getIpInfo.
	    ipInfo = channel.remoteAddress().toString();
	    return ipInfo;
	}

	public String getAllIpInfo() {
		return socketChannel != null ? getIpInfo() : getChannelIpInfo();
	}
}
