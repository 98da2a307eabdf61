/*
 * Turns each outbound Frame into a TextWebSocketFrame whose content is the buffer from
 * Frame.encode. Every other message passes through unchanged, and both paths forward the caller's
 * promise.
 */
package v26x;

import com.talrifen.xpush.sockjs.message.Frame;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

class WebSocketTransportOut extends ChannelOutboundHandlerAdapter {
	
	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		
		if (msg instanceof Frame) {

			Frame f = (Frame)msg;
			// The encoded buffer becomes the text frame's content, and the frame is released after
			// it is written.
			ByteBuf frame = Frame.encode(f, false);
			
			TextWebSocketFrame message = new TextWebSocketFrame(frame);
					
			message.text();

	        super.write(ctx, message, promise);

		} else {	
		
			super.write(ctx, msg, promise);
		
		}
	}
	

}
