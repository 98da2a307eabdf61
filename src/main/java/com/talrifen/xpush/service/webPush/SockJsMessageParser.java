/*
 * Turns one SockJS text payload from a web push client into an XPMessage that carries an action
 * code and XPMessageData, or into null. parse and parseWithProjectID look at the first byte to
 * choose a shape: a JSON array of strings, a single JSON string, or a bare JSON object. Each shape
 * ends in a map of request keys, and its "Action" value picks one of the makeXPMessage builders.
 * The WithProjectID builders also copy "ProjectID" into the data. A bare object that fails to
 * parse gets a reply on the connection's channel with Action "bad Protocol" and Result "NG", and
 * the call returns null.
 */
package com.talrifen.xpush.service.webPush;

import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.sockjs.message.Frame;
import com.talrifen.xpush.sockjs.message.SockJsMessage;
import com.talrifen.xpush.sockjs.session.SockJsConnection;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The class has no fields. Each call makes its own ObjectMapper instances, so no state carries
 * over from one call to the next.
 */
public class SockJsMessageParser {
	/**
	 * Returns the built message, or null for an empty string, an unknown or missing Action, an
	 * empty array, or a parse failure that was answered on the channel. Any other first byte
	 * throws IOException. For the array and string shapes, JSON errors other than the ones caught
	 * below propagate to the caller as IOException.
	 */
	public XPMessage parse(SockJsConnection connection, String msg) throws IOException{
		ByteBuf payload = Unpooled.copiedBuffer(msg.getBytes("UTF-8"));
		// The length check must stay ahead of the getByte(0) calls below, which would throw
		// IndexOutOfBoundsException on the zero-length buffer of an empty message.
		if(msg.length() <= 0){
			return null;
		}
		ObjectMapper mapper = new ObjectMapper();
		Channel channel = connection.getChannel();
		ByteBufInputStream cbis = new ByteBufInputStream(payload);
		
		String[] messages = null;
		// The shape is chosen from the first raw byte alone. Input with leading whitespace, such
		// as " {...}", matches none of the three cases and lands in the IOException branch.
		if(payload.getByte(0) == '['){
			// Each array element is itself JSON text. For example, ["{\"Action\":\"KEEP\"}"]
			// yields one element that the loop below parses a second time.
			messages = mapper.readValue(cbis, String[].class);
		} else if(payload.getByte(0) == '"'){
			messages = new String[1];
			// A quoted payload such as "\"{\\\"Action\\\":\\\"BYEC\\\"}\"" is unwrapped to the
			// inner object text, and the loop below handles it like a one-element array.
			messages[0] = mapper.readValue(cbis, String.class);
		} else if(payload.getByte(0) == '{'){
			HashMap<String, Object> rs = null;
			try {
				// The object is read from the msg string rather than from the stream, so cbis is
				// never consumed on this path. It is closed in the finally block anyway.
				rs = new ObjectMapper().readValue(msg, HashMap.class);
			} catch(JsonParseException jpe){
				new ObjectMapper();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Action", "bad Protocol");
				map.put("Result", "NG");
				SockJsMessage jsMessage = new SockJsMessage(map.toString());
				Frame f = Frame.messageFrame(jsMessage);
				channel.writeAndFlush(f);
				return null;
			} catch(JsonMappingException jme){
				new ObjectMapper();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Action", "bad Protocol");
				map.put("Result", "NG");
				SockJsMessage jsMessage = new SockJsMessage(map.toString());
				Frame f = Frame.messageFrame(jsMessage);
				channel.writeAndFlush(f);
				return null;
			} catch(IOException ioe){
				new ObjectMapper();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Action", "bad Protocol");
				map.put("Result", "NG");
				SockJsMessage jsMessage = new SockJsMessage(map.toString());
				Frame f = Frame.messageFrame(jsMessage);
				channel.writeAndFlush(f);
				return null;
			} finally{
				cbis.close();
			}
			// The cast throws ClassCastException if "Action" holds a JSON number, boolean, object
			// or array instead of a string.
			String action = (String)rs.get("Action");
			XPMessage xpMessage = null;
			
			// Turning a missing Action into "" lets the equals chain run without a null check. Any
			// action that is not listed reaches the final else, which prints "etc" and leaves
			// xpMessage null.
			if(action == null){
				action = "";
			}
			if(action.equals("AUTH")){
				xpMessage = makeXPMessageAUTH(rs);
			} else if(action.equals("ADDF")){
				xpMessage = makeXPMessageADDF(rs);
			} else if(action.equals("DELF")){
				xpMessage = makeXPMessageDELF(rs);
			} else if(action.equals("REQD")){
				xpMessage = makeXPMessageREQD(rs, channel);
			} else if(action.equals("RECT")){
				xpMessage = makeXPMessageRECT(rs);
			}  else if(action.equals("ACKN")){
				xpMessage = makeXPMessageACKN(rs);
			} else if(action.equals("ADUI")){
				xpMessage = makeXPMessageADUI(rs, channel);
			} else if(action.equals("UNUI")){
				xpMessage = makeXPMessageUNUI(rs, channel);
			} else if(action.equals("MSGC")){
				xpMessage = makeXPMessageMSGC(rs, channel);
			} else if(action.equals("RGST")){
				xpMessage = makeXPMessageRGST(rs, channel);
			} else if(action.equals("UNRG")){
				xpMessage = makeXPMessageUNRG(rs, channel);
			} else if(action.equals("KEEP")){
				// A keep-alive is marked not runtime on both the message and its data. Its data
				// carries only the action and the peer address as session id.
				xpMessage = new XPMessage();
				xpMessage.setIsRuntime(false);
				XPMessageData data = new XPMessageData();
				data.setIsRuntime(false);
				xpMessage.setAction(Constants.Action.KEEP);
				xpMessage.setAction(Constants.ACTION_KEEP_STRING);
				data.setAction(Constants.Action.KEEP);
				data.setAction(Constants.ACTION_KEEP_STRING);
				data.setSessionId(channel.remoteAddress().toString());
				xpMessage.addData(data);
			} else if(action.equals("BYEC")){
				// BYEC adds no XPMessageData, so a consumer of this message finds no data entries.
				xpMessage = new XPMessage();
				xpMessage.setAction(Constants.Action.BYEC);
				xpMessage.setAction(Constants.ACTION_BYEC_STRING);
			} else {
				System.out.println("etc");
			}
			
			cbis.close();
			return xpMessage;
		} else {
			cbis.close();
			// Every other first byte ends up here, including digits, "t", "n" and whitespace,
			// after the stream is closed.
			throw new IOException("Expected message as string or string[]");
		}
		
		// only the first message is handled
		for(String message : messages){
			HashMap<String, Object> rs = null;
			try {
				// Only JsonParseException is caught here. A JsonMappingException, for example when
				// the inner text is valid JSON but not an object, leaves the method as an
				// IOException and sends no reply.
				rs = new ObjectMapper().readValue(message, HashMap.class);
			} catch(JsonParseException jpe){
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Action", "bad Protocol");
				map.put("Result", "NG");
				SockJsMessage jsMessage = new SockJsMessage(map.toString());
				Frame f = Frame.messageFrame(jsMessage);
				// The reply has the same content as the bare-object case, but it is written
				// through the channel pipeline.
				channel.pipeline().writeAndFlush(f);
				return null;
			}
			
			String action = (String)rs.get("Action");
			XPMessage xpMessage = null;
			if(action == null){
				action = "";
			}
			
			if(action.equals("AUTH")){
				xpMessage = makeXPMessageAUTH(rs);
			} else if(action.equals("ADDF")){
				xpMessage = makeXPMessageADDF(rs);
			} else if(action.equals("DELF")){
				xpMessage = makeXPMessageDELF(rs);
			} else if(action.equals("REQD")){
				xpMessage = makeXPMessageREQD(rs, channel);
			} else if(action.equals("RECT")){
				xpMessage = makeXPMessageRECT(rs);
			}  else if(action.equals("ACKN")){
				xpMessage = makeXPMessageACKN(rs);
			} else if(action.equals("ADUI")){
				xpMessage = makeXPMessageADUI(rs, channel);
			} else if(action.equals("UNUI")){
				xpMessage = makeXPMessageUNUI(rs, channel);
			} else if(action.equals("MSGC")){
				xpMessage = makeXPMessageMSGC(rs, channel);
			} else if(action.equals("RGST")){
				xpMessage = makeXPMessageRGST(rs, channel);
			} else if(action.equals("UNRG")){
				xpMessage = makeXPMessageUNRG(rs, channel);
			} else if(action.equals("KEEP")){
				xpMessage = new XPMessage();
				xpMessage.setIsRuntime(false);
				XPMessageData data = new XPMessageData();
				data.setIsRuntime(false);
				xpMessage.setAction(Constants.Action.KEEP);
				xpMessage.setAction(Constants.ACTION_KEEP_STRING);
				data.setAction(Constants.Action.KEEP);
				data.setAction(Constants.ACTION_KEEP_STRING);
				data.setSessionId(channel.remoteAddress().toString());
				xpMessage.addData(data);
			} else if(action.equals("BYEC")){
				xpMessage = new XPMessage();
				xpMessage.setAction(Constants.Action.BYEC);
				xpMessage.setAction(Constants.ACTION_BYEC_STRING);
			} else {
				System.out.println("etc");
			}
			
			// Returning inside the loop means later elements of a multi-element array are never
			// parsed or validated.
			return xpMessage;
		}
		return null;
	}
	
