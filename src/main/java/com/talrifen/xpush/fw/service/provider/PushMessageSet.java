/*
 * Groups XPush messages that share one action type and serializes them into framed ByteBuffers.
 * getByteBuffers repeatedly asks findShouldProcesMaxMessageIndex how far the next chunk may reach,
 * then getByteBuffer frames that inclusive index range. Each buffer holds a length field, the
 * action type, the messages joined by the row separator, and TERMCODE. Separator bytes come from
 * the IOUtil instance, and each message is serialized by its own getBytes.
 */
package com.talrifen.xpush.fw.service.provider;

import com.talrifen.xpush.fw.io.IOUtil;
import com.talrifen.xpush.message.Constants;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

// 프로토콜에 맞게 변환
public class PushMessageSet
{
	public static final String ACTION_TYPE_PUSH = Constants.ACTION_PUSH_STRING;
	
	protected String actionType;
	protected List<XPushMessage> pushMessageList;
	protected IOUtil ioUtil;

	public PushMessageSet()
	{
		this.actionType = new String(ACTION_TYPE_PUSH);
		this.pushMessageList = new ArrayList<XPushMessage>(); 
		this.ioUtil = new IOUtil();
	}
	
	public void addMessage(XPushMessage pushMessage) throws DifferentActionTypeException
	{
		// A message whose action type differs from the set's is rejected before it is stored.
		if(!getActionType().equals(pushMessage.getActionType()))
		{
			throw new DifferentActionTypeException(pushMessage.getActionType(), getActionType());
		}
		
		pushMessageList.add(pushMessage);
	}
	
	public void setActionType(String actionType)
	{
		this.actionType = actionType;
	}
	
	public String getActionType()
	{
		return actionType;
	}
	


	// Length + ActionType + Messages + 1 -> 1 은 Termination Code, 패킷 크기 한도에 따라 여러 버퍼로 나눈다
	public ByteBuffer[] getByteBuffers() throws XPushMessageException, IOException
	{
		List<ByteBuffer> byteBufferList = new ArrayList<ByteBuffer>();
		int shouldProcessMaxMessageIndex = 0;
		int processedMessageIndex = -1;
		
		// processedMessageIndex is the last index already framed, with -1 meaning none; an empty
		// list yields an empty array.
		while(processedMessageIndex < pushMessageList.size() - 1 )
		{
			// Each chunk holds at least one message, so the loop always advances.
			shouldProcessMaxMessageIndex = findShouldProcesMaxMessageIndex(processedMessageIndex);
			
			ByteBuffer byteBuffer = getByteBuffer(processedMessageIndex + 1, shouldProcessMaxMessageIndex);
			byteBufferList.add(byteBuffer);
			
			processedMessageIndex = shouldProcessMaxMessageIndex;
		}
		
		ByteBuffer[] byteBuffers = new ByteBuffer[byteBufferList.size()];
		return byteBufferList.toArray(byteBuffers);
	}
	
