/*
 * Drives a client session over a Netty WebSocket channel that carries SockJS framing with JSON
 * action messages. The first inbound message completes the WebSocket handshake. The SockJS open
 * frame is answered with an AUTH request built from the stored credentials. After that, each 'a'
 * array frame is split into JSON maps and dispatched on their "Action" value. Some replies (AUTH,
 * ADDF, RELI) trigger further outgoing requests, which doAUTH, doADDF, doREQD, doACKN and doRECT
 * build as a JSON map wrapped in a SockJsMessage and a Frame; the report methods only read and
 * print reply fields.
 */
package v26x;

import com.talrifen.xpush.sockjs.message.Frame;
import com.talrifen.xpush.sockjs.message.SockJsMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

class WebSocketClientHandler extends SimpleChannelInboundHandler<Object> {
	/**
	 * Shared mapper used only to decode the outer SockJS array; per-element parsing and outgoing
	 * requests each create a fresh mapper.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();
	private final WebSocketClientHandshaker handshaker;
	/**
	 * Created in handlerAdded, completed in channelRead0 once the handshake finishes, or failed in
	 * exceptionCaught; it is null until the handler is added to a pipeline.
	 */
	private ChannelPromise handshakeFuture;
	/**
	 * Credentials sent in AUTH; UserID is also placed in the REQD, ACKN and RECT requests that
	 * channelRead0 sends.
	 */
	String UserID = null;
	String PW = null;

   
	
	public WebSocketClientHandler(WebSocketClientHandshaker handshaker, String userId, String password) {
		this.handshaker = handshaker;
		
		this.UserID = userId;
		this.PW = password;
		
	}

	/**
	 * Callers can wait on this to learn when the WebSocket handshake has finished; it returns null
	 * before handlerAdded has run.
	 */
	public ChannelFuture handshakeFuture() {
		return handshakeFuture;
	}

	@Override
	public void handlerAdded(ChannelHandlerContext ctx) {
		handshakeFuture = ctx.newPromise();
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) {
		// Starts the client handshake as soon as the connection is active; the server's HTTP reply
		// arrives in channelRead0.
		handshaker.handshake(ctx.channel());
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		System.out.println("WebSocket Client disconnected!");
	}
	
	
	
   /**
    * Prints the Result, TopicType and TopicId of an ADDF reply; each value is cast to String, so a
    * non-string JSON value under these keys throws ClassCastException.
    */
   public void reportADDF(HashMap<String, Object> r){
	   
	   	HashMap<String, Object> rs = r;
		String result = (String)rs.get("Result");
		String TopicType = (String)rs.get("TopicType");
		String TopicId = (String)rs.get("TopicId");
		System.out.println("ADDF : " + result + ", TopicType:" + TopicType + ", TopicId:" + TopicId);
	   
   }
   
   public void reportREQD(HashMap<String, Object> r) {

	 
	   	HashMap<String, Object> rs = r;
		
		String result = (String)rs.get("Result");
		String TopicType = (String)rs.get("TopicType");
		String TopicId = (String)rs.get("TopicId");
		String UserID = (String)rs.get("UserID");
		
		System.out.println("REQD : " + result + ", UserID:" + UserID + ", TopicType:" + TopicType + ", TopicId:" + TopicId);
   
   }
   
   public void reportRECT(HashMap<String, Object> r) {

	  
	   HashMap<String, Object> rs = r;
		
		String result = (String)rs.get("Result");
		String MessageID = (String)rs.get("MessageID");
	 
		System.out.println("RECT : " + result + ", MessageID:" + MessageID);
   
   }
   
   /**
    * Message is expected as a JSON array, which Jackson maps to an ArrayList; its entries are
    * printed through its toString.
    */
   public void reportPUSH(HashMap<String, Object> r) {
	
		
		HashMap<String, Object> rs = r;
		
		String result = (String)rs.get("Result");
		String Action = (String)rs.get("Action");
		String TopicType = (String)rs.get("TopicType");
		String TopicId = (String)rs.get("TopicId");
		ArrayList list = (ArrayList)rs.get("Message");
		
		System.out.println("[READ MESSAGE] -> Action:" + Action + ", TopicType:" + TopicType + ", TopicId:" + TopicId + ", Message:" + list.toString());
   
	   
   }
   
   /**
    * Prints the same fields as reportPUSH plus the MessageID, which channelRead0 then sends back
    * in ACKN and RECT.
    */
   public void reportRELI(HashMap<String, Object> r) {
	   
		HashMap<String, Object> rs = r;
		
		String result = (String)rs.get("Result");
		String Action = (String)rs.get("Action");
		String MessageID = (String)rs.get("MessageID");
		String TopicType = (String)rs.get("TopicType");
		String TopicId = (String)rs.get("TopicId");
		ArrayList list = (ArrayList)rs.get("Message");
 
		System.out.println("[READ MESSAGE] -> Action:" + Action + ", MessageID:" + MessageID + ", TopicType:" + TopicType + ", TopicId:" + TopicId + ", Message:" + list.toString());

   }
   
   
   /**
    * Called with the AUTH reply: a DoKeep bound to this context is started only when Result equals
    * "OK", and any other result starts nothing.
    */
   public void doKEEP(ChannelHandlerContext ctx, HashMap<String, Object> r ){
	   
	   	HashMap<String, Object> rs = r;
		String result = (String)rs.get("Result");
		
		if(result.equals("OK")){
			
			DoKeep doKeep = new DoKeep(ctx);
			doKeep.start();
				  
		}
	  
   
   }
   
