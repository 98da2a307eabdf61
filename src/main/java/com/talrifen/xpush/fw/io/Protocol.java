package com.talrifen.xpush.fw.io;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import jp.ossc.nimbus.service.publish.MessageSendException;
import jp.ossc.nimbus.service.publish.ProtocolMismatchException;

/**
 * publish/subscribe 방식의 message 프로토콜 분석에 관한 interface
 */
public interface Protocol {

	/**
	 * socketChannel을 통해 받은 message를 분석한다.
	 * @param selectionKey 연결을 매니지먼트하는 key
	 * @param socketChannel 소켓채널
	 * @throws IOException 	입출력 예외
	 * @throws ProtocolMismatchException protocol 예외
	 * @throws MessageSendException 메세지 전송 예외
	 * @throws AnalyzeProcessException 분석에 관한 예외
	 * @throws ConnectionClosedException 연결 닫힘에 대한 예외
	 */
	public void analyze(SelectionKey selectionKey, SocketChannel socketChannel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException, ConnectionClosedException;
	
	/**
	 * socketChannel을 통해 받은 message를 분석한다.
	 * @param socketChannel 소켓채널
	 * @throws IOException 	입출력 예외
	 * @throws ProtocolMismatchException protocol 예외
	 * @throws MessageSendException 메세지 전송 예외
	 * @throws AnalyzeProcessException 분석에 대한 예외
	 * @throws ConnectionClosedException 연결 닫힘에 대한 예외
	 */
	public void analyze(SocketChannel socketChannel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException, ConnectionClosedException;	

	
	/**
	 * message를 송신한다.
	 * @param socketChannel 소켓채널
	 * @param data message
	 * @throws MessageSendException 메세지 전송 예외
	 */
	public void write(SocketChannel socketChannel, String data) throws MessageSendException;

	/**
	 * ProtocolUser를 삽입한다.
	 * @param protocolUser ProtocolUser
	 */
	public void setProtocolUser(ProtocolUser protocolUser);
}