	/**
	 * Same three shapes and error handling as parse, but AUTH, REQD, RECT, ACKN, ADUI, UNUI, MSGC,
	 * RGST and UNRG go to the WithProjectID builders, and RTID is accepted. ADDF, DELF, KEEP and
	 * BYEC are built the same way as in parse.
	 */
	public XPMessage parseWithProjectID(SockJsConnection connection, String msg) throws IOException{
		ByteBuf payload = Unpooled.copiedBuffer(msg.getBytes("UTF-8"));
		if(msg.length() <= 0){
			return null;
		}
		ObjectMapper mapper = new ObjectMapper();
		Channel channel = connection.getChannel();
		ByteBufInputStream cbis = new ByteBufInputStream(payload);
		
		String[] messages = null;
		if(payload.getByte(0) == '['){
			messages = mapper.readValue(cbis, String[].class);
		} else if(payload.getByte(0) == '"'){
			messages = new String[1];
			messages[0] = mapper.readValue(cbis, String.class);
		} else if(payload.getByte(0) == '{'){
			HashMap<String, Object> rs = null;
			try {
				// As in parse, the object is re-read from msg, and on any of the three caught
				// exceptions the client gets a "bad Protocol"/"NG" frame and the method returns
				// null.
				rs = new ObjectMapper().readValue(msg, HashMap.class);
			} catch(JsonParseException jpe){
				new ObjectMapper();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Action", "bad Protocol");
				map.put("Result", "NG");
				SockJsMessage jsMessage = new SockJsMessage(map.toString());
				Frame f = Frame.messageFrame(jsMessage);
				channel.writeAndFlush(f);
				return null;
			} catch(JsonMappingException jme){
				new ObjectMapper();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Action", "bad Protocol");
				map.put("Result", "NG");
				SockJsMessage jsMessage = new SockJsMessage(map.toString());
				Frame f = Frame.messageFrame(jsMessage);
				channel.writeAndFlush(f);
				return null;
			} catch(IOException ioe){
				new ObjectMapper();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Action", "bad Protocol");
				map.put("Result", "NG");
				SockJsMessage jsMessage = new SockJsMessage(map.toString());
				Frame f = Frame.messageFrame(jsMessage);
				channel.writeAndFlush(f);
				return null;
			} finally{
				cbis.close();
			}
			// A non-string Action raises ClassCastException. A missing one becomes "" and falls
			// through to the "etc" branch with a null result.
			String action = (String)rs.get("Action");
			XPMessage xpMessage = null;
			if(action == null){
				action = "";
			}
			
			if(action.equals("AUTH")){
				xpMessage = makeXPMessageAUTHWithProjectID(rs);
			} else if(action.equals("ADDF")){
				xpMessage = makeXPMessageADDF(rs);
			} else if(action.equals("DELF")){
				xpMessage = makeXPMessageDELF(rs);
			} else if(action.equals("REQD")){
				xpMessage = makeXPMessageREQDWithProjectID(rs, channel);
			} else if(action.equals("RECT")){
				xpMessage = makeXPMessageRECTWithProjectID(rs);
			}  else if(action.equals("ACKN")){
				xpMessage = makeXPMessageACKNWithProjectID(rs);
			} else if(action.equals("ADUI")){
				xpMessage = makeXPMessageADUIWithProjectID(rs, channel);
			} else if(action.equals("UNUI")){
				xpMessage = makeXPMessageUNUIWithProjectID(rs, channel);
			} else if(action.equals("MSGC")){
				xpMessage = makeXPMessageMSGCWithProjectID(rs, channel);
			} else if(action.equals("RTID")){
				xpMessage = makeXPMessageRTIDWithProjectID(rs,channel);
			} else if(action.equals("RGST")){
				xpMessage = makeXPMessageRGSTWithProjectID(rs, channel);
			} else if(action.equals("UNRG")){
				xpMessage = makeXPMessageUNRGWithProjectID(rs, channel);
			} else if(action.equals("KEEP")){
				xpMessage = new XPMessage();
				xpMessage.setIsRuntime(false);
				XPMessageData data = new XPMessageData();
				data.setIsRuntime(false);
				xpMessage.setAction(Constants.Action.KEEP);
				xpMessage.setAction(Constants.ACTION_KEEP_STRING);
				data.setAction(Constants.Action.KEEP);
				data.setAction(Constants.ACTION_KEEP_STRING);
				// The session id is the channel's remote address in string form, the same key the
				// channel-taking builders use.
				data.setSessionId(channel.remoteAddress().toString());
				xpMessage.addData(data);
			} else if(action.equals("BYEC")){
				xpMessage = new XPMessage();
				xpMessage.setAction(Constants.Action.BYEC);
				xpMessage.setAction(Constants.ACTION_BYEC_STRING);
			} else {
				System.out.println("etc");
			}
			
			cbis.close();
			return xpMessage;
		} else {
			cbis.close();
			throw new IOException("Expected message as string or string[]");
		}
		
		// only the first message is handled
		for(String message : messages){
			HashMap<String, Object> rs = null;
			try {
				// Only JsonParseException is answered on the channel. Other JSON errors from the
				// inner text propagate as IOException.
				rs = new ObjectMapper().readValue(message, HashMap.class);
			} catch(JsonParseException jpe){
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Action", "bad Protocol");
				map.put("Result", "NG");
				SockJsMessage jsMessage = new SockJsMessage(map.toString());
				Frame f = Frame.messageFrame(jsMessage);
				channel.pipeline().writeAndFlush(f);
				return null;
			}
			
			// Same dispatch as the object branch. An inner object without "Action", or with an
			// unlisted value, yields null after printing "etc".
			String action = (String)rs.get("Action");
			XPMessage xpMessage = null;
			if(action == null){
				action = "";
			}
			
			if(action.equals("AUTH")){
				xpMessage = makeXPMessageAUTHWithProjectID(rs);
			} else if(action.equals("ADDF")){
				xpMessage = makeXPMessageADDF(rs);
			} else if(action.equals("DELF")){
				xpMessage = makeXPMessageDELF(rs);
			} else if(action.equals("REQD")){
				xpMessage = makeXPMessageREQDWithProjectID(rs, channel);
			} else if(action.equals("RECT")){
				xpMessage = makeXPMessageRECTWithProjectID(rs);
			}  else if(action.equals("ACKN")){
				xpMessage = makeXPMessageACKNWithProjectID(rs);
			} else if(action.equals("ADUI")){
				xpMessage = makeXPMessageADUIWithProjectID(rs, channel);
			} else if(action.equals("UNUI")){
				xpMessage = makeXPMessageUNUIWithProjectID(rs, channel);
			} else if(action.equals("MSGC")){
				xpMessage = makeXPMessageMSGCWithProjectID(rs, channel);
			} else if(action.equals("RTID")){
				xpMessage = makeXPMessageRTIDWithProjectID(rs,channel);
			} else if(action.equals("RGST")){
				xpMessage = makeXPMessageRGSTWithProjectID(rs, channel);
			} else if(action.equals("UNRG")){
				xpMessage = makeXPMessageUNRGWithProjectID(rs, channel);
			} else if(action.equals("KEEP")){
				xpMessage = new XPMessage();
				xpMessage.setIsRuntime(false);
				XPMessageData data = new XPMessageData();
				data.setIsRuntime(false);
				xpMessage.setAction(Constants.Action.KEEP);
				xpMessage.setAction(Constants.ACTION_KEEP_STRING);
				data.setAction(Constants.Action.KEEP);
				data.setAction(Constants.ACTION_KEEP_STRING);
				data.setSessionId(channel.remoteAddress().toString());
				xpMessage.addData(data);
			} else if(action.equals("BYEC")){
				xpMessage = new XPMessage();
				xpMessage.setAction(Constants.Action.BYEC);
				xpMessage.setAction(Constants.ACTION_BYEC_STRING);
			} else {
				System.out.println("etc");
			}
			
			return xpMessage;
		}
		return null;
	}
	
