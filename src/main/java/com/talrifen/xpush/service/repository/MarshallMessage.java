/*
 * Turns an XPMessageData into a length-prefixed text string and back, and does the same with a
 * JSON object, finding each member's getter, setter and type through ClassInfo. The text form is a
 * 3-digit member count, then for each member a 4-digit length and the name, and a 4-digit length
 * and the value. The byteFields list is nested inside as its own string: a 3-digit element count,
 * then a 4-digit length and the text of each element. Members are carried only when they are
 * enums, Strings, longs or the List named byteFields.
 */
package com.talrifen.xpush.service.repository;

import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.service.repository.util.ClassInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarshallMessage {
	private Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Width of the zero-padded count that starts both the message string and the byteFields
	 * string, so at most 999 entries fit.
	 */
	public static final int FIELD_COUNT_LEN=3;
	/**
	 * Width of the zero-padded length before every name and value, so each must be at most 9999
	 * characters.
	 */
	public static final int FIELD_SIZE_LEN=4;

	/**
	 * Walks the members ClassInfo reports and emits each non-null, supported one. Example: a
	 * message whose only such member is id="abc" yields "001" + "0002id" + "0003abc".
	 */
	public String marshallingMessage(XPMessageData msg ) {
		int totalCount =0;
		Class<?> clz = msg.getClass();
		ClassInfo classInfo = ClassInfo.getInstance(clz);
		Set<String> members = classInfo.getMembers();
		Iterator<String> iter = members.iterator();
		StringBuffer sBuffer = new StringBuffer();
		String dataValue = "";
		while( iter.hasNext() ) { 
			Object value=null;
			String memberName = iter.next();

			Class typeClass=classInfo.getFieldType(memberName);

			Method m = classInfo.getGetterMethod(memberName);
			if(m != null) {
				try {
					value = m.invoke(msg);
					if( value != null && typeClass != null ) {
						logger.debug("memberName=" + memberName + " : " + value + "   typeClass=" + typeClass + " methodName=" + m.getName() + " isEnum=" + typeClass.isEnum());
						if( typeClass.isEnum() ) {
							dataValue = value.toString();
						} else if( typeClass.getName().equals("java.lang.String") ) {
							dataValue = (String)value;
						} else if( typeClass.getName().equals("java.util.List") && memberName.equals("byteFields") ) {
							dataValue = marshallingMsgField((List<byte[]>)value);
						} else if( typeClass.getName().equals("long") ) {
							dataValue = value.toString();
						} else {
							// Unsupported types are skipped before the append and the count, so
							// they never appear in the output.
							continue;
						}
						logger.debug("   memberName ="+memberName+" dataValue="+dataValue);
						appendSizeString(sBuffer, memberName, FIELD_SIZE_LEN); 
						appendSizeString(sBuffer, dataValue, FIELD_SIZE_LEN);   
						totalCount++;
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
		String fieldCount = intToFixLenDecimalString(totalCount, FIELD_COUNT_LEN);
		// The count is only known once the loop ends, so it is put at the front afterwards.
		sBuffer.insert(0, fieldCount);
		return sBuffer.toString();
	}

	/**
	 * Reads the count, then reads each name and value by its length prefix and sets the value
	 * through its setter. Names with no setter are read past and dropped.
	 */
	public XPMessageData unmarshallingMessage(String msgData) {
		if(msgData == null || msgData.length() <= 0) {
			return null;
		}
		Class<?> clz = null;
		XPMessageData msg = null;
		StringBuffer sBuffer = new StringBuffer(msgData);
		try {
			// The target class is always XPMessageData itself, whatever subclass the string was
			// written from.
			clz = Class.forName("com.talrifen.xpush.message.XPMessageData");
			ClassInfo classInfo = ClassInfo.getInstance(clz);

			msg = (XPMessageData) clz.newInstance();
			int nPos = 0;
			int countStart = nPos;
			nPos+= FIELD_COUNT_LEN;
			String memberCount = sBuffer.substring(countStart, nPos);
			int nMemberCount = Integer.parseInt( memberCount );

			int nMemberNameSize = 0;
			String memberName="";
			int nMemberValueSize = 0;
			String memberValue="";
			for( int memberIndex=0; memberIndex < nMemberCount; memberIndex++ ) {
				int nameStart=nPos;
				nPos+=FIELD_SIZE_LEN;
				nMemberNameSize = Integer.parseInt(sBuffer.substring(nameStart,nPos));

				// The end index is computed while nPos is advanced past the name. Java evaluates
				// the start argument first, so it still holds the old position.
				memberName = sBuffer.substring(nPos, nPos+=nMemberNameSize);

				int valueStart=nPos;
				nPos+=FIELD_SIZE_LEN;
				nMemberValueSize = Integer.parseInt(sBuffer.substring(valueStart,nPos));

				memberValue = sBuffer.substring(nPos,nPos+=nMemberValueSize);
				
				Method m = classInfo.getSetterMethod(memberName);
				Class typeClass=classInfo.getFieldType(memberName);

				if(m != null && memberValue != null) {
					logger.debug("memberName=" + memberName + " : " + memberValue + "   typeClass=" + typeClass + " methodName=" + m.getName() + " isEnum=" + typeClass.isEnum());
					if( typeClass.isEnum() ) {
						// Of the enum members, only "action" is set; the value must exactly match
						// a constant name, because it was written with toString.
						if(memberName.equals("action")) {
							m.invoke(msg,  Enum.valueOf(typeClass, memberValue));
						}
					} else if( typeClass.getName().equals("java.lang.String") ) {
						m.invoke(msg, memberValue);
					} else if( typeClass.getName().equals("long") ) {
						m.invoke(msg, Long.parseLong(memberValue));
					} else if( typeClass.getName().equals("java.util.List") && memberName.equals("byteFields") ) {
						List<byte[]> fields = unmarshallingMsgField(memberValue); 
						m.invoke(msg, fields);
					}
				}
			}
		} catch (ClassNotFoundException e) {
			logger.error("",e);
		} catch (InstantiationException e) {
			logger.error("",e);
		} catch (IllegalAccessException e) {
			logger.error("",e);
		} catch (IllegalArgumentException e) {
			logger.error("",e);
		} catch (InvocationTargetException e) {
			logger.error("",e);
		}
		return msg;
	}

	/**
	 * Example: two elements "ab" and "c" give "002" + "0002ab" + "0001c".
	 */
	public String marshallingMsgField(List<byte[]> msgField) {
		//MsgFields를 분석해서 문자열로 객체를 생성한다. 
		if (msgField == null) {
			throw new NullPointerException();
		}


		StringBuffer sBuffer = new StringBuffer();
		String fieldCount = intToFixLenDecimalString(msgField.size(), FIELD_COUNT_LEN);
		
		sBuffer.append(fieldCount);
		String strField = null;
		for (byte[] field : msgField ) {
			// Bytes become text with the platform default charset, and unmarshallingMsgField turns
			// them back with getBytes. The round trip keeps the bytes only when the charset maps
			// them both ways.
			strField = new String(field);
			appendSizeString(sBuffer, strField, FIELD_SIZE_LEN);
		}

		return sBuffer.toString();
	}

	private void appendSizeString(StringBuffer sBuffer, String value, int fixLength) {
		// Uses the character count, not the byte count, which matches the substring-based readers.
		String valueSize=intToFixLenDecimalString(value.length(), fixLength);
		sBuffer.append( valueSize );
		sBuffer.append( value );
	}

	/**
	 * Reverses marshallingMsgField: it reads the 3-digit count, then that many length-prefixed
	 * pieces, and turns each piece into bytes.
	 */
	public List<byte[]> unmarshallingMsgField(String fieldsData) {
		List<byte[]> list = new ArrayList<byte[]>();
		//msgField부분의 문자열을 받아서  List에 담는다.
		StringBuffer sBuffer = new StringBuffer(fieldsData);
		int nPos = 0;

		int countStart = nPos;
		nPos+=FIELD_COUNT_LEN;
		String fieldCount = sBuffer.substring(countStart,nPos);
		int nFieldCount = Integer.parseInt(fieldCount);
		String fieldSize = "";
		String field = "";
		int nFieldSize = 0;
		for (int fieldIndex = 0; fieldIndex < nFieldCount; fieldIndex++) {
			int sizeStart = nPos;
			nPos+=FIELD_SIZE_LEN;
			fieldSize = sBuffer.substring(sizeStart,nPos);
			nFieldSize = Integer.parseInt(fieldSize);
			field = sBuffer.substring(nPos,nPos+=nFieldSize);
			list.add( field.getBytes() );
		}
		
		return list;
	}
	/**
	 *  정수값을 고정길이의 문자열로 변환 
	 * @param value 변환할값
	 * @param fixLength 문자열 길이
	 * @return 00000001
	 */
	public String intToFixLenDecimalString(int value, int fixLength) {
		// Builds the pattern "%0Nd", so 7 with width 4 becomes "0007". The result is at least N
		// digits long, so the readers' fixed widths hold only while the value fits.
		Formatter formatter  = new Formatter();
		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append("%0");
		sBuffer.append(String.valueOf(fixLength));
		sBuffer.append("d");
		formatter.format(sBuffer.toString(), value);
		return formatter.toString();
	}

	/**
	 * 문자열 데이터로 부터 MsgLield 데이터를 추출하여 List로 변환한다.
	 * @param str
	 */
	public List<String> unmarshallingToStringMsgField(String str) {
		// Parses the same layout as unmarshallingMsgField but keeps each element as a String, so
		// no charset conversion is done.
		List<String> list = new ArrayList<String>();
		StringBuffer sBuffer = new StringBuffer(str);
		int nPos = 0;

		String fieldCount = sBuffer.substring(nPos,nPos+FIELD_COUNT_LEN);
		nPos+=FIELD_COUNT_LEN;
		int nFieldCount = Integer.parseInt(fieldCount);
		String fieldSize = "";
		String field = "";
		int nFieldSize = 0;
		for (int i = 0; i < nFieldCount; i++) {
			fieldSize = sBuffer.substring(nPos, nPos+FIELD_SIZE_LEN);
			nFieldSize = Integer.parseInt(fieldSize);
			nPos+=FIELD_SIZE_LEN;

			field = sBuffer.substring(nPos, nPos+ nFieldSize);
			list.add(field);
			nPos+=nFieldSize;
		}
		return list;
	}

	/**
	 * Picks members the same way as marshallingMessage but puts them in a map keyed by member
	 * name. Every value is stored as a String: longs as decimal text and byteFields as its nested
	 * length-prefixed string.
	 */
	public String marshallingMessageToJSON(XPMessageData msg) throws Exception{
		// Called before any getter is read, so values it sets are included.
		msg.compile(); 
		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> map = new HashMap<String, Object>();
		int totalCount =0;
		Class<?> clz = msg.getClass();
		ClassInfo classInfo = ClassInfo.getInstance(clz);
		Set<String> members = classInfo.getMembers();
		Iterator<String> iter = members.iterator();
		StringBuffer sBuffer = new StringBuffer();
		String dataValue = "";
		while( iter.hasNext() ) { 
			Object value=null;
			String memberName = iter.next();

			Class typeClass=classInfo.getFieldType(memberName);

			Method m = classInfo.getGetterMethod(memberName);
			if(m != null) {
				try {
					value = m.invoke(msg);
					if( value != null && typeClass != null ) {
						logger.debug("memberName=" + memberName + " : " + value + "   typeClass=" + typeClass + " methodName=" + m.getName() + " isEnum=" + typeClass.isEnum());
						if( typeClass.isEnum() ) {
							dataValue = value.toString();
						} else if( typeClass.getName().equals("java.lang.String") ) {
							dataValue = (String)value;
						} else if( typeClass.getName().equals("java.util.List") && memberName.equals("byteFields") ) {
							dataValue = marshallingMsgField((List<byte[]>)value);
						} else if( typeClass.getName().equals("long") ) {
							dataValue = value.toString();
						} else {
							continue;
						}
						logger.debug("   memberName ="+memberName+" dataValue="+dataValue); 
						map.put(memberName, dataValue);
						totalCount++;
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
		
		return mapper.writeValueAsString(map);
	}

	
	
	public XPMessageData unmarshallingMessageFromJSON(String msgData) {
		if(msgData == null || msgData.length() <= 0) {
			return null;
		}
		Class<?> clz = null;
		XPMessageData msg = null;
		Map<String, Object> xpMsgMap; 
		try {
			clz = Class.forName("com.talrifen.xpush.message.XPMessageData");
			ClassInfo classInfo = ClassInfo.getInstance(clz);
			msg = (XPMessageData) clz.newInstance();
			 ObjectMapper mapper = new ObjectMapper();
			 
			 	   // Values come back as the Strings they were written as. The String casts below
			 	   // rely on that.
			 	   xpMsgMap = mapper.readValue(msgData, new TypeReference<HashMap<String,Object>>(){});
			      
			    Iterator<String> iter = xpMsgMap.keySet().iterator();
	 
			    while( iter.hasNext()  ) { 			 
				      String memberName = iter.next();
				      Object memberValue = xpMsgMap.get(memberName);
	
				      Method m = classInfo.getSetterMethod(memberName);
				      Class typeClass=classInfo.getFieldType(memberName);
				      
				      if(m != null && memberValue != null) {
				    	  
			    		  logger.debug("memberName=" + memberName + " : " + memberValue + "   typeClass=" + typeClass + " methodName=" + m.getName() + " isEnum=" + typeClass.isEnum());				    	 
				    	  if( typeClass.isEnum() ) {
								if(memberName.equals("action")) {
									m.invoke(msg,  Enum.valueOf(typeClass, (String) memberValue));
								}
							} else if( typeClass.getName().equals("java.lang.String") ) {
								m.invoke(msg, memberValue);
							} else if( typeClass.getName().equals("long") ) {
								// Longs are read back from their decimal text, matching how
								// marshallingMessageToJSON stored them.
								m.invoke(msg, Long.parseLong((String) memberValue));
							} else if( typeClass.getName().equals("java.util.List") && memberName.equals("byteFields") ) {
								List<byte[]> fields = unmarshallingMsgField((String) memberValue); 
								m.invoke(msg, fields);
							}			    	 
		
				      }		    	 
			    	}
		} catch (Exception e) { 
			// Any failure, including a bad cast or a parse error, is printed, and the message as
			// filled so far is returned.
			e.printStackTrace();
		}
		return msg;
	}
	
}
