/*
 * Builds the typed items of a notification frame. Each static factory sets one of the ID_ codes,
 * turns its argument into data bytes and records the data length through setLength(int). FrameData
 * later writes the id, the length and the data in that order.
 */
package com.talrifen.xpush.apns.type;

import com.talrifen.xpush.apns.util.ByteUtil;

import java.nio.ByteBuffer;

public class Item {

	public static final byte ID_DEVICE_TOKEN = 1;

	public static final byte ID_PAYLOAD = 2;

	public static final byte ID_NOTIFICATION_ID = 3;

	public static final byte ID_EXPIRATION_DATE = 4;

	public static final byte ID_PRIORITY = 5;



	private byte id;

	private byte[] length;

	private byte[] data;

	public static Item devicetoken(String devicetoken){
		Item item = new Item();
		item.setId(ID_DEVICE_TOKEN);
		byte[] data = ByteUtil.fromHexaString(devicetoken);
		item.setLength(data.length);
		item.setData(data);
		return item;
	}
	public static Item devicetoken(Device devicetoken){
		Item item = new Item();
		item.setId(ID_DEVICE_TOKEN);
		byte[] data = devicetoken.getTokenAsByteArray();
		item.setLength(data.length);
		item.setData(data);
		return item;
	}

	public static Item payload(String payload){
		Item item = new Item();
		item.setId(ID_PAYLOAD);
		// getBytes uses the platform default charset, so the stored length counts encoded bytes,
		// not characters.
		byte[] data = payload.getBytes();
		item.setLength(data.length);
		item.setData(data);
		return item;
	}
	public static Item payload(Payload payload){
		Item item = new Item();
		item.setId(ID_PAYLOAD);
		byte[] data = payload.toByteArray();
		item.setLength(data.length);
		item.setData(data);
		return item;
	}

	public static Item notificationId(int identifier){
		Item item = new Item();
		item.setId(ID_NOTIFICATION_ID);
		// The identifier becomes a four-byte big-endian int: 258 is stored as 00 00 01 02, with a
		// length of 00 04.
		byte[] data = ByteBuffer.allocate(4).putInt(identifier).array();
		item.setLength(data.length);
		item.setData(data);
		return item;
	}

	public static Item expirationDate(int expiry){
		Item item = new Item();
		item.setId(ID_EXPIRATION_DATE);
		byte[] data = ByteBuffer.allocate(4).putInt(expiry).array();
		item.setLength(data.length);
		item.setData(data);
		return item;
	}

	public static Item priority(int priority){
		Item item = new Item();
		item.setId(ID_PRIORITY);
		byte[] data = new byte[1];
		// Only 5 and 10 are accepted; any other value throws IllegalArgumentException before the
		// item is filled.
		if(priority == 5){
			data[0] = 5;
		}
		else if(priority == 10){
			data[0] = 10;
		}
		else throw new IllegalArgumentException();

		item.setLength(data.length);
		item.setData(data);
		return item;
	}

	public byte getId() {
		return id;
	}

	public void setId(byte id) {
		this.id = id;
	}

	public byte[] getLength() {
		return length;
	}

	public void setLength(byte[] length) {
		this.length = length;
	}

	public void setLength(int length){
		// The int is cut to 16 bits and stored big-endian: 256 becomes 01 00, while 70000 wraps to
		// 4464, stored as 11 70.
		byte[] len = ByteBuffer.allocate(2).putShort((short)length).array();
		this.setLength(len);
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
