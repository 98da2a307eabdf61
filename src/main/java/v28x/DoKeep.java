/*
 * A thread built on a channel context keeps one connection alive by writing a small JSON KEEP
 * frame in a loop. Each pass serializes a map with Jackson, wraps it in a SockJS message frame and
 * flushes it, then sleeps 30 seconds.
 */
package v28x;

import com.talrifen.xpush.sockjs.message.Frame;
import com.talrifen.xpush.sockjs.message.SockJsMessage;

import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.util.HashMap;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Writes {"Action":"KEEP"} to ctx's channel every 30 seconds while the channel is active.
 */
class DoKeep extends Thread{
    ChannelHandlerContext ctx = null;
    
    public DoKeep(ChannelHandlerContext context) {
        ctx = context;
    }
    public void run() {
        // Activity is checked only before each write, so the thread can outlive a closed channel
        // by up to one 30-second sleep.
        while(ctx.channel().isActive()) {
            HashMap<String,String> map = new HashMap<String,String>();
            
            map.put("Action", "KEEP");
            
            // A new map and mapper are made on every pass.
            ObjectMapper mapper = new ObjectMapper();
            SockJsMessage jsMessage = null;
            try {
                jsMessage = new SockJsMessage(mapper.writeValueAsString(map));
            } catch (JsonGenerationException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Frame f = Frame.messageFrame(jsMessage);
            ctx.channel().writeAndFlush(f);
            try {
                // An interrupt is printed and the loop continues, so only channel inactivity ends
                // this thread.
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