	/**
	 * Builds an AUTH message whose single data entry holds the fields ID then PW, in that order.
	 * Absent keys become null fields, and non-string values throw ClassCastException at the cast.
	 */
	public XPMessage makeXPMessageAUTH(HashMap<String, Object> rs) {
		String ID = (String)rs.get("ID");
		String PW = (String)rs.get("PW");
		
		XPMessage xpMessage = new XPMessage();
		xpMessage.setAction(Constants.Action.AUTH);
		xpMessage.setAction(Constants.ACTION_AUTH_STRING);
		
		XPMessageData data = new XPMessageData();
		data.addField(ID);
		data.addField(PW);

		xpMessage.addData(data);
		
		return xpMessage;
	}
	
	/**
	 * Same as makeXPMessageAUTH, plus ProjectID on the data. Absent keys, ProjectID included, are
	 * stored as null.
	 */
	public XPMessage makeXPMessageAUTHWithProjectID(HashMap<String, Object> rs) {
		String ID = (String)rs.get("ID");
		String PW = (String)rs.get("PW");
		String ProjectID = (String)rs.get("ProjectID");
		
		XPMessage xpMessage = new XPMessage();
		xpMessage.setAction(Constants.Action.AUTH);
		xpMessage.setAction(Constants.ACTION_AUTH_STRING);
		
		XPMessageData data = new XPMessageData();
		data.addField(ID);
		data.addField(PW);
		data.setProjectID(ProjectID);

		xpMessage.addData(data);
		
		return xpMessage;
	}
	
