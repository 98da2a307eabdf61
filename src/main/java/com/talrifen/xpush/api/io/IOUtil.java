package com.talrifen.xpush.api.io;

import com.talrifen.xpush.api.MessageSendException;
import com.talrifen.xpush.api.ProtocolMismatchException;
import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.io.ReadZeroException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.ByteBuffer;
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

import jp.ossc.nimbus.io.UnicodeHexBufferedReader;

/**
 * NIO 수신 , 송신을 위한 유틸리티
 *
 */
public class IOUtil {
	/** @ignore */
	private static final int MAX_SOCKET_WRITE_SIZE = 1024 * 10;

	/** 
	 * charset의 기본 값. <br>
	 *  메시지에서 사용되는 문자셋의 기본값으로 UTF-8이 사용됨.
	 */
	public static final String DEFAULT_CHARSET_NAME =  "utf-8";
	/** @ignore */
	private static final int DEFAULT_ZERO_READ_MAX_COUNT = 3;
	/** @ignore */
	private static final long DEFAULT_ZERO_READ_SLEEP_TIME = 1000;

	/** @ignore */
	private int zeroReadMaxCount = DEFAULT_ZERO_READ_MAX_COUNT;
	/** @ignore */
	private long zeroReadSleepTime = DEFAULT_ZERO_READ_SLEEP_TIME;
	/** @ignore */
	private static String charsetName = DEFAULT_CHARSET_NAME;
	/** @ignore */
	private CharsetDecoder charsetDecoder;

	/**
	 * column separator의 기본 값. <br>
	 * ASCII 값 '17'에 해당하는 DevicControl1을 칼럼 구분자로 사용
	 */	
	public static final byte DEFAULT_COLUMN_SEPARATOR_BYTE = 17;
	/**
	 * row separator의 기본 값. <br>
	 * ASCII 값 '18'에 해당하는 DevicControl2을 줄 구분자로 사용
	 */
	public static final byte DEFAULT_ROW_SEPARATOR_BYTE = 18;
	
	private byte columnSeparatorByte = DEFAULT_COLUMN_SEPARATOR_BYTE;
	/** @ignore */
	private byte rowSeparatorByte = DEFAULT_ROW_SEPARATOR_BYTE;
	
	/** @ignore */
	private String columnSeparatorString = new String(new byte[]{DEFAULT_COLUMN_SEPARATOR_BYTE});
	/** @ignore */
	private String rowSeparatorString = new String(new byte[]{DEFAULT_ROW_SEPARATOR_BYTE});
	
	/**
	 * termination code. <br>
	 * 바이트 값 0xFF에 해당하는 TERMCODE를 프로토콜의 끝내기 위한 코드로 사용
	 */
	public static final byte TERMCODE = -1;
	/** @ignore */
	public static final String LENGTH_FORMAT = "000000";
	/** @ignore */
	public static final byte CARRIGE_RETURN_BYTE = 13; // \r  0D
	/** @ignore */
	public static final byte LINE_FEED_BYTE = 10; // \n	 0A
	/** @ignore */
	public static final String LINE_FEED_STRING = "\n";
	/** @ignore */
	public static final String CARRIGE_RETURN_STRING = "\r";
	/** @ignore */
	public static final ByteString LFCR = new ByteString("\r\n");
	/** @ignore */
	public static int MAX_READ_SIZE = 1024 * 4;

	/** @ignore */
    private static TimeLimitedCache<String, byte[]> bytesCacheMap = null;
	
	/** @ignore */
	private static Map<String, Boolean> charsetValidCacheMap = new Hashtable<String, Boolean>();
	
    private static Map<String, String> lengthStringCacheMap = null;


	public String getCharsetName() {
		return charsetName;
	}

	/** @ignore */
	public static boolean isValidCharsetName(String charsetName) {
		Boolean isValid = charsetValidCacheMap.get(charsetName);
		if (isValid == null) {
			try {
				"CHARSET_VALID_TEST".getBytes(charsetName);
				isValid = new Boolean(true);
			} catch (UnsupportedEncodingException e) {
				isValid = new Boolean(false);
			}
			charsetValidCacheMap.put(charsetName, isValid);
		}
		return isValid;
	}

