/*
 * Frames the byte stream of a project-ID publisher connection, where each frame is a 6-byte header
 * (check byte, version byte, 4-byte length) plus that many body bytes. decode peeks at the header
 * through copies and returns unconsumed while the header or body is still short. It passes each
 * complete frame, header and body together, down the Netty pipeline. Only version 3 passes; a
 * leading ASCII digit or any other version byte discards the buffered bytes, sends a version-error
 * reply through the project-ID service and closes the channel.
 */
package com.talrifen.xpush.service.publish;

import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.message.Constants;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.IOException;
import java.util.List;

import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import jp.ossc.nimbus.service.publish.MessageSendException;
import jp.ossc.nimbus.service.publish.ProtocolMismatchException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class XPushDecoderWithProjectID extends ByteToMessageDecoder {
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService miPlatformPublisherReliabilityNettyWithProjectIDProtocolService = null;
	
	private PublishProtocol publishProtocol = null;
	
	public XPushDecoderWithProjectID(MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService service) {
		this.miPlatformPublisherReliabilityNettyWithProjectIDProtocolService = service;
	}	
	
	/**
	 * The protocol given must be a
	 * MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService, or the cast throws
	 * ClassCastException.
	 */
	public XPushDecoderWithProjectID(PublishProtocol publishProtocol) {
		this.miPlatformPublisherReliabilityNettyWithProjectIDProtocolService = (MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService)publishProtocol;
	}	
	
	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
		int readIndex = in.readerIndex();
		int readableBytes = in.readableBytes();
		// Fewer than 6 bytes cannot hold the header, so decode leaves them for the next call.
		if (readableBytes < 6) {
			return;
		}
		
		// Check Header	Start
		
		// 헤더 앞 2바이트 : (CheckByte)1byte, (Version)1byte를 읽음
		ByteBuf versionCheck = in.copy(readIndex + 0, 2);
		byte byteCheck = versionCheck.getByte(0);
		byte byteVersionCheck = versionCheck.getByte(1);		
		// The two-byte copy is released at once; copy does not move the reader index of in, so the
		// header is only peeked.
		versionCheck.release();		
		
		// 첫 바이트가 숫자 문자('0'~'9')이면 Version 1 프로토콜로 판단
		if((byteCheck >= 0x30) && (byteCheck <= 0x39)) { // Version 1 실패
			// Consumes everything buffered so the base decoder does not feed the rejected bytes
			// back in.
			in.readerIndex(readIndex + readableBytes);
			logger.warn("publisher(" + ctx.channel().remoteAddress().toString() + ") : " + "Bad Version=1(" + Constants.RESPONSE_PROTOCOL_VERSION_ERROR_STRING + ")");
			try {
				//Protocol Version Error
				miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendAuthFailRuntime(ctx.channel() , Constants.RESULT_NG_STRING , Constants.RESPONSE_PROTOCOL_VERSION_ERROR_STRING);
				miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.doClose(ctx.channel());
				ctx.close();
			} catch (MessageSendException e) {
				logger.error("[XPushDecoderWithProjectID] MessageSendException occured " + e);
			} catch (IOException e) {
				logger.error("[XPushDecoderWithProjectID] IOException occured " + e);
			} catch (ProtocolMismatchException e) {
				logger.error("[XPushDecoderWithProjectID] ProtocolMismatchException occured " + e);
			} catch (AnalyzeProcessException e) {
				logger.error("[XPushDecoderWithProjectID] AnalyzeProcessException occured " + e);
			} finally {
				// Closes the channel even if sending the reply or doClose throws.
				ctx.close();
			}			
			return;
		}		
		
		// Any version byte other than 3 is rejected here, including 2, which XPushDecoder accepts.
		if(byteVersionCheck != 3)	{ // Version 3 실패
			in.readerIndex(readIndex + readableBytes);
			logger.warn("publisher(" + ctx.channel().remoteAddress().toString() + ") : " + "Bad Version=" + byteVersionCheck + "(" + Constants.RESPONSE_PROTOCOL_VERSION_ERROR_STRING + ")");
			try {
				//Protocol Version Error
				miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendAuthFailRuntime(ctx.channel() , Constants.RESULT_NG_STRING , Constants.RESPONSE_PROTOCOL_VERSION_ERROR_STRING);
				miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.doClose(ctx.channel());
				ctx.close();
			} catch (MessageSendException e) {
				logger.error("[XPushDecoderWithProjectID] MessageSendException occured " + e);
			} catch (IOException e) {
				logger.error("[XPushDecoderWithProjectID] IOException occured " + e);
			} catch (ProtocolMismatchException e) {
				logger.error("[XPushDecoderWithProjectID] ProtocolMismatchException occured " + e);
			} catch (AnalyzeProcessException e) {
				logger.error("[XPushDecoderWithProjectID] AnalyzeProcessException occured " + e);
			} finally {
				ctx.close();
			}
			return;
		}
			
		// CheckByte, Version 뒤의 4바이트 길이 필드를 읽음
		ByteBuf buff = in.copy(readIndex + 2, 4);
		// The length is read big-endian, so a first length byte of 0x80 or more yields a negative
		// value and fails the next check.
		int int_size = buff.readInt();
		
		// A length outside 0..MESSAGE_MAX_SZ closes the channel without any reply.
		if (int_size < 0 || int_size > Constants.MESSAGE_MAX_SZ) {
			buff.release();
			in.readerIndex(readIndex + readableBytes);
			logger.warn("publisher(" + ctx.channel().remoteAddress().toString() + ") : " + "Bad Length=" + int_size);
			ctx.close();
			return;
		}
		
		// A length of 0 passes once 6 bytes are readable, giving a header-only frame; a longer
		// body keeps decode returning until all of it is buffered.
		if ((readableBytes - 6) < int_size) {
			buff.resetReaderIndex();
			buff.release();
			return;
		}

		// Emits header plus body as one buffer and advances the reader index past it, leaving any
		// following frame's bytes for the next call.
		out.add(in.readBytes(6 + int_size));
		buff.release();
	}
}
