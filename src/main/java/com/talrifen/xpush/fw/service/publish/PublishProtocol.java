/*
 * Extends Protocol with operations that send content over a Netty Channel, a java.nio
 * SocketChannel or a channel passed as Object, with separate reliability variants for Channel and
 * SocketChannel. The overloads that begin with a boolean take a close flag as well. All six
 * methods declare MessageSendException.
 */
package com.talrifen.xpush.fw.service.publish;

import com.talrifen.xpush.fw.io.Protocol;

import io.netty.channel.Channel;

import java.nio.channels.SocketChannel;

import jp.ossc.nimbus.service.publish.MessageSendException;

/**
 * Publisherがメッセージ送信に用いるプロトコルのインターフェース。
 */
public interface PublishProtocol extends Protocol {
	public void sendMessage(Object channel, Object content)
			throws MessageSendException;
	
	public void sendMessage(boolean close, Object channel, Object content)
	throws MessageSendException;


	public void sendReliabiltyMessage(Channel channel, Object content)
			throws MessageSendException;

	public void sendReliabiltyMessage(boolean close, Channel channel, Object content)
	throws MessageSendException;
	/**
	 * SocketChannelへメッセージを送信する。
	 * 
	 * @param s
	 * @param content
	 * @throws MessageSendException
	 */
	public void sendMessage(SocketChannel s, Object content)
			throws MessageSendException;

	public void sendReliabiltyMessage(SocketChannel s, Object content)
			throws MessageSendException;

}
