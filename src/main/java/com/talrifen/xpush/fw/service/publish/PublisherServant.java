package com.talrifen.xpush.fw.service.publish;

import com.talrifen.xpush.fw.io.Servant;

import java.nio.channels.SocketChannel;

import jp.ossc.nimbus.service.publish.MessageSendException;

/**
 * PublisherServant는 TCP로 Client와 연결되어, Message를 Publishing한다. 
 */
public interface PublisherServant extends Servant {

	/**
	 * Client를 관리하는 container를 설정한다.
	 * @param container PublishContainer
	 */
	void setContainer(PublishContainer container);
	
	/**
	 * 설정된 container를 반환한다. 
	 * @return PublishContainer
	 */
	PublishContainer getContainer();

	/**
	 * SocketChannel을 설정한다. 
	 * @param channel SocketChannel
	 */
	void setDataSocketChannel(SocketChannel channel);

	/**
	 * PublishableMessage, PublishMessageList를 client로 message를 전송한다.
	 * @param message Object
	 * @throws MessageSendException MessageSend Exception
	 */
	void sendMessage(Object message) throws MessageSendException;


	/**
	 * Client가 수신한 message 내용을 처리하는 PushedMessageProcessor를 설정한다.
	 * @param processor PushedMessageProcessor
	 */
	void setPushedMessageProcessor(PushedMessageProcessor processor);
	
	/**
	 * Client로 push하기 전에 사용할 formatter를 설정한다. 
	 * @param formatter MessageFormatter
	 */
	void setMessageFormatter(MessageFormatter formatter);

	/**
	 * Return the total count of the messages which this servant sent. 
	 * @return long
	 */
	long getPublishCount();
}
