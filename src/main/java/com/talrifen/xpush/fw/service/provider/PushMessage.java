/*
 * Builds a push message from topics and byte-encoded data values, and turns it into wire bytes or
 * JSON. Values enter through addData, setData or addDataUnmarshal. They are encoded with the
 * inherited charset, rejected when they contain NUL or separator bytes, and kept in
 * valueBytesList. Two topic views coexist: the single message type/id pair in topicType and
 * topicId, which getBytes uses, and the topic list, which toByteArray and the JSON methods use.
 * toByteArray folds the pair into the list before writing. Expiration and emergency settings
 * affect toByteArray, and the JSON output only for RELI or OMNT actions.
 */
package com.talrifen.xpush.fw.service.provider;

import com.talrifen.xpush.api.type.JsonMapperFactory;
import com.talrifen.xpush.api.type.ProviderType;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.util.ByteArrayUtil;
import com.talrifen.xpush.util.DateTimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * 토픽 목록과 데이터 값들로 구성되는 Push 메시지.
 */
public class PushMessage extends XPushMessage implements Serializable
{
	public static final int DEFAULT_AVAILABLE_PERIOD = 30; // default is 30 days
	
	private static final long serialVersionUID = 7014126665151371991L;
	
	/**
	 * The single topic pair set by setMessageType and setMessageId. getBytes requires both, and
	 * toByteArray appends them to the topic list when both are set.
	 */
	protected String topicType;
	protected String topicId;
	/**
	 * Encoded data values in insertion order. addData and setData only store a value after it
	 * passes controlCharactersCheck.
	 */
	protected List<byte[]> valueBytesList = new ArrayList<byte[]>();
	
	/**
	 * Created lazily by getTopicList, so code should read it through that getter rather than the
	 * field.
	 */
	private List<Topic> topicList;

	/**
	 * A negative value means no expiration, and toByteArray then leaves the expiration part out
	 * entirely.
	 */
	private long expirationDate = -1; // milisecond format
	
	private int availablePeriod = 0;
	
	private boolean emergencyMessage = false; // emergency
	
	private String projectID = ""; 
	
	private String uuid; // RELI message id chosen by the provider (v4); null lets the sender make one
	
	
	public PushMessage()
	{
		// Each new push message starts with the push action type, which PushMessageSet.addMessage
		// compares against its own.
		this.actionType = new String(Constants.ACTION_PUSH_STRING);
	}	

	public boolean addTopic(String topic_type, String topic_id)
	{
		return addTopic(new Topic(topic_type, topic_id));
	}
	
	/**
	 * Appends exactly like addTopic; topics already in the list are kept.
	 */
	public boolean setTopic(String topic_type, String topic_id)
	{
		return addTopic(new Topic(topic_type, topic_id));
	}
	
	public boolean addTopic(Topic topic)
	{		
		List<Topic> topicList = getTopicList();
		
		// Duplicates are judged by Topic.equals, so adding an equal topic a second time leaves the
		// list unchanged and returns false.
		if(topicList.contains(topic))
		{
			return false;
		}
		
		return topicList.add(topic);
	}	
	
	public boolean removeTopic(String topic_type, String topic_id)
	{
		return removeTopic(new Topic(topic_type, topic_id));
	}
	
	public boolean removeTopic(Topic topic)
	{
		List<Topic> topicList = getTopicList();
		
		return topicList.remove(topic);
	}	
	
	public List<Topic> getTopicList()
	{
		if(topicList == null)
		{
			topicList = new LinkedList<Topic>();
		}
		
		return topicList;
	}

	public void setTopicList(List<Topic> topicList)
	{
		this.topicList = topicList;
	}

	public long getExpirationDate()
	{
		return expirationDate;
	}

	public String getExpirationDateAsString()
	{		
		return DateTimeUtil.formatString(getExpirationDate());
	}

	public void setExpirationDate(long expirationDate)
	{
		this.expirationDate = expirationDate;
	}
	