	/**
	 * Takes no channel, so the ADDF data has no session id or user id. The topic type and id are
	 * stored both as properties and as the two positional fields, type first.
	 */
	public XPMessage makeXPMessageADDF(HashMap<String, Object> rs) {
		String TopicType = (String)rs.get("TopicType");
		String TopicId = (String)rs.get("TopicId");
		
		XPMessage xpMessage = new XPMessage();
		xpMessage.setAction(Constants.Action.ADDF);
		xpMessage.setAction(Constants.ACTION_ADDF_STRING);

		XPMessageData data = new XPMessageData();
		data.setTopicType(TopicType);
		data.setTopicId(TopicId);
		data.addField(TopicType);
		data.addField(TopicId);
		xpMessage.addData(data);
		
		return xpMessage;
	}

	/**
	 * Mirrors ADDF with the DELF action. Both take the same two keys and produce the same data
	 * layout.
	 */
	public XPMessage makeXPMessageDELF(HashMap<String, Object> rs) {
		String TopicType = (String)rs.get("TopicType");
		String TopicId = (String)rs.get("TopicId");
		
		XPMessage xpMessage = new XPMessage();
		xpMessage.setAction(Constants.Action.DELF);
		xpMessage.setAction(Constants.ACTION_DELF_STRING);

		XPMessageData data = new XPMessageData();
		data.setTopicType(TopicType);
		data.setTopicId(TopicId);
		data.addField(TopicType);
		data.addField(TopicId);
		xpMessage.addData(data);
		
		return xpMessage;
	}
	
