/*
 * Operations a publisher performs on a Netty Channel: sending an XPMessage at runtime, sending a
 * JSON map or a close message, building an OK response map, exposing a timeout and dispatching a
 * named action.
 */
package com.talrifen.xpush.fw.service.publish;

import com.talrifen.xpush.message.XPMessage;

import io.netty.channel.Channel;

import java.io.IOException;
import java.util.HashMap;

import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import jp.ossc.nimbus.service.publish.MessageSendException;
import jp.ossc.nimbus.service.publish.ProtocolMismatchException;

/**
 * プロトコルが変更される際に、そのpublisherの種別に応じてこのインターフェースを実装して振り分ける。
 */
public interface PublishDifferentProtocol {
	public void runtimeSend(Channel channel, XPMessage message);

	public HashMap makeOkResponseJsonBYEC();

	public void sendJsonMessage(Channel channel, HashMap<String, Object> json);

	public void sendCloseMessage(Channel channel);

	public int getTimeOut();

	// *****Protocol
	public void doAction(String action, XPMessage message, Channel channel)
			throws IOException;

	/**
	 * Declares the Nimbus publish exceptions alongside IOException, so callers must handle
	 * protocol-mismatch, send and analysis failures.
	 */
	public void doClose(Channel channel) throws IOException,
			ProtocolMismatchException, MessageSendException,
			AnalyzeProcessException;
}
