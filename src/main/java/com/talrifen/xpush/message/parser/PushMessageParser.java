/*
 * Decodes one raw push message into one XPMessageData per topic. The first four bytes name a
 * Constants.Action, and the rest is split at byte 19 into a topic section and a remainder. 0xFF
 * bytes are removed from the remainder, an optional emergency flag after byte 20 is stripped, and
 * an optional expiration field ending at another byte 19 is separated from the message fields.
 */
package com.talrifen.xpush.message.parser;

import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.util.ByteArrayUtil;
import com.talrifen.xpush.util.DateTimeUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class PushMessageParser {

	/**
	 * Topics and fields are tokenized on byte 17, and each topic's first four bytes are its type
	 * and the rest its id. Every record gets the same expiration, the same flag and the same list
	 * instances, so changing one record's lists changes them for all. An action text that matches
	 * no Constants.Action makes valueOf throw IllegalArgumentException.
	 */
	public List<XPMessageData> parse(byte[] pushmessage) {
		byte[] action = ByteArrayUtil.copyOfRange(pushmessage, 0, 4);

		byte[] body = ByteArrayUtil.copyOfRange(pushmessage, 4, pushmessage.length);
		byte[][] splittedArray = ByteArrayUtil.split(body, (byte) 19);

		byte[] topicPart = splittedArray[0];
		byte[] remainedPart = splittedArray[1];
		remainedPart = ByteArrayUtil.remove(remainedPart, (byte) 0xFF);
    
		// if emergency flag option
		boolean tempIsEmergencyMessage = false;
		try {
			byte[][] splittedEMERGENCYArray = ByteArrayUtil.split(remainedPart, (byte) 20);
			String StringEmergencyMessage = new String(splittedEMERGENCYArray[1]);
			// Only the exact text 1 sets the flag; any other content after byte 20 leaves it
			// false.
			tempIsEmergencyMessage = StringEmergencyMessage.equals("1") ? true : false;

			remainedPart = ByteArrayUtil.split(remainedPart, (byte) 20)[0];
		} catch (IllegalArgumentException itex) {
			// no emergency flag present
		}
		
		// if expiration data option
		byte[] messagePart = null;
		// Stays -1 when no second byte 19 is present; an unparsable date falls back to
		// DateTimeUtil.dayFromNow(30).
		long expirationDate = -1;
		if (ByteArrayUtil.contains(remainedPart, (byte) 19)) {
			byte[][] splittedArray2 = ByteArrayUtil.split(remainedPart, (byte) 19);
			
			byte[] expirationDatePart = splittedArray2[0];
			try {
				expirationDate = DateTimeUtil.parseLong(new String(expirationDatePart));
			} catch (ParseException pe) {
				expirationDate = DateTimeUtil.dayFromNow(30);
			}
			
			messagePart = splittedArray2[1];
		} else {
			messagePart = remainedPart;
		}

		List<byte[]> topicList = ByteArrayUtil.tokenize(topicPart, (byte) 17);
		List<byte[]> messageList = ByteArrayUtil.tokenize(messagePart, (byte) 17);

		List<String> strMessageList = new ArrayList<String>();
		for (byte[] message : messageList) {
			strMessageList.add(new String(message).trim());
		}

		Constants.Action enumAction = Constants.Action.valueOf(new String(action));

		List<XPMessageData> xpMsgDataList = new ArrayList<XPMessageData>();
		for (byte[] topic : topicList) {
			byte[] topicType = ByteArrayUtil.copyOfRange(topic, 0, 4);
			byte[] topicId = ByteArrayUtil.copyOfRange(topic, 4, topic.length);

			XPMessageData data = new XPMessageData();
			data.setAction(enumAction);
			data.setBTopicType(topicType);
			data.setBTopicId(topicId);
			data.setTopic(new String(topicType).trim(), new String(topicId).trim());
			data.setExpirationDate(expirationDate);
			data.setByteFields(messageList);
			data.setFields(strMessageList);
			data.setIsEmergencyMessage(tempIsEmergencyMessage);
			xpMsgDataList.add(data);
		}
		return xpMsgDataList;
	}
}
