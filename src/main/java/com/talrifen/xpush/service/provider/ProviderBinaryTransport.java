/*
 * Handles each whole provider frame passed up by the decoder: it reads the payload length from
 * bytes 2 to 5, takes the first four payload bytes as an action name and hands the channel to the
 * matching method of the binary protocol service. AUTH, PUSH, RELI and OMNT payloads are first
 * parsed into an XPMessage holding one XPMessageData, built from 4-byte length prefixes each
 * followed by UTF-8 text. The remote address string serves as the session id on parsed messages
 * and as the key passed to ejectServant when the channel closes, so both come from the same
 * channel.
 */
package com.talrifen.xpush.service.provider;

import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.util.DateTimeUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.CharsetUtil;

import java.text.ParseException;

import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import jp.ossc.nimbus.service.publish.ProtocolMismatchException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProviderBinaryTransport extends SimpleChannelInboundHandler<Object> {
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Shared service that receives every parsed action and sends the failure replies; it is set
	 * once in the constructor.
	 */
	SocketPushMessageProviderBinaryProtocolService socketPushMessageProviderBinaryProtocolService;
	
	/**
	 * The cast needs the binary provider service; passing any other protocol service throws
	 * ClassCastException here.
	 */
	public ProviderBinaryTransport(AbstractSocketPushMessageProtocolService publishProtocol) {
		socketPushMessageProviderBinaryProtocolService = (SocketPushMessageProviderBinaryProtocolService)publishProtocol;
	}
	
	/**
	 * Only logs the error; it does not call super, so the exception goes no further down the
	 * pipeline and the channel is not closed here.
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		logger.info("provider("+ctx.channel().remoteAddress().toString()+") "+cause.toString(), cause);
	}

	@Override
	public void channelActive(final ChannelHandlerContext ctx) throws Exception {
		String remoteAddress = ctx.channel().remoteAddress().toString(); 
		
		logger.debug("provider("+remoteAddress+") ChannelActive()");
		
		// Registers a hook for this channel's close, in which the service drops the servant known
		// by the remote address string, the same string used as session id in channelRead0.
		ctx.channel().closeFuture().addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				// Without a channel or remote address the servant key cannot be built, so the
				// listener logs which part was missing and skips the eject.
				if(future == null || future.channel() == null || future.channel().remoteAddress() == null) {
					logger.warn("[provider] ChannelActive OperationComplete NullPointException."); //$NON-NLS-1$
					if(future == null) {
						logger.warn("[provider] ChannelFuture is null."); //$NON-NLS-1$
					} else if(future.channel() == null) {
						logger.warn("[provider] ChannelFuture.channel() is null."); //$NON-NLS-1$
					} else if(future.channel().remoteAddress() == null) {
						logger.warn("[provider] ChannelFuture.channel().remoteAddress() is null."); //$NON-NLS-1$
					}
					
					return;
				}	
				
				socketPushMessageProviderBinaryProtocolService.ejectServant(future.channel().remoteAddress().toString());
				
				// Connection aborted exception
				if(future.cause() != null) {
					logger.warn(future.cause().getMessage()); 
				}
				
				logger.debug("provider("+future.channel().remoteAddress().toString()+") Connection is closed."); 
			}
		});
		
		// Passes the activation on to later handlers in the pipeline.
		super.channelActive(ctx);	
	}
	
	/**
	 * Receives one frame as the decoder produced it, so its bytes start at index 0: 2 header
	 * bytes, 4 length bytes, then the payload. SimpleChannelInboundHandler releases the frame
	 * after this returns, which is why every part kept is copied out first. An exception thrown by
	 * a builder, such as IndexOutOfBoundsException from checkLength, leaves this method and
	 * reaches exceptionCaught.
	 */
	@Override
	public void channelRead0(ChannelHandlerContext ctx, Object msg) {
		Channel channel = ctx.channel();
		String StringAction = null;
		
		ByteBuf channelBuffer = (ByteBuf) msg;
		
        // Absolute indices 2 to 5 hold the payload length the decoder already range-checked; copy
        // leaves the frame's reader index alone and is released at once.
        ByteBuf channelBuffer_DataSize = channelBuffer.copy(2, 4);
        int int_size = channelBuffer_DataSize.readInt();
        channelBuffer_DataSize.release();
		
		XPMessage xpMessage = null;

        //SKIP 4byte(Size)
		int offset = 4;

		// Payloads of 0 or 1 byte are taken as keep-alive; anything larger must begin with the
		// 4-byte action name.
		if(int_size > 1) {
			byte[] byteData = new byte[int_size];
			ByteBuf byteBufData = channelBuffer.copy(6, int_size);
			byteBufData.readBytes(byteData);
			byteBufData.release();

	        //4byte = action name
			int index = 0;
			byte[] byteAction = new byte[4]; 
			System.arraycopy(byteData, index, byteAction, 0, 4); 
			index = index + 4;

			// For AUTH the debug log below leaves out the payload, which carries the id and
			// password.
			String action = new String(byteAction, CharsetUtil.UTF_8); 

			String sessionID = channel.remoteAddress().toString();

			//protocol Log
			logger.debug("Provider("+sessionID+"), Action="+action+(action.equals("AUTH") ? "" : ", String=["+new String(byteData, CharsetUtil.UTF_8)+"], Hex=["+byteArrayToHex(byteData)+"]"));	

			//Make XpushMessage
			XPMessage xmessage = null;
			//Doaction
			
			if(action.equals("AUTH")) {
				// Each AUTH frame adds another close listener that logs at info, alongside the one
				// registered in channelActive.
				ctx.channel().closeFuture().addListener(new ChannelFutureListener() {
					@Override
					public void operationComplete(ChannelFuture future) throws Exception {
						logger.info("provider("+future.channel().remoteAddress().toString()+") Connection is closed."); //$NON-NLS-1$
					}
				});
				
				xmessage = makeXPMessageAUTH(byteData);

	           //인증로직처리
	           try {
				   // Auth exceptions are only printed; the channel stays open and nothing is sent
				   // from here.
				   socketPushMessageProviderBinaryProtocolService.doAuthActionBinary(xmessage, channel);
			  	} catch (ProtocolMismatchException e) {
				   e.printStackTrace();
			   	} catch (AnalyzeProcessException e) {
				   e.printStackTrace();
				}
	        
			}else if(action.equals("PUSH")) {
	
		        //Make XpushMessage
				xmessage = makeXPMessagePUSH(byteData, sessionID);	
				socketPushMessageProviderBinaryProtocolService.doReceivePushMessageBinary(xmessage, channel, channel.remoteAddress().toString());
				
			}else if(action.equals("RELI")) {
	        	//Make XpushMessage
				xmessage = makeXPMessageRELI_OMNT(byteData, sessionID);
				XPMessageData xpMessageData = xmessage.getDatas().get(0);
				
				// RELI and OMNT frames share one layout and parser and differ only in the service
				// method that receives them.
				socketPushMessageProviderBinaryProtocolService.doReceiveReliMessageBinary(xmessage, channel, channel.remoteAddress().toString());
				
			}else if(action.equals("OMNT")) {
	        	//Make XpushMessage
				xmessage = makeXPMessageRELI_OMNT(byteData, sessionID);
				
				socketPushMessageProviderBinaryProtocolService.doReceiveOmntMessageBinary(xmessage, channel, channel.remoteAddress().toString());
				
			}else if(action.equals("BYEC")) {
	        	// BYEC carries no further fields, so the payload past the action is not parsed.
	        	socketPushMessageProviderBinaryProtocolService.doByeActionBinary(channel);
	    		return;
				
			}else if(action.equals("KEEP")) {
				try {
					socketPushMessageProviderBinaryProtocolService.doKeepAliveActionBinary(channel);
	           } catch (AnalyzeProcessException e) {
	        	   e.printStackTrace();
	           }

			}else {
	 			//action 지정되지 않음
				socketPushMessageProviderBinaryProtocolService.sendHeaderFail(channel, Constants.RESPONSE_NO_ENTRY_STRING);
			}
		}else {
			// Size Null-Keep Alive
			try {
				socketPushMessageProviderBinaryProtocolService.doKeepAliveActionBinary(channel);
			} catch (AnalyzeProcessException e) {
				e.printStackTrace();
			}
		}
	}
		
	/**
	 * Formats bytes as lowercase two-digit hex pairs separated by single spaces, for debug
	 * logging; a null or empty array gives null rather than an empty string.
	 */
	public static String byteArrayToHex( byte[] ba )
	{
		  if ( ba == null || ba.length == 0 ) 
		  {
		    return null;
		  }
		  
		  StringBuffer sb = new StringBuffer( ba.length * 2 );
		  
		  for ( int x = 0; x < ba.length; x++ ) 
		  {
		    if ( x != 0)
		    {
		      sb.append( " " );
		    }

		    // Masking with 0xff stops sign extension, and the leading 0 pads one-digit values:
		    // byte 10 gives "a", then "0a", kept as "0a"; byte -1 gives "ff", then "0ff", and the
		    // last two characters keep "ff".
		    String hexNumber = "0" + Integer.toHexString( 0xff & ba[x] );
		  
		    sb.append( hexNumber.substring( hexNumber.length() - 2 ) );
		  }

		  return sb.toString();
	}
	
	/**
	 * Guards each variable-length copy: returns size when it lies between 0 and the bytes left
	 * after index, otherwise throws IndexOutOfBoundsException. Example: a 20-byte payload with
	 * index 8 leaves 12 bytes, so 12 passes and 13 throws.
	 */
	private static int checkLength(int size, byte[] byteMessage, int index) {
		if (size < 0 || size > byteMessage.length - index) {
			throw new IndexOutOfBoundsException("length " + size + " at offset " + index + " exceeds message size " + byteMessage.length);
		}
		return size;
	}
	
	/**
	 * Parses an AUTH payload laid out as action(4), id length(4), id, password length(4),
	 * password, with lengths decoded by ProviderUtil.byteToInt. Example: if the two lengths decode
	 * to 3 and 2, the id spans bytes 8 to 10, the password length sits at 11 to 14 and the
	 * password at 15 to 16, so 17 bytes are read. The id and password become the first and second
	 * fields.
	 */
	public XPMessage makeXPMessageAUTH(byte[] byteMessage) {
		int index = 0;

        byte[] byteAction = new byte[4]; 
        System.arraycopy(byteMessage, index, byteAction, 0, 4); 
        index = index + 4;
        
        String action = new String(byteAction, CharsetUtil.UTF_8); 
        
        //4byte = id 길이
        byte[] byteSize = new byte[4]; 
        // System.arraycopy throws IndexOutOfBoundsException when fewer than four bytes remain, so
        // a truncated prefix fails here before checkLength runs.
        System.arraycopy(byteMessage, index, byteSize, 0, 4); 
        index = index + 4;
        
        int idSize = checkLength(ProviderUtil.byteToInt(byteSize), byteMessage, index);
        //ID
        byte[] byteID = new byte[idSize]; 
        System.arraycopy(byteMessage, index, byteID, 0, idSize); 
        index = index + idSize;
        
      //4byte = password 길이
        byteSize = new byte[4]; 
        System.arraycopy(byteMessage, index, byteSize, 0, 4); 
        index = index + 4;
        
        int passwordSize = checkLength(ProviderUtil.byteToInt(byteSize), byteMessage, index);
        //PASSWORD
        byte[] bytePassword = new byte[passwordSize]; 
        System.arraycopy(byteMessage, index, bytePassword, 0, passwordSize); 
        index = index + passwordSize;
	
        String id = new String(byteID, CharsetUtil.UTF_8); 
        String pw = new String(bytePassword, CharsetUtil.UTF_8); 

		//Make XpushMessage
		boolean useProject = true;
		// Only AUTH messages get the project and response flags set; the PUSH and RELI/OMNT
		// builders leave them untouched.
		boolean useResponse = true; 
	
		//put Message
		XPMessageData data = new XPMessageData();
		data.setAction(action);
		data.addField(id);
		data.addField(pw);
	
		XPMessage xMessage  = new XPMessage();
		xMessage.addData(data);
		xMessage.setUseProject(useProject);
		xMessage.setUseResponse(useResponse);
		xMessage.setRecvTimeMilisec(System.currentTimeMillis());
					
		return xMessage;
	}

	/**
	 * Parses a PUSH payload: action(4), then length-prefixed project id, topic type and topic id,
	 * then a 4-byte message count followed by that many length-prefixed messages. Each message
	 * becomes one field in arrival order, and the connection's session id is set on the data.
	 */
	public XPMessage makeXPMessagePUSH(byte[] byteMessage, String sessionID) {
		XPMessageData data = new XPMessageData();
		
		data.setSessionId(sessionID);
		
		int index = 0;

        byte[] byteAction = new byte[4]; 
        System.arraycopy(byteMessage, index, byteAction, 0, 4); 
        index = index + 4;
        
        String action = new String(byteAction, CharsetUtil.UTF_8); 
        data.setAction(action);
		
        //4byte = projectId 길이
        byte[] byteprojectIDLen = new byte[4]; 
        System.arraycopy(byteMessage, index, byteprojectIDLen, 0, 4); 
        index = index + 4;
        
        int projectIDSize = checkLength(ProviderUtil.byteToInt(byteprojectIDLen), byteMessage, index);
        //projectId
        byte[] byteProjectID = new byte[projectIDSize]; 
        System.arraycopy(byteMessage, index, byteProjectID, 0, projectIDSize); 
        index = index + projectIDSize;
        
        String projectID = new String(byteProjectID, CharsetUtil.UTF_8);
        data.setProjectID(projectID);
        
        //4byte = topicType 길이
        byte[] byteTopicTypeLen = new byte[4]; 
        System.arraycopy(byteMessage, index, byteTopicTypeLen, 0, 4); 
        index = index + 4;
        
        int topicTypeSize = checkLength(ProviderUtil.byteToInt(byteTopicTypeLen), byteMessage, index);
        //topicType
        byte[] byteTopicType = new byte[topicTypeSize]; 
        System.arraycopy(byteMessage, index, byteTopicType, 0, topicTypeSize); 
        index = index + topicTypeSize;
        
        String topicType = new String(byteTopicType, CharsetUtil.UTF_8);
        data.setTopicType(topicType); 
        
        //4byte = topicId 길이
        byte[] byteTopicIDLen = new byte[4]; 
        System.arraycopy(byteMessage, index, byteTopicIDLen, 0, 4); 
        index = index + 4;
        
        int topicIDSize = checkLength(ProviderUtil.byteToInt(byteTopicIDLen), byteMessage, index);
        //topic
        byte[] byteTopicID = new byte[topicIDSize]; 
        System.arraycopy(byteMessage, index, byteTopicID, 0, topicIDSize); 
        index = index + topicIDSize;
        
        String topicID = new String(byteTopicID, CharsetUtil.UTF_8);
        data.setTopicId(topicID);
		
        byte[] byteMessageCount = new byte[4]; 
        System.arraycopy(byteMessage, index, byteMessageCount, 0, 4); 
        index = index + 4;

        // The count itself is not passed to checkLength; a count of zero or less adds no fields,
        // and each entry's length is checked before its copy.
        int messageCount = ProviderUtil.byteToInt(byteMessageCount);
        
        for(int i=0; i<messageCount; i++) {
	        //4byte = message 길이
	        byte[] byteMessageLen = new byte[4]; 
	        System.arraycopy(byteMessage, index, byteMessageLen, 0, 4); 
	        index = index + 4;
	        
	        int messageLen = checkLength(ProviderUtil.byteToInt(byteMessageLen), byteMessage, index);
	        //message
	        byte[] byteMessageData = new byte[messageLen]; 
	        System.arraycopy(byteMessage, index, byteMessageData, 0, messageLen); 
	        index = index + messageLen;
	        
	        String messageData = new String(byteMessageData, CharsetUtil.UTF_8); 
	        data.addField(messageData);
        }
        data.compile();
        
        XPMessage xMessage = null;

		//put Message
		
		xMessage  = new XPMessage();
		xMessage.addData(data);
		xMessage.setRecvTimeMilisec(System.currentTimeMillis());

		return xMessage;
  	}

	/**
	 * Parses RELI and OMNT payloads: action(4), then length-prefixed message id, project id, topic
	 * type and topic id, a 4-byte message count with that many length-prefixed messages, then
	 * length-prefixed expiration text and emergency flag text. Bytes after the emergency flag are
	 * not read.
	 */
	public XPMessage makeXPMessageRELI_OMNT(byte[] byteMessage, String sessionID) {
		XPMessageData data = new XPMessageData();
		
		data.setSessionId(sessionID);
		
		int index = 0;

    	//4byte = action
        byte[] byteAction = new byte[4]; 
        System.arraycopy(byteMessage, index, byteAction, 0, 4); 
        index = index + 4;
        
        String action = new String(byteAction, CharsetUtil.UTF_8); 
        data.setAction(action);
		
        //4byte = messageId 길이
        byte[] byteMessageIDLen = new byte[4]; 
        System.arraycopy(byteMessage, index, byteMessageIDLen, 0, 4); 
        index = index + 4;
        
        int messageIDSize = checkLength(ProviderUtil.byteToInt(byteMessageIDLen), byteMessage, index);
        
        //ID
        byte[] byteMessageID = new byte[messageIDSize]; 
        System.arraycopy(byteMessage, index, byteMessageID, 0, messageIDSize); 
        index = index + messageIDSize;
        
        String messageID = new String(byteMessageID, CharsetUtil.UTF_8); 
        data.setMessageId(messageID);
        
        //4byte = projectId 길이
        byte[] byteprojectIDLen = new byte[4]; 
        System.arraycopy(byteMessage, index, byteprojectIDLen, 0, 4); 
        index = index + 4;
        
        int projectIDSize = checkLength(ProviderUtil.byteToInt(byteprojectIDLen), byteMessage, index);
        //projectId
        byte[] byteProjectID = new byte[projectIDSize]; 
        System.arraycopy(byteMessage, index, byteProjectID, 0, projectIDSize); 
        index = index + projectIDSize;
        
        String projectID = new String(byteProjectID, CharsetUtil.UTF_8);
        data.setProjectID(projectID);
        
        //4byte = topicType 길이
        byte[] byteTopicTypeLen = new byte[4]; 
        System.arraycopy(byteMessage, index, byteTopicTypeLen, 0, 4); 
        index = index + 4;
        
        int topicTypeSize = checkLength(ProviderUtil.byteToInt(byteTopicTypeLen), byteMessage, index);
        //topicType
        byte[] byteTopicType = new byte[topicTypeSize]; 
        System.arraycopy(byteMessage, index, byteTopicType, 0, topicTypeSize); 
        index = index + topicTypeSize;
        
        String topicType = new String(byteTopicType, CharsetUtil.UTF_8);
        data.setTopicType(topicType); 
        
        //4byte = topicId 길이
        byte[] byteTopicIDLen = new byte[4]; 
        System.arraycopy(byteMessage, index, byteTopicIDLen, 0, 4); 
        index = index + 4;
        
        int topicIDSize = checkLength(ProviderUtil.byteToInt(byteTopicIDLen), byteMessage, index);
        //topic
        byte[] byteTopicID = new byte[topicIDSize]; 
        System.arraycopy(byteMessage, index, byteTopicID, 0, topicIDSize); 
        index = index + topicIDSize;
        
        String topicID = new String(byteTopicID, CharsetUtil.UTF_8);
        data.setTopicId(topicID);
		
        byte[] byteMessageCount = new byte[4]; 
        System.arraycopy(byteMessage, index, byteMessageCount, 0, 4); 
        index = index + 4;

        int messageCount = ProviderUtil.byteToInt(byteMessageCount);
        
        for(int i=0; i<messageCount; i++) {
	        //4byte = message 길이
	        byte[] byteMessageLen = new byte[4]; 
	        System.arraycopy(byteMessage, index, byteMessageLen, 0, 4); 
	        index = index + 4;
	        
	        int messageLen = checkLength(ProviderUtil.byteToInt(byteMessageLen), byteMessage, index);
	        //message
	        byte[] byteMessageData = new byte[messageLen]; 
	        System.arraycopy(byteMessage, index, byteMessageData, 0, messageLen); 
	        index = index + messageLen;
	        
	        String messageData = new String(byteMessageData, CharsetUtil.UTF_8); 
	        
	        data.addField(messageData);
        }      

        //4byte = expirationDate 길이
        byte[] byteExpirationLen = new byte[4]; 
        System.arraycopy(byteMessage, index, byteExpirationLen, 0, 4); 
        index = index + 4;
        
        int expirationLenSize = checkLength(ProviderUtil.byteToInt(byteExpirationLen), byteMessage, index);
        //expirationDate
        byte[] byteExpiration = new byte[expirationLenSize]; 
        System.arraycopy(byteMessage, index, byteExpiration, 0, expirationLenSize); 
        index = index + expirationLenSize;
        
        String expiration = new String(byteExpiration, CharsetUtil.UTF_8); 
        
        // Stays -1 when the expiration text is empty or DateTimeUtil.parseLong rejects it; a parse
        // failure is logged and parsing goes on.
        long expirationDate = -1;

        // Expiration date check
   		if(expiration.length() > 0) {
			try {
				expirationDate = DateTimeUtil.parseLong(expiration);
			} catch (ParseException e) {
				logger.warn("provider("+sessionID+") : ParseException error : " + e.getMessage());
				e.printStackTrace();
			}
   		}

		//4byte = 긴급메시지 길이
        byte[] byteEmergencyLen = new byte[4]; 
        System.arraycopy(byteMessage, index, byteEmergencyLen, 0, 4); 
        index = index + 4;
        
        int EmergencySize = checkLength(ProviderUtil.byteToInt(byteEmergencyLen), byteMessage, index);
        
        data.setExpirationDate(expirationDate);
        
        //긴급메시지
        byte[] byteEmergency = new byte[EmergencySize]; 
        System.arraycopy(byteMessage, index, byteEmergency, 0, EmergencySize); 
        index = index + EmergencySize;
        
        String stringEmergency = new String(byteEmergency, CharsetUtil.UTF_8); 
        
        // Only the exact text "1" marks an emergency; an empty value or any other text, including
        // "true", gives false.
        if(stringEmergency.equals("1")) {
        	data.setIsEmergencyMessage(true);
        }else {
        	data.setIsEmergencyMessage(false);
        }

		data.compile();
		XPMessage xMessage  = new XPMessage();
		xMessage.addData(data);
		// The receive time is taken when the message is built, after parsing, as in the other
		// builders.
		xMessage.setRecvTimeMilisec(System.currentTimeMillis());

		return xMessage;
  	}
}
