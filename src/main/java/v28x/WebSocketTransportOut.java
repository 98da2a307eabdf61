package v28x;

import com.talrifen.xpush.sockjs.message.Frame;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

// The codec interceptor for WebSocket connection
// Turns the outbound (Sockjs encoded) frame into a TextWebSocketFrame
class WebSocketTransportOut extends ChannelOutboundHandlerAdapter {

    /**
     * Only Frame objects are converted. The Frame.encode output becomes the content of a
     * TextWebSocketFrame, and any other message passes through unchanged.
     */
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // method will be triggered when there is a new message to be sent.
        if( msg instanceof Frame) {
            Frame f = (Frame) msg;
        	ByteBuf frame = Frame.encode(f, false);
            TextWebSocketFrame message = new TextWebSocketFrame( frame );
            message.text();		// text() 값을 구해본다.
            super.write(ctx, message, promise);
            
        }  else {
            super.write(ctx, msg, promise);
        }  
    }
}
