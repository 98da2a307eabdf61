/*
 * Splits the provider byte stream into whole binary frames, each made of a 2-byte header whose
 * second byte must be 4, a 4-byte big-endian payload length, and then the payload. A bad version,
 * a digit first byte or an out-of-range length closes the channel. An incomplete frame stays in
 * the buffer until more bytes arrive. Each complete frame, header included, goes downstream as one
 * ByteBuf.
 */
package com.talrifen.xpush.service.provider;

import com.talrifen.xpush.message.Constants;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProviderBinaryDecoder extends ByteToMessageDecoder {
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	SocketPushMessageProviderBinaryProtocolService socketPushMessageProviderBinaryProtocolService;
	
	/**
	 * The cast needs the binary provider service; passing any other protocol service subclass
	 * throws ClassCastException here.
	 */
	public ProviderBinaryDecoder(AbstractSocketPushMessageProtocolService publishProtocol) {
		socketPushMessageProviderBinaryProtocolService = (SocketPushMessageProviderBinaryProtocolService)publishProtocol;
	}
	
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
		int readIndex = in.readerIndex();
		int readableBytes = in.readableBytes();

		if (readableBytes < 6) {
			// The header is not arriving yet.
			return;
		}
		
		//CASE1 : Bad Version (second byte is the protocol version)
  	    ByteBuf versionCheck = in.copy(readIndex + 0, 2);
		byte byteCheck = versionCheck.getByte(0);
		
		byte version = versionCheck.getByte(1);
		if(version != 4){
			logger.warn("provider(" + ctx.channel().remoteAddress().toString() + ") : Bad Version ("+version+":"+ Constants.RESPONSE_PROTOCOL_VERSION_ERROR_STRING+")");
			socketPushMessageProviderBinaryProtocolService.sendAuthFail(ctx.channel(), Constants.RESPONSE_AUTH_FAIL_STRING);
			versionCheck.release();
			ctx.close();
			return;
		}
		
		//CASE2. Text protocol header (digit first byte) is rejected
		versionCheck.release();
		if(byteCheck >= 0x30 && byteCheck <= 0x39){
			in.skipBytes(readableBytes);
			logger.warn("provider(" + ctx.channel().remoteAddress().toString() + ") : Bad Version= ("+ Constants.RESPONSE_PROTOCOL_VERSION_ERROR_STRING+")");
			ctx.close();
			return ;
		}

		//CASE3. Version(2):Length(4):message(X)
 	    ByteBuf buff = in.copy(readIndex + 2, 4);
 	    
 	    // copy and readInt leave the input's reader index unchanged, so an early return
 	    // re-examines the same header on the next call.
 	    int int_size = buff.readInt();
 	    if (int_size < 0 || int_size > Constants.MESSAGE_MAX_SZ) {
 	    	buff.release();
			in.skipBytes(readableBytes);
			logger.warn("provider(" + ctx.channel().remoteAddress().toString() + ") : Bad Length (" + int_size + ")");
			ctx.close();
			return;
 	    }
	    // Example: a length of 10 with 12 readable bytes leaves only 6 payload bytes, so nothing
	    // is consumed and decode waits; at 16 readable bytes a 16-byte frame is emitted.
	    if (readableBytes - 6 < int_size){
	    	buff.release();
			return;
		}
		out.add( in.readBytes(6 + int_size));
		buff.release();
	}
}