	/**
	 * Builds a REQD request tied to the calling connection through its remote address. The topic
	 * map gets one entry: for TopicType "room" and TopicId "42", it maps room to a set holding
	 * only 42.
	 */
	public XPMessage makeXPMessageREQD(HashMap<String, Object> rs, Channel channel){
		String UserID = (String)rs.get("UserID");
		String TopicType = (String)rs.get("TopicType");
		String TopicId = (String)rs.get("TopicId");
		
		XPMessage xpMessage = new XPMessage();
		xpMessage.setAction(Constants.Action.REQD);
		xpMessage.setAction(Constants.ACTION_REQD_STRING);

		XPMessageData data = new XPMessageData();
		// The topic map is initialised here, and its only entry is set at the end of this builder.
		// If TopicId is absent, the HashSet holds a single null.
		data.initTopicTypeIdMap();

		data.setAction(Constants.Action.REQD);
		data.setSessionId(channel.remoteAddress().toString());
		data.setUserId(UserID);
		data.setTopicType(TopicType);
		data.setTopicId(TopicId);
		data.addField(TopicType);
		data.addField(TopicId);
		
		Set<String> messageIdSet = new HashSet<String>();
		messageIdSet.add(TopicId);
		data.setTopicTypeIdMap(TopicType, messageIdSet);

		xpMessage.addData(data);
		
		return xpMessage;		
	}
	
	/**
	 * Same layout as makeXPMessageREQD, with ProjectID also set on the data. The topic map again
	 * holds one TopicType entry with a one-element set.
	 */
	public XPMessage makeXPMessageREQDWithProjectID(HashMap<String, Object> rs, Channel channel){
		String UserID = (String)rs.get("UserID");
		String TopicType = (String)rs.get("TopicType");
		String TopicId = (String)rs.get("TopicId");
		String ProjectID = (String)rs.get("ProjectID");
		
		XPMessage xpMessage = new XPMessage();
		xpMessage.setAction(Constants.Action.REQD);
		xpMessage.setAction(Constants.ACTION_REQD_STRING);

		XPMessageData data = new XPMessageData();
		data.initTopicTypeIdMap();

		data.setAction(Constants.Action.REQD);
		data.setSessionId(channel.remoteAddress().toString());
		data.setUserId(UserID);
		data.setTopicType(TopicType);
		data.setTopicId(TopicId);
		data.addField(TopicType);
		data.addField(TopicId);
		data.setProjectID(ProjectID);
		
		Set<String> messageIdSet = new HashSet<String>();
		messageIdSet.add(TopicId);
		data.setTopicTypeIdMap(TopicType, messageIdSet);

		xpMessage.addData(data);
		
		return xpMessage;		
	}
	
	/**
	 * RECT data carries only the user and message ids. There are no positional fields, session id
	 * or topic map, and no channel is needed.
	 */
	public XPMessage makeXPMessageRECT(HashMap<String, Object> rs) {
		String UserID = (String)rs.get("UserID");
		String MessageID = (String)rs.get("MessageID");
		
		XPMessage xpMessage = new XPMessage();
		xpMessage.setAction(Constants.Action.RECT);
		xpMessage.setAction(Constants.ACTION_RECT_STRING);

		XPMessageData data = new XPMessageData();
		data.setUserId(UserID);
		data.setMessageId(MessageID);
		
		xpMessage.addData(data);
		
		return xpMessage;
	}
	
	/**
	 * Adds ProjectID to the RECT layout. Otherwise it matches makeXPMessageRECT.
	 */
	public XPMessage makeXPMessageRECTWithProjectID(HashMap<String, Object> rs) {
		String UserID = (String)rs.get("UserID");
		String MessageID = (String)rs.get("MessageID");
		String ProjectID = (String)rs.get("ProjectID");
		
		XPMessage xpMessage = new XPMessage();
		xpMessage.setAction(Constants.Action.RECT);
		xpMessage.setAction(Constants.ACTION_RECT_STRING);

		XPMessageData data = new XPMessageData();
		data.setUserId(UserID);
		data.setMessageId(MessageID);
		data.setProjectID(ProjectID);
		
		xpMessage.addData(data);
		
		return xpMessage;
	}
	