   /**
    * Builds {"Action":"AUTH","ID":...,"PW":...} from the constructor credentials, wraps the JSON
    * text in a SockJsMessage and a Frame, and writes it at channel level so it passes through
    * every outbound handler.
    */
   public void doAUTH(ChannelHandlerContext ctx) {
	  
	   HashMap<String, String> map = new HashMap<String, String>();	    
		map.put("Action", "AUTH");
		map.put("ID", UserID);
    	map.put("PW", PW);

	 
    	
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
    		
    	// If serialization throws, only the stack trace is printed and jsMessage is still null
    	// when it is passed here.
    	Frame f =  Frame.messageFrame(jsMessage);
		
		ctx.channel().writeAndFlush(f);

    	
   }
   
   /**
    * Sends one ADDF request per call; after AUTH, channelRead0 issues several in a row, each
    * flushed separately.
    */
   public void doADDF(ChannelHandlerContext ctx, String TopicType, String TopicId) {
	  
	   HashMap<String, String> map = new HashMap<String, String>();	    
		map.put("Action", "ADDF");
		map.put("TopicType", TopicType);
    	map.put("TopicId", TopicId);

	 
    	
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
    		
    	Frame f =  Frame.messageFrame(jsMessage);
		
		ctx.channel().writeAndFlush(f);

    	
   }
   
   /**
    * Copies TopicType and TopicId from the ADDF reply r into a REQD request; the UserID parameter,
    * not the field, goes into the message, and channelRead0 passes the field.
    */
   public void doREQD(ChannelHandlerContext ctx, String UserID, HashMap<String, Object> r) {

	   
	   	HashMap<String, Object> rs = r;
		
		String TopicType = (String)rs.get("TopicType");
		String TopicId = (String)rs.get("TopicId");
		
	   
	   HashMap<String, String> map = new HashMap<String, String>();	    
		map.put("Action", "REQD");
		map.put("UserID", UserID);
		map.put("TopicType", TopicType);
    	map.put("TopicId", TopicId);

	 
    	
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
    		
    	Frame f =  Frame.messageFrame(jsMessage);
		
		ctx.channel().writeAndFlush(f);

	   
	   
   }
   
   /**
    * ACKN and RECT requests carry the same two fields and differ only in Action; channelRead0
    * sends ACKN first, then RECT, for each RELI.
    */
   public void doACKN(ChannelHandlerContext ctx, String userid, String messageid){
		  
		   HashMap<String, String> map = new HashMap<String, String>();	    
			map.put("Action", "ACKN");
			map.put("UserID", userid);
	    	map.put("MessageID", messageid);

		 
	    	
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
	    		
	    	Frame f =  Frame.messageFrame(jsMessage);
			
			ctx.channel().writeAndFlush(f);
		  
		  
	  }
	  
	  public void doRECT(ChannelHandlerContext ctx, String userid, String messageid){
		   
		  
		  HashMap<String, String> map = new HashMap<String, String>();	    
			map.put("Action", "RECT");
			map.put("UserID", userid);
	    	map.put("MessageID", messageid);

		 
	    	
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
	    		
	    	Frame f =  Frame.messageFrame(jsMessage);
			
			ctx.channel().writeAndFlush(f);
		  
	  }
	  

	
	@Override
	public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
		Channel ch = ctx.channel();
		// Until the handshake completes, the inbound message must be the server's HTTP upgrade
		// response. Finishing it switches the pipeline to WebSocket frames, and completing the
		// promise releases anyone waiting on handshakeFuture().
		if (!handshaker.isHandshakeComplete()) {
			handshaker.finishHandshake(ch, (FullHttpResponse) msg);
			handshakeFuture.setSuccess();
			return;
		}

		// A full HTTP response after the handshake is treated as an error; the exception reaches
		// exceptionCaught, which closes the channel.
		if (msg instanceof FullHttpResponse) {
			FullHttpResponse response = (FullHttpResponse) msg;
			throw new IllegalStateException("Unexpected FullHttpResponse (getStatus=" + response.getStatus()
					+ ", content=" + response.content().toString(CharsetUtil.UTF_8) + ')');
		}

