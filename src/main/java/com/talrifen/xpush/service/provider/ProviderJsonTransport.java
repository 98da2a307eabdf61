/*
 * Handles the inbound buffers of one provider connection on a Netty channel. Each buffer holds a
 * 4-byte big-endian body length at offset 2 and a JSON body from offset 6. The JSON "Action" field
 * picks which call on the JSON protocol service gets an XPMessage built from the parsed map. A
 * length of 1 or less goes to the keep-alive call instead. channelActive adds a close listener
 * that ejects the servant by the channel's remote-address string, the same string used as the
 * session ID for PUSH, RELI and OMNT. The make methods fill XPMessageData items and call compile()
 * on each only after all their setters and fields.
 */
package com.talrifen.xpush.service.provider;

import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageData;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import jp.ossc.nimbus.service.publish.ProtocolMismatchException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProviderJsonTransport extends SimpleChannelInboundHandler<Object> {
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Set once in the constructor, whose cast throws ClassCastException for any other protocol
	 * service subtype; ProviderServerInitializer builds this handler only after an instanceof
	 * check on the JSON service.
	 */
	SocketPushMessageProviderJsonProtocolService socketPushMessageProviderJsonProtocolService;
	
	public ProviderJsonTransport( AbstractSocketPushMessageProtocolService publishProtocol){
		socketPushMessageProviderJsonProtocolService = ((SocketPushMessageProviderJsonProtocolService)publishProtocol); 
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// Only logs: the channel is not closed and the exception goes no further down the
		// pipeline.
		logger.info("provider("+ctx.channel().remoteAddress().toString()+") "+cause.toString());
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		String remoteAddress = ctx.channel().remoteAddress().toString();
		logger.debug("provider("+remoteAddress+") "+"ChannelActive()");

		// Runs when the channel closes for any reason, so ejectServant gets this remote-address
		// string on every close, whether or not the provider sent BYEC.
		ctx.channel().closeFuture().addListener(new ChannelFutureListener(){
			public void operationComplete(ChannelFuture future) throws Exception  {
				// Ejection needs the future, its channel and the remote address all non-null;
				// otherwise the else branch only logs which one was missing and nothing is
				// ejected.
				if( future != null && future.channel() != null && future.channel().remoteAddress() != null ){
					socketPushMessageProviderJsonProtocolService.ejectServant(future.channel().remoteAddress().toString());
					if( future.cause() != null )
						logger.warn(future.cause().getMessage());
					logger.debug("provider("+future.channel().remoteAddress().toString()+") "+"Connection is closed.");
				}else{
					logger.warn("[provider] ChannelActive OperationComplete NullPointException.");
					if( future == null ){
						logger.warn("[provider] ChannelFuture is null.");
					}else{
						if( future.channel() == null ){
							logger.warn("[provider] ChannelFuture.channel() is null.");
						}else{
							if( future.channel().remoteAddress() == null ){
								logger.warn("[provider] ChannelFuture.channel().remoteAddress() is null.");								
							}
						}
					}
				}
			}
		});
		super.channelActive(ctx);
	}



	@SuppressWarnings("unused")
	public void channelRead0(ChannelHandlerContext ctx, Object msg) {
		
          Channel channel = ctx.channel();
          String StringAction = null;
          
          // SimpleChannelInboundHandler releases msg by default after channelRead0 returns, so
          // this method releases only the copies it makes.
          ByteBuf channelBuffer = (ByteBuf)msg;
          
          // copy gives a separate buffer with its own indexes, so reading the length leaves msg's
          // reader index alone; the copy must be released right after.
          ByteBuf channelBuffer_DataSize = channelBuffer.copy(2, 4);
          int int_size = channelBuffer_DataSize.readInt();
          channelBuffer_DataSize.release();
        
          XPMessage xpMessage = null;
           
          int offset      = 4;
          byte[] byteData    = null;
          
          // A length of 0 or 1, or a negative one from a length word with its top bit set, counts
          // as a keep-alive and takes the else branch.
          if (int_size > 1){  
           	// The body must fit after the 6 header bytes: with writerIndex 16, lengths up to 10
           	// pass, while 11 is dropped with a warning and no reply.
           	if (int_size > channelBuffer.writerIndex() - 6) {
           		logger.warn("Provider("+channel.remoteAddress()+") data size " + int_size + " exceeds received length " + channelBuffer.writerIndex() + ".");
           		return;
           	}
           	byteData   = new byte[int_size];
           	ByteBuf byteBufData = channelBuffer.copy(6, int_size);
           	byteBufData.readBytes(byteData);
           	byteBufData.release();
           	// Decoded with the platform default charset, as none is given.
           	String jsonData = new String( byteData );
           	
           	HashMap<String, Object> rs = null;
			// Any parse or mapping failure is printed and leaves rs null, as does a body of JSON
			// null, so both get the same fail reply as an unknown action.
			try {
				rs = new ObjectMapper().readValue(jsonData, HashMap.class);				
			} catch (JsonParseException e1) {
				e1.printStackTrace();
			} catch (JsonMappingException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (rs == null) {
				socketPushMessageProviderJsonProtocolService.sendHeaderFail(channel, Constants.RESPONSE_NO_ENTRY_STRING);
				return;
			}
           	

           	// A non-string Action throws ClassCastException, which reaches exceptionCaught and is
           	// only logged; a missing Action is null and gets the fail reply.
           	String action = (String)rs.get("Action");
          	// channelActive's close listener ejects by this same remote-address string.
          	String sessionID = channel.remoteAddress().toString();
          	// AUTH bodies stay out of the debug log, so the ID and PW that makeXPMessageAUTH reads
          	// are never printed; other actions log the text and its hex.
          	logger.debug("Provider("+sessionID+")"+", Action="+action+("AUTH".equals(action) ? "" : ", String=[" + jsonData + "], Hex=[" + ProviderJsonTransport.byteArrayToHex(byteData) + "]"));
          
          	
          	XPMessage xmessage = null; 
           	

            if( "AUTH".equals(action) ){
              	// Added on every AUTH frame, so a provider that authenticates twice gets two close
              	// log lines; this listener only logs and ejects nothing.
              	ctx.channel().closeFuture().addListener(new ChannelFutureListener(){
           			public void operationComplete(ChannelFuture future) throws Exception  {
           				logger.info("provider("+future.channel().remoteAddress().toString()+") "+"Connection is closed.");
           			}
           		});
              	
           		xmessage = makeXPMessageAUTH(rs);
           		// Protocol and analysis failures from the auth call are only printed; nothing here
           		// replies to the provider.
           		try {
						socketPushMessageProviderJsonProtocolService.doAuthActionJson(xmessage, channel);
					} catch (ProtocolMismatchException e) {
						e.printStackTrace();
					} catch (AnalyzeProcessException e) {
						e.printStackTrace();
					}           	        		
           	}
           	else if( "PUSH".equals(action) ){
           		 // Missing or malformed keys make the builders throw; the exception reaches
           		 // exceptionCaught, which only logs it.
           		 xmessage = makeXPMessagePUSH(rs, sessionID);
           		
           		 socketPushMessageProviderJsonProtocolService.doReceivePushMessageJson( xmessage, channel, channel.remoteAddress().toString() );
           	}
           	else if( "RELI".equals(action) ){
           		 xmessage = makeXPMessageRELI_OMNT(rs, sessionID);
           		 
           		 socketPushMessageProviderJsonProtocolService.doReceiveReliMessageJson( xmessage, channel, channel.remoteAddress().toString() );            	        		
           	}
           	else if( "OMNT".equals(action) ){
           		xmessage = makeXPMessageRELI_OMNT(rs, sessionID);           		
           		socketPushMessageProviderJsonProtocolService.doReceiveOmntMessageJson( xmessage, channel, channel.remoteAddress().toString() );            	        		
           	}
           	else if( "BYEC".equals(action) ){
           		 // BYEC builds no message; the service gets only the channel.
           		 socketPushMessageProviderJsonProtocolService.doByeActionJson( channel );
           	 }else{         	        		
       			socketPushMessageProviderJsonProtocolService.sendHeaderFail(channel, Constants.RESPONSE_NO_ENTRY_STRING);
           	 }
           	
           } else {
        	   
        	   try {
				// Keep-alive frames carry no JSON; only the channel is passed on.
				socketPushMessageProviderJsonProtocolService.doKeepAliveActionJson(channel);
			} catch (AnalyzeProcessException e) {
				e.printStackTrace();
			}
           }
       }
	  
	  /**
	   * Formats each byte as two lowercase hex digits, with single spaces between them; null or
	   * empty input returns null, not an empty string.
	   */
	  public static String byteArrayToHex(byte[] ba) {
		    if (ba == null || ba.length == 0) {
		        return null;
		    }
		     
		    StringBuffer sb = new StringBuffer(ba.length * 2);
		    String hexNumber;
		    for (int x = 0; x < ba.length; x++) {
		    	
		    	if( x != 0 )
		    		sb.append(" ");
		    	
		        // Masking with 0xff stops sign extension, and the leading 0 pads one-digit values:
		        // 0x0A gives "0a", and -1 gives "0ff", cut to its last two chars "ff". So {0x0A,
		        // -1} becomes "0a ff".
		        hexNumber = "0" + Integer.toHexString(0xff & ba[x]);
		        sb.append(hexNumber.substring(hexNumber.length() - 2));
		    }
		    return sb.toString();
		}
	
	 /**
	  * Builds a single-item message with fields ID then PW, in that order; UseProject is unboxed,
	  * so a missing value throws NullPointerException before the auth call's try block.
	  */
	 public XPMessage makeXPMessageAUTH(HashMap<String, Object> rs){
		 
         String action = (String)rs.get("Action");
         String id = (String)rs.get("ID");
         String pw = (String)rs.get("PW");
         boolean useProject = (Boolean) rs.get("UseProject");         
         
         XPMessageData data = new XPMessageData();
    	 data.setAction(action);
    	 data.addField(id);
    	 data.addField(pw);
         
    	 XPMessage xMessage = new XPMessage();
       	 xMessage.addData(data);
       	 xMessage.setUseProject(useProject);
       	 xMessage.setRecvTimeMilisec(System.currentTimeMillis());         	 
       	 
       	 return xMessage;
	}
	
	/**
	 * Builds one XPMessageData per entry in "Topics", each holding every "Message" string as a
	 * field, with the topic's "type" and "id". "Topics" must have at least one entry because the
	 * first entry is always read. compile() is called on each item after all setters and fields,
	 * as the publisher sends the compiled form.
	 */
	public XPMessage makeXPMessagePUSH(HashMap<String, Object> rs, String sessionID){
		String action = (String)rs.get("Action");
		// Message and Topics must be JSON arrays; a missing key leaves null and the size() calls
		// throw NullPointerException.
		List message = (List)rs.get("Message");
		List topics = (List)rs.get("Topics");		
		String projectID = (String)rs.get("ProjectID");
		
		boolean isMultiTopic = false;
		// One topic takes the else branch and two or more take the loop; both give the same item
		// content and differ only in setDatas with a list versus addData.
		if( topics.size() > 1 ){
			isMultiTopic = true;
		}

		XPMessage xMessage = null;

		if( isMultiTopic ){
			// 멀티 TOPIC
			List<XPMessageData> xpMsgDataList = new ArrayList<XPMessageData>();

			for(int i=0; i<topics.size(); i++){
				XPMessageData data = new XPMessageData();
		        
		        data.setAction(action);
		        data.setSessionId(sessionID);
		        data.setProjectID(projectID);
		        
		        // Every item gets all Message strings, so three topics and two messages make six
		        // addField calls.
		        for(int j=0; j<message.size(); j++){
		        	data.addField((String)message.get(j));		        	
		        }
		        
		        HashMap<String, String> map = null;
		        // Each topic entry must be a JSON object; its "type" and "id" values are passed on
		        // as the topic type and ID.
		        map = (HashMap<String, String>) topics.get(i);

		        data.setTopicType(map.get("type"));
		        data.setTopicId(map.get("id"));
		        
		        data.compile();
		        
		        xpMsgDataList.add(data);
			}

			xMessage = new XPMessage();
			xMessage.setDatas(xpMsgDataList);

			xMessage.setRecvTimeMilisec(System.currentTimeMillis());
		}else{
			XPMessageData data = new XPMessageData();
	        
	        data.setAction(action);
	        data.setSessionId(sessionID);
	        data.setProjectID(projectID);
	        
	        for(int i=0; i<message.size(); i++){
	        	data.addField((String)message.get(i));		        	
	        }
	        
	        HashMap<String, String> map = null;
	        map = (HashMap<String, String>) topics.get(0);

	        data.setTopicType(map.get("type"));
	        data.setTopicId(map.get("id"));
	        
	        data.compile();
	        
	        xMessage = new XPMessage();
	        xMessage.addData(data);
	        
	        xMessage.setRecvTimeMilisec(System.currentTimeMillis());
		}
        
		return xMessage;
	}
	
	/**
	 * Same shape as makeXPMessagePUSH, plus Emergency and ExpirationDate flags.
	 */
	public XPMessage makeXPMessageRELI_OMNT(HashMap<String, Object> rs, String sessionID){
		String action = (String)rs.get("Action");
		List message = (List)rs.get("Message");
		List topics = (List)rs.get("Topics");		
		String projectID = (String)rs.get("ProjectID");
		// Emergency is unboxed with no fallback, so a missing value throws, unlike ExpirationDate.
		boolean emergency = (Boolean)rs.get("Emergency");

		long expirationDate = -1;
		
		// An ExpirationDate that is absent (unboxing null throws NullPointerException) or not a
		// Long is stored as -1.
		try{
			expirationDate = (Long)rs.get("ExpirationDate");
		}catch(ClassCastException e){
			expirationDate = -1;
		}catch(NullPointerException e){
			expirationDate = -1;
		}
		
		boolean isMultiTopic = false;
		if( topics.size() > 1 ){
			isMultiTopic = true;
		}

		XPMessage xMessage = null;

		if( isMultiTopic ){
			// 멀티 TOPIC
			List<XPMessageData> xpMsgDataList = new ArrayList<XPMessageData>();

			for(int i=0; i<topics.size(); i++){
				XPMessageData data = new XPMessageData();
		        
		        data.setAction(action);
		        data.setSessionId(sessionID);
		        data.setProjectID(projectID);
		        // Both flags are copied onto every item, so each topic carries the same emergency
		        // and expiration values.
		        data.setIsEmergencyMessage(emergency);
		        
		        data.setExpirationDate(expirationDate);
		        
		        for( int j=0; j<message.size(); j++ ){
		        	data.addField((String)message.get(j));		        	
		        }
		        
		        HashMap<String, String> map = null;
		        map = (HashMap<String, String>) topics.get(i);

		        data.setTopicType(map.get("type"));
		        data.setTopicId(map.get("id"));
		        
		        data.compile();
		        
		        xpMsgDataList.add(data);
			}

			xMessage = new XPMessage();
			xMessage.setDatas(xpMsgDataList);

			xMessage.setRecvTimeMilisec(System.currentTimeMillis());
		}else{
			XPMessageData data = new XPMessageData();
	        
	        data.setAction(action);
	        data.setSessionId(sessionID);
	        data.setProjectID(projectID);
	        data.setIsEmergencyMessage(emergency);
	        
	        data.setExpirationDate(expirationDate);
	        
	        for( int i=0; i<message.size(); i++ ){
	        	data.addField((String)message.get(i));		        	
	        }
	        
	        HashMap<String, String> map = null;
	        map = (HashMap<String, String>) topics.get(0);

	        data.setTopicType(map.get("type"));
	        data.setTopicId(map.get("id"));
	        
	        data.compile();
	        
	        xMessage = new XPMessage();
	        xMessage.addData(data);
	        
	        xMessage.setRecvTimeMilisec(System.currentTimeMillis());	
		}		
        
		return xMessage;
	}	
}