	public int getAvailablePeriod()
	{
		return availablePeriod;
	}
	
	
	public void setAvailablePeriod(int period)
	{
		this.availablePeriod = period;						
				
		// Expiration becomes now plus period days, in epoch milliseconds; for example 30 gives the
		// instant 30 days after the call, and a negative period gives a past instant.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, period);
		Date expirationDate = cal.getTime();
		this.expirationDate = expirationDate.getTime();
	}
	
	// Emergency message setting
	public void setEmergencyMessage(boolean value) 
	{
		this.emergencyMessage = value;	
	}
		
	public boolean getEmergencyMessage() 
	{
		return this.emergencyMessage;	
	}
	
	public String getProjectID() {
		return projectID;
	}

	public void setProjectID(String projectID) {
		this.projectID = projectID;
	}
	
	public void addData(String value) 
	{
		byte[] result = new byte[1];
		
		try 
		{
			byte[] data = value.getBytes(charsetName);
			
			// result receives the first reserved byte found, which is reported in the error text.
			boolean is_not_contain = controlCharactersCheck(data, result);
			// Check whether the data's contents has control characters.
			if(!is_not_contain)
			{
				String errorMessage = "bad control Characters : String["+value+"] : Hex["+stringToHex0x(value)+"] : ["+String.format("0x%02X", result[0])+"]"; 
				
				// A rejected value is not stored, so valueBytesList keeps its previous size.
				throw new XPushMessageException(errorMessage);
			} 
			else 
			{
				valueBytesList.add(data);
			}
		} 
		catch (UnsupportedEncodingException e)
		{
			// should not be occur.
		}
	}
	
	public String getUUID()
	{
		return uuid;
	}
	
	public void resetData()
	{
		valueBytesList.clear();
	}
	
	/**
	 * Replaces value i, encoded with the current charset.
	 */
	public void setData(int i, String value)
	{
		try
		{
			// Delegates to the byte overload so the same reserved-byte check applies.
			setData(i, value.getBytes(charsetName));
		}
		catch (UnsupportedEncodingException e)
		{
			// should not be occur.
		}
	}
	
	/**
	 * Replaces value i; reserved bytes are rejected as in addData.
	 */
	public void setData(int i, byte[] data)
	{
		byte[] result = new byte[1];
		if(!controlCharactersCheck(data, result))
		{
			throw new XPushMessageException("bad control Characters : ["+String.format("0x%02X", result[0])+"]");
		}
		// The index must already exist; List.set throws IndexOutOfBoundsException otherwise, so
		// setData never appends.
		valueBytesList.set(i, data);
	}
	
	/**
	 * The emergency flag as the ASCII byte "1" or "0".
	 */
	public byte[] getEmergencyMessageByte()
	{
		// Uses the platform default charset, which gives one byte for these ASCII digits.
		return (this.emergencyMessage ? "1" : "0").getBytes();
	}
	
	public boolean controlCharactersCheck(byte[] data, byte[] result)
	{
		// Rejected bytes are NUL plus the values of COLUMN_SEPARATOR, ROW_SEPARATOR and
		// TOPIC_SEPARATOR declared in XPushMessage, which toByteArray and getBytes place between
		// fields.
		byte[] controlCharacters = {0x0, 0x11, 0x12, 0x13};
		
		for(int i=0; i < data.length; i++)
		{
			for(int j=0; j < controlCharacters.length; j++)
			{
				if(data[i] == controlCharacters[j])
				{
					result[0] = controlCharacters[j]; 
					// Stops at the first match in data order; an empty array returns true.
					return false;
				}
			}
		}
		
		return true;
	}
	
	public static String stringToHex0x(String str) 
	{
		String result = "";
		
		for(int i=0; i < str.length(); i++)
		{
			// Each UTF-16 char becomes " 0xHH ", so "A" gives " 0x41 ". Chars above 0xFF print
			// more than two hex digits.
			result += String.format(" 0x%02X ", (int)str.charAt(i)); 
		}
		
		return result;
	}
	
