/*
 * Base for Nimbus services that handle the provider socket protocol. Subclasses read incoming
 * bytes from an NIO SocketChannel in analyze and send success or failure replies. Failure replies
 * go over NIO SocketChannels or Netty Channels.
 */
package com.talrifen.xpush.service.provider;

import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.io.ProtocolUser;
import com.talrifen.xpush.message.XPMessageData;

import io.netty.channel.Channel;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import jp.ossc.nimbus.service.publish.MessageSendException;
import jp.ossc.nimbus.service.publish.ProtocolMismatchException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSocketPushMessageProtocolService
        extends ServiceBase {

    /**
     * Protected so subclasses can keep and use the ProtocolUser passed to setProtocolUser.
     */
    protected ProtocolUser protocolUser;
    private Logger         logger  = LoggerFactory.getLogger(getClass());

    /**
     * Takes the selector key and its channel, and declares each failure that parsing can raise,
     * including protocol mismatch and a closed connection.
     */
    public abstract void analyze(SelectionKey key, SocketChannel channel)
            throws IOException, ProtocolMismatchException,
            MessageSendException, AnalyzeProcessException,
            ConnectionClosedException;

    public abstract void setProtocolUser(ProtocolUser protocolUser);

    /**
     * Ok replies take only the message data, while Fail replies take the channel and a log text,
     * so failures are addressed by channel.
     */
    public abstract void toSendReliOk(XPMessageData xpData);

    public abstract void toSendReliFail(SocketChannel channel, String logMSG);

    public abstract void toSendOmntOk(XPMessageData xpData);

    public abstract void toSendOmntFail(SocketChannel channel, String logMSG);

    /**
     * Netty-side fail replies; no Netty Ok reply is declared here.
     */
    public abstract void sendReliFail(Channel channel, String logMSG);

    public abstract void sendOmntFail(Channel channel, String logMSG);

    public abstract void sendHeaderFail(Channel channel, String logMSG);

    // Fail replies that can name the failed message; without an override, the 2-arg reply.
    public void sendReliFail(Channel channel, String logMSG, XPMessageData msg) {
        sendReliFail(channel, logMSG);
    }

    public void sendOmntFail(Channel channel, String logMSG, XPMessageData msg) {
        sendOmntFail(channel, logMSG);
    }
}
