/*
 * Thread that sends a KEEP action over the context's channel every ten seconds for as long as the
 * process runs. The action is the JSON {"Action":"KEEP"} wrapped as a SockJS message frame.
 */
package v26x;

import com.talrifen.xpush.sockjs.message.Frame;
import com.talrifen.xpush.sockjs.message.SockJsMessage;

import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.util.HashMap;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * 
 * Xpush Keep Message Send Thread
 *
 */
class DoKeep extends Thread{
	
	ChannelHandlerContext ctx = null;
	public DoKeep(ChannelHandlerContext context)
	{
		this.ctx = context;
	}
	
	@Override
	public void run() {
		while(true)
		{	
			// Keep Message Generate
	        HashMap<String, String> map = new HashMap<String,String>();
	        map.put("Action", "KEEP");	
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
			
			//Keep Message Send
			Frame f = Frame.messageFrame(jsMessage);
			// Writing through the channel rather than the context starts at the pipeline tail, so
			// the frame passes through every outbound handler.
			ctx.channel().writeAndFlush(f);
			
			//Repeat
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				// An interrupt is only printed, and the loop keeps going.
				e.printStackTrace();
			}	  
		}
	}
}