	/**
	 * Parses a length-prefixed string: a three-digit field count, then for each field a four-digit
	 * length and that many chars. For "002" "0003abc" "0002xy" the result is ["abc", "xy"].
	 * Lengths count chars, not bytes. A non-numeric count or length throws NumberFormatException,
	 * and input that is too short throws StringIndexOutOfBoundsException.
	 */
	public List<String> unmarshal(String value) 
	{
		List<String> list = new ArrayList<String>();
		
		StringBuffer sBuffer = new StringBuffer(value);
		
		int nFieldCount = 0;
		
		String fieldCount = "";
		String field = "";
		String fieldSize = "";
		
		int nFieldSize = 0;
		int nPos = 0;
		
		// Reads chars 0 to 3, since nPos is still 0 here.
		fieldCount = sBuffer.substring(nPos, 3);
		nPos+=3;
		
		nFieldCount = Integer.parseInt(fieldCount);
		
		for(int i=0; i < nFieldCount; i++)
		{
			fieldSize = sBuffer.substring(nPos, nPos + 4);
			
			nFieldSize = Integer.parseInt(fieldSize);
			nPos+=4;
			
			field = sBuffer.substring(nPos, nPos + nFieldSize);
			
			list.add(field);
			
			nPos+=nFieldSize;
		}
		
		return list;
	}
		
	public void addDataUnmarshal(String value) 
	{
		List<String> msgField = unmarshal(value);
		
		// Each field goes through addData, so a field that fails the check throws after the
		// earlier fields were already added.
		for(int i=0; i < msgField.size(); i++)
		{
			addData(msgField.get(i));
		}
	}
	
	public List<byte[]> getValueBytesList() 
	{
		// Returns the list itself, which toByteArray and getBytes also read directly.
		return valueBytesList;
	}
		
	public String[] getDataArray()
	{
		String[] strArr = new String[getValueBytesList().size()];

		try
		{
			for(int i=0; i < getValueBytesList().size(); i++)
			{
				byte[] value = getValueBytesList().get(i);
				// Decodes with the current charset; if setCharsetName changed it after values were
				// added, they decode with a different charset than they were encoded with.
				strArr[i] = new String(value, getCharsetName());
			}
			
			return strArr;
		}
		catch (UnsupportedEncodingException e)
		{
			// On an unsupported charset the method returns null rather than a partial array.
			e.printStackTrace();
		}
		
		return null;
	}
		
	@Override
	public String toString()
	{
		StringBuffer sbf = new StringBuffer();
		
		// The pair fields are printed first, then each list entry.
		if(this.topicType != null && this.topicId != null)
		{
			Topic topic = new Topic(this.topicType, this.topicId);
			sbf.append(topic.toString());
		}
		
		List<Topic> topicList = getTopicList();		
		for(Topic topic : topicList)
		{
			// A comma is added only after something has already been written.
			if(sbf.length() > 1)
			{
				sbf.append(", ");
			}
			
			sbf.append(topic.toString());
		}
		
		return "PushMessage [topicList=" + sbf.toString()
				+ ", expirationDate=" + getExpirationDate()
				+ ", availablePeriod=" + getAvailablePeriod()
				+ ", valueBytesList=" + toStringValueList()
				+ "]";
	}
	
	String toStringValueList() 
	{
		StringBuffer buf = new StringBuffer();
		
		for(Iterator<byte[]> i  = valueBytesList.iterator(); i.hasNext();) 
		{
			byte[] bytes = i.next();
			
			buf.append("[");			
			// Decodes with the platform default charset, for display only.
			buf.append(new String(bytes));
			buf.append("]");
			
			if(i.hasNext())
			{
				buf.append(", ");
			}
		}
		
		return buf.toString();
	}
	
