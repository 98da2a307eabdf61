/*
 * Drives a SockJS session over a Netty WebSocket client channel. The first inbound message
 * completes the HTTP upgrade and the handshake future. After that, the SockJS open frame "o"
 * triggers an AUTH request, and each "a" frame is decoded into JSON message strings, parsed into
 * maps and dispatched on their Action value. The replies chain further requests: AUTH leads to a
 * keepalive check and ADDF, ADDF leads to REQD and ADUI, and RELI leads to ACKN and RECT, while
 * the other actions mostly print reports. Every request is a string map serialized to JSON,
 * wrapped in a SockJsMessage Frame and written from the pipeline tail. The handshake future is
 * created in handlerAdded and is completed either by channelRead0 or, with the cause, by
 * exceptionCaught.
 */
package v28x;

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

/**
 * WebSocketClientHandler
 * WebSocket Client Handler
 */
class WebSocketClientHandler extends SimpleChannelInboundHandler<Object> {

    /**
     * Performs the client-side WebSocket upgrade; channelActive starts it and the first
     * channelRead0 call finishes it.
     */
    private final WebSocketClientHandshaker handshaker;
    /**
     * Exists from handlerAdded onward, so channelRead0 and exceptionCaught can always complete it;
     * it succeeds once the upgrade response is processed and fails only if an exception arrives
     * while it is still pending.
     */
    private ChannelPromise handshakeFuture;
    /**
     * Static and shared by all instances; only channelRead0 uses it, to split "a" frames into
     * message strings, while each request method builds its own mapper.
     */
    private static final ObjectMapper mapper = new ObjectMapper();	    // JSON Parse용 객체 선언
    
    /**
     * Hold the connection's credentials and project; the report methods and doREQD declare locals
     * or parameters with the same names, which hide these fields inside those methods.
     */
    String UserID = null, PW = null, ProjectID = null;		// 초기화
    
    /**
     * userId, password and ProjectID are sent in the AUTH request once the SockJS open frame arrives. UserID
     * and ProjectID also go out with the later ADUI, UNUI, REQD, ACKN and RECT requests.
     */
    public WebSocketClientHandler(WebSocketClientHandshaker handshaker, String userId, String password, String ProjectID) {
        this.handshaker = handshaker;
        UserID = userId;
        PW = password;
        this.ProjectID = ProjectID;
    }

