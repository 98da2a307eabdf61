/*
 * Netty frame decoder for the binary-length provider protocol: two leading bytes, then a four-byte
 * length at offset 2, then the body. Frames of six plus length bytes are passed on. A leading
 * ASCII digit is rejected as a version error, the reverse of ProviderDecoder. A length outside 0
 * to Constants.MESSAGE_MAX_SZ discards the buffered bytes and closes the channel.
 */
package com.talrifen.xpush.service.provider;

import com.talrifen.xpush.message.Constants;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProviderJsonDecoder extends ByteToMessageDecoder {
    private Logger  logger  = LoggerFactory.getLogger(getClass());
	SocketPushMessageProviderJsonProtocolService socketPushMessageProviderJsonProtocolService ;
    
    public ProviderJsonDecoder(AbstractSocketPushMessageProtocolService publishProtocol) {
        this.socketPushMessageProviderJsonProtocolService = (SocketPushMessageProviderJsonProtocolService)publishProtocol;
    }
    
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        final int readIndex = in.readerIndex();
        
        final int totalSize = in.readableBytes();
        // Waits until the two leading bytes and the four length bytes are all buffered.
        if (totalSize < 6) {
            
            return;
        }
        
        
        ByteBuf buff = in.copy( readIndex+ 0,   2);
        byte byteCheck = buff.getByte(0);
        buff.release();

        if( byteCheck >='0' && byteCheck <='9') {
            
            in.readerIndex(readIndex + totalSize);
            logger.warn("provider("+ctx.channel().remoteAddress().toString()+") : Bad Version=1("+Constants.RESPONSE_PROTOCOL_VERSION_ERROR_STRING+")");
            ctx.close() ;
        } else{
            
            buff = in.copy( readIndex+ 2,   4);
            
            // ByteBuf.readInt reads big-endian, so bytes 00 00 01 00 give 256 and a 262-byte
            // frame.
            int int_size = buff.readInt();
            if (int_size < 0 || int_size > Constants.MESSAGE_MAX_SZ) {
                buff.release();
                // Skipping every readable byte before closing keeps the rest of the buffer from
                // being decoded.
                in.readerIndex(readIndex + totalSize);
                logger.warn("provider("+ctx.channel().remoteAddress().toString()+") : Bad Length=" + int_size);
                ctx.close() ;
                return;
            }
            // Nothing is consumed for a partial frame; decoding resumes from the same header once
            // more bytes arrive.
            if (totalSize < 2 + 4 + int_size) {
                buff.resetReaderIndex();
                buff.release();
            } else {
                out.add(in.readBytes(2 + 4 + int_size));
                buff.release();
            }
        }
    }
}