	@Override
	public byte[] toByteArray()
	{
		// A message needs either a non-empty topic list or both pair fields.
		if(getTopicList().isEmpty() && (this.topicType == null || this.topicId == null))
		{
			throw new XPushMessageException("This message does not have topics");
		}
		
		if(this.topicType != null && this.topicId != null)
		{
			// Changes the topic list itself; addTopic skips entries equal to an existing one, so
			// repeated calls do not add the pair again.
			addTopic(this.topicType, this.topicId);
		}
				
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// add the projectID (none when empty, the default: the text server reads no empty topic)
		if(projectID!=null && projectID.length() > 0)
		{
			try 
			{
				baos.write(projectID.getBytes(charsetName));
				baos.write(COLUMN_SEPARATOR);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			 
		}
						
		List<Topic> topicList = getTopicList();
		
		for(Topic topic : topicList)
		{		
			byte[] topicType = null;
			byte[] topicId = null;
			
			try 
			{
				// Type and id are written back to back with no byte between them, followed by a
				// column separator.
				topicType = topic.getType().getBytes(charsetName);
				topicId = topic.getId().getBytes(charsetName);
			}
			catch (UnsupportedEncodingException e)
			{
				// never happened
			}
	
			baos.write(topicType, 0, topicType.length);
			baos.write(topicId, 0, topicId.length);
			baos.write(COLUMN_SEPARATOR);		
		}				
		
		// make topicPart		
		byte[] topicPart = baos.toByteArray(); 		
		// Overwrites the last column separator with TOPIC_SEPARATOR. The check above guarantees at
		// least one topic, so the array is not empty. Topics ("A","1") and ("B","2") give "A1"
		// 0x11 "B2" 0x13.
		topicPart[topicPart.length -1] = TOPIC_SEPARATOR; // make topicPart-end separator
		// The stream is reused for the message part.
		baos.reset();
		
		// make messagePart
		List<byte[]> messageList = getValueBytesList();
		
		for(byte[] message : messageList)
		{
			baos.write(message, 0, message.length);
			baos.write(COLUMN_SEPARATOR);
		}
		
		byte[] messagePart = baos.toByteArray();
		// Keeps all bytes but the last, dropping the column separator written after the final
		// value.
		messagePart = ByteArrayUtil.copyOfRange(messagePart, 0, messagePart.length - 1);
		
		// make the pushMessage		
		byte[] pushmessage = null;
		
		// With topic ("A","1"), values "x" and "y", no expiration and emergency off, the result is
		// "A1" 0x13 "x" 0x11 "y" 0x14 "0".
		if(getExpirationDate() < 0 )
		{
			byte[] emergencyMessagePart = getEmergencyMessagePart();
						
			pushmessage = ByteArrayUtil.attach(topicPart, messagePart, emergencyMessagePart);
		}
		else
		{
			// With an expiration, the formatted date followed by TOPIC_SEPARATOR sits between the
			// topic part and the message part.
			byte[] expirationDatePart = getExpirationDatePart();
			byte[] emergencyMessagePart = getEmergencyMessagePart();
						
			pushmessage = ByteArrayUtil.attach(topicPart, expirationDatePart, messagePart, emergencyMessagePart);
		}
		
		
		try
		{
			baos.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return pushmessage;
	}	
		
	/**
	 * Puts the action, an optional project id, the topic list and the decoded values into the
	 * mapper; expiration and emergency are added only for RELI or OMNT actions.
	 */
	public byte[] parseToJson (boolean useProject) throws JsonGenerationException, JsonMappingException, IOException
	{
		JsonMapperFactory factory = new JsonMapperFactory();
		factory.put(ProviderType.ACTION, this.getActionType());
		if(useProject)
		{
			factory.put(ProviderType.ProjectID, this.getProjectID());
		}
		factory.put(ProviderType.Topics, this.getTopicList());
		factory.put(ProviderType.Message, this.getDataArray());
	
		if(this.getActionType().equals(Constants.ACTION_RELI_STRING) || this.getActionType().equals(Constants.ACTION_OMNT_STRING)) 
		{
			factory.put(ProviderType.ExpirationDate, this.getExpirationDate());
			factory.put(ProviderType.Emergency, this.getEmergencyMessage());
		}
		
		return factory.writeValueAsBytes();
	}
	
	public byte[] simpleParseToJson (boolean useProject) throws JsonGenerationException, JsonMappingException, IOException
	{		
		// Builds the same fields with json-simple, writing each topic as an object with "type" and
		// "id". The output is always UTF-8, whatever charsetName holds.
		JSONObject jObj = new JSONObject();
		jObj.put("Action", this.getActionType());
		if(useProject)
		{
			jObj.put(ProviderType.ProjectID, this.getProjectID());
		}
			
		JSONArray jsonArray = new JSONArray();
		List<Topic> topicList = getTopicList();
		for(int i=0; i < topicList.size(); i++)
		{
			JSONObject topicJson = new JSONObject();
			Topic topic = topicList.get(i);
			topicJson.put("type", topic.getType());
			topicJson.put("id", topic.getId());
			
			jsonArray.add(topicJson);
		}		
		jObj.put("Topics", jsonArray);
		
		JSONArray jsonArrayMessage = new JSONArray();
		String[] messages = getDataArray();
		for(int i=0; i < messages.length; i++)
		{
			jsonArrayMessage.add(messages[i]);
		}
		jObj.put(ProviderType.Message, jsonArrayMessage);	
		
		if(this.getActionType().equals(Constants.ACTION_RELI_STRING) || this.getActionType().equals(Constants.ACTION_OMNT_STRING)) 
		{
			jObj.put(ProviderType.ExpirationDate, this.getExpirationDate());
			jObj.put(ProviderType.Emergency, this.getEmergencyMessage());
		}
		
		return jObj.toString().getBytes("utf-8");
	}	

	public void setMessageType(String messageTypeString) 
	{
		this.topicType = messageTypeString;
	}

	public byte[] getMessageTypeBytes() 
	{
		// Throws NullPointerException if no message type was set.
		return topicType.getBytes(Charset.forName(charsetName));
	}

	public String getMessageType() 
	{
		return topicType;
	}

	public void setMessageId(String messageIdString)
	{
		this.topicId = messageIdString;		
	}

	public byte[] getMessageIdBytes()
	{		
		return topicId.getBytes(Charset.forName(charsetName));
	}

	public String getMessageId()
	{		
		return topicId;
	}
	
	public String getTopicType() 
	{
		// Reads the first element of the topic list, not the topicType field set by
		// setMessageType.
		List<Topic> topicList = getTopicList();
		
		if(topicList.isEmpty())
		{
			return null;
		}
		else
		{
			return topicList.get(0).getType();
		}
	}

	public void setTopicType(String topicType) 
	{
		List<Topic> topicList = getTopicList();
		
		if(topicList.isEmpty())
		{
			// An empty list gets a new topic with an empty id; setTopicId does the same with an
			// empty type.
			topicList.add(new Topic(topicType, ""));
		}
		else
		{
			Topic topic = topicList.get(0);
			topic.setType(topicType);
			topicList.set(0, topic);
		}
	}

	public String getTopicId() 
	{
		List<Topic> topicList = getTopicList();
		 
		if(topicList.isEmpty())
		{
			return null;
		}
		else 
		{

			return topicList.get(0).getId();
		}
	}

	public void setTopicId(String topicId)
	{
		List<Topic> topicList = getTopicList();
		
		if(topicList.isEmpty())
		{
			topicList.add(new Topic("", topicId));
		}
		else
		{
			Topic topic = topicList.get(0);
			topic.setId(topicId);
			topicList.set(0, topic);
		}
		
	}
	
	@Override
	public byte[] getBytes(byte columnSeparatorByte) throws XPushMessageException
	{
		// Serializes with this message's own charset.
		return getBytes(this.charsetName, columnSeparatorByte);
	}


	/**
	 * Layout is type, separator, id, separator, then the values joined by the separator. Type "T",
	 * id "42" and values "a" and "bc" give "T" s "42" s "a" s "bc", 9 bytes. Both pair fields are
	 * required and the topic list is ignored.
	 */
	private byte[] getBytes(String charsetName, byte separatorByte) throws XPushMessageException
	{
		if(topicType == null) 
		{
			throw new XPushMessageException("Miss a Topic Type");
		}
		
		if(topicId == null) 
		{
			throw new XPushMessageException("Miss a Topic Id");
		}
		
		int messageTypeLength = 0;
		int messageIdLength = 0;		
		
		// lengths in bytes, matching the arrays copied below
		Charset charset = Charset.forName(charsetName);
		messageTypeLength = this.topicType.getBytes(charset).length;
		
		messageIdLength = this.topicId.getBytes(charset).length;		

		byte[] valueBytes = getValueBytes(charsetName, separatorByte);
		
		// One separator follows the type and one follows the id.
		int totalLength = 
				messageTypeLength + 1
				+ messageIdLength + 1
				+ valueBytes.length;
		
		byte[] bytes = new byte[totalLength];
		
		// write message type
		int bytesIndex = 0;
		byte[] messageTypeBytes = topicType.getBytes(charset);
		System.arraycopy(messageTypeBytes, 0, bytes, bytesIndex, messageTypeBytes.length);		 		
		bytesIndex += messageTypeBytes.length;		
		bytes[bytesIndex++] = separatorByte; // separator
		
		// write message id bytes		
		byte[] messageIdBytes = this.topicId.getBytes(charset);		
		System.arraycopy(messageIdBytes, 0, bytes, bytesIndex, messageIdBytes.length);		 		
		bytesIndex += messageIdBytes.length;		
		bytes[bytesIndex++] = separatorByte; // separator
		
		// write values
		System.arraycopy(valueBytes, 0, bytes, bytesIndex, valueBytes.length);		 		
		bytesIndex += valueBytes.length;
		
		
		return bytes;
	}
	
	private byte[] getExpirationDatePart()
	{
		// The formatted date is encoded with the platform default charset.
		byte[] expirationDate = DateTimeUtil.formatString(getExpirationDate()).getBytes();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write(expirationDate, 0, expirationDate.length);
		baos.write(TOPIC_SEPARATOR);

		return baos.toByteArray();
	}
	
	private byte[] getEmergencyMessagePart()
	{
		// set EmergencyMessage's Boolean value  
		byte[] EmergencyMessage;
		
		if(this.emergencyMessage)
		{
			EmergencyMessage ="1".getBytes();
		}
		else
		{
			EmergencyMessage ="0".getBytes();
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// The separator comes before the flag digit.
		baos.write(EMERGENCY_SEPARATOR);
		baos.write(EmergencyMessage, 0, EmergencyMessage.length);

		return baos.toByteArray();
	}

	private byte[] getValueBytes(String charsetName, byte separatorByte)
	{
		int valueBytesLength = 0;
		
		// Null entries add no bytes but still get a separator slot. Lengths 2, null and 3 give 5
		// value bytes plus 2 separators, 7 in total.
		for (int i = 0 ; i < this.valueBytesList.size() ; i++) 
		{
			byte[] valueBytes = this.valueBytesList.get(i);
			
			if(valueBytes != null)
			{
				valueBytesLength += valueBytes.length;
			}
		}
		
		int valueSeparatorCount = this.valueBytesList.size() - 1;
		
		// An empty list yields an empty array rather than a negative size.
		if(valueSeparatorCount < 0)
		{
			valueSeparatorCount = 0;
		}
		
		// value bytes plus one separator byte between each value
		int totalLength = valueBytesLength + valueSeparatorCount;
		
		byte[] bytes = new byte[totalLength];
		int bytesIndex = 0;
		
		for (int i = 0 ; i < this.valueBytesList.size() ; i++) 
		{
			byte[] valueBytes = this.valueBytesList.get(i);
			
			if(valueBytes != null)
			{
				System.arraycopy(valueBytes, 0, bytes, bytesIndex, valueBytes.length);
				bytesIndex += valueBytes.length;				
			}
			
			// No separator follows the last value.
			if(i != this.valueBytesList.size() - 1)
			{
				bytes[bytesIndex++] = separatorByte; // separator
			}			
		}
		
		return bytes;				
	}	

}
