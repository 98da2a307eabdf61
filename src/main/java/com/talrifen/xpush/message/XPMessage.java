/*
 * Holds one push-protocol message, a header carrying the action and body size plus a list of data
 * records, and moves it to and from a SocketChannel. The readers take a 6-byte header, choose a
 * framing from its first bytes, read exactly the announced body, and turn the body into records
 * according to the action found in it. The writers, link and toByteBuffer all rebuild the same
 * layout from the current records: header, records with separators between them, then the
 * terminator. Each read or write call spends one time budget that timeout() recomputes before
 * every blocking step. Records are added to the existing list, so a reused instance needs
 * clearData between reads.
 */
package com.talrifen.xpush.message;

import com.talrifen.xpush.api.io.ProviderIOUtil;
import com.talrifen.xpush.api.type.JsonMapperFactory;
import com.talrifen.xpush.api.type.ProviderType;
import com.talrifen.xpush.message.parser.PushMessageParser;
import com.talrifen.xpush.util.ByteArrayUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class XPMessage {
	private boolean useProject = true;
	
	private boolean useResponse = true; // whether the provider wants RELI/OMNT replies
	
	/**
	 * Set to 1 for a digit-size header and to the first two header bytes for a binary header in
	 * readMessage, and to 3 in readJsonMessage; readClientMessage leaves it untouched.
	 */
	private int version;
	private XPMessageHeader header;
	private List<XPMessageData> datas;
	private long recvTimeMilisec;
	/**
	 * The body array that records were parsed from, stored for PUSH, DATA, RELI and OMNT; it is
	 * the same array reference the reader filled, and setNullOriginalData drops it.
	 */
	private byte[] originalData = null;
	
	public byte[] getOriginalData()
	{
		return originalData;
	}
	
	public void setNullOriginalData()
	{
		this.originalData = null;
	}
	
	private boolean isRuntime = false;
	
	public void setIsRuntime(boolean value)
	{
		isRuntime = value;
	}
	
	public boolean getIsRuntime()
	{
		return isRuntime;
	}

	/**
	 * Takes over parsing of any PUSH, DATA, RELI or OMNT body that contains byte 19, and its
	 * result list replaces datas as a whole.
	 */
	private PushMessageParser pushMessageParser;

	public XPMessage() {
		this(new XPMessageHeader());
	}

	public XPMessage(String action) {
		this(new XPMessageHeader(action));
	}

	public XPMessage(String action, int size) {
		this(new XPMessageHeader(action, size));
	}
	/**
	 * Every other constructor ends here, so each message starts with an empty record list and its
	 * own parser.
	 */
	public XPMessage(XPMessageHeader header) {
		this.header = header;
		datas = new ArrayList<XPMessageData>();
		pushMessageParser = new PushMessageParser();
	}
	public long getRecvTimeMilisec() {
		return this.recvTimeMilisec;
	}

	public void setRecvTimeMilisec(long recvTimeMilisec) {
		this.recvTimeMilisec = recvTimeMilisec;
	}
    
	public boolean getUseProject()
    {
		return useProject;
    }
    
    public void setUseProject(boolean useProject)
    {
    	this.useProject = useProject;
    }
    
	public boolean getUseResponse()
    {
		return useResponse;
    }
    
    public void setUseResponse(boolean useResponse)
    {
    	this.useResponse = useResponse;
    }
    
    public void setVersion(int version)
    {
    	this.version = version;
    }
    
    public int getVersion()
    {
    	return this.version;
    }
    
	public Constants.Action getAction() {
		return header.getAction();
	}
	public void setAction(Constants.Action act) {
		header.setAction(act);
	}
	public void setAction(String action) {
		header.setAction(action);
	}
	/**
	 * Forms the peer's host address and remote port joined by ':', and returns null if the
	 * channel, its socket or the socket's remote address is missing, as for an unconnected socket.
	 * The readers store the result as the session id of each record they build.
	 */
	public String getIpInfo(SocketChannel socketChannel){
		if(socketChannel == null) 
			return null;
		Socket socket = socketChannel.socket();
		if(socket == null) 
			return null;
		if(socket.getInetAddress() == null) 
			return null;
		return socket.getInetAddress().getHostAddress()+ ':' +socket.getPort();
	}

	public boolean addData(XPMessageData data) {
		return datas.add(data);
	}
	public XPMessageHeader getHeader() {
		return header;
	}

	public List<XPMessageData> getDatas() {
		return datas;
	}
	
	/**
	 * Replaces the list reference as given, with no copy or element type check.
	 */
	public void setDatas(List xPMessageData) {
		this.datas = xPMessageData;
	}

	public void clearData() {
		datas.clear();
	}
	/**
	 * Copies the header and each record through their own duplicate methods; version, flags,
	 * receive time and originalData are not carried over and take their defaults.
	 */
	public XPMessage duplicate() {
		XPMessage message = new XPMessage(new XPMessageHeader(header));
		for (XPMessageData data : datas) {
			message.addData(data.duplicate());
		}
		return message;
	}
	/**
	 * Already compiled records are skipped, so calling this again only compiles records added
	 * since the last call.
	 */
	public void compile() {
		for (XPMessageData data : datas) {
			if (data.isCompiled() == true)
				continue;
			data.compile();
		}
	}
	
	public void decompile(){
		for (XPMessageData data : datas) {
			data.decompile();
		}
	}

	/**
	 * Remaining budget in milliseconds: 0 means no limit and is passed on unchanged, -1 means the
	 * budget is spent. Example: timeout 5000 with 1200 ms elapsed gives 3800; with 5000 ms elapsed
	 * t is 0, which maps to -1 so it cannot be mistaken for no limit.
	 */
	long timeout(long timeout, long start) {
		if (timeout == 0) {
			return 0;
		}
		long t = timeout - (System.currentTimeMillis() - start);
		if (t <= 0) {
			return -1;
		}
		return t;
	}

	/**
	 * Reads header bytes 2 to 5 as a big-endian size, masking each byte so sign extension cannot
	 * leak into higher bits. Example: bytes 00 00 01 2C give 300; bytes 80 00 00 00 give a
	 * negative int, which the size check in the readers rejects.
	 */
	public int byteToInt(byte[] headerArray) {
		byte[] tempSize = new byte[4];
		tempSize[0] = headerArray[2];
		tempSize[1] = headerArray[3];
		tempSize[2] = headerArray[4];
		tempSize[3] = headerArray[5];
		int value = 0x00;
		switch(tempSize.length){
		case 1:
			value |= (tempSize[0] & 0xff);
			break;
		case 2:
			value |= (tempSize[0] << 8 & 0xff00);
			value |= (tempSize[1] & 0xff);
			break;
		case 3:
			value |= (tempSize[0] << 16 & 0xff0000);
			value |= (tempSize[1] << 8 & 0xff00);
			value |= (tempSize[2] & 0xff);
			break;
		case 4:
			value |= (tempSize[0] << 24 & 0xff000000);
			value |= (tempSize[1] << 16 & 0xff0000);
			value |= (tempSize[2] << 8 & 0xff00);
			value |= (tempSize[3] & 0xff);
			break;
		}
		return value;
	}
	
	/**
	 * Reads header bytes 0 and 1 as a big-endian short, the same bytes that are compared against
	 * the version constant. Example: 00 02 gives 2.
	 */
	public short byteToShort(byte[] headerArray) {
		byte[] tempSize = new byte[2];
		
		tempSize[0] = headerArray[0];
		tempSize[1] = headerArray[1];
		short value = 0x00;
		switch(tempSize.length){
		case 1:
			value |= (tempSize[0] & 0xff);
			break;
		case 2:
			value |= (tempSize[0] << 8 & 0xff00);
			value |= (tempSize[1] & 0xff);
			break;
		}
		return value;
	}

	/**
	 * Reads one message from a client. It returns the total bytes read, or 0 if the budget ran out
	 * or a read brought nothing. It throws XPMessageEOFException at end of stream, and
	 * XPMessageFormatException for an out-of-range size, too many records or a missing terminator.
	 * Unlike readMessage it sets no version and rejects no header by its version bytes, and it
	 * splits DATA and RELI bodies into fixed fields.
	 */
	public int readClientMessage(Selector selector,
			SocketChannel channel, long timeout) throws IOException,
			XPMessageEOFException, XPMessageFormatException {
		int tsz = 0;
		int rsz = 0;
		
		long start = System.currentTimeMillis();

		// get header
		ByteBuffer Bheader = ByteBuffer.wrap(header.array());
		Bheader.mark();

		// Checking the budget before each blocking read means a read never starts once the time is
		// used up.
		long t = timeout(timeout, start);
		if (t < 0)
			return 0;

		// The limit confines this read to the first six bytes of the header array.
		rsz = XPUtils.read(selector, channel, Bheader.limit(6), t);
		if (rsz < 0) {
			throw new XPMessageEOFException("end-of-stream");
		}
		// Nothing arrived within the budget; the caller sees 0 and the message stays unparsed.
		if (rsz == 0)
			return 0;
		tsz += rsz;

		// parse header
		boolean newProtocol = false;
		byte[] headerArray = header.array();
		
		// An ASCII digit in byte 0 selects the text size encoding; any other value selects the
		// binary one in bytes 2 to 5.
		if(headerArray[0] >= '0' && headerArray[0] <= '9')	{
			header.parseSize();
		} else	{
			header.parseSize(byteToInt(headerArray));
			newProtocol = true;
		}

		// Rejecting sizes below 1 or above the maximum before allocating keeps a bad header from
		// reserving a huge or negative buffer.
		if (header.size() < 1 || header.size() > Constants.MESSAGE_MAX_SZ) {
			throw new XPMessageFormatException(
					"maximum message size exceeded");
		}

		// get body; the byte -1 (0xFF) terminates it
		ByteBuffer Bbody = ByteBuffer.allocate(header.size());
		byte[] array = Bbody.array();
		// A body of size 1 holds only the terminator and is handled below as a keep-alive, with
		// nothing parsed.
		if (header.size() != 1) {
			t = timeout(timeout, start);
			if (t < 0)
				return 0;
			rsz = XPUtils.read(selector, channel, Bbody, t);
			if (rsz < 0) {
				throw new XPMessageEOFException("end-of-stream");
			}
			if (rsz == 0)
				return 0;
			tsz += rsz;

			// The action is read from body bytes 0 to 3, so records start at offset 4; an action
			// not handled below leaves datas empty but still goes through the terminator check.
			header.parseAction(array, 0);
			
			int i, offset = 4;

			switch (header.getAction()) {
			case AUTH: 
			case HEAD: 
			case ADDF: 
			case DELF:{
				XPMessageData data = new XPMessageData();
				data.parse(array, offset, false, false); 
				addData(data);
				break;
			}
			case PUSH: {
			    // Parses records one after another, with parse returning the offset just past each
			    // one, until the byte before the last is reached or a 0xFF byte starts the next
			    // position. A 0x12 byte in front of a record is skipped, and more than DATA_MAX_SZ
			    // records fails the message.
			    while ((offset < array.length-1) && (array[offset] != -1)) {
					if (getDatas().size() >= Constants.DATA_MAX_SZ ) {
						throw new XPMessageFormatException("maximum message data size exceeded");
					}
					XPMessageData data = new XPMessageData();
					
					data.setAction(header.getAction());
					data.setSessionId(getIpInfo(channel));
					if (array[offset] == '\022') offset++;
					offset = data.parse(array, offset, true, true);	
					addData(data);
				}
				break;
			}
			case DATA: 
			case RELI: {
				XPMessageData data = new XPMessageData();
				data.setAction(header.getAction());
				data.setSessionId(getIpInfo(channel));
				// Message id, topic type and topic id each run up to the next 0x11 byte, and each
				// offset++ below steps over that separator; the rest up to 0xFF becomes the single
				// field. Example: m1 0x11 t 0x11 x 0x11 hi 0xFF gives id m1, type t, topic x,
				// fields [hi]. Strings use the platform default charset.
				for (i = offset; (offset < array.length-1) && (array[offset] != '\021');offset++);
				data.setMessageId(new String(array, i, offset - i));
				offset++;
				
				for (i = offset; (offset < array.length-1) && (array[offset] != '\021');offset++);
				data.setTopicType(new String(array, i, offset - i));
				offset++;
				
				for (i = offset; (offset < array.length-1) && (array[offset] != '\021');offset++);
				data.setTopicId(new String(array, i, offset - i));
				offset++;
				
				for (i = offset; (offset < array.length-1) && (array[offset] != -1);offset++);
				ArrayList<String> list = new ArrayList<String>();
				list.add(new String(array, i, offset - i));
				data.setFields(list);	
				addData(data);
				
				break;
			}
			
			case TYPE: {
				// Each record is parsed without the two flags. Its topic type comes from the
				// header type over body bytes 0 to 3, and its topic id is the first message with a
				// duplicate of its compiled form, when a message exists.
				while ((offset < array.length-1) && (array[offset] != -1)) {
					if (getDatas().size() >= Constants.DATA_MAX_SZ ) {
						throw new XPMessageFormatException("maximum message data size exceeded");
					}
					XPMessageData data = new XPMessageData();
					
					if (array[offset] == '\022') offset++;
					offset = data.parse(array, offset, false, false);			 
					data.setTopicType(header.getType(), array, 0, 4);
					if(data.getMessages().size() > 0) {
						data.setTopicId(data.getMessages().get(0),data.getCompiledMessages().get(0).duplicate());
					}
					addData(data);
				}
				break;
			}
			}

		} else {
			t = timeout(timeout, start);
			if (t < 0)
				return 0;
			rsz = XPUtils.read(selector, channel, Bbody, t);
			if (rsz < 0) {
				throw new XPMessageEOFException("end-of-stream");
			}
			if (rsz == 0)
				return 0;
			header.setAction(Constants.ACTION_KEEP_STRING);
			tsz += rsz;
		}

		// The last body byte must be 0xFF; this holds for parsed bodies and keep-alives alike.
		if (array[array.length - 1] != -1) {
			throw new XPMessageFormatException("not terminated");
		}

		return tsz;
	}

	/**
	 * Borrows a pooled selector and returns it in finally, so it goes back to the pool even when
	 * reading throws.
	 */
	public int readJsonMessage(SocketChannel channel, long timeout) throws IOException, XPMessageEOFException, XPMessageFormatException{
		Selector selector = XPUtils.selectorPool.get();
		try	{
			return readJsonMessage(selector, channel, timeout);
		}finally	{
			XPUtils.selectorPool.put(selector);
		}
	}
	
	/**
	 * Same framing and return values as readClientMessage. It also records the protocol version,
	 * rejects version-3 headers, which only readJsonMessage accepts, and parses the wider set of
	 * actions below.
	 */
	public int readMessage(Selector selector,
			SocketChannel channel, long timeout) throws IOException,
			XPMessageEOFException, XPMessageFormatException {
		int tsz = 0;
		int rsz = 0;
		
		long start = System.currentTimeMillis();

		// get header
		ByteBuffer Bheader = ByteBuffer.wrap(header.array());
		Bheader.mark();

		long t = timeout(timeout, start);
		if (t < 0)
			return 0;

		rsz = XPUtils.read(selector, channel, Bheader.limit(6), t);
		if (rsz < 0) {
			throw new XPMessageEOFException("end-of-stream");
		}
		if (rsz == 0)
			return 0;
		tsz += rsz;

		// parse header
		boolean newProtocol = false;
		byte[] headerArray = header.array();
		
		if(headerArray[0] >= '0' && headerArray[0] <= '9')	{
			header.parseSize();
			setVersion(1);
		} else	{
			
			// A binary header whose first two bytes equal VERSION3 is refused here, so JSON-framed
			// traffic cannot be read as a binary message.
			if(Arrays.equals(Arrays.copyOfRange(headerArray, 0, 2), ProviderIOUtil.VERSION3))	{
				throw new XPMessageFormatException("Protocol Version is not Matching.");
			}
			
			header.parseSize(byteToInt(headerArray));
			newProtocol = true;
			setVersion(byteToShort(headerArray));
		}

		if (header.size() < 1 || header.size() > Constants.MESSAGE_MAX_SZ) {
			throw new XPMessageFormatException(
					"maximum message size exceeded");
		}

		// get body
		ByteBuffer Bbody = ByteBuffer.allocate(header.size());
		byte[] array = Bbody.array();
		if (header.size() != 1) {
			t = timeout(timeout, start);
			if (t < 0)
				return 0;
			rsz = XPUtils.read(selector, channel, Bbody, t);
			if (rsz < 0) {
				throw new XPMessageEOFException("end-of-stream");
			}
			if (rsz == 0)
				return 0;
			tsz += rsz;

			header.parseAction(array, 0);
			
			int offset = 4;
	
			switch (header.getAction()) {
			case AUTH: 
			case HEAD: 
			case ADDF: 
			case DELF:
			// ADUI, UNUI and MSGC are parsed as one record, like AUTH.
			case ADUI:
			case UNUI:
			case MSGC:{
				XPMessageData data = new XPMessageData();
				data.parse(array, offset, false, false); 
				addData(data);
				break;
			}
			case PUSH: 
			case DATA: 
			case RELI: {
				originalData = array;
				// Byte 19 anywhere in the body sends the whole body to pushMessageParser. Its list
				// replaces any records added before, and the record cap in the loop below does not
				// apply to it.
				boolean isMultiTopic = ByteArrayUtil.contains(array, (byte) 19);
				boolean isMultiMessage = ByteArrayUtil.contains(array, (byte) 20);
				
				if(isMultiTopic) {
					List<XPMessageData> xpMsgDataList = this.pushMessageParser.parse(array);
					datas = xpMsgDataList;
				}
				else {
					while ((offset < array.length-1) && (array[offset] != -1)) {
						if (getDatas().size() >= Constants.DATA_MAX_SZ ) {
							throw new XPMessageFormatException("maximum message data size exceeded");
						}
						XPMessageData data = new XPMessageData();
						
						data.setAction(header.getAction());
						data.setSessionId(getIpInfo(channel));
						if (array[offset] == '\022') offset++;	
						offset = data.parse(array, offset, true, true);	
						addData(data);
					}
				}
	
				break;
			}
			case TYPE: {
				while ((offset < array.length-1) && (array[offset] != -1)) {
					if (getDatas().size() >= Constants.DATA_MAX_SZ ) {
						throw new XPMessageFormatException("maximum message data size exceeded");
					}
					XPMessageData data = new XPMessageData();
					
					if (array[offset] == '\022') offset++;
					offset = data.parse(array, offset, false, false);			 
					data.setTopicType(header.getType(), array, 0, 4);
					if(data.getMessages().size() > 0) {
						data.setTopicId(data.getMessages().get(0),data.getCompiledMessages().get(0).duplicate());
					}
					addData(data);
				}
				break;
			}
			case OMNT:{
				originalData = array;
				boolean isMultiTopic = ByteArrayUtil.contains(array, (byte) 19);
				boolean isMultiMessage = ByteArrayUtil.contains(array, (byte) 20);
				
				if(isMultiTopic) {
					List<XPMessageData> xpMsgDataList = this.pushMessageParser.parse(array);
					datas = xpMsgDataList;
				}
				else {
					while ((offset < array.length-1) && (array[offset] != -1)) {
						if (getDatas().size() >= Constants.DATA_MAX_SZ ) {
							throw new XPMessageFormatException("maximum message data size exceeded");
						}
						XPMessageData data = new XPMessageData();
						
						data.setAction(header.getAction());
						data.setSessionId(getIpInfo(channel));
						if (array[offset] == '\022') offset++;	
						offset = data.parse(array, offset, true, true);	
						addData(data);
					}
				}	
				
				break;
			}	
			case SNDG:
			{
				// SNDG, SNDR, RGST and UNRG share the PUSH loop shape, with the same cap and 0x12
				// skip, but each uses its own parse method, which also receives the peer address.
				while ((offset < array.length-1) && (array[offset] != -1)) {
					if (getDatas().size() >= Constants.DATA_MAX_SZ ) {
						throw new XPMessageFormatException("maximum message data size exceeded");
					}
					XPMessageData data = new XPMessageData();
					
					data.setAction(header.getAction());
					data.setSessionId(getIpInfo(channel));
					if (array[offset] == '\022') offset++;
					offset = data.parseSNDG(array, offset, getIpInfo(channel));	
					addData(data);
				}
				
				break;
			}
			case SNDR:
			{
				while ((offset < array.length-1) && (array[offset] != -1)) {
					if (getDatas().size() >= Constants.DATA_MAX_SZ ) {
						throw new XPMessageFormatException("maximum message data size exceeded");
					}
					XPMessageData data = new XPMessageData();
					
					data.setAction(header.getAction());
					data.setSessionId(getIpInfo(channel));
					if (array[offset] == '\022') offset++;	
					offset = data.parseSNDR(array, offset, getIpInfo(channel));	
					addData(data);
				}
				
				break;
			}
			// The user id runs from offset 4 to the first 0x11 byte, and parsing resumes after it.
			// A 0x12 or 0xFF before any 0x11 fails with the whole body in the message. Example: u7
			// 0x11 ... gives user id u7. If no byte of the three is found, the user id stays null.
			case REQD:
			{
				String tempUserId = null;
				for (int i=4; i<array.length; i++) {
		        	if (array[i] == '\021') {
		        		tempUserId = new String(array, offset, i - offset);
		        		offset = i + 1;
		        		break;
		        	}
			        else if (array[i] == '\022' || array[i] == -1) {
						throw new XPMessageEOFException("Bad Format ["+new String(array)+"]");
					}
				}
				
				while ((offset < array.length-1) && (array[offset] != -1)) {
					if (getDatas().size() >= Constants.DATA_MAX_SZ ) {
						throw new XPMessageFormatException("maximum message data size exceeded");
					}
					XPMessageData data = new XPMessageData();
					data.initTopicTypeIdMap();
					data.setAction(header.getAction());
					data.setSessionId(getIpInfo(channel));
					data.setUserId(tempUserId);
					
					if (array[offset] == '\022') offset++;
					// Every REQD record carries the same user id read once above.
					offset = data.parseREQD(array, offset, getIpInfo(channel));	
					addData(data);					
				}
				
				break;
			}
			case RGST:
			{
				while ((offset < array.length-1) && (array[offset] != -1)) {
					if (getDatas().size() >= Constants.DATA_MAX_SZ ) {
						throw new XPMessageFormatException("maximum message data size exceeded");
					}
					XPMessageData data = new XPMessageData();
					
					data.setAction(header.getAction());
					data.setSessionId(getIpInfo(channel));
					if (array[offset] == '\022') offset++;	
					offset = data.parseRGST(array, offset, getIpInfo(channel));	
					addData(data);
				}
				
				break;
			}
			case UNRG:
			{
				while ((offset < array.length-1) && (array[offset] != -1)) {
					if (getDatas().size() >= Constants.DATA_MAX_SZ ) {
						throw new XPMessageFormatException("maximum message data size exceeded");
					}
					XPMessageData data = new XPMessageData();
					
					data.setAction(header.getAction());
					data.setSessionId(getIpInfo(channel));
					if (array[offset] == '\022') offset++;	
					offset = data.parseUNRG(array, offset, getIpInfo(channel));	
					addData(data);
				}
				
				break;
			}
			// Builds one record by scanning the whole body from offset 4. Each 0x11 sets the user
			// id from the current start and moves the start past it, and each 0xFF sets the
			// message id from that start. Example: u7 0x11 m9 0xFF gives user id u7 and message id
			// m9.
			case RECT:
			{
				if (getDatas().size() >= Constants.DATA_MAX_SZ ) {
					throw new XPMessageFormatException("maximum message data size exceeded");
				}
				
				XPMessageData data = new XPMessageData();
				
				data.setAction(header.getAction());
				data.setSessionId(getIpInfo(channel));
				
				int userid = 0;
				int ofset = 4;
				for (int i=4; i<array.length; i++) {
		        	if (array[i] == '\021') {
		        		data.setUserId(new String(array, ofset, i - ofset));
		        		ofset = i + 1;
		        	}
		        	if (array[i] == -1) {
		        		data.setMessageId(new String(array, ofset, i - ofset));
		        	}
				}
				
				addData(data);
				
				break;
			}
			// Parsed exactly as RECT.
			case ACKN:
			{
				if (getDatas().size() >= Constants.DATA_MAX_SZ ) {
					throw new XPMessageFormatException("maximum message data size exceeded");
				}
				
				XPMessageData data = new XPMessageData();
				
				data.setAction(header.getAction());
				data.setSessionId(getIpInfo(channel));
				
				int userid = 0;
				int ofset = 4;
				for (int i=4; i<array.length; i++) {
		        	if (array[i] == '\021') {
		        		data.setUserId(new String(array, ofset, i - ofset));
		        		ofset = i + 1;
		        	}
		        	if (array[i] == -1) {
		        		data.setMessageId(new String(array, ofset, i - ofset));
		        	}
				}
				
				addData(data);
				
				break;
			}
			case MONT:
			{
				// An if rather than a loop, so at most one MONT record is parsed from the body.
				if ((offset < array.length-1) && (array[offset] != -1)) {
					if (getDatas().size() >= Constants.DATA_MAX_SZ ) {
						throw new XPMessageFormatException("maximum message data size exceeded");
					}
					XPMessageData data = new XPMessageData();
					
					data.setAction(header.getAction());
					data.setSessionId(getIpInfo(channel));
					if (array[offset] == '\022') offset++;	
					offset = data.parse(array, offset, true, true);	
					addData(data);
				}
				
				break;
			}
			}
	
		} else {
			t = timeout(timeout, start);
			if (t < 0)
				return 0;
			rsz = XPUtils.read(selector, channel, Bbody, t);
			if (rsz < 0) {
				throw new XPMessageEOFException("end-of-stream");
			}
			if (rsz == 0)
				return 0;
			// A one-byte body marks a keep-alive.
			header.setAction(Constants.ACTION_KEEP_STRING);
			tsz += rsz;
		}
	
		if (array[array.length - 1] != -1) {
			throw new XPMessageFormatException("not terminated");
		}
	
		return tsz;
	}
	
	/**
	 * Accepts only headers whose first two bytes equal VERSION3, marks the message as version 3,
	 * and takes the size from bytes 2 to 5. A body larger than one byte is read as JSON, and its
	 * action attribute chooses the fields taken. It returns total bytes read, or 0 if the budget
	 * runs out.
	 */
	public int readJsonMessage(Selector selector,
			SocketChannel channel, long timeout) throws IOException,
			XPMessageEOFException, XPMessageFormatException {
		int tsz = 0;
		int rsz = 0;
		
		long start = System.currentTimeMillis();

		// get header
		ByteBuffer Bheader = ByteBuffer.wrap(header.array());
		Bheader.mark();

		long t = timeout(timeout, start);
		if (t < 0)
			return 0;

		rsz = XPUtils.read(selector, channel, Bheader.limit(6), t);
		if (rsz < 0) {
			throw new XPMessageEOFException("end-of-stream");
		}
		if (rsz == 0)
			return 0;
		tsz += rsz;

		// parse header
		boolean newProtocol = false;
		byte[] headerArray = header.array();
		
		if (Arrays.equals(ByteArrayUtil.copyOfRange(headerArray, 0, 2), ProviderIOUtil.VERSION3)) {
			newProtocol = true;
			header.parseSize(byteToInt(headerArray));
			setVersion(3);

			if (header.size() < 1 || header.size() > Constants.MESSAGE_MAX_SZ) {
				throw new XPMessageFormatException(
						"maximum message size exceeded");
			}
			
			ByteBuffer Bbody = ByteBuffer.allocate(header.size());
			byte[] array = Bbody.array();
			
			// A body of size 1 holds only the terminator. It is read as a keep-alive and nothing
			// is parsed, and no terminator check is made on this path.
			if (header.size() != 1) {
				t = timeout(timeout, start);
				if (t < 0)
					return 0;
				rsz = XPUtils.read(selector, channel, Bbody, t);
				if (rsz < 0) {
					throw new XPMessageEOFException("end-of-stream");
				}
				if (rsz == 0)
					return 0;
				tsz += rsz;
				
				JsonMapperFactory factory = new JsonMapperFactory();
				
				// The whole body buffer, terminator byte included, is handed to the JSON reader.
				JsonNode node = factory.readValues(array);
				
				// Every attribute read on this path must be present, since a missing key makes get
				// return null and the following call throws NullPointerException.
				String action = node.get(ProviderType.ACTION.getAttribute()).getTextValue();
				header.setAction(action);
				setAction(action);
				
				// For AUTH this record is stored itself. For PUSH, RELI and OMNT it only gathers
				// shared values that are copied into one record per topic and is never added. Any
				// other action leaves datas empty.
				XPMessageData data = new XPMessageData();
				data.setAction(action);
					
				switch(header.getAction())	{
					case AUTH   :{ 
						// The id and then the password become the record's two fields, in that
						// order.
						String id = node.get(ProviderType.ID.getAttribute()).getTextValue();
						String pw = node.get(ProviderType.PW.getAttribute()).getTextValue();
						data.addField(id);
						data.addField(pw);
						data.update();
						addData(data);
						break;
						}
					case PUSH :
					case RELI :
					case OMNT:	{
						originalData = array;
						data.setSessionId(getIpInfo(channel));
						data.setProjectID(node.get(ProviderType.ProjectID.getAttribute()).getTextValue());
						// Emergency flag and expiration date are read only for RELI and OMNT; a
						// PUSH body does not need them.
						if(!action.equals(Constants.ACTION_PUSH_STRING)) {
							data.setIsEmergencyMessage(node.get(ProviderType.Emergency.getAttribute()).getBooleanValue());
							long expirationDate = node.get(ProviderType.ExpirationDate.getAttribute()).getLongValue();
							data.setExpirationDate(expirationDate);
						}
						JsonNode messageNode = node.get(ProviderType.Message.getAttribute());
						// Only an array Message node contributes fields, one per element.
						if(messageNode.isArray()) {
							for(JsonNode nodes : messageNode) {
								data.addField(nodes.getTextValue());
							}
						}
						
						JsonNode topicNode = node.get(ProviderType.Topics.getAttribute());
						// A non-array Topics node adds no records at all. Example: two messages
						// and three topics give three records, each with both message fields.
						if(topicNode.isArray()) {
							// Each topic entry adds its own data object that carries the message and
							// that entry's topic type and id, and update() is called on it.
							for(JsonNode jsonNode : topicNode) {
								XPMessageData topicData = new XPMessageData();
								topicData.setAction(action);
								topicData.setSessionId(data.getSessionId());
								topicData.setProjectID(data.getProjectID());
								topicData.setIsEmergencyMessage(data.getIsEmergencyMessage());
								topicData.setExpirationDate(data.getExpirationDate());
								for(String field : data.getFields()) {
									topicData.addField(field);
								}
								topicData.setTopicType(jsonNode.get(ProviderType.TopicType.getAttribute()).getTextValue());
								topicData.setTopicId(jsonNode.get(ProviderType.TopicID.getAttribute()).getTextValue());
								
								topicData.update();
								addData(topicData);
							}
						}
						break; 
					   }
				} 
			} else {
				t = timeout(timeout, start);
				if (t < 0)
					return 0;
				rsz = XPUtils.read(selector, channel, Bbody, t);
				if (rsz < 0) {
					throw new XPMessageEOFException("end-of-stream");
				}
				if (rsz == 0)
					return 0;
				header.setAction(Constants.ACTION_KEEP_STRING);
				tsz += rsz;
			}
		} else	{
			// Any header other than version 3 is refused before its body is read.
			throw new XPMessageFormatException("Protocol Version is not matching.");
		}
		return tsz;
	}
	
	public int readMessage(SocketChannel channel, long timeout) throws IOException,
			XPMessageEOFException, XPMessageFormatException {
		Selector selector = XPUtils.selectorPool.get();
		try {
			return readMessage(selector, channel, timeout);
		} finally {
			XPUtils.selectorPool.put(selector);
		}
	}

	/**
	 * Writes the message straight to the channel: header first, then the records for the action,
	 * then the terminator. Each write is gated by the shared budget, so a 0 return can follow
	 * bytes already sent. The size counts 4 action bytes plus each record and one byte per record,
	 * covering the separators plus the final terminator. Example: PUSH records of 10 and 20 bytes
	 * give 4+11+21=36.
	 */
	public int writeMessage(Selector selector,
			SocketChannel channel, long timeout) throws IOException,
			XPMessageFormatException {
		int tsz = 0;
		long start = System.currentTimeMillis();

		switch (header.getAction()) {
		case BYEC: {
			if (header.size() != 5) {
				header.setSize(5);
			}
			long t = timeout(timeout, start);
			if (t < 0)
				return 0;
			tsz += XPUtils.write(selector, channel, ByteBuffer.wrap(header.array()),
					t);
			break;
		}
		// Size 1 means the body is only the terminator written at the end, so just the six header
		// bytes go out here.
		case KEEP: {
			if (header.size() != 1) {
				header.setSize(1);
			}
			long t = timeout(timeout, start);
			if (t < 0)
				return 0;
			tsz += XPUtils.write(selector, channel, ByteBuffer.wrap(header.array(), 0, 6),
					t);
			break;
		}
		case AUTH:
		case HEAD: {
			int size = 4;
			// These actions carry a single record, taken from index 0.
			XPMessageData data = datas.get(0);
			size += data.getSize(false, false);
			if (++size > Constants.MESSAGE_MAX_SZ)
				throw new XPMessageFormatException(
						"maximum message size exceeded");
			header.setSize(size);
			
			long t = timeout(timeout, start);
			if (t < 0)
				return 0;
			tsz += XPUtils.write(selector, channel,
					ByteBuffer.wrap(header.array()), t);
			
			if (data != null) {
				t = timeout(timeout, start);
				if (t < 0)
					return 0;
				tsz += data.writeTo(selector, channel, t, false, false);
			}
			
			break;
		}
		case ADDF:
		case DELF: {
			int size = 4;
			XPMessageData data = datas.get(0);
			size += data.getSize(false, false);
			if (++size > Constants.MESSAGE_MAX_SZ)
				throw new XPMessageFormatException(
						"maximum message size exceeded");
			header.setSize(size);
			
			long t = timeout(timeout, start);
			if (t < 0)
				return 0;
			tsz += XPUtils.write(selector, channel,
					ByteBuffer.wrap(header.array()), t);
			
			if (data != null) {
				t = timeout(timeout, start);
				if (t < 0)
					return 0;
				tsz += data.writeTo(selector, channel, t, false, false);
			}
			
			break;
		}
		case PUSH:
		case DATA: {
			int size = 4;
			for (XPMessageData data : datas) {
				size += data.getSize(true, true);
				size++;
			}
			if (size > Constants.MESSAGE_MAX_SZ)
				throw new XPMessageFormatException(
						"maximum message size exceeded");
			header.setSize(size);
			
			long t = timeout(timeout, start);
			if (t < 0)
				return 0;
			tsz += XPUtils.write(selector, channel,
					ByteBuffer.wrap(header.array()), t);
			
			for (int i = 0; i < datas.size(); i++) {
				XPMessageData data = datas.get(i);
				t = timeout(timeout, start);
				if (t < 0)
					return 0;
				tsz += data.writeTo(selector, channel, t, true, true);
				
				if (i < datas.size() - 1) {
					t = timeout(timeout, start);
					if (t < 0)
						return 0;
					tsz += XPUtils.write(selector, channel,
							ByteBuffer.wrap(Constants.ROW_SEPARATOR_ARRAY), t);
				}
			}
			break;
		}
		case TYPE:{
			int size = 4;
			for (XPMessageData data : datas) {
				size += data.getSize(false, false);
				size++;
			}
			if (size > Constants.MESSAGE_MAX_SZ)
				throw new XPMessageFormatException(
						"maximum message size exceeded");
			header.setSize(size);
			
			long t = timeout(timeout, start);
			if (t < 0)
				return 0;
			tsz += XPUtils.write(selector, channel,
					ByteBuffer.wrap(header.array()), t);
			
			for (int i = 0; i < datas.size(); i++) {
				XPMessageData data = datas.get(i);
				t = timeout(timeout, start);
				if (t < 0)
					return 0;
				tsz += data.writeTo(selector, channel, t, false, false);
				
				if (i < datas.size() - 1) {
					t = timeout(timeout, start);
					if (t < 0)
						return 0;
					tsz += XPUtils.write(selector, channel,
							ByteBuffer.wrap(Constants.ROW_SEPARATOR_ARRAY), t);
				}
			}
			break;
		}
		}

		// The terminator is written for every action; an action with no case here sends only this
		// byte, with no header.
		long t = timeout(timeout, start);
		if (t < 0)
			return 0;

		tsz += XPUtils.write(selector, channel, ByteBuffer
				.wrap(Constants.TERMINATOR_ARRAY), t);
		return tsz;
	}

	/**
	 * Lays out the same bytes as the instance writeMessage but appends them as buffers to target
	 * instead of writing, so several messages can be collected for one gathering write. RELI, OMNT
	 * and MONT join the single-record group here.
	 */
	List<ByteBuffer> link(List<ByteBuffer> target)
			throws XPMessageFormatException {
		switch (header.getAction()) {
		case BYEC: {
			if (header.size() != 5) {
				header.setSize(5);
			}
			header.link(target);
			break;
		}
		case KEEP: {
			if (header.size() != 1) {
				header.setSize(1);
			}
			header.link(target);
			break;
		}
		case AUTH:
		case HEAD: 
		case RELI:
		case OMNT:
		case MONT: {
			int size = 4;
			XPMessageData data = datas.get(0);
			size += data.getSize(false, false);
			if (++size > Constants.MESSAGE_MAX_SZ)
				throw new XPMessageFormatException(
						"maximum message size exceeded");
			header.setSize(size);
			header.link(target);
			
			if (data != null) {
				data.link(target, false, false);
			}
			break;
		}
		case ADDF:
		case DELF: {
			int size = 4;
			XPMessageData data = datas.get(0);
			size += data.getSize(false, false);
			if (++size > Constants.MESSAGE_MAX_SZ)
				throw new XPMessageFormatException(
						"maximum message size exceeded");
			header.setSize(size);
			header.link(target);
			
			if (data != null) {
				data.link(target, false, false);
			}
			break;
		}
		case PUSH:
		case DATA: {
			int size = 4;
			for (XPMessageData data : datas) {
				size += data.getSize(true, true);
				size++;
			}
			if (size > Constants.MESSAGE_MAX_SZ)
				throw new XPMessageFormatException(
						"maximum message size exceeded");
			header.setSize(size);
			
			header.link(target);
			for (int i = 0; i < datas.size(); i++) {
				XPMessageData data = datas.get(i);
				data.link(target, true, true);
				if (i < datas.size() - 1) {
					target.add(ByteBuffer.wrap(Constants.ROW_SEPARATOR_ARRAY));
				}
			}
			break;
		}
		case TYPE:{
			int size = 4;
			for (XPMessageData data : datas) {
				size += data.getSize(false, false);
				size++;
			}
			if (size > Constants.MESSAGE_MAX_SZ)
				throw new XPMessageFormatException("maximum message size exceeded");
			header.setSize(size);
			
			header.link(target);
			for (int i = 0; i < datas.size(); i++) {
				XPMessageData data = datas.get(i);
				data.link(target, false, false);
				if (i < datas.size() - 1) {
					target.add(ByteBuffer.wrap(Constants.ROW_SEPARATOR_ARRAY));
				}
			}
			break;
		}
		}
		target.add(ByteBuffer.wrap(Constants.TERMINATOR_ARRAY));
		return target;
	}

	/**
	 * Builds the whole message in one buffer of size plus 6 header bytes, then flips it so it can
	 * be written from position 0. RELI, REQD, SNDG and SNDR use the version-2 size encoding and
	 * write only the first record with their own writer. REQD is framed with the RELI action
	 * constant.
	 */
	public ByteBuffer toByteBuffer() throws XPMessageFormatException {
		ByteBuffer buffer = null;
		switch (header.getAction()) {
		case BYEC: {
			if (header.size() != 5) {
				header.setSize(5);
			}
			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);
			break;
		}
		case KEEP: {
			if (header.size() != 1) {
				header.setSize(1);
			}
			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);
			break;
		}
		case AUTH:
		case HEAD:
		case OMNT:
		case MONT: {
			int size = 4;
			XPMessageData data = datas.get(0);
			size += data.getSize(false, false);
			if (++size > Constants.MESSAGE_MAX_SZ)
				throw new XPMessageFormatException(
						"maximum message size exceeded");
			header.setSize(size);
			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);
			
			if (data != null) {
				data.writeTo(buffer, false, false);
			}
			break;
		}
		case ADDF:
		case DELF: {
			int size = 4;
			XPMessageData data = datas.get(0);
			size += data.getSize(false, false);
			if (++size > Constants.MESSAGE_MAX_SZ)
				throw new XPMessageFormatException(
						"maximum message size exceeded");
			header.setSize(size);
			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);
			if (data != null) {
				data.writeTo(buffer, false, false);
			}
			break;
		}
		case PUSH:
		case DATA: {
			int size = 4;
			for (XPMessageData data : datas) {
				size += data.getSize(true, true);
				size++;
			}
			if (size > Constants.MESSAGE_MAX_SZ)
				throw new XPMessageFormatException(
						"maximum message size exceeded");
			header.setSize(size);
			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);
			
			for (int i = 0; i < datas.size(); i++) {
				XPMessageData data = datas.get(i);
				data.writeTo(buffer, true, true);
				if (i < datas.size() - 1) {
					buffer.put(Constants.ROW_SEPARATOR_ARRAY);
				}
			}
			break;
		}
		case RELI:
		case REQD: {
			int size = 4;
			for (XPMessageData data : datas) {
				size += data.getReliSize(true, true);
			}
			if (size > Constants.MESSAGE_MAX_SZ)
				throw new XPMessageFormatException("maximum message size exceeded");
			header.setSizeVersion2(size, Constants.ACTION_RELI);
			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);
			XPMessageData data = datas.get(0);
			data.writeReliTo(buffer);
			break;
		}
		case TYPE:{
			int size = 4;
			for (XPMessageData data : datas) {
				size += data.getSize(false, false);
				size++;
			}
			if (size > Constants.MESSAGE_MAX_SZ)
				throw new XPMessageFormatException(
						"maximum message size exceeded");
			header.setSize(size);
			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);
			
			for (int i = 0; i < datas.size(); i++) {
				XPMessageData data = datas.get(i);
				data.writeTo(buffer, false, false);
				if (i < datas.size() - 1) {
					buffer.put(Constants.ROW_SEPARATOR_ARRAY);
				}
			}
			break;
		}
		case SNDG: {
			int size = 4;
			for (XPMessageData data : datas) {
				size += data.getSndgSize(true, true);
			}
			if (size > Constants.MESSAGE_MAX_SZ)
				throw new XPMessageFormatException("maximum message size exceeded");
			header.setSizeVersion2(size, Constants.ACTION_SNDG);
			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);
			XPMessageData data = datas.get(0);
			data.writeSndgTo(buffer);
			break;
		}
		case SNDR: {
			int size = 4;
			for (XPMessageData data : datas) {
				size += data.getSndrSize(true, true);
			}
			if (size > Constants.MESSAGE_MAX_SZ)
				throw new XPMessageFormatException("maximum message size exceeded");
			header.setSizeVersion2(size, Constants.ACTION_SNDR);
			buffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(buffer);
			XPMessageData data = datas.get(0);
			data.writeSndrTo(buffer);
			break;
		}
		}
		if (buffer != null) {
			buffer.put(Constants.TERMINATOR_ARRAY);
		}
		buffer.flip();
		return buffer;
	}

	/**
	 * Builds a fresh buffer list through link and sends it in one write under a single budget.
	 */
	public static long writeMessage(Selector selector, SocketChannel channel,
			XPMessage message, long timeout) throws IOException,
			XPMessageFormatException {
		return XPUtils.write(selector, channel, message.link(new ArrayList<ByteBuffer>()),
				timeout);
	}

	public static long writeMessage(Selector selector, SocketChannel channel,
			XPMessage[] messages, long timeout) throws IOException,
			XPMessageFormatException {

		return writeMessage(selector, channel, messages, new ArrayList(),
				timeout);
	}

	/**
	 * Messages are appended to bufs in array order; buffers already in bufs are sent ahead of them
	 * in the same write.
	 */
	public static long writeMessage(Selector selector, SocketChannel channel,
			XPMessage[] messages, List<ByteBuffer> bufs, long timeout)
			throws IOException, XPMessageFormatException {

		for (XPMessage message : messages) {
			message.link(bufs);
		}
		return XPUtils.write(selector, channel, bufs, timeout);
	}

	public static long writeMessage(Selector selector, SocketChannel channel,
			List<XPMessage> messages, long timeout) throws IOException,
			XPMessageFormatException {
		return writeMessage(selector, channel, messages
				.toArray(new XPMessage[messages.size()]), timeout);
	}

	public static long writeMessage(SocketChannel channel, XPMessage message,
			long timeout) throws IOException, XPMessageFormatException {
		return XPUtils.write(channel, message.link(new ArrayList<ByteBuffer>()),
				timeout);
	}

	public static long writeMessage2(SocketChannel channel, XPMessage message,
			long timeout) throws IOException, XPMessageFormatException {
        return XPUtils.write2(channel, message.link(new ArrayList<ByteBuffer>()),
				timeout);
	}
	
	/**
	 * Goes through toByteBuffer rather than link, so it also covers SNDG, SNDR and REQD, which
	 * link has no case for.
	 */
	public static long writeMessage3(SocketChannel channel, XPMessage message,
			long timeout) throws IOException, XPMessageFormatException {
        return XPUtils.write(channel, message.toByteBuffer(),
				timeout);
	}

	/**
	 * True only when the first message equals the OK result string; null data or no messages count
	 * as not OK.
	 */
	static boolean isOk(XPMessageData data) {
		if (data == null || data.getMessages().size() < 1)
			return false;
		if (data.getMessages().get(0)
				.equals(Constants.RESULT_OK_STRING)) {
			return true;
		}
		return false;
	}

	/**
	 * Null data or no messages pass silently. A first message other than the OK string throws,
	 * carrying the second message as the error text.
	 */
	static void checkError(XPMessageData data) throws XPMessageException {
		if (data == null || data.getMessages().size() < 1)
			return;
		if (data.getMessages().get(0)
				.equals(Constants.RESULT_OK_STRING)) {
			return;
		}
		String errorMessage = data.getMessages().get(1);
		throw new XPMessageException(errorMessage);
	}

	public void print(PrintStream out) {
		header.print(out);
		for (XPMessageData data : datas) {
			data.print(out);
		}
	}

	@Override
	public String toString() {
		// The header is left out; records appear through the list's own toString.
		return "XPMessage [version=" + version + ", datas=" + datas + ", recvTimeMilisec=" + recvTimeMilisec
				+ "]"; 
	}
}