	/**
	 * 사용하는 문자셋을 지정한다.<br>
	 * 기본값은 UTF-8이다.
	 * 
	 * @param charsetName
	 * @exception UnsupportedEncodingException
	 */
	public void setCharsetName(String charsetName) throws UnsupportedEncodingException {
		// 유효하지 않은 charset이면 예외 없이 무시한다.
		if (!isValidCharsetName(charsetName)) {
			return ;
		}
		IOUtil.charsetName = charsetName;
		charsetDecoder = Charset.forName(charsetName).newDecoder();
	}

	/**
	 * 스트림에서 바이트를 읽었을 때 읽은바이트수가 zero인 경우의 반복 횟수가 이 값을 넘으면 exception을 터트린다.
	 * 
	 * @return
	 */
	public int getZeroReadMaxCount() {
		return zeroReadMaxCount;
	}

	/**
	 * 스트림에서 바이트를 읽었을 때 읽은바이트수가 zero인 경우가 반복 횟수가 넘을 경우, exception을 터트린 횟수를 지정한다.
	 * 기본값 3
	 * 
	 * @param zeroReadMaxCount
	 */
	public void setZeroReadMaxCount(int zeroReadMaxCount) {
		this.zeroReadMaxCount = zeroReadMaxCount;
	}

	/**
	 * 읽은바이트수가 zero인 경우 재시도 전에 sleep하는 시간을 반환한다.
	 * 
	 * @return
	 */
	public long getZeroReadSleepTime() {
		return zeroReadSleepTime;
	}

	/**
	 * 스트림에서 바이트를 읽었을 때 읽은바이트수가 zero인 경우 잘 반복된다면, 잠시 쉬었다가 재시도 하는데, 이때 sleep하는 시간을
	 * 지정한다. 기본값 1000
	 * 
	 * @param zeroReadSleepTime
	 */
	public void setZeroReadSleepTime(long zeroReadSleepTime) {
		this.zeroReadSleepTime = zeroReadSleepTime;
	}

	/**
	 * 칼럼 구분자 설정한다.<br>
	 * 기본값은 17 -> ASCII
	 * 
	 * @param separator
	 */
	public void setColumnSeparator(String separator) {
		byte[] bytes = bytesCacheMap.get(separator);
		columnSeparatorString = escape(separator);
		if(bytes == null){
			try {
				bytes = columnSeparatorString.getBytes(charsetName);
			} catch (UnsupportedEncodingException e) {
			}
			
			bytesCacheMap.put(separator, bytes);
		}
		if (bytes != null && bytes.length > 0) {
			columnSeparatorByte = bytes[0];
		}
	}

	/**
	 * 칼럼 구분자 설정한다.
	 * 
	 * @param separator
	 */
	public void setColumnSeparator(byte separator) {
		try {
			columnSeparatorString = new String(new byte[]{separator}, charsetName);
			columnSeparatorByte = separator;
		} catch (UnsupportedEncodingException e) {
		}
	}

	/**
	 * 칼럼 구분자를 반환한다.
	 * 
	 * @return
	 */
	public String getColumnSeparatorString() {
		return columnSeparatorString;
	}
	
	/**
	 * 줄 구분자를 설정한다.<br>
	 * 기본값은 18 -> ASCII
	 * @param separator
	 */
	public void setRowSeparator(String separator) {
		byte[] bytes = bytesCacheMap.get(separator);
		rowSeparatorString = escape(separator);
		if(bytes == null){
			try {
				bytes = rowSeparatorString.getBytes(charsetName);
			} catch (UnsupportedEncodingException e) {
			}
			
			bytesCacheMap.put(separator, bytes);
		}
		if (bytes != null && bytes.length > 0) {
			rowSeparatorByte = bytes[0];
		}
	}

