/*
 * Frames, sends and reads messages over SocketChannels, and converts payload bytes to and from
 * strings split by column and row separators. A sent packet is a six-digit decimal length, then
 * the action bytes, the body bytes and the TERMCODE byte, where the length counts action, body and
 * terminator. Each send ends in write(SocketChannel, byte[]), which cuts data into chunks of at
 * most MAX_SOCKET_WRITE_SIZE while holding the channel's monitor. The read methods retry a
 * zero-length read up to zeroReadMaxCount times, pausing zeroReadSleepTime between tries, and
 * treat -1 as a closed connection. The charset name and both length caches are static and so
 * shared by all instances, while separators, zero-read limits and the read timeout belong to each
 * instance.
 */
package com.talrifen.xpush.api.io;

import com.talrifen.xpush.api.MessageSendException;
import com.talrifen.xpush.api.ProtocolMismatchException;
import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.io.ReadZeroException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ProviderIOUtil
{

    private CharsetDecoder decoder;
    /**
     * Static, so a setCharsetName call on any instance changes the charset every instance uses for
     * encoding and decoding; it starts with the same value as DEFAULT_CHARSET_NAME.
     */
    private static String charsetName = "utf-8";
    /**
     * Largest block, 10240 bytes, handed to one write pass; longer data is cut into blocks of this
     * size.
     */
    private static final int MAX_SOCKET_WRITE_SIZE = 1024 * 10;
    public static final String DEFAULT_CHARSET_NAME = "utf-8";
    /**
     * With these defaults a read fails on the fourth counted zero-length read, after three pauses
     * of 1000 ms each.
     */
    private static final int DEFAULT_ZERO_READ_MAX_COUNT = 3;
    private static final long DEFAULT_ZERO_READ_SLEEP_TIME = 1000L;
    private int zeroReadMaxCount = DEFAULT_ZERO_READ_MAX_COUNT;
    private long zeroReadSleepTime = DEFAULT_ZERO_READ_SLEEP_TIME;
    public static final byte[] VERSION3 = {0x00, 0x03}; // JSON protocol header version
    public static final byte[] VERSION4 = {0x00, 0x04}; // binary protocol header version
    /**
     * Used only by the two-argument readBytes.
     */
    private int readTimeout = 0;

    public String getCharsetName()
    {
        return ProviderIOUtil.charsetName;
    }
    /**
     * Remembers for each charset name whether encoding succeeded, so each name is tested only
     * once; because this is a Hashtable, a null name makes the lookup throw NullPointerException.
     */
    private static Map<String, Boolean> charsetValidCacheMap = new Hashtable<String, Boolean>();
    
    /**
     * Validity is tested by encoding a fixed text with the name. An UnsupportedEncodingException
     * marks the name invalid, and both outcomes are cached.
     */
    public static boolean isValidCharsetName(String charsetName)
    {
        Boolean isValid = ProviderIOUtil.charsetValidCacheMap.get(charsetName);
        
        if(isValid == null){
            try
            {
                "CHARSET_VALID_TEST".getBytes(charsetName);
                isValid = new Boolean(true);
            }
            catch(UnsupportedEncodingException e)
            {
                isValid = new Boolean(false);
            }
            
            ProviderIOUtil.charsetValidCacheMap.put( charsetName , isValid);
        }
        
        return isValid;
    }
    
    /**
     * An unsupported name returns silently and keeps the current charset. A valid one replaces the
     * shared static name for all instances but gives only this instance a new decoder; separator
     * strings already built are not decoded again.
     */
    public void setCharsetName(String charsetName) throws UnsupportedEncodingException
    {
        if(!ProviderIOUtil.isValidCharsetName(charsetName)){
            return;
        }
        
        ProviderIOUtil.charsetName = charsetName;
        this.decoder = Charset.forName(charsetName).newDecoder();
    }

    /**
     * Read timeout in ms for readBytes(SocketChannel, ByteBuffer); 0 or less means none.
     */
    public void setReadTimeout(int timeout)
    {
        this.readTimeout = timeout;
    }

    public int getZeroReadMaxCount()
    {
        return zeroReadMaxCount;
    }

    /**
     * Zero or less makes the first zero-length read throw, because the count is checked after it
     * is incremented; e.g. a limit of 0 fails at count 1.
     */
    public void setZeroReadMaxCount(int zeroReadMaxCount)
    {
        this.zeroReadMaxCount = zeroReadMaxCount;
    }

    public long getZeroReadSleepTime()
    {
        return zeroReadSleepTime;
    }

    /**
     * Milliseconds passed to Thread.sleep after each zero-length read; a negative value makes
     * Thread.sleep throw IllegalArgumentException.
     */
    public void setZeroReadSleepTime(long zeroReadSleepTime)
    {
        this.zeroReadSleepTime = zeroReadSleepTime;
    }

    /**
     * These initializers can name constants declared further down because those are compile-time
     * constants.
     */
    private byte columnSeparatorByte = ProviderIOUtil.DEFAULT_COLUMN_SEPARATOR_BYTE;
    private byte rowSeparatorByte = ProviderIOUtil.DEFAULT_ROW_SEPARATOR_BYTE;

    /**
     * Built with the platform default charset, while the setters decode with charsetName.
     */
    private String columnSeparatorString = new String(new byte[] { ProviderIOUtil.DEFAULT_COLUMN_SEPARATOR_BYTE });
    private String rowSeparatorString = new String(new byte[] { ProviderIOUtil.DEFAULT_ROW_SEPARATOR_BYTE });

    public static final byte DEFAULT_COLUMN_SEPARATOR_BYTE = (byte) 17;
    public static final byte DEFAULT_ROW_SEPARATOR_BYTE = (byte) 18;

    /**
     * The byte is decoded with the charset in force at this call to get the string form used for
     * splitting. Byte and string change together only when decoding succeeds; otherwise both keep
     * their old values.
     */
    public void setColumnSeparator(byte separator)
    {
        try
        {
            this.columnSeparatorString = new String(new byte[] { separator }, ProviderIOUtil.charsetName);
            this.columnSeparatorByte = separator;
        }
        catch(UnsupportedEncodingException e)
        {

        }
    }

    public String getColumnSeparatorString()
    {
        return columnSeparatorString;
    }

    /**
     * Same rule as setColumnSeparator: on a decoding failure neither the byte nor the string
     * changes.
     */
    public void setRowSeparator(byte separator)
    {
        try
        {
            this.rowSeparatorString = new String(new byte[] { separator }, ProviderIOUtil.charsetName);
            this.rowSeparatorByte = separator;
        }
        catch(UnsupportedEncodingException e)
        {
        }

    }

    public String getRowSeparatorString()
    {
        return rowSeparatorString;
    }

    /**
     * Ends every sent packet; readToEOF stops on it, and the three-argument readBytes throws
     * ProtocolMismatchException when a read starts with it.
     */
    public static final byte TERMCODE = (byte) 0xFF;

    /**
     * DecimalFormat pattern that pads to at least six digits, e.g. 42 becomes "000042". It pads
     * but does not cut, so 1,000,000 gives seven digits.
     */
    public static final String LENGTH_FORMAT = "000000";

    public byte getColumnSeparatorByte()
    {
        return columnSeparatorByte;
    }

    public byte getRowSeparatorByte()
    {
        return rowSeparatorByte;
    }

    public static final byte CARRIGE_RETURN_BYTE = '\r';
    public static final byte LINE_FEED_BYTE = '\n';
    public static final String LINE_FEED_STRING = "\r";
    public static final String CARRIGE_RETURN_STRING = "\n";
    /**
     * Built from the two string constants' values, so it holds the carriage-return character
     * followed by the line-feed character.
     */
    public static final ByteString LFCR = new ByteString(LINE_FEED_STRING + CARRIGE_RETURN_STRING);

    /**
     * Capacity of the line buffer in readBytesToEOL; it is public, static and not final, so
     * changing it affects every instance.
     */
    public static int MAX_READ_SIZE = 4096;

    public ProviderIOUtil()
    {
        try
        {
            // charsetName is static, so a new instance keeps the charset already shared by every
            // existing instance and only creates its own decoder.
            this.setCharsetName(ProviderIOUtil.charsetName);
        }
        catch(UnsupportedEncodingException e)
        {
        }

        // The two length caches are static: the first instance creates them and later instances
        // reuse them.
        if(bytesCacheMap == null)
        {
            bytesCacheMap = new TimeLimitedCache<String, byte[]>();
        }
        if(ProviderIOUtil.lengthStringCacheMap == null)
        {
            ProviderIOUtil.lengthStringCacheMap = new Hashtable<String, String>();
        }
    }

    /**
     * Accepts either an Object[] whose first two elements are the action and the body, or a single
     * ByteString used as the action. Other element types become ByteStrings via toString, and
     * elements past index 1 are ignored. A null object sends the empty packet "000001" plus
     * TERMCODE; a non-array object that is not a ByteString makes the cast throw
     * ClassCastException.
     */
    public void sendMessage(SocketChannel socketChannel, Object object) throws MessageSendException
    {
        ByteString[] messages = new ByteString[2];
        if(object != null)
        {
            if(object instanceof Object[])
            {
                Object[] objects = (Object[]) object;
                if(objects.length > 0 && objects[0] != null)
                {
                    if(objects[0] instanceof ByteString)
                    {
                        messages[0] = (ByteString) objects[0];
                    }
                    else
                    {
                        messages[0] = new ByteString(objects[0].toString());
                    }
                }

                if(objects.length > 1)
                {
                    if(objects[1] != null)
                    {
                        if(objects[1] instanceof ByteString)
                        {
                            messages[1] = (ByteString) objects[1];
                        }
                        else
                        {
                            messages[1] = new ByteString(objects[1].toString());
                        }
                    }

                }
                else
                {
                    messages[1] = null;
                }
            }
            else
            {
                messages[0] = (ByteString) object;
                messages[1] = null;
            }

        }
        sendMessage(socketChannel, messages);
    }

    /**
     * Unpacks the two-slot array built above; either slot may be null.
     */
    private void sendMessage(SocketChannel socketChannel, ByteString[] messages) throws MessageSendException
    {
        ByteString action = messages[0];
        ByteString message = messages[1];
        sendMessage(socketChannel, action, message);
    }

    /**
     * A null channel returns without sending or failing. Example: a 3-byte action and a 5-byte
     * body give length 3 + 5 + 1 = 9, the prefix "000009" and a 15-byte packet.
     */
    public void sendMessage(SocketChannel socketChannel, ByteString action, byte[] messageBytes) throws MessageSendException
    {
        if(socketChannel == null)
        {
            return;
        }

        try
        {
            byte[] actionBytes = action == null ? null : action.getBytes();

            if(actionBytes == null)
            {
                actionBytes = new byte[] {};
            }

            if(messageBytes == null)
            {
                messageBytes = new byte[0];
            }

            // action + body + termination code
            int length = actionBytes.length + messageBytes.length + 1;

            // Caches the padded text per length, so a DecimalFormat is created only for a length
            // not seen before.
            String lengthStr = lengthStringCacheMap.get(length + "");

            if(lengthStr == null)
            {
                NumberFormat format = new DecimalFormat(ProviderIOUtil.LENGTH_FORMAT);
                lengthStr = format.format(length);
                lengthStringCacheMap.put(length + "", lengthStr);

            }
            // Maps the padded text to its bytes in the charset in force when the entry was cached;
            // entries expire through TimeLimitedCache and are then encoded again.
            byte[] lengthBytes = bytesCacheMap.get(lengthStr);

            if(lengthBytes == null)
            {
                lengthBytes = lengthStr.getBytes(ProviderIOUtil.charsetName);

                bytesCacheMap.put(lengthStr, lengthBytes);
            }

            // Sized to the exact packet, so the backing array, once filled, is the whole packet
            // with no spare bytes.
            ByteBuffer bb = ByteBuffer.allocate(length + lengthBytes.length);

            // length
            bb.put(lengthBytes);
            if(actionBytes != null && actionBytes.length != 0)
            {
                // action
                bb.put(actionBytes);
            }

            if(messageBytes != null && messageBytes.length != 0)
            {
                // body
                bb.put(messageBytes);
            }

            // packet termination code
            bb.put(ProviderIOUtil.TERMCODE);

            bb.flip();

            // 메세지 전송
            this.write(socketChannel, bb.array());
        }
        catch(IOException e)
        {
            // Wraps encoding failures; send failures already arrive from write as
            // MessageSendException.
            throw new MessageSendException(e);
        }
    }

    /**
     * A null body becomes null bytes, which the public overload replaces with an empty array.
     */
    private void sendMessage(SocketChannel socketChannel, ByteString action, ByteString message) throws MessageSendException
    {
        
        byte[] messageBytes = null;
        if(message == null)
        {
            messageBytes = null;
        }
        else
        {
            messageBytes = message.getBytes();
        }

        this.sendMessage(socketChannel, action, messageBytes);
    }

    /**
     * Cuts by ByteString.length() and writes each piece through the byte[] overload, which splits
     * again if a piece's bytes exceed the limit. Each call of that overload takes the channel lock
     * on its own, and a null byteString throws NullPointerException at the length check.
     */
    public void write(SocketChannel socketChannel, ByteString byteString) throws MessageSendException
    {
        while(byteString.length() > ProviderIOUtil.MAX_SOCKET_WRITE_SIZE) // 10k이상 데이터는 10k단위로 쪼개서 전송함
        {
            ByteString slicedMessage = byteString.substring(0, ProviderIOUtil.MAX_SOCKET_WRITE_SIZE);
            byteString = byteString.substring(ProviderIOUtil.MAX_SOCKET_WRITE_SIZE);
            write(socketChannel, slicedMessage);
        }

        byte[] messageBytes = null;
        messageBytes = byteString.getBytes();
        this.write(socketChannel, messageBytes);

    }

    /**
     * While holding the channel's monitor, a larger array is written as leading chunks of
     * MAX_SOCKET_WRITE_SIZE by recursive calls, which re-enter the monitor the thread already
     * holds. Example: 25000 bytes are written as 10240, 10240 and a final 4520.
     */
    public void write(SocketChannel socketChannel, byte[] bytes) throws MessageSendException
    {
        if(socketChannel == null || bytes == null)
        {
            throw new NullPointerException();
        }
        synchronized(socketChannel)
        {
        while(bytes.length > ProviderIOUtil.MAX_SOCKET_WRITE_SIZE)
        {
            // Each pass copies the whole remainder into a new array, so an n-chunk message copies
            // its tail n - 1 times.
            byte[] smallBytes = new byte[ProviderIOUtil.MAX_SOCKET_WRITE_SIZE];

            for(int i = 0; i < ProviderIOUtil.MAX_SOCKET_WRITE_SIZE; i++)
            {
                smallBytes[i] = bytes[i];
            }

            byte[] newBytes = new byte[bytes.length - ProviderIOUtil.MAX_SOCKET_WRITE_SIZE];
            for(int i = 0; i < newBytes.length; i++)
            {
                newBytes[i] = bytes[ProviderIOUtil.MAX_SOCKET_WRITE_SIZE + i];
            }

            write(socketChannel, smallBytes);
            bytes = newBytes;
        }

        try
        {
            // bytes is non-null here; an empty array gives a zero-capacity buffer, and nothing is
            // written.
            ByteBuffer bb = ByteBuffer.allocate(bytes == null ? 0 : bytes.length);

            if(bytes != null && bytes.length != 0)
            {
                bb.put(bytes);
            }

            // The channel lock taken above is held across all chunks, so the chunks of one large
            // message are written under a single acquisition of the channel lock.
            synchronized(socketChannel)
            {
                bb.flip();
                // SocketChannel.write may take only part of the buffer, so it is called until the
                // buffer is drained; on a non-blocking channel this keeps calling write while the
                // send buffer is full.
                while(bb.hasRemaining())
                {
                    socketChannel.write(bb);
                }
            }
        }
        catch(IOException e)
        {
            throw new MessageSendException(e);
        }
        }
    }

    /**
     * With this one-byte buffer each socket read takes at most one byte, so the three-argument
     * readBytes stops exactly at the requested length and readToEOF checks every byte for
     * TERMCODE.
     */
    public ByteBuffer createUnitByteBuffer()
    {
        return ByteBuffer.allocate(1);
    }


    /**
     * Reads length bytes as decimal text, e.g. "000123" gives 123. Too many zero reads give 0
     * instead of an exception, and non-numeric text throws NumberFormatException.
     */
    public int readInt(SocketChannel socketChannel, ByteBuffer byteBuffer, int length) throws IOException,
            ProtocolMismatchException, NumberFormatException, ConnectionClosedException
    {
        String string;
        try
        {
            string = readString(socketChannel, byteBuffer, length);
        }
        catch(ReadZeroException e)
        {
            return 0;
        }
        return Integer.parseInt(string);
    }
    
    public String readString(SocketChannel socketChannel, ByteBuffer byteBuffer, int length) throws IOException,
            ProtocolMismatchException,ConnectionClosedException, ReadZeroException
    {
        return readByteString(socketChannel, byteBuffer, length).toString();
    }
    
    public ByteString readByteString(SocketChannel socketChannel, ByteBuffer byteBuffer, int length) throws IOException,
            ProtocolMismatchException,ConnectionClosedException, ReadZeroException
    {
        return new ByteString(readBytes(socketChannel, byteBuffer, length));
    }
    
    
    /**
     * Swallows the three checked exceptions of readToEOF; unchecked exceptions still propagate.
     */
    public void readToEOFSilently(SocketChannel socketChannel, ByteBuffer byteBuffer){
        try
        {
            this.readToEOF(socketChannel, byteBuffer);
        }
        catch(IOException |ConnectionClosedException |ReadZeroException e)
        {                
        }
    }

    /**
     * Discards incoming data until a read whose first byte is TERMCODE. Only the first byte of
     * each read is compared, so every byte is examined only when byteBuffer holds a single byte.
     */
    public void readToEOF(SocketChannel socketChannel, ByteBuffer byteBuffer) throws IOException,ConnectionClosedException, ReadZeroException
    {
        do
        {
            byteBuffer.clear();

            int readLen = 0;
            // The zero-read count restarts for each read, so the limit applies only to consecutive
            // zero reads.
            int zeroReadCount = 0;
            do
            {
                readLen = socketChannel.read(byteBuffer);

                if(readLen == -1)
                {
                    throw new ConnectionClosedException("connection closed by remote");
                }
                else if(readLen == 0)
                {
                    zeroReadCount++;
                    //Zero read...
                    if(zeroReadCount > zeroReadMaxCount){
                        throw new ReadZeroException("Stream read zero length.");
                    }
                    try
                    {
                        // An interrupt ends the sleep early and is swallowed, which clears the
                        // thread's interrupted status.
                        Thread.sleep(zeroReadSleepTime);
                    }
                    catch(InterruptedException e)
                    {
                    }
                    continue;
                }
            }
            while(readLen == 0);

            byteBuffer.flip(); // flip to read the received data
            
        }
        while(ProviderIOUtil.TERMCODE != byteBuffer.get());

    }

    /**
     * Collects exactly length bytes into a new array. Each read is bounded by byteBuffer's
     * capacity, and a read that brings more bytes than are still needed makes the put into the
     * total buffer throw BufferOverflowException, so the buffer must not be larger than the bytes
     * left. A length of 0 returns an empty array without reading.
     */
    public byte[] readBytes(SocketChannel socketChannel, ByteBuffer byteBuffer, int length) throws IOException,
            ProtocolMismatchException, ConnectionClosedException, ReadZeroException
    {

        ByteBuffer totalReadByteBuffer = ByteBuffer.allocate(length);

        int readLen = 0;
        int totalReadLength = 0;
        while(totalReadLength < length) // 총 읽은 양이 length에 도달하면 종료한다.
        {
            readLen = 0;
            int zeroReadCount = 0;
            do
            {
                byteBuffer.clear();

                readLen = socketChannel.read(byteBuffer);

                if(readLen == -1)
                {
                    throw new ConnectionClosedException("connection closed by remote");
                }
                else if(readLen == 0)
                {
                    zeroReadCount++;
                    //Zero read...
                    if(zeroReadCount > zeroReadMaxCount){
                        throw new ReadZeroException("Stream read zero length.");
                    }
              
                    try
                    {
                        Thread.sleep(zeroReadSleepTime);
                    }
                    catch(InterruptedException e)
                    {
                    }
                    continue;
                }
            }
            while(readLen == 0 );

            byteBuffer.flip(); // flip to read the received data

            // Only the first byte of each read is checked against TERMCODE, even when the field is
            // not yet complete.
            if(ProviderIOUtil.TERMCODE == byteBuffer.get())
            {
                throw new ProtocolMismatchException("Stream EOF.");
            }

            byteBuffer.rewind(); // 처음 데이터 읽은 것을 Total 버퍼에 쓰기 위해서 데이터를 rewind함.

            // Copies from position 0 to the read's limit, which is exactly readLen bytes.
            totalReadByteBuffer.put(byteBuffer);

            totalReadLength += readLen; // 총 읽은 양
        }

        // Leaves byteBuffer at position 0 with the last read's bytes still readable.
        byteBuffer.rewind();

        return totalReadByteBuffer.array();
    }

    /**
     * Fills byteBuffer up to its capacity and returns its array. With a read timeout the socket's
     * stream is read, so the timeout applies; closure and too many zero reads throw IOException.
     */
    public byte[] readBytes(SocketChannel socketChannel, ByteBuffer byteBuffer) throws IOException
    {
        byteBuffer.clear();
        int zeroReadCount = 0;
        while(byteBuffer.hasRemaining())
        {
            int readLen;
            // zeroReadCount spans the whole call, so zero reads anywhere in it add up, even with
            // data in between.
            if(readTimeout > 0)
            {
                // SocketChannel.read itself ignores SO_TIMEOUT. The stream needs a blocking-mode
                // channel, or getInputStream throws IllegalBlockingModeException; an expired
                // timeout throws SocketTimeoutException, which is an IOException.
                socketChannel.socket().setSoTimeout(readTimeout);
                readLen = Channels.newChannel(socketChannel.socket().getInputStream()).read(byteBuffer);
            }
            else
            {
                readLen = socketChannel.read(byteBuffer);
            }

            if(readLen == -1)
            {
                throw new IOException("connection closed by remote");
            }
            else if(readLen == 0)
            {
                zeroReadCount++;
                if(zeroReadCount > zeroReadMaxCount){
                    throw new IOException("Stream read zero length.");
                }
                try
                {
                    Thread.sleep(zeroReadSleepTime);
                }
                catch(InterruptedException e)
                {
                }
            }
        }
        return byteBuffer.array();
    }

    /**
     * Reads one byte per socket read until a line feed and returns the line without its ending.
     * Example: "AB\r\n" gives "AB", and "AB\n" gives "AB" too.
     */
    public byte[] readBytesToEOL(SocketChannel socketChannel) throws IOException, ProtocolMismatchException, ConnectionClosedException, ReadZeroException

    {
        ByteBuffer bb = ByteBuffer.allocate(1);
        int readCount = 0;
        int readLen = 0 ;
        
        byte[] tempBuffer = new byte[ProviderIOUtil.MAX_READ_SIZE];

        do
        {
            bb.clear();
            readLen = 0;
            int zeroReadCount = 0;
            do
            {
                readLen = socketChannel.read(bb);

                if(readLen == -1)
                {
                    throw new ConnectionClosedException();
                }
                else if(readLen == 0)
                {
                    zeroReadCount++;
                    //Zero read...
                    if(zeroReadCount > zeroReadMaxCount){
                        throw new ReadZeroException("Stream read zero length.");
                    }
                    try
                    {
                        Thread.sleep(zeroReadSleepTime);
                    }
                    catch(InterruptedException e)
                    {
                    }
                    continue;
                    
                }
            }
            while(readLen == 0);

            if(readLen == 0){
                return new byte[0];
            }
            else if(readCount >= ProviderIOUtil.MAX_READ_SIZE){
                throw new ProtocolMismatchException("too long packet.");
            }

            bb.flip();
            tempBuffer[readCount] = bb.get();
            readCount++;
        }
        while(ProviderIOUtil.LINE_FEED_BYTE != tempBuffer[readCount - 1]);

        // The readCount >= 2 check keeps a lone line feed from indexing before the buffer start; a
        // lone line feed gives an empty array.
        if(readCount >= 2 && tempBuffer[readCount - 2] == ProviderIOUtil.CARRIGE_RETURN_BYTE && tempBuffer[readCount - 1] == ProviderIOUtil.LINE_FEED_BYTE)
        {
            readCount -= 2;
        }
        else if(tempBuffer[readCount - 1] == ProviderIOUtil.LINE_FEED_BYTE)
        {
            readCount -= 1;
        }

        byte[] out = new byte[readCount];

        System.arraycopy(tempBuffer, 0, out, 0, readCount);

        return out;
    }

    /**
     * A null array gives null, and an unsupported charset also gives null.
     */
    public String bytesToString(byte[] bytes)
    {

        if(bytes == null)
        {
            return null;
        }

        try
        {
            return new String(bytes, ProviderIOUtil.charsetName);
        }
        catch(UnsupportedEncodingException e)
        {
            return null;
        }
    }

    public String[] bytesToStrings(byte[] bytes)
    {
        return this.bytesToStrings(bytes, this.getColumnSeparatorString());
    }

    /**
     * Null bytes give null; an empty array gives a one-element array holding an empty string.
     */
    public String[] bytesToStrings(byte[] bytes, String separator)
    {
        if(bytes == null)
        {
            return null;
        }

        String string = null;
        try
        {
            string = new String(bytes, ProviderIOUtil.charsetName);
        }
        catch(UnsupportedEncodingException e)
        {
            return null;
        }
        // String.split with a quoted separator, so it is matched literally; trailing empty strings
        // are dropped.
        String[] strings = string.split(Pattern.quote(separator));
        return strings;
    }

    /**
     * Null input or an encoding failure gives an empty array, never null.
     */
    public byte[] stringToBytes(String string)
    {
        if(string == null)
        {
            return new byte[0];
        }

        try
        {
            return string.getBytes(ProviderIOUtil.charsetName);
        }
        catch(UnsupportedEncodingException e)
        {
            return new byte[0];
        }
    }

    /**
     * Shared by all instances; keys are the padded length strings used by sendMessage.
     */
    private static TimeLimitedCache<String, byte[]> bytesCacheMap = null;

    /**
     * Keyed by the decimal text of a length; it holds one entry per distinct length sent, and
     * nothing in this class removes entries.
     */
    private static Map<String, String> lengthStringCacheMap = null;

    /**
     * Splits on a single byte, keeping empty pieces and always adding the piece after the last
     * separator, so n separators give n + 1 arrays. Example: with separator S, {1, S, S, 2} gives
     * {1}, {} and {2}. An empty array gives one empty array, and a null array throws
     * NullPointerException.
     */
    public List<byte[]> split(byte[] bytes, byte separatorByte)
    {
        List<byte[]> bytesList = new ArrayList<byte[]>();

        int newMessageStartIndex = 0;
        for(int i = 0; i < bytes.length; i++)
        {
            if(bytes[i] == separatorByte)
            {
                int messageLength = i - newMessageStartIndex;

                byte[] messageBytes = new byte[messageLength];

                for(int t = 0; t < messageLength; t++)
                {
                    messageBytes[t] = bytes[newMessageStartIndex + t];
                }

                bytesList.add(messageBytes);

                newMessageStartIndex = i + 1;
            }
        }

        int i = bytes.length;

        int messageLength = i - newMessageStartIndex;

        byte[] messageBytes = new byte[messageLength];

        System.arraycopy(bytes, newMessageStartIndex, messageBytes, 0, messageLength);

        bytesList.add(messageBytes);

        return bytesList;
    }

    public List<ByteString[]> parseBytesToByteStringsList(byte[] bytes) throws IOException
    {

        // Null or empty input returns null rather than an empty list; rows are split on the row
        // string, then each row on the column string.
        if(bytes == null || bytes.length == 0)
        {
            return null;
        }

        ByteString byteString = new ByteString(bytes, ProviderIOUtil.charsetName);

        ByteString[] rowByteStrings = byteString.split(this.rowSeparatorString);

        List<ByteString[]> list = new ArrayList<ByteString[]>(rowByteStrings.length);

        for(int i = 0; i < rowByteStrings.length; i++)
        {
            ByteString[] columnByteStrings = rowByteStrings[i].split(this.columnSeparatorString);
            list.add(columnByteStrings);
        }

        return list;
    }
    public List<String[]> parseBytesToStringsList(byte[] bytes) throws IOException
    {

        if(bytes == null || bytes.length == 0)
        {
            return null;
        }

        String string = new String(bytes, ProviderIOUtil.charsetName);

        // Uses String.split with quoted separators, so trailing empty rows are dropped while
        // trailing empty columns are kept.
        String[] rowStrings = string.split(Pattern.quote(this.rowSeparatorString));

        List<String[]> list = new ArrayList<String[]>(rowStrings.length);

        for(int i = 0; i < rowStrings.length; i++)
        {
            // The -1 limit keeps trailing empty columns. Example: with column separator C and row
            // separator R, "aCbRcCR" gives rows [a, b] and [c, ""], and the empty last row is
            // dropped.
            String[] columnStrings = rowStrings[i].split(Pattern.quote(this.columnSeparatorString), -1);
            list.add(columnStrings);
        }

        return list;
    }

  

    /**
     * Returns the remote "host:port" text from getIpInfo, or null under the same conditions.
     */
    public String createSessionID(SocketChannel socketChannel)
    {
        String ipInfo = this.getIpInfo(socketChannel);


        return ipInfo;
    }

    /**
     * Returns null when the channel, its socket or the socket's remote address is missing; an
     * unconnected socket has no remote address.
     */
    public String getIpInfo(SocketChannel socketChannel)
    {
        if(socketChannel == null)
        {
            return null;
        }

        Socket socket = socketChannel.socket();

        if(socket == null)
        {
            return null;
        }

        if(socket.getInetAddress() == null)
        {
            return null;
        }

        // getInetAddress and getPort give the remote end, so the text has the form "host:port".
        String ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();

        return ipInfo;
    }
    
    /**
     * Appends the data channel's remote port, giving "host:port,dataPort"; if the control channel
     * yields null, string concatenation gives "null,dataPort".
     */
    public String getAllIpInfo(SocketChannel controlChannel, SocketChannel dataChannel)
    {
        String ipInfo = this.getIpInfo(controlChannel);
        
        if(dataChannel != null){            
            Socket dataSocket = dataChannel.socket();      
            ipInfo += "," + dataSocket.getPort();
        }

        return ipInfo; 
        
    }

    /**
     * The cast keeps the low 32 bits, so values above Integer.MAX_VALUE wrap around before
     * formatting.
     */
    public static byte[] getLengthBytes(long length)
    {
        return ProviderIOUtil.getLengthBytes( (int)length );
    }
    
    /**
     * Builds the same six-byte, zero-padded decimal as LENGTH_FORMAT without DecimalFormat.
     * Example: 42 has two digits, so four leading zeros are written, then 42 / 10 = 4 with
     * remainder 2, giving "000042"; 0 gives six zeros. The input must be 0 to 999999: a larger
     * value makes the first digit 10 or more, a negative one makes a digit negative, and either
     * makes the table lookup throw ArrayIndexOutOfBoundsException.
     */
    public static byte[] getLengthBytes(int length)
    {
        // Lookup of the byte for each digit, indexed by the digit value.
        byte[] byteValueForNumbers = new byte[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };
        int numberSize = 0;
        if(length == 0)
        {
            numberSize = 0;
        }
        else if(length < (10))
        {
            numberSize = 1;
        }
        else if(length < (100))
        {
            numberSize = 2;
        }
        else if(length < (1000))
        {
            numberSize = 3;
        }
        else if(length < (10000))
        {
            numberSize = 4;
        }
        else if(length < (100000))
        {
            numberSize = 5;
        }
        else
        {
            numberSize = 6;
        }

        byte[] lengthBytes = new byte[6];
        int zeroCount = 6 - numberSize;
        int workingLength = length;
        for(int i = 0; i < 6; i++)
        {
            int digitNumber = 0;
            if(i < zeroCount)
            {
                digitNumber = 0;
            }
            else
            {
                // Divides by 10^(5 - i) to take the digit at position i, then subtracts that
                // digit's value so the next power sees only the rest.
                digitNumber = workingLength / ((int) Math.pow(10, 5 - i));
                workingLength -= (digitNumber * ((int) Math.pow(10, 5 - i)));
            }

            lengthBytes[i] = byteValueForNumbers[digitNumber];
        }
        return lengthBytes;
    }

    
    // 헤더의 2~5번째 바이트를 big-endian int로 읽는다.
    public int byteToInt(byte[] headerArray) {
        // headerArray needs at least six bytes, or ArrayIndexOutOfBoundsException is thrown; bytes
        // 0 and 1 are not read.
        byte[] sizeBytes= new byte[4];
        sizeBytes[0] = headerArray[2];
        sizeBytes[1] = headerArray[3];
        sizeBytes[2] = headerArray[4];
        sizeBytes[3] = headerArray[5];
        int value = 0;
        switch (sizeBytes.length) {
            case 1:
                value |= (sizeBytes[0] & 0xFF);
                break;
            case 2:
                value |= ((sizeBytes[0] << 8) & 0xFF00);
                value |= (sizeBytes[1] & 0xFF);
                break;
            case 3:
                value |= ((sizeBytes[0] << 16) & 0xFF0000);
                value |= ((sizeBytes[1] << 8) & 0xFF00);
                value |= (sizeBytes[2] & 0xFF);
                break;
            // Each shifted byte is masked, so the sign extension of a negative byte sets no higher
            // bits. Example: 0x00, 0x00, 0x01, 0x02 gives 258, and a first byte of 0x80 or more
            // gives a negative int.
            case 4:
                value |= ((sizeBytes[0] << 24) & 0xFF000000);
                value |= ((sizeBytes[1] << 16) & 0xFF0000);
                value |= ((sizeBytes[2] << 8) & 0xFF00);
                value |= (sizeBytes[3] & 0xFF);
                break;
        }
        return value;
    }
}