	/**
	 * Same two keys and data layout as RECT, differing only in the ACKN action code.
	 */
	public XPMessage makeXPMessageACKN(HashMap<String, Object> rs) {
		String UserID = (String)rs.get("UserID");
		String MessageID = (String)rs.get("MessageID");
		
		XPMessage xpMessage = new XPMessage();
		xpMessage.setAction(Constants.Action.ACKN);
		xpMessage.setAction(Constants.ACTION_ACKN_STRING);

		XPMessageData data = new XPMessageData();
		data.setUserId(UserID);
		data.setMessageId(MessageID);
		
		xpMessage.addData(data);
		
		return xpMessage;
	}
	
	/**
	 * ACKN counterpart of makeXPMessageRECTWithProjectID, with ProjectID added to the data.
	 */
	public XPMessage makeXPMessageACKNWithProjectID(HashMap<String, Object> rs) {
		String UserID = (String)rs.get("UserID");
		String MessageID = (String)rs.get("MessageID");
		String ProjectID = (String)rs.get("ProjectID");
		
		XPMessage xpMessage = new XPMessage();
		xpMessage.setAction(Constants.Action.ACKN);
		xpMessage.setAction(Constants.ACTION_ACKN_STRING);

		XPMessageData data = new XPMessageData();
		data.setUserId(UserID);
		data.setMessageId(MessageID);
		data.setProjectID(ProjectID);
		
		xpMessage.addData(data);
		
		return xpMessage;
	}
	
	/**
	 * Unlike REQD, ADUI puts UserID into the positional fields ahead of TopicType and TopicId,
	 * giving three fields. The topic map still gets the single TopicType to {TopicId} entry.
	 */
	public XPMessage makeXPMessageADUI(HashMap<String, Object> rs, Channel channel){
		String UserID = (String)rs.get("UserID");
		String TopicType = (String)rs.get("TopicType");
		String TopicId = (String)rs.get("TopicId");
		
		XPMessage xpMessage = new XPMessage();
		xpMessage.setAction(Constants.Action.ADUI);
		xpMessage.setAction(Constants.ACTION_ADUI_STRING);

		XPMessageData data = new XPMessageData();
		data.initTopicTypeIdMap();

		data.setAction(Constants.Action.ADUI);
		data.setSessionId(channel.remoteAddress().toString());
		data.setUserId(UserID);
		data.setTopicType(TopicType);
		data.setTopicId(TopicId);
		data.addField(UserID);
		data.addField(TopicType);
		data.addField(TopicId);
		
		Set<String> messageIdSet = new HashSet<String>();
		messageIdSet.add(TopicId);
		data.setTopicTypeIdMap(TopicType, messageIdSet);

		xpMessage.addData(data);
		
		return xpMessage;
	}
	
	/**
	 * ADUI layout with ProjectID set after the three positional fields. The field order UserID,
	 * TopicType, TopicId is unchanged.
	 */
	public XPMessage makeXPMessageADUIWithProjectID(HashMap<String, Object> rs, Channel channel){
		String UserID = (String)rs.get("UserID");
		String TopicType = (String)rs.get("TopicType");
		String TopicId = (String)rs.get("TopicId");
		String ProjectID = (String)rs.get("ProjectID");
		
		XPMessage xpMessage = new XPMessage();
		xpMessage.setAction(Constants.Action.ADUI);
		xpMessage.setAction(Constants.ACTION_ADUI_STRING);

		XPMessageData data = new XPMessageData();
		data.initTopicTypeIdMap();

		data.setAction(Constants.Action.ADUI);
		data.setSessionId(channel.remoteAddress().toString());
		data.setUserId(UserID);
		data.setTopicType(TopicType);
		data.setTopicId(TopicId);
		data.addField(UserID);
		data.addField(TopicType);
		data.addField(TopicId);
		data.setProjectID(ProjectID);
		
		Set<String> messageIdSet = new HashSet<String>();
		messageIdSet.add(TopicId);
		data.setTopicTypeIdMap(TopicType, messageIdSet);

		xpMessage.addData(data);
		
		return xpMessage;
	}
	
	/**
	 * UNUI uses the same keys, field order and topic map shape as ADUI. Only the action code on
	 * the message and the data differs.
	 */
	public XPMessage makeXPMessageUNUI(HashMap<String, Object> rs, Channel channel){
		String UserID = (String)rs.get("UserID");
		String TopicType = (String)rs.get("TopicType");
		String TopicId = (String)rs.get("TopicId");
		
		XPMessage xpMessage = new XPMessage();
		xpMessage.setAction(Constants.Action.UNUI);
		xpMessage.setAction(Constants.ACTION_UNUI_STRING);

		XPMessageData data = new XPMessageData();
		data.initTopicTypeIdMap();

		data.setAction(Constants.Action.UNUI);
		data.setSessionId(channel.remoteAddress().toString());
		data.setUserId(UserID);
		data.setTopicType(TopicType);
		data.setTopicId(TopicId);
		data.addField(UserID);
		data.addField(TopicType);
		data.addField(TopicId);
		
		Set<String> messageIdSet = new HashSet<String>();
		messageIdSet.add(TopicId);
		data.setTopicTypeIdMap(TopicType, messageIdSet);

		xpMessage.addData(data);
		
		return xpMessage;
	}
	