	/**
	 * 줄 구분자를 설정한다.
	 * 
	 * @param separator
	 */
	public void setRowSeparator(byte separator) {
		try {
			rowSeparatorString = new String(new byte[]{separator}, charsetName);
			rowSeparatorByte = separator;
		} catch (UnsupportedEncodingException e) {
		}
	}

	/**
	 * 줄 구분자를 반환한다.
	 * 
	 * @return
	 */
	public String getRowSeparatorString() {
		return rowSeparatorString;
	}

	/**
	 * 칼럼 구분자를 바이트로 반환한다.
	 * 
	 * @return
	 */
	public byte getColumnSeparatorByte() {
		return columnSeparatorByte;
	}

	/**
	 * 줄 구분자를 바이트로 반환한다.
	 * 
	 * @return
	 */
	public byte getRowSeparatorByte() {
		return rowSeparatorByte;
	}

	public IOUtil() {
		try {
			setCharsetName(IOUtil.charsetName);
		} catch (UnsupportedEncodingException e) {
		}
		
		if(bytesCacheMap == null){
			bytesCacheMap = new TimeLimitedCache<String, byte[]>();
		}
		if(lengthStringCacheMap == null){
		    lengthStringCacheMap = new Hashtable<String, String>();
		}
	}

	/**
	 * socketChannel과 object를 받아서 메시지를 전송하는 오버로딩 메소드.
	 * @param socketChannel
	 * @param object
	 * @throws MessageSendException
	 */
	public void sendMessage(SocketChannel socketChannel, Object object)
			throws MessageSendException {
		ByteString[] messages = new ByteString[2];
		if (object != null) {
			if ((object instanceof Object[])) {
				Object[] objects = (Object[]) object;
				if ((objects.length > 0) && (objects[0] != null)) {
					if ((objects[0] instanceof ByteString)) {
						messages[0] = ((ByteString)objects[0]);
					} else {
						messages[0] = new ByteString(objects[0].toString());
					}
				}
				if (objects.length > 1) {
					if (objects[1] != null) {
						if ((objects[1] instanceof ByteString)) {
							messages[1] = ((ByteString)objects[1]);
						} else {
							messages[1] = new ByteString(objects[1].toString());
						}
					}
				} else {
					messages[1] = null;
				}
			} else {
				messages[0] = ((ByteString)object);
				messages[1] = null;
			}
		}
		sendMessage(socketChannel, messages);
	}
	
	private void sendMessage(SocketChannel socketChannel, ByteString[] messages) throws MessageSendException {
		ByteString action = messages[0];
		ByteString message = messages[1];
		sendMessage(socketChannel, action, message);
	}
	
	public void sendMessage(SocketChannel socketChannel, ByteString action, byte[] messageBytes) throws MessageSendException{
		
		if (socketChannel == null) {
			return;
		}
		byte[] actionBytes;
		try {
			actionBytes = (action == null) ? null : action.getBytes();
			
			if (actionBytes == null)
				actionBytes = new byte[]{};
			
			if (messageBytes == null) {
				messageBytes = new byte[]{};
			}
	
			// '+1'은 EOF('0xFF')문자를 추가하기 위함.
			int length = (actionBytes.length + messageBytes.length + 1);
			
			String lengthStr = lengthStringCacheMap.get((length + ""));
			if(lengthStr == null){
				NumberFormat format = new DecimalFormat(LENGTH_FORMAT);
				lengthStr =  format.format(length);
				lengthStringCacheMap.put((length + ""), lengthStr);
			}
			
			byte[] lengthBytes = bytesCacheMap.get(lengthStr);
			if (lengthBytes == null) {
				lengthBytes = lengthStr.getBytes(charsetName);
				bytesCacheMap.put(lengthStr, lengthBytes);
			}
	
			ByteBuffer bb = ByteBuffer.allocate(length + lengthBytes.length);
	
			bb.put(lengthBytes);
			if ((actionBytes != null) && (actionBytes.length != 0)) {
				bb.put(actionBytes);
			}
			if (messageBytes != null && messageBytes.length != 0) {
				bb.put(messageBytes);
			}
			bb.put(TERMCODE);
			bb.flip();
			write(socketChannel, bb.array());
		} catch (IOException e) {
			throw new MessageSendException(e);
		}
		
	}
	