		WebSocketFrame frame = (WebSocketFrame) msg;
		if (frame instanceof TextWebSocketFrame) {   
			
			TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;

		
			 // SockJS sends the single character "o" when a session opens, so that is when the
			 // client authenticates.
			 if(textFrame.text().equals("o")){
				 
				   doAUTH(ctx);

			 }else{
				 
				
					String[] messages = null;
					
					ByteBuf payload = frame.content();  
				

					// Copies the payload and shifts it left by one byte to drop the SockJS
					// frame-type letter; for example, the bytes a["x"] leave ["x"] at the start of
					// data.
					byte[] frameBytes = new byte[ payload.readableBytes() ];

					payload.readBytes(frameBytes);
					byte[] data = new byte[frameBytes.length];
					for( int i = 1; i < frameBytes.length; i++ ){
						
						data[i-1] = frameBytes[i];//json
					}
									
					// Only 'a' frames, whose body is a JSON array of strings, are decoded; any
					// other type letter leaves messages null and the frame is dropped.
					if( frameBytes[0] == 'a' ){ //a
						messages = mapper.readValue( data, String[].class );
					}
							
			
					if(messages == null) return; 


	                // Each array element is itself a JSON object encoded as a string and is parsed
	                // on its own. An element that fails with JsonParseException is answered and
	                // skipped without stopping the rest.
	                for(String message : messages){
	                
		                HashMap<String, Object> rs = null;
		                try {
		  
			               rs = new ObjectMapper().readValue(message, HashMap.class);
			        
			 
		                } catch (JsonParseException e) {
		 
		                	// Replies with {"Action":"bad Protocol","Result":"NG"}; a pipeline
		                	// write starts at the tail, just like the channel writes elsewhere.
		                	ObjectMapper mapper = new ObjectMapper();
		                	HashMap<String, String> map = new HashMap<String, String>();	    
		            		map.put("Action", "bad Protocol");
		            		map.put("Result", "NG");
		            		
		                	SockJsMessage jsMessage = new SockJsMessage(mapper.writeValueAsString(map));
					
							Frame f =  Frame.messageFrame(jsMessage);
							
							ctx.pipeline().writeAndFlush(f);	
		            		
							continue;
		                }
						
						String action = (String) rs.get("Action");
						
						// After an AUTH reply, doKEEP runs first and then subscriptions are
						// requested in a fixed order; each resulting ADDF reply later triggers a
						// REQD for the same topic.
						if(action.equals("AUTH")){//AUTH
					
							doKEEP(ctx, rs);
			                
			                doADDF(ctx, "NOTI", "ALL");
			                
			                doADDF(ctx, "NOTI", "TOBE");
			                
			                
			                doADDF(ctx, "OPDT", "ALL");
			                
			               
			                
			                
			                doADDF(ctx, "CPDT", "1001");
			                doADDF(ctx, "CPDT", "1002");
			                doADDF(ctx, "CPDT", "1003");
			                doADDF(ctx, "CPDT", "1004");
			                doADDF(ctx, "CPDT", "1005");
			                
			  
							
		
						} else if(action.equals("ADDF")){//ADDF
						
							reportADDF(rs);
							// Requests data for the topic just confirmed, using the TopicType and
							// TopicId taken from the reply itself.
							doREQD(ctx, UserID, rs);
			                
						} else if(action.equals("DELF")){//DELF
							
						} else if(action.equals("REQD")){//REQD
							reportREQD(rs);
						} else if(action.equals("RECT")){//RECT
							
							reportRECT(rs);
						
						} else if(action.equals("ADUI")){//ADUI
							
						} else if(action.equals("UNUI")){//UNUI
							
						} else if(action.equals("MSGC")){//MSGC
							
						} else if(action.equals("RGST")){//RGST
							
						} else if(action.equals("UNRG")){//UNRG

						} else if(action.equals("KEEP")){//KEEP
						
							System.out.println("KEEP");

						} else if(action.equals("BYEC")){//BYEC
							System.out.println("BYEC");
							// On BYEC the client closes its side; channelInactive then prints the
							// disconnect.
							ctx.channel().close();
							
						} else if(action.equals("PUSH")){//PUSH
						
							reportPUSH(rs);
							
						} else if(action.equals("RELI")){//RELI
							
							reportRELI(rs);
							// The ACKN and the RECT both carry this MessageID, and the server's
							// RECT reply is later printed by reportRECT.
							String MessageID = (String) rs.get("MessageID");
							doACKN(ctx, UserID, MessageID);
							doRECT(ctx, UserID, MessageID);
						
						} else {

					         System.out.println("etc");
						
						}
					     
					}
		     }
  
			
		} else if (frame instanceof PongWebSocketFrame) {
			System.out.println("WebSocket Client received pong");
		} else if (frame instanceof CloseWebSocketFrame) {
			System.out.println("WebSocket Client received closing");
			// A close frame from the server makes the client close the channel directly.
			ch.close();
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		cause.printStackTrace();
		// Fails the handshake promise only while it is still pending, so a waiter sees the cause;
		// Netty throws if setFailure is called on a completed promise. The context is closed in
		// every case.
		if (!handshakeFuture.isDone()) {
			handshakeFuture.setFailure(cause);
		}
		ctx.close();
	}
}
