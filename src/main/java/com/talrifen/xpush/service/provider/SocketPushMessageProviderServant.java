/*
 * Server-side session for one push-message provider connected over either a NIO SocketChannel or a
 * Netty Channel. It keeps a running count of supplied messages for monitoring and decides liveness
 * in isAlive, which compares the keep-alive limit against the timestamp refreshed by
 * setKeepAliveReceiveTime and, on NIO, probes with an empty frame. close sends a BYEC action on
 * the NIO socket, closes whichever channel exists, logs the profile out and clears the alive
 * flags.
 */
package com.talrifen.xpush.service.provider;

import com.talrifen.xpush.fw.io.DefaultServant;
import com.talrifen.xpush.fw.service.auth.AuthenticateSystemException;
import com.talrifen.xpush.fw.service.auth.Authenticator;
import com.talrifen.xpush.fw.service.auth.UserProfile;
import com.talrifen.xpush.fw.service.provider.PushMessageProviderServant;
import com.talrifen.xpush.fw.service.publish.MonitorableServant;
import com.talrifen.xpush.message.Constants;

import io.netty.channel.Channel;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import jp.ossc.nimbus.service.publish.MessageSendException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketPushMessageProviderServant extends DefaultServant implements PushMessageProviderServant, MonitorableServant {

    /**
     * Used here only to warn when closing the NIO socket fails.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Running total raised by increaseProvideCount, cleared by resetProvideCount and exposed
     * through getProvideCount.
     */
    protected int provideCount = 0;
    //默认version2
    protected int version = 2;
    // whether the provider wants RELI/OMNT replies (binary protocol)
    protected boolean useResponse = true;
    
    @Override
    public int getProvideCount() {
        return provideCount;
    }
    
    public void resetProvideCount() {
        provideCount = 0;
    }
    
    public void increaseProvideCount() {
        increaseProvideCount(1);
    }
    
    /**
     * Adds a whole batch in one call; the parameter shadows the field, hence this.provideCount.
     */
    public void increaseProvideCount(int provideCount) {
        this.provideCount += provideCount;
    }
    
    public SocketPushMessageProviderServant(SocketChannel socketChannel, Authenticator authenticator, Logger authenticateLogger, UserProfile userProfile, long keepAlive) {
        super(socketChannel, authenticator, authenticateLogger, userProfile, keepAlive);
        isConnect = true; // made once the provider is authenticated on a live connection
    }
    
    public SocketPushMessageProviderServant(Channel socketChannel, Authenticator authenticator, Logger authenticateLogger, UserProfile userProfile, long keepAlive) {
        super(socketChannel, authenticator, authenticateLogger, userProfile, keepAlive);
        isConnect = true;
    }

    @Override
    public boolean close(boolean force) {
        // Becomes false only when logout fails; socket close errors are just logged.
        boolean result = true;

        if(this.socketChannel != null && (socketChannel.isConnected() || socketChannel.isOpen())){
            try {
                // BYEC farewell with a null payload; a send failure is ignored so the close still
                // proceeds.
                this.publishProtocol.sendMessage(this.socketChannel, new Object[]{ Constants.ACTION_BYEC_STRING, null });
            }catch(MessageSendException me) {
                // nothing to do
            }catch(RuntimeException e) {
                // Unchecked failures propagate after the finally block closes the socket, so the
                // logout and flag resets below are skipped.
                throw e;
            }catch(Error e) {
                throw e;
            }finally{
                try{
                    socketChannel.finishConnect();
                    socketChannel.close();   
                }catch(IOException e){
                    logger.warn("provider : socket closing exception", e);
                }
            }
            // Clearing the field makes later isAlive calls skip the NIO branch.
            socketChannel = null;
        }
        // The Netty path gets no farewell message, only a close.
        if (channel != null) {
            channel.close();
        }

        try{
            authenticator.logout(userProfile);
        } catch(AuthenticateSystemException e){
            result = false;
        }

        // No branch of isAlive can set this back to true, so a closed servant stays dead.
        this.isAlive = false;
        this.userProfile = null;
        this.isNoConnectAlive = false;

        return result;
    }

    @Override
    public boolean isAlive() {
        // Without a connection, the first call only marks isNoConnectAlive and returns the current
        // flag; the second call reports dead.
        if (isConnect == false) {
            if (isNoConnectAlive) {
                isAlive = false;
            } else {
                isNoConnectAlive = true;
            }
        } else if (isAlive && socketChannel != null) {
            //when keepAlive set to -1 session never shutdown unless the client is disconnect.
            if (keepAlive != -1 && keepAliveReceiveTime != -1
                    && keepAlive < System.currentTimeMillis() - keepAliveReceiveTime) {
                isAlive = false;
                return isAlive;
            }
            // Keep Aliveメッセージの送信
            final SocketChannel sc = this.socketChannel;
            // Falls back to this when there is no socket to lock on.
            synchronized(sc != null ? sc : this) {
            	
                if(sc != null && sc.isConnected() && sc.isOpen()){
                    try {
                        // An empty action and payload pair serves as the probe; a failed send
                        // marks the session dead.
                        this.publishProtocol.sendMessage(sc, new Object[]{ null, null });
                    }catch(MessageSendException me) {
                        isAlive = false;
                    }catch(RuntimeException e) {
                        throw e;
                    }catch(Error e) {
                        throw e;
                    }
                }else {
                	isAlive = false;
                }
            }
        } else if (isAlive && channel != null) {
            // Netty connection: alive while open and within the keep-alive limit
            isAlive = channel.isActive() && (keepAlive == -1 || keepAliveReceiveTime == -1
                    || keepAlive >= System.currentTimeMillis() - keepAliveReceiveTime);
        }

        return isAlive;
    }

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setUseResponse(boolean useResponse) {
		this.useResponse = useResponse;
	}

	/**
	 * Records a message from the provider now, whatever the connection state.
	 */
	public void setKeepAliveReceiveTime() {
		// Calling this on each incoming message postpones the timeout that isAlive checks.
		keepAliveReceiveTime = System.currentTimeMillis();
	}
}