	private void sendMessage(SocketChannel socketChannel, ByteString action, ByteString message) throws MessageSendException {
		
		byte[] messageBytes = null;
		if(message == null){
			messageBytes = null;
		}else{
			messageBytes = message.getBytes();
		}
		
		sendMessage(socketChannel, action, messageBytes);
	}

	/**
	 * 소켓에 메시지를 쓴다. 이때, 패킷을 최대 크기를 넘어가지 않게 분할하고, 각각의 패킷을 전송한다. <br>
	 * 
	 * @param socketChannel 		socketChannel
	 * @param byteString 	socketChannel에 쓰여질 메시지 
	 * @throws MessageSendException 소켓에 쓰는데 문제가 있을 경우에 전송한다.
	 */
	public void write(SocketChannel socketChannel, ByteString byteString)
			throws MessageSendException {
		if ((socketChannel == null) || (byteString == null))
			throw new NullPointerException();
		while (byteString.length() > MAX_SOCKET_WRITE_SIZE) {
			ByteString slicedMessage = byteString.substring(0,
					MAX_SOCKET_WRITE_SIZE);
			byteString = byteString.substring(MAX_SOCKET_WRITE_SIZE);
			write(socketChannel, slicedMessage);
		}
		byte[] messageBytes = byteString.getBytes();
		write(socketChannel, messageBytes);
	}
	
	/** 
	 * 소켓에 메시지를 쓴다. 이때, 패킷을 최대 크기를 넘어가지 않게 분할하고, 각각의 패킷을 전송한다. <br>
	 * 
	 * @param socketChannel socketChannel
	 * @param bytes 	socketChannel에 쓰여질 바이트 메시지 
	 * @throws MessageSendException 소켓에 쓰는데 문제가 있을 경우에 전송한다.
	 */
	public void write(SocketChannel socketChannel, byte[] bytes)
	throws MessageSendException {
		if ((socketChannel == null) || (bytes == null))
			throw new NullPointerException();
		
		synchronized(socketChannel) {
		while (bytes.length > MAX_SOCKET_WRITE_SIZE) {
			byte[] smallBytes = new byte[MAX_SOCKET_WRITE_SIZE];
			for (int i = 0; i < MAX_SOCKET_WRITE_SIZE; i++) {
				smallBytes[i] = bytes[i];
			}
			byte[] newBytes = new byte[bytes.length - MAX_SOCKET_WRITE_SIZE];
			for (int i = 0; i < newBytes.length; i++) {
				newBytes[i] = bytes[MAX_SOCKET_WRITE_SIZE + i];
			}
			
			write(socketChannel, smallBytes);
			bytes = newBytes;
		}
		try {
			ByteBuffer bb = ByteBuffer.allocate((bytes == null) ? 0: bytes.length);
			if (bytes != null && bytes.length != 0) {
				bb.put(bytes);
			}
			synchronized(socketChannel) {
				bb.flip();
				while (bb.hasRemaining()) {
					socketChannel.write(bb);
				}
			}

		} catch (IOException e) {
			throw new MessageSendException(e);
		}
		}
	}

	/**
	 * socketChannel로부터 읽은 값을 받을 단위 크기를 지정하고, ByteBuffer를 생성하여 반환한다.
	 * 
	 * @return ByteBuffer
	 */
	public ByteBuffer createUnitByteBuffer() {
		return ByteBuffer.allocate(1);
	}