	private ByteBuffer getByteBuffer(int startMessageIndex, int endMessageIndex) throws XPushMessageException, IOException
	{				
		byte[] actionTypeBytes = actionType.getBytes();
		int totalMessageBytesLength = 0;
		byte columnSeparatorByte = this.ioUtil.getColumnSeparatorByte();
		byte rowSeparatorByte = this.ioUtil.getRowSeparatorByte();
		List<byte[]> messageBytesList = new ArrayList<byte[]>();
		
		for(int i = startMessageIndex; i <= endMessageIndex ; i++)
		{
			XPushMessage pushMessage = pushMessageList.get(i);

			byte[] messageBytes = pushMessage.getBytes(columnSeparatorByte);

			if(messageBytes != null)
			{
				totalMessageBytesLength += messageBytes.length;
			}

			// A row separator goes between messages, none after the last.
			if(i != endMessageIndex)
			{
				totalMessageBytesLength += 1; // add row separator
			}

			messageBytesList.add(messageBytes);
		}
		
		byte[] allMessageBytes = new byte[totalMessageBytesLength];
		int messageBytesIndex = 0;
		
		for(int i = 0; i < messageBytesList.size(); i++)
		{
			byte[] messageBytes = messageBytesList.get(i);
			
			// A null message adds no bytes but still gets its row separator.
			if(messageBytes != null)
			{
				System.arraycopy(messageBytes, 0, allMessageBytes, messageBytesIndex, messageBytes.length);
				messageBytesIndex += messageBytes.length;				
			}
			else
			{
				messageBytes = new byte[0];
			}
			
			if(i != messageBytesList.size() - 1)
			{
				allMessageBytes[messageBytesIndex++] = rowSeparatorByte;
			}
		}
		
		new DecimalFormat("000000");
		// The length value counts the action type, the messages and the termination byte, but not
		// the length field itself.
		long length = (actionTypeBytes == null ? 0 : actionTypeBytes.length)
				+ (allMessageBytes == null ? 0 : allMessageBytes.length)
				+ 1; // TERMINATION_CODE's length 
		byte[] lengthBytes = IOUtil.getLengthBytes(length);
		
		int totalSize = lengthBytes.length
					+ (actionTypeBytes == null ? 0 : actionTypeBytes.length)
					+ (allMessageBytes == null ? 0 : allMessageBytes.length)
					+ 1; // TERMINATION_CODE's length 
		
		ByteBuffer byteBuffer = ByteBuffer.allocate(totalSize);
		byteBuffer.put(lengthBytes);
		
		if(actionTypeBytes != null && actionTypeBytes.length != 0)
		{
			byteBuffer.put(actionTypeBytes);
		}
		
		if(allMessageBytes != null && allMessageBytes.length != 0)
		{
			byteBuffer.put(allMessageBytes);
		}
		
		// locate termination code
		byteBuffer.put(XPushMessage.TERMCODE);
		
		// flip sets the limit to the bytes written and the position to zero, so the buffer can be
		// drained.
		byteBuffer.flip(); // ready to write state	
		
		return byteBuffer;
	}
	
	private int findShouldProcesMaxMessageIndex(int processedMessageIndex) throws XPushMessageException, IOException
	{
		byte columnSeparatorByte = this.ioUtil.getColumnSeparatorByte();
		XPushMessage pushMessage = null;
		byte[] messageBytes = null;
		
		int totalMessageByteLength = 0;
		
		for(int i = processedMessageIndex + 1 ; i < pushMessageList.size() ; i++)
		{
			pushMessage = pushMessageList.get(i);
			messageBytes = pushMessage.getBytes(columnSeparatorByte);
			
			// Each message is counted as its bytes plus 10 plus 1, and the running sum is compared
			// with 999998.
			int aMessageByteLength = 10 + messageBytes.length + 1;
			
			totalMessageByteLength += aMessageByteLength;
			
			if(totalMessageByteLength >= 999998)
			{
				// Stops before the message that reached the limit, but never below the first
				// unprocessed index, so an oversized message forms its own chunk. From -1, two
				// 500000-byte messages reach 500011 and then 1000022 at i=1, returning 0.
				return Math.max(i - 1, processedMessageIndex + 1);
			}
		}
		
		return pushMessageList.size() - 1;
	}
	
	@Deprecated
	public ByteBuffer getByteBuffer() throws Exception
	{
		ByteBuffer[] byteBuffers = getByteBuffers();
		
		// Only the first chunk is returned; null when there are no messages.
		if(byteBuffers == null || byteBuffers.length == 0)
		{
			return null;
		}
		
		return byteBuffers[0];		
	}
	

	public XPushMessage[] getMessages() 
	{
		XPushMessage[] pushMessages = new XPushMessage[pushMessageList.size()];
		
		for(int i = 0 ; i < pushMessageList.size() ; i++)
		{
			pushMessages[i] = pushMessageList.get(i);
		}
		
		return pushMessages;
	}

	public XPushMessage getMessage(int i) 
	{
		// Negative indexes still reach List.get and throw.
		if(i >= pushMessageList.size())
		{
			return null;
		}
		
		return pushMessageList.get(i);
	}

	public int size() 
	{
		return pushMessageList.size();
	}	
	
}
