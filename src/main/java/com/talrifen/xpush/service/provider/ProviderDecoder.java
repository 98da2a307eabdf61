/*
 * Netty frame decoder for the text-length provider protocol. Each frame starts with six ASCII
 * digits that give the body length, and whole frames of six plus that many bytes are passed on as
 * ByteBufs. A first byte that is not a digit, or digits that do not parse, make the decoder
 * discard the buffered bytes and close the connection.
 */
package com.talrifen.xpush.service.provider;

import com.talrifen.xpush.message.Constants;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.CharsetUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProviderDecoder extends ByteToMessageDecoder {
    private Logger  logger  = LoggerFactory.getLogger(getClass());
    SocketPushMessageProviderProtocolService socketPushMessageProviderProtocolService ;
    
    public ProviderDecoder(AbstractSocketPushMessageProtocolService publishProtocol) {
        this.socketPushMessageProviderProtocolService = (SocketPushMessageProviderProtocolService)publishProtocol;
    }
    
	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
		final int readIndex = in.readerIndex();
		
		final int totalSize = in.readableBytes();
		// Fewer than six bytes cannot hold the length, so nothing is consumed and Netty calls
		// decode again when more data arrives.
		if (totalSize < 6) {
			
			return;
		}
        
		ByteBuf buff = in.copy( readIndex+ 0,	2);
		byte byteCheck = buff.getByte(0);
		buff.release();
		
		// Only the first byte is tested here; a later non-digit fails parseInt and is handled as a
		// bad length.
		if( byteCheck >='0' && byteCheck <='9') {
		    // the length is given by the 6 ASCII digits
		    buff = in.copy( readIndex+ 0,	6);
	        int int_size;
	        try {
	            // E.g. "000012" gives 12, so the frame is 2+4+12 = 18 bytes, header included.
	            int_size = Integer.parseInt(buff.toString(CharsetUtil.US_ASCII));
	        } catch (NumberFormatException e) {
	            int_size = -1;
	        }
	        if (int_size < 0 || int_size > Integer.MAX_VALUE - 6) {
	            buff.release();
	            in.readerIndex(readIndex + totalSize);
	            logger.warn("provider("+ctx.channel().remoteAddress().toString()+") : Bad Length=" + int_size);
	            ctx.close() ;
	            return;
	        }
	        // A partial frame leaves the reader index untouched, so the same header is parsed
	        // again on the next call.
	        if (totalSize < 2 + 4 + int_size) {
	            buff.resetReaderIndex();
	            buff.release();
	        } else {
	            // readBytes moves the reader index past the frame and passes a new buffer
	            // downstream.
	            out.add(in.readBytes(2 + 4 + int_size));
	            buff.release();
	        }
        } else{
            in.readerIndex(readIndex + totalSize);
            logger.warn("provider("+ctx.channel().remoteAddress().toString()+") : Bad Version=1("+Constants.RESPONSE_PROTOCOL_VERSION_ERROR_STRING+")");
            ctx.close() ;
        }
	}
}