	/**
	 * 사용자가 지정한 unit 바이 사이즈 만큼 소켓으로부터 스트림을 읽어서 integer를 반환한다.<br>
	 * 
	 * @param socketChannel socketChannel
	 * @param byteBuffer 한 번에 읽어들일 스트림 bytebuffer
	 * @param length 스트림을 읽을 길이
	 * @return 읽어서 만들어진 정수, 읽은 바이트가 없으면 0
	 * @throws IOException 스트림을 읽는데 문제가 발생되었을 경우에 전송한다.
	 * @throws ProtocolMismatchException 읽어들인 스트림에 문제가 있을 경우 전송한다.
	 * @throws NumberFormatException 읽어들인 스트림이 숫자가 아닐 경우 전송한다.
	 * @throws ConnectionClosedException 원격에서 연결이 종료된 경우 전송한다.
	 */
	public int readInt(SocketChannel socketChannel, ByteBuffer byteBuffer, int length)
			throws IOException, ProtocolMismatchException,
			NumberFormatException, ConnectionClosedException {

		String string;
		try {
			string = readString(socketChannel, byteBuffer, length);
		} catch (ReadZeroException e) {
			return 0;
		}

		return Integer.parseInt(string);
	}

	/**
	 * 사용자가 지정한 unit 바이 사이즈 만큼 소켓으로부터 스트림을 읽어서 String으로 반환한다..<br>
	 * 
	 * @param socketChannel socketChannel
	 * @param byteBuffer 한 번에 읽어들일 스트림 bytebuffer
	 * @param length 스트림을 읽을 길이
	 * @return 읽어서 만들어진 문자열
	 * @throws IOException 스트림을 읽는데 문제가 발생되었을 경우에 전송한다.
	 * @throws ProtocolMismatchException 읽어들인 스트림에 문제가 있을 경우 전송한다.
	 * @throws ConnectionClosedException 원격에서 연결이 종료된 경우 전송한다.
	 */
	public String readString(SocketChannel socketChannel, ByteBuffer byteBuffer, int length) throws IOException, ProtocolMismatchException, ConnectionClosedException, ReadZeroException {
		return readByteString(socketChannel, byteBuffer, length).toString();
	}
	
	/**
	 * 사용자가 지정한 unit 바이 사이즈 만큼 소켓으로부터 스트림을 읽어서 ByteString으로 반환한다..<br>
	 * 
	 * @param socketChannel socketChannel
	 * @param byteBuffer 한 번에 읽어들일 스트림 bytebuffer
	 * @param length 스트림을 읽을 길이
	 * @return 읽어서 만들어진 ByteString
	 * @throws IOException 스트림을 읽는데 문제가 발생되었을 경우에 전송한다.
	 * @throws ProtocolMismatchException 읽어들인 스트림에 문제가 있을 경우 전송한다.
	 * @throws ConnectionClosedException 원격에서 연결이 종료된 경우 전송한다.
	 */
	public ByteString readByteString(SocketChannel socketChannel, ByteBuffer byteBuffer, int length) throws IOException, ProtocolMismatchException, ConnectionClosedException, ReadZeroException {
		return new ByteString(readBytes(socketChannel, byteBuffer, length));
	}

	public void readToEOFSilently(SocketChannel socketChannel,
			ByteBuffer byteBuffer) {

		try {
			readToEOF(socketChannel, byteBuffer);
		} catch (IOException e) {					
		} catch (ConnectionClosedException e) {
		} catch (ReadZeroException e) {
		}
	}

	public void readToEOF(SocketChannel socketChannel, ByteBuffer byteBuffer) throws IOException, ConnectionClosedException, ReadZeroException {
		
		while(true) {
			byteBuffer.clear();
			
			int readLen = 0;
			int zeroReadCount = 0;
			
			while(true) {
				readLen = socketChannel.read(byteBuffer);
				if(readLen == -1) {
					throw new ConnectionClosedException("connection closed by remote");
				} else if(readLen == 0) {
					zeroReadCount++;
					if (zeroReadCount <= zeroReadMaxCount) {
						try {
							Thread.sleep(zeroReadSleepTime);
						} catch (InterruptedException e) {
						}
					} else {
						throw new ReadZeroException("Stream read zero length.");
					}
				} else {
					break;
				}
			}
			
			byteBuffer.flip();
			
			if (TERMCODE == byteBuffer.get()) {
				break;
			}
		}
	}
	