	/**
	 * Same as makeXPMessageUNUI plus ProjectID. Here the project is set before the positional
	 * fields are added.
	 */
	public XPMessage makeXPMessageUNUIWithProjectID(HashMap<String, Object> rs, Channel channel){
		String UserID = (String)rs.get("UserID");
		String TopicType = (String)rs.get("TopicType");
		String TopicId = (String)rs.get("TopicId");
		String ProjectID = (String)rs.get("ProjectID");
		
		XPMessage xpMessage = new XPMessage();
		xpMessage.setAction(Constants.Action.UNUI);
		xpMessage.setAction(Constants.ACTION_UNUI_STRING);

		XPMessageData data = new XPMessageData();
		data.initTopicTypeIdMap();

		data.setAction(Constants.Action.UNUI);
		data.setSessionId(channel.remoteAddress().toString());
		data.setUserId(UserID);
		data.setTopicType(TopicType);
		data.setTopicId(TopicId);
		data.setProjectID(ProjectID);
		data.addField(UserID);
		data.addField(TopicType);
		data.addField(TopicId);
		
		Set<String> messageIdSet = new HashSet<String>();
		messageIdSet.add(TopicId);
		data.setTopicTypeIdMap(TopicType, messageIdSet);

		xpMessage.addData(data);
		
		return xpMessage;
	}
	
	/**
	 * MSGC layout is identical to ADUI: session id from the peer address, three positional fields,
	 * and a one-entry topic map.
	 */
	public XPMessage makeXPMessageMSGC(HashMap<String, Object> rs, Channel channel) {
		String UserID = (String)rs.get("UserID");
		String TopicType = (String)rs.get("TopicType");
		String TopicId = (String)rs.get("TopicId");
		
		XPMessage xpMessage = new XPMessage();
		xpMessage.setAction(Constants.Action.MSGC);
		xpMessage.setAction(Constants.ACTION_MSGC_STRING);

		XPMessageData data = new XPMessageData();
		data.initTopicTypeIdMap();

		data.setAction(Constants.Action.MSGC);
		data.setSessionId(channel.remoteAddress().toString());
		data.setUserId(UserID);
		data.setTopicType(TopicType);
		data.setTopicId(TopicId);
		data.addField(UserID);
		data.addField(TopicType);
		data.addField(TopicId);
		
		Set<String> messageIdSet = new HashSet<String>();
		messageIdSet.add(TopicId);
		data.setTopicTypeIdMap(TopicType, messageIdSet);

		xpMessage.addData(data);
		
		return xpMessage;
	}
	
	/**
	 * Builds RTID without initialising a topic map. The positional fields are ProjectID then
	 * UserID, and the same two values are also stored as properties.
	 */
	public XPMessage makeXPMessageRTIDWithProjectID(HashMap<String,Object> rs, Channel channel){
		String ProjectID = (String) rs.get("ProjectID");
		String UserID = (String) rs.get("UserID");
		
		XPMessage xpMessage = new XPMessage();
		xpMessage.setAction(Constants.Action.RTID);
		xpMessage.setAction(Constants.ACTION_RTID_STRING);

		XPMessageData data = new XPMessageData();

		data.setAction(Constants.Action.RTID);
		data.setSessionId(channel.remoteAddress().toString());
		data.addField(ProjectID);
		data.addField(UserID);
		data.setProjectID(ProjectID);
		data.setUserId(UserID);

		xpMessage.addData(data);
		
		return xpMessage;
	}
	
	
	/**
	 * MSGC with ProjectID. The fields and topic map match makeXPMessageMSGC.
	 */
	public XPMessage makeXPMessageMSGCWithProjectID(HashMap<String, Object> rs, Channel channel) {
		String UserID = (String)rs.get("UserID");
		String TopicType = (String)rs.get("TopicType");
		String TopicId = (String)rs.get("TopicId");
		String ProjectID = (String)rs.get("ProjectID");
		
		XPMessage xpMessage = new XPMessage();
		xpMessage.setAction(Constants.Action.MSGC);
		xpMessage.setAction(Constants.ACTION_MSGC_STRING);

		XPMessageData data = new XPMessageData();
		data.initTopicTypeIdMap();

		data.setAction(Constants.Action.MSGC);
		data.setSessionId(channel.remoteAddress().toString());
		data.setUserId(UserID);
		data.setTopicType(TopicType);
		data.setTopicId(TopicId);
		data.addField(UserID);
		data.addField(TopicType);
		data.addField(TopicId);
		data.setProjectID(ProjectID);
		
		Set<String> messageIdSet = new HashSet<String>();
		messageIdSet.add(TopicId);
		data.setTopicTypeIdMap(TopicType, messageIdSet);

		xpMessage.addData(data);
		
		return xpMessage;
	}
	