    /**
     * Returns null if called before the handler is added to a pipeline, because the promise is
     * only made in handlerAdded.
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
        // Sends the upgrade request as soon as the TCP connection is up; the server's HTTP
        // response comes back as the first message in channelRead0.
        handshaker.handshake(ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        System.out.println("WebSocket Client disconnected!");
    }

    // ADDF Report
    public void reportADDF(HashMap<String, Object> r) {
    	HashMap<String, Object> rs = r;
    	// Each field is read by a String cast, so a reply value of another JSON type, such as a
    	// number, throws ClassCastException, which reaches exceptionCaught and closes the channel.
    	String result = (String) rs.get("Result");
    	String TopicType = (String) rs.get("TopicType");
    	String TopicId = (String) rs.get("TopicId");
    	
    	System.out.println("ADDF : " + result +  ", TopicType:" + TopicType + ", TopicId:" + TopicId);
    }
    
    // ADUI Report
    public void reportADUI(HashMap<String, Object> r) {
    	HashMap<String, Object> rs = r;
    	String result = (String) rs.get("Result");
    	// These locals come from the reply and hide the fields, so the printed IDs are the ones
    	// the server sent back.
    	String UserID = (String) rs.get("UserID");
    	String TopicType = (String) rs.get("TopicType");
    	String TopicId = (String) rs.get("TopicId");
    	String ProjectID = (String) rs.get("ProjectID");
    	
    	
    	System.out.println("report ADUI : " + result + ", UserID:" + UserID + ", ProjectID:" + ProjectID + ", TopicType:" + TopicType + ", TopicId:" + TopicId);
    }
    
    // UNUI Report
    public void reportUNUI(HashMap<String, Object> r) {
    	HashMap<String, Object> rs = r;
    	String result = (String) rs.get("Result");
    	String TopicType = (String) rs.get("TopicType");
    	String TopicId = (String) rs.get("TopicId");
    	String ProjectID = (String) rs.get("ProjectID");
    	String UserID = (String) rs.get("UserID");
    	System.out.println("report UNUI : " + result + ", UserID:" + UserID + ", ProjectID:" + ProjectID + ", TopicType:" + TopicType + ", TopicId:" + TopicId);
    }
    
    // REQD Report
    public void reportREQD(HashMap<String, Object> r) {
    	HashMap<String, Object> rs = r;
    	String result = (String) rs.get("Result");
    	String TopicType = (String) rs.get("TopicType");
    	String TopicId = (String) rs.get("TopicId");
    	String UserID = (String) rs.get("UserID");
    	String ProjectID = (String) rs.get("ProjectID");
    	System.out.println("report REQD : " + result + ", UserID:" + UserID + ", ProjectID:" + ProjectID + ", TopicType:" + TopicType + ", TopicId:" + TopicId);
    }
    
    // RECT Report
    public void reportRECT(HashMap<String, Object> r) {
    	HashMap<String, Object> rs = r;
    	String result = (String) rs.get("Result");
    	String MessageID = (String) rs.get("MessageID");
    	String ProjectID = (String) rs.get("ProjectID");
    	System.out.println("RECT : " + result + ", ProjectID:" + ProjectID + ", MessageID:" + MessageID);
    }
    
    // PUSH Report 
    public void reportPUSH(HashMap<String, Object> r) {
    	HashMap<String, Object> rs = r;
    	
    	String result = (String) rs.get("Result");
    	String Action = (String) rs.get("Action");
    	String TopicType = (String) rs.get("TopicType");
    	String TopicId = (String) rs.get("TopicId");
    	// Untyped Jackson parsing maps a JSON array to an ArrayList; if the reply has no Message
    	// key, list is null and the print below throws NullPointerException.
    	ArrayList list = (ArrayList)rs.get("Message");
    	
    	System.out.println("[READ MESSAGE] -> Action:" + Action + ", TopicType:" + TopicType + ", TopicId:" + TopicId + ", Message:" + list.toString());
    	
    }
    
    // RELI Report
    public void reportRELI(HashMap<String, Object> r) {
    	HashMap<String, Object> rs = r;

    	String result = (String) rs.get("Result");
    	String Action = (String) rs.get("Action");
    	String MessageID = (String) rs.get("MessageID");
    	String TopicType = (String) rs.get("TopicType");
    	String TopicId = (String) rs.get("TopicId");
    	// Same Message handling as reportPUSH; the MessageID read here is read again by
    	// channelRead0 for ACKN and RECT.
    	ArrayList list = (ArrayList)rs.get("Message");
    	
    	
    	System.out.println("[READ MESSAGE] -> Action:" + Action + ", MessageID:" + MessageID + ", TopicType:" + TopicType + ", TopicId:" + TopicId + ", Message:" + list.toString());
    }
    
    // KEEP 처리
    public void doKEEP(ChannelHandlerContext ctx, HashMap<String, Object> r) {
    	
    	HashMap<String, Object> rs = r;

    	String result = (String) rs.get("Result");
    	// Only an "OK" result starts a DoKeep with this context. A reply without Result makes
    	// equals throw NullPointerException, which closes the channel through exceptionCaught.
    	if (result.equals("OK")) {
    		DoKeep doKeep = new DoKeep(ctx);
    		doKeep.start();
    	}
    	
    }
    
    
    // AUTH 요청
    public void doAUTH(ChannelHandlerContext ctx) {

    	// 요청 코드 생성
    	HashMap<String, String> map = new HashMap<String, String>();
    	map.put("Action", "AUTH");
    	// The user goes under the key "ID" here, while every later request uses "UserID" for the
    	// same value.
    	map.put("ID", UserID);
    	map.put("PW",PW);
    	map.put("ProjectID",ProjectID);
    	
    	ObjectMapper mapper = new ObjectMapper();
    	
    	// 요청
    	SockJsMessage jsMessage = null;
		try {
			// Produces one JSON object, such as
			// {"Action":"AUTH","ID":"u1","PW":"p","ProjectID":"P1"}, with its key order
			// unspecified because HashMap has no order.
			jsMessage = new SockJsMessage(mapper.writeValueAsString(map));
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	Frame f = Frame.messageFrame(jsMessage);
    	// Writing on the channel rather than the context starts at the pipeline tail, so every
    	// outbound handler in the pipeline sees the Frame.
    	ctx.channel().writeAndFlush(f); // Frame Write
    	
    }
    
    
    
    // ADDF 요청
    public void doADDF(ChannelHandlerContext ctx, String TopicType, String TopicId) {
    	
    	// 요청 코드를 생성
    	HashMap<String, String> map = new HashMap<String, String>();
    	// ADDF carries neither user nor project; channelRead0 later hands the ADDF reply to
    	// doREQD, which takes its topic from that reply.
    	map.put("Action", "ADDF");
    	map.put("TopicType", TopicType);
    	map.put("TopicId", TopicId);
    	
    	ObjectMapper mapper = new ObjectMapper();
    	
    	// 요청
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
    	ctx.channel().writeAndFlush(f); // Frame Write
    }

    
    // ADUI 요청
    public void doADUI(ChannelHandlerContext ctx, String TopicType, String TopicId) {
    	// 요청 코드 생성
    	HashMap<String, String> map = new HashMap<String, String>();
    	map.put("Action", "ADUI");
    	map.put("UserID", UserID);
    	map.put("ProjectID", ProjectID);
    	// The topic is fixed to NOTI and ALL here, the same pair that channelRead0 passes in.
    	map.put("TopicType", "NOTI");
    	map.put("TopicId", "ALL");
    	ObjectMapper mapper = new ObjectMapper();
    	
    	// 요청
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
    	ctx.channel().writeAndFlush(f); // Frame Write
    	
    }
    
    // UNUI 요청
    public void doUNUI(ChannelHandlerContext ctx, String TopicType, String TopicId) {
    			
    			// 요청 코드 생성
    			HashMap<String, String> map = new HashMap<String, String>();
    			map.put("Action", "UNUI");
    			map.put("UserID",UserID);
    			map.put("ProjectID", ProjectID);
    			map.put("TopicType", TopicType);
    			map.put("TopicId", TopicId);
    			
    			System.out.println("--- doUNUI");
    			System.out.println("\t\tUserID  :" + UserID);
    			System.out.println("\t\tProjectID:" + ProjectID);
    			
    			map.put("UserID", UserID);
    			map.put("ProjectID", ProjectID);	
    			ObjectMapper mapper = new ObjectMapper();
    			
    			// 요청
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
    			ctx.channel().writeAndFlush(f); // Frame Write
    	    		
    }
    
    
    
    
    // REQD 요청
    // UserID, Topic Type, Topic Id, ProjectID 필요
    public void doREQD(ChannelHandlerContext ctx, String UserID, HashMap<String, Object> r, String ProjectID) {

    	HashMap<String, Object> rs = r;
    	// The topic comes from the passed reply map rather than from parameters; channelRead0
    	// passes the ADDF reply, so REQD names whatever TopicType and TopicId that reply carried.
    	String TopicType = (String) rs.get("TopicType");
    	String TopicId = (String) rs.get("TopicId");
    	
    	
    	// 요청 코드 생성
    	HashMap<String, String> map = new HashMap<String, String>();
    	map.put("Action", "REQD");
    	// UserID and ProjectID here are the parameters, which hide the fields; channelRead0 passes
    	// the fields themselves.
    	map.put("UserID", UserID);
    	map.put("TopicType", TopicType);
    	map.put("TopicId", TopicId);
    	map.put("ProjectID", ProjectID);
    	
    	ObjectMapper mapper = new ObjectMapper();
    	
    	// 요청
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
    	ctx.channel().writeAndFlush(f); // Frame Write
    	
    }

    
    // ACKN 요청
    public void doACKN(ChannelHandlerContext ctx, String userid, String messageid) {
    	
    	// 요청 코드 생성
    	HashMap<String, String> map = new HashMap<String, String>();
    	map.put("Action", "ACKN");
    	map.put("UserID", userid);
    	map.put("MessageID", messageid);
    	// The user comes from the caller, while ProjectID always comes from the field;
    	// channelRead0 sends this and then RECT for the same MessageID.
    	map.put("ProjectID", ProjectID);
    	
    	ObjectMapper mapper = new ObjectMapper();
    	
    	// 요청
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
    	ctx.channel().writeAndFlush(f); // Frame Write
    }
    
    
    // RECT 요청
    public void doRECT(ChannelHandlerContext ctx, String userid, String messageid) {
    	
    	// 요청코드 생성
    	HashMap<String, String> map = new HashMap<String, String>();
    	map.put("Action", "RECT");
    	map.put("UserID", userid);
    	map.put("MessageID", messageid);
    	map.put("ProjectID", ProjectID);
    	
    	ObjectMapper mapper = new ObjectMapper();
    	
    	// 요청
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
    	ctx.channel().writeAndFlush(f); // Frame Write
    }

    
    @Override
    public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        Channel ch = ctx.channel();
        // Before the upgrade completes, the message must be the HTTP response. Another type fails
        // the cast, and finishHandshake throws on a failed upgrade; both end in exceptionCaught,
        // which fails the future.
        if (!handshaker.isHandshakeComplete()) {
            handshaker.finishHandshake(ch, (FullHttpResponse) msg);
            // Marks the connection ready for frames; returning skips frame handling, since the
            // upgrade response carries no SockJS data.
            handshakeFuture.setSuccess();
            return;
        }
    
        if (msg instanceof FullHttpResponse) {
            FullHttpResponse response = (FullHttpResponse) msg;
            // After the upgrade, any HTTP response breaks the protocol; throwing routes it to
            // exceptionCaught, which closes the channel.
            throw new IllegalStateException(
                    "Unexpected FullHttpResponse (getStatus=" + response.getStatus() +
                            ", content=" + response.content().toString(CharsetUtil.UTF_8) + ')');
        }

        WebSocketFrame frame = (WebSocketFrame) msg;
        if (frame instanceof TextWebSocketFrame) {
           TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;
           // The open frame is the single character o with nothing to parse, so it only sends
           // AUTH.
           if (textFrame.text().equals("o")) {
        	   doAUTH(ctx);				// AUTH Send로 최초 인증 요청(Auth) 
        	   return;
           }
           
           // Sockjs Message 분리 
           String[] messages = null;
           ByteBuf payload = frame.content();
           // This copies the buffer and advances its reader index. With an empty payload, frameBytes[0]
           // below throws, which closes the channel.
           byte frameBytes[] = new byte[payload.readableBytes()];
           payload.readBytes(frameBytes);
           
           // data holds the payload without its leading type byte, e.g.
           // a["{\"Action\":\"KEEP\"}"] becomes ["{\"Action\":\"KEEP\"}"].
           byte[] data = new byte[frameBytes.length];
           
           // Copies bytes 1 to n-1 into slots 0 to n-2, so the last slot stays zero. For a["x"],
           // which is 6 bytes, data holds ["x"] followed by one zero byte after the closing
           // bracket.
           for (int i =1; i<frameBytes.length; i++) {
        	   data[i-1] = frameBytes[i];
           }
           
           // 'a' 프레임: JSON 배열로 묶인 메시지들
           if (frameBytes[0] == 0x61) {
        	   // Only 0x61 ('a') frames yield messages. Heartbeat, close and any other frame types
        	   // leave messages null and return below. An "a" payload that is not a JSON array of
        	   // strings throws instead.
        	   messages = mapper.readValue(data, String[].class);
           }
           
           if (messages == null) {
        	   return;
           }
           
           // Each message is parsed and dispatched on its own; a parse error in one sends a bad
           // Protocol reply and moves on to the next.
           for (String message : messages) { 	   
        	   // Jackson JSON Parse
        	   HashMap<String, Object> rs = null;
        	   
        	   try {
	        	    ObjectMapper objMapper = new ObjectMapper();
	        	    // Nested JSON arrays become ArrayList and strings become String. Valid JSON
	        	    // that is not an object throws JsonMappingException, which is not caught here
	        	    // and closes the channel.
	        	    rs = (HashMap<String, Object>) objMapper.readValue(message, HashMap.class);
        	   } catch (JsonParseException e) {
        		   
        		   ObjectMapper objMapper = new ObjectMapper();
        		   HashMap<String, String> map = new HashMap<>();
        	       map.put( "Action", "bad Protocol" );
        	       map.put( "Result", "NG" );
        	       
        	       // The body is the map written as JSON, such as {"Result":"NG","Action":"bad
        	       // Protocol"}, with key order unspecified.
        	       SockJsMessage jsMessage = new SockJsMessage(objMapper.writeValueAsString(map));
        	       Frame f = Frame.messageFrame(jsMessage);
  	      
        	       // The pipeline write also starts at the tail, the same path the request methods
        	       // use.
        	       ctx.pipeline().writeAndFlush(f);
        	       continue;
        	   }
			    
			    // A message without Action gives null here, and the first equals below then throws
			    // NullPointerException.
			    String action = (String) rs.get("Action");
			    
			    if (action.equals("AUTH")) {
			    	// The keepalive depends on the AUTH Result inside doKEEP, but ADDF below is
			    	// sent whatever that Result is.
			    	doKEEP(ctx, rs);			    	
			    					    	
			    	// ADDF 먼저 처리
			    	String TopicType = "NOTI";
			    	String TopicId   = "ALL";
			    	
			    	doADDF(ctx, TopicType, TopicId);
			    	   					    	
			    } else if (action.equals("ADDF")) {
			    	
			    	reportADDF(rs);			// Result
			    	// REQD and ADUI are written back to back without waiting for each other's
			    	// replies; their replies come through this loop as they arrive.
			    	doREQD(ctx, UserID, rs, ProjectID);
			    	doADUI(ctx, "NOTI", "ALL");	
			    	
			    } else if (action.equals("DELF")) {
			    	
			    	
			    } else if (action.equals("REQD")) {
			    	
			    	reportREQD(rs);	// Result	    	
		    	
			    } else if (action.equals("RECT")) {
			    	
		    		reportRECT(rs);
		    		
			    } else if (action.equals("ADUI")) {
			    	reportADUI(rs);
			    } else if (action.equals("UNUI")) {
			    	reportUNUI(rs);
			    } else if (action.equals("MSGC")) {
			    	// not implementation
			    } else if (action.equals("RGST")) {
			    	// not implementation
			    } else if (action.equals("UNRG")) {
			    	// not implementation
			    } else if (action.equals("KEEP")) {
			    	System.out.println("KEEP");
			    } else if (action.equals("BYEC")) {
			    	System.out.println("BYEC");
			    	// The server's BYEC ends the session from this side; any later messages in the
			    	// same frame are still looped over.
			    	ctx.channel().close();
			    } else if (action.equals("PUSH")) {
			    	reportPUSH(rs);
			    	
			    } else if (action.equals("RELI")) {
			    					    		
			    	reportRELI(rs);
			    					    	
			    	// ACKN, RECT 응답
			    	String MessageID = (String) rs.get("MessageID"); 
 		    				    	
		    		// The MessageID from the RELI push is acknowledged with ACKN first, then RECT,
		    		// both using the UserID field.
		    		doACKN(ctx, UserID, MessageID);
				    doRECT(ctx, UserID, MessageID);
				    				    	
			    } else {
			    	System.out.println("etc");
			    }
           }
           
           
           
        } else if (frame instanceof PongWebSocketFrame) {
            System.out.println("WebSocket Client received pong");
        } else if (frame instanceof CloseWebSocketFrame) {
            System.out.println("WebSocket Client received closing");
            // Closes the channel on the server's close frame without writing a close frame back.
            ch.close();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        // Fails the handshake future only while it is still pending, so anyone waiting on it sees
        // the cause instead of a success that will never come.
        if (!handshakeFuture.isDone()) {
            handshakeFuture.setFailure(cause);
        }
        // Every exception closes the connection, including those thrown while dispatching a reply.
        ctx.close();
    }
}