	/**
	 * 사용자가 지정한 unit 바이 사이즈 만큼 소켓으로부터 스트림을 읽어서 byte 배열로 반환한다..<br>
	 * 
	 * @param socketChannel socketChannel
	 * @param byteBuffer 한 번에 읽어들일 스트림 bytebuffer
	 * @param length 스트림을 읽을 길이
	 * @return 읽어서 만들어진 byte 배열
	 * @throws IOException 스트림을 읽는데 문제가 발생되었을 경우에 전송한다.
	 * @throws ProtocolMismatchException 읽어들인 스트림에 문제가 있을 경우 전송한다.
	 * @throws ConnectionClosedException 원격에서 연결이 종료된 경우 전송한다.
	 * @throws ReadZeroException 스트림에서 읽을 수 있는 값이 없는 경우가 일정 횟수를 넘을 경우 전송한다.
	 */
	public byte[] readBytes(SocketChannel socketChannel, ByteBuffer byteBuffer, int length)
			throws IOException, ProtocolMismatchException, ConnectionClosedException, ReadZeroException {
		ByteBuffer totalReadByteBuffer = ByteBuffer.allocate(length);
		
		int totalReadLength = 0;
		while (totalReadLength < length) {
			int readLen = 0;
			int zeroReadCount = 0;
			
			while(true) {
				byteBuffer.clear();
				readLen = socketChannel.read(byteBuffer);
				if(readLen == -1) {
					throw new ConnectionClosedException("connection closed by remote");
				} else if(readLen == 0) {
					zeroReadCount++;
					if (zeroReadCount <= zeroReadMaxCount) {
						try {
							Thread.sleep(zeroReadSleepTime);
						} catch (InterruptedException e) {
						}
					} else {
						throw new ReadZeroException("Stream read zero length.");
					}
				} else {
					break;
				}
			}
			
			byteBuffer.flip();
			
			if (TERMCODE == byteBuffer.get()) {
				throw new ProtocolMismatchException("Stream EOF.");
			}

			byteBuffer.rewind();
			totalReadByteBuffer.put(byteBuffer);

			totalReadLength += readLen;
		}
		byteBuffer.rewind();

		return totalReadByteBuffer.array();
	}

	public byte[] readBytesToEOL(SocketChannel socketChannel) throws IOException, ProtocolMismatchException, ConnectionClosedException, ReadZeroException {
		
		ByteBuffer bb = ByteBuffer.allocate(1);
		int readCount = 0;
		byte[] tempBuffer = new byte[MAX_READ_SIZE];
		while (true) {
			
			bb.clear();
			int readLen = 0;
			int zeroReadCount = 0;
			
			while (true) {
				readLen = socketChannel.read(bb);
				if (readLen == -1){
					throw new ConnectionClosedException();
				} else if (readLen == 0) {
					zeroReadCount++;
					if (zeroReadCount <= zeroReadMaxCount) {
						try {
							Thread.sleep(zeroReadSleepTime);
						} catch (InterruptedException e) {
						}
					} else {
						throw new ReadZeroException("Stream read zero length.");
					}
				} else {
					break;
				}
			}
			
			if (readLen == 0) {
				return new byte[0];
			}
			if (readCount >= MAX_READ_SIZE) {
				throw new ProtocolMismatchException("too long packet.");
			}
			
			bb.flip();
			tempBuffer[readCount++] = bb.get();
			if (LINE_FEED_BYTE == tempBuffer[readCount-1]) {
				break;
			}
		}
		
		int length = readCount;
		if (length >= 2 && tempBuffer[length - 2] == CARRIGE_RETURN_BYTE && tempBuffer[length - 1] == LINE_FEED_BYTE) {
			readCount -= 2;
		} else if (tempBuffer[length - 1] == LINE_FEED_BYTE) {
			readCount--;
		}
			
		byte[] out = new byte[readCount];
		System.arraycopy(tempBuffer, 0, out, 0, readCount);
		return out;
	}
	