	/**
	 * For RGST, the topic type slot holds UserID and the topic id slot holds DeviceToken. The
	 * positional fields are OS then OS_version. The topic map is initialised but no entry is
	 * added.
	 */
	public XPMessage makeXPMessageRGST(HashMap<String, Object> rs, Channel channel){
		String UserID = (String)rs.get("UserID");
		String DeviceToken = (String)rs.get("DeviceToken");
		String OS = (String)rs.get("OS");
		String OS_version = (String)rs.get("OS_version");
		
		XPMessage xpMessage = new XPMessage();
		xpMessage.setAction(Constants.Action.RGST);
		xpMessage.setAction(Constants.ACTION_RGST_STRING);

		XPMessageData data = new XPMessageData();
		data.initTopicTypeIdMap();
		
		data.setAction(Constants.Action.RGST);
		data.setSessionId(channel.remoteAddress().toString());
		data.setUserId(UserID);
		data.setTopicType(UserID);
		data.setTopicId(DeviceToken);
		data.addField(OS);
		data.addField(OS_version);

		xpMessage.addData(data);
		
		return xpMessage;		
	}
	
	/**
	 * RGST layout with ProjectID added. As in makeXPMessageRGST, the topic map stays empty after
	 * initialisation.
	 */
	public XPMessage makeXPMessageRGSTWithProjectID(HashMap<String, Object> rs, Channel channel){
		String UserID = (String)rs.get("UserID");
		String DeviceToken = (String)rs.get("DeviceToken");
		String OS = (String)rs.get("OS");
		String OS_version = (String)rs.get("OS_version");
		String ProjectID = (String)rs.get("ProjectID");
		
		XPMessage xpMessage = new XPMessage();
		xpMessage.setAction(Constants.Action.RGST);
		xpMessage.setAction(Constants.ACTION_RGST_STRING);

		XPMessageData data = new XPMessageData();
		data.initTopicTypeIdMap();
		
		data.setAction(Constants.Action.RGST);
		data.setSessionId(channel.remoteAddress().toString());
		data.setUserId(UserID);
		data.setTopicType(UserID);
		data.setTopicId(DeviceToken);
		data.addField(OS);
		data.addField(OS_version);
		data.setProjectID(ProjectID);

		xpMessage.addData(data);
		
		return xpMessage;		
	}
	
	/**
	 * UNRG reads the same four keys as RGST and fills the same slots: UserID as topic type,
	 * DeviceToken as topic id, and OS and OS_version as fields.
	 */
	public XPMessage makeXPMessageUNRG(HashMap<String, Object> rs, Channel channel){
		String UserID = (String)rs.get("UserID");
		String DeviceToken = (String)rs.get("DeviceToken");
		String OS = (String)rs.get("OS");
		String OS_version = (String)rs.get("OS_version");
		
		XPMessage xpMessage = new XPMessage();
		xpMessage.setAction(Constants.Action.UNRG);
		xpMessage.setAction(Constants.ACTION_UNRG_STRING);

		XPMessageData data = new XPMessageData();
		data.initTopicTypeIdMap();
		
		data.setAction(Constants.Action.UNRG);
		data.setSessionId(channel.remoteAddress().toString());
		data.setUserId(UserID);
		data.setTopicType(UserID);
		data.setTopicId(DeviceToken);
		data.addField(OS);
		data.addField(OS_version);

		xpMessage.addData(data);
		
		return xpMessage;		
	}
	
	/**
	 * UNRG counterpart of makeXPMessageRGSTWithProjectID. The only difference is the UNRG action
	 * code, set on both the message and the data.
	 */
	public XPMessage makeXPMessageUNRGWithProjectID(HashMap<String, Object> rs, Channel channel){
		String UserID = (String)rs.get("UserID");
		String DeviceToken = (String)rs.get("DeviceToken");
		String OS = (String)rs.get("OS");
		String OS_version = (String)rs.get("OS_version");
		String ProjectID = (String)rs.get("ProjectID");
		
		XPMessage xpMessage = new XPMessage();
		xpMessage.setAction(Constants.Action.UNRG);
		xpMessage.setAction(Constants.ACTION_UNRG_STRING);

		XPMessageData data = new XPMessageData();
		data.initTopicTypeIdMap();
		
		data.setAction(Constants.Action.UNRG);
		data.setSessionId(channel.remoteAddress().toString());
		data.setUserId(UserID);
		data.setTopicType(UserID);
		data.setTopicId(DeviceToken);
		data.addField(OS);
		data.addField(OS_version);
		data.setProjectID(ProjectID);

		xpMessage.addData(data);
		
		return xpMessage;		
	}
}
