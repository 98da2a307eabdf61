/*
 * Wraps a FrameData and serializes it as command byte 2, then a four-byte big-endian frame length,
 * then the frame bytes. Getters scan the frame's items for the first one with a matching id and
 * decode it, returning null or -1 when there is none. Setters append a new item each time, so a
 * second setIdentifier adds another item while getIdentifier still returns the first. getFramedata
 * creates an empty frame on first use.
 */
package com.talrifen.xpush.apns.type;

import com.talrifen.xpush.apns.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class Notification {

	private static final int CMD_NOTIFICATION_V2 = 2;

	private FrameData framedata;

	public byte[] toByteArray(){
		byte command = CMD_NOTIFICATION_V2;
		// The frame is serialized first because its byte length, including any notification id
		// that FrameData adds while serializing, goes into the header.
		byte[] framedata = this.getFramedata().toByteArray();
		byte[] framelength = ByteBuffer.allocate(4).putInt(framedata.length).array();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(command);
		try{
			baos.write(framelength);
			baos.write(framedata);
		}catch(IOException e){
			e.printStackTrace();
		}

		return baos.toByteArray();
	}

	public FrameData getFramedata() {
		if(framedata==null)
			framedata = new FrameData();
		return framedata;
	}

	public void setFramedata(FrameData framedata) {
		this.framedata = framedata;
	}

	public Payload getPayload(){
		for(Item item : this.getFramedata()){
			if(item.getId() == Item.ID_PAYLOAD){
				return Payload.fromJSON(new String(item.getData()));
			}
		}
		return null;
	}

	public void setPayload(Payload payload){
		Item item = Item.payload(payload);
		this.getFramedata().addItem(item);
	}

	public String getDeviceToken(){
		for(Item item : this.getFramedata()){
			if(item.getId() == Item.ID_DEVICE_TOKEN){
				String devicetoken = ByteUtil.toHexaString(item.getData());
				return devicetoken;
			}
		}
		return null;
	}

	public boolean setDeviceToken(String devicetoken){
		// Only 64-character strings are accepted; any other length adds nothing and returns false.
		if(devicetoken.length() != 64){
			return false;
		}
		Item item = Item.devicetoken(devicetoken);
		this.getFramedata().addItem(item);
		return true;
	}

	public int getIdentifier(){
		for(Item item : this.getFramedata()){
			if(item.getId() == Item.ID_NOTIFICATION_ID){
				return ByteBuffer.wrap(item.getData()).getInt();

			}
		}
		return -1;
	}

	public void setIdentifier(int identifier){
		Item item = Item.notificationId(identifier);
		this.getFramedata().addItem(item);
	}
}
