package com.talrifen.xpush.fw.service.provider;

import com.talrifen.xpush.message.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The Class MobileNotification.
 */
public class MobileNotification extends XPushMessage {
    private static final long serialVersionUID = 1L;

    public static final String OS_iOS = "iOS";
    public static final String OS_Andorid = "And";
    public final char KEYVALUE_SEPERATOR = '=';
    private String os;
    private String deviceToken;
    /**
     * Backed by a HashMap, so the order of key/value pairs in the serialized bytes is unspecified.
     */
    private Map<String, String> msgMap;

    /**
     * Instantiates a new mobile notification.
     */
    public MobileNotification() {
        // The action type is fixed to ACTION_MONT when the object is created.
        this.actionType = new String(Constants.ACTION_MONT);
        msgMap = new HashMap<String, String>();
    }

    /**
     * Adds the data.
     *
     * @param key the key
     * @param value the value
     */
    public void addData(String key, String value) {
        // Adding an existing key replaces its value. Null keys or values are stored but make
        // getBytesMsgMap throw NullPointerException.
        msgMap.put(key, value);
    }

    /**
     * Gets the data.
     *
     * @param key the key
     * @return the data
     */
    public String getData(String key) {
        return msgMap.get(key);
    }

    /**
     * Gets the data keyset.
     *
     * @return the data keyset
     */
    public String[] getDataKeyset() {
        Set<String> keyset = msgMap.keySet();
        // Returns a new array, so changing it does not affect the stored data.
        String[] keyStrs = keyset.toArray(new String[keyset.size()]);
        return keyStrs;
    }

    /**
     * Gets the data size.
     *
     * @return the data size
     */
    public int getDataSize() {
        return msgMap.size();
    }

    /**
     * Clear data.
     */
    public void clearData() {
        msgMap.clear();
    }

    /**
     * Gets the os.
     *
     * @return the os
     */
    public String getOs() {
        return os;
    }

    /**
     * Sets the os.
     *
     * @param os the new os
     */
    public void setOs(String os) {
        this.os = os;
    }

    /**
     * Gets the device token.
     *
     * @return the device token
     */
    public String getDeviceToken() {
        return deviceToken;
    }

    /**
     * Sets the device token.
     *
     * @param deviceToken the new device token
     */
    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    /**
     * Layout is os, separator, deviceToken, separator, then the data pairs. For example, os "iOS",
     * token "abc", one pair a=1 and separator 0x11 give "iOS" 0x11 "abc" 0x11 "a=1". With no data,
     * the output ends with the second separator.
     */
    public byte[] getBytes(byte columnSeparatorByte) throws XPushMessageException, IOException {

        // os must be non-empty, but deviceToken only has to be non-null, so an empty token is
        // accepted.
        if (os == null || os.length() <= 0) {
            throw new XPushMessageException("Miss a OS type");
        }

        if (deviceToken == null) {
            throw new XPushMessageException("Miss a DeviceID");
        }

        ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();

        // Strings are encoded with charsetName inherited from XPushMessage. An unknown charset
        // throws UnsupportedEncodingException.
        byte[] osBytes = os.getBytes(charsetName);
        byte[] deviceIDBytes = deviceToken.getBytes(charsetName);
        byte[] dataBytes = getBytesMsgMap(columnSeparatorByte);

        byteArrayOutput.write(osBytes);
        byteArrayOutput.write(columnSeparatorByte);
        byteArrayOutput.write(deviceIDBytes);
        byteArrayOutput.write(columnSeparatorByte);
        byteArrayOutput.write(dataBytes);

        byte[] data = byteArrayOutput.toByteArray();
        byteArrayOutput.close();

        return data;
    }

    /**
     * Gets the bytes msg map.
     *
     * @param separatorByte the separator byte
     * @return the bytes msg map
     * @throws UnsupportedEncodingException the unsupported encoding exception
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public byte[] getBytesMsgMap(byte separatorByte) throws UnsupportedEncodingException, IOException {
        ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
        int index = 0;

        Set<Map.Entry<String, String>> setEntries = msgMap.entrySet();
        for (Map.Entry<String, String> entry : setEntries) {
            StringBuffer buff = new StringBuffer();

            String key = entry.getKey();
            String value = entry.getValue();

            byteArrayOutput.write(key.getBytes(charsetName));
            // write(int) keeps only the low byte of the char, which is enough for '='.
            byteArrayOutput.write(KEYVALUE_SEPERATOR);
            byteArrayOutput.write(value.getBytes(charsetName));

            index++;

            // The separator goes only between pairs, not after the last one. Three pairs get two
            // separators, and an empty map yields an empty array.
            if (index < setEntries.size()) {
                byteArrayOutput.write(separatorByte);
            }
        }

        byte[] data = byteArrayOutput.toByteArray();
        byteArrayOutput.close();

        return data;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MobileNotification [ ");
        builder.append("os=");
        builder.append(os);
        builder.append(", deviceToken=");
        builder.append(deviceToken);
        builder.append(", msgMap=");
        builder.append(msgMap);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Serializes with column separator 0x11. It returns null, after printing the stack trace, when
     * os or deviceToken is missing or encoding fails.
     */
    @Override
    public byte[] toByteArray() {

        byte[] message = null;

        try {
            message = this.getBytes(COLUMN_SEPARATOR);
        } catch (XPushMessageException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return message;

    }

}