	/**
	 * 바이트 배열을 스트링으로 변환한다..<br>
	 * 
	 * @param bytes
	 * @return String
	 */
	public String bytesToString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		try {
			return new String(bytes, charsetName);
		} catch (UnsupportedEncodingException e) {
			// System never reach
			return null;
		}
	}
	
	/**
	 * 바이트 배열을 칼럼 구분자로 나누어 스트링 배열로 변환한다..<br>
	 * 
	 * @param bytes
	 * @return String[]
	 */
	public String[] bytesToStrings(byte[] bytes) {
		return bytesToStrings(bytes, this.getColumnSeparatorString());
	}
	
	/**
	 * 바이트 배열을 스트링 배열로 변환한다..<br>
	 * 
	 * @param bytes
	 * @param separator
	 * @return String[]
	 */
	public String[] bytesToStrings(byte[] bytes, String separator) {
		if (bytes == null) {
			return null;
		}
		String string = null;
		try {
			string = new String(bytes, charsetName);
		} catch (UnsupportedEncodingException e) {
			// System never reach
			return null;
		}
		String[] strings = string.split(Pattern.quote(separator));
		return strings;
	}
	
	public byte[] stringToBytes(String string) {
		if(string == null){
			return new byte[0];
		}
		byte[] bytes = null;
		try {
			bytes = string.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			
			// System never reach
			return new byte[0];
		}
		
		return bytes;
	}
	
	/**
	 * 바이트 배열을 지정된 구분자를 기준으로 분리한다.<br>
	 * 
	 * @param bytes
	 * @param separatorByte
	 * @return List<byte[]>
	 */
	public List<byte[]> split(byte[] bytes, byte separatorByte) {
		List<byte[]> bytesList = new ArrayList<byte[]>();
		int newMessageStartIndex = 0;
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == separatorByte) {
				int messageLength = i - newMessageStartIndex;
				byte[] messageBytes = new byte[messageLength];
				for(int t = 0; t < messageLength; t++)
					messageBytes[t] = bytes[newMessageStartIndex + t];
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
	
	//bytes를 변환할 문자셋에 따른 개수를 알수없기에 byteString을 리턴하여 필요한 부분에서 바이트로 변환하고 처리하도록한다.
	public List<ByteString[]> parseBytesToByteStringsList(byte[] bytes) throws IOException {
		
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		
		ByteString byteString = new ByteString(bytes, charsetName);
		ByteString[] rowByteStrings = byteString.split(rowSeparatorString);
		
		List<ByteString[]> list = new ArrayList<ByteString[]>(rowByteStrings.length);
		for (int i = 0; i < rowByteStrings.length; i++) {
			ByteString[] columnByteStrings = rowByteStrings[i].split(columnSeparatorString);
			list.add(columnByteStrings);
		}
		
		return list;
	}
	
	public List<String[]> parseBytesToStringsList(byte[] bytes) throws IOException {
		// parse byte buffer into list of string arrays, using column separator and row separator in stored.
		// bytes ::= Row{row-separator Row}
		// Row ::= Column{column-separator Column}
		// Column ::= a byte array
		
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		
		String string = new String(bytes, charsetName);
		String[] rowStrings = string.split(Pattern.quote(rowSeparatorString));
		
		List<String[]> list = new ArrayList<String[]>(rowStrings.length);
		for (int i = 0; i < rowStrings.length; i++) {
			String[] columnStrings = rowStrings[i].split(Pattern.quote(columnSeparatorString));
			list.add(columnStrings);
		}
		
		return list;
	}

	/**
	 * escape된 문자열을 복원한다.
	 * @param str escape된 문자열<br>
	 * @return escape가 복원된 문자열
	 */
	public String escape(String str) {
		if(str == null || str.length() == 0){
			return str;
		}
		StringBuffer buf = new StringBuffer();
		boolean isEscape = false;
		int max = str.length();
		for (int i = 0; i < max; i++) {
			char c = str.charAt(i);
			switch (c) {
				case '\\':
					if (isEscape) {
						buf.append(c);
						isEscape = false;
					} else {
						isEscape = true;
					}
					break;
				case 'n':
					if (isEscape) {
						buf.append('\n');
						isEscape = false;
					} else {
						buf.append(c);
					}
					break;
				case 'r':
					if (isEscape) {
						buf.append('\r');
						isEscape = false;
					} else {
						buf.append(c);
					}
					break;
				case 't':
					if (isEscape) {
						buf.append('\t');
						isEscape = false;
					} else {
						buf.append(c);
					}
					break;
				case 'u':
					if (isEscape) {
						buf.append(UnicodeHexBufferedReader.convertString(str.substring(i - 1, i + 5)));
						i += 4;
						isEscape = false;
					} else {
						buf.append(c);
					}
					break;
				case '0':
					if (isEscape) {
						buf.append(c);
						isEscape = false;
						
					} else {
						
						if (i != max-1 && str.charAt(i+1) == 'x') {
							buf.append((char)Short.parseShort(str.substring(i+2, i+4), 16));
							i += 3; 
						} else {
							buf.append(c);
						}
					}
					break;
				default:
					buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * 서버에서 클라이언트 연결시 클라이언트정보를 이용해서 sessionID(IP:PORT)를 생성한다.
	 * @param socketChannel
	 * @return
	 */
	public String createSessionID(SocketChannel socketChannel) {
		String ipInfo = getIpInfo(socketChannel);
		
		return ipInfo;
	}
	
	/** 
	 * 소켓채널에서 IP주소와 port번호 정보를 이용하여 IP:PORT 형태의 스트링으로 만든다.
	 * @param socketChannel
	 * @return IP:PORT
	 */
	public String getIpInfo(SocketChannel socketChannel) {
		if(socketChannel == null){
			return null;
		}
		
		Socket socket = socketChannel.socket();
		
		if(socket == null){
			return null;
		}
		
		if(socket.getInetAddress() == null){
			return null;
		}
		
		String ipInfo =  socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
			
		return ipInfo;
	}

	/** 메시지 기반 클라이언트가 사용하는 소켓채널의 IP주소와 port번호 정보를 이용하여 IP:PORT,PORT 형태의 스트링으로 만든다.
	 * @param controlChannel
	 * @param dataChannel
	 * @return IP:PORT,PORT
	 */
	public String getAllIpInfo(SocketChannel controlChannel, SocketChannel dataChannel) {
		String ipInfo = getIpInfo(controlChannel);
		if(dataChannel != null){
			Socket dataSocket = dataChannel.socket();
			ipInfo += "," + dataSocket.getPort(); // control channel의 port를 가져오지 않기위해 socket 객체 활용
		}
		
		return ipInfo;
	}
	
	/**
	 * 프로토콜 메시지 길이에 대한 포맷문자열의 byte 배열을 반환한다.
	 * @param length
	 * @return
	 */
	public static byte[] getLengthBytes(long length) {
	    return getLengthBytes((int)length);
	}
	
    /**
     * 프로토콜 메시지 길이에 대한 포맷문자열의 byte 배열을 반환한다.
     * @param length
     * @return
     */
    public static byte[] getLengthBytes(int length) {
        byte[] byteValueForNumbers = new byte[]{(byte)'0', (byte)'1', (byte)'2', (byte)'3', 
                                           (byte)'4', (byte)'5', (byte)'6', (byte)'7', (byte)'8', (byte)'9'};
        
        /* get length data of the data */
        int numberSize = 0;
        if(length == 0){
            numberSize = 0;
        }else if(length < 10){
            numberSize = 1;
        }else if(length < 100){
            numberSize = 2;
        }else if(length < 1000){
            numberSize = 3;
        }else if(length < 10000){
            numberSize = 4;
        }else if(length < 100000){
            numberSize = 5;
        }else{
            numberSize = 6;
        }
        
        byte[] lengthBytes = new byte[6];
        
        int zeroCount = lengthBytes.length - numberSize;
        
        int workingLength = length;
        for(int i=0; i<lengthBytes.length; i++){
            int digitNumber;
            if(i < zeroCount){
                digitNumber = 0;
            }else{
                digitNumber = workingLength / (int)Math.pow(10,(5-i));
                workingLength -= digitNumber * (int)Math.pow(10,(5-i));
            }
            lengthBytes[i] = byteValueForNumbers[digitNumber];
        }
        return lengthBytes;
    }
	    
}
