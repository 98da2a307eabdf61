/*
 * Builds and parses length-prefixed socket frames and converts between bytes and delimited
 * strings. sendMessage encodes an action and a body, prefixes a six-digit ASCII length, appends
 * TERMCODE and writes the frame with a timed write while holding the channel's lock. Incoming data
 * is read as fixed-size blocks, as LF-terminated lines, or by draining until a chunk starts with
 * 0xFF; it is then split into rows and columns on the configurable separators. The charset name
 * and the byte and validity caches are static and shared by every instance, while the separators
 * and zero-read retry settings belong to each instance. The timed static helpers open a Selector
 * per call, register the channel and close the selector on return, so they need a non-blocking
 * SocketChannel.
 */
package com.talrifen.xpush.fw.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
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
import jp.ossc.nimbus.service.publish.MessageSendException;
import jp.ossc.nimbus.service.publish.ProtocolMismatchException;

public class IOUtil {


	/**
	 * Reads the static field, so the value is the one set by the most recent successful
	 * setCharsetName on any instance.
	 */
	public String getCharsetName() {
        return charsetName;
    }

    /**
     * Validity is tested by encoding a fixed probe string. The true or false result is cached per
     * name, so each name is probed once. A null name fails at the Hashtable lookup with
     * NullPointerException, because Hashtable rejects null keys.
     */
    public static boolean isValidCharsetName(String charsetName) {
        Boolean isValid = charsetValidCacheMap.get(charsetName);
        if (isValid == null) {
            try {
                "CHARSET_VALID_TEST".getBytes(charsetName);
                isValid = new Boolean(true);
            } catch (java.io.UnsupportedEncodingException e) {
                isValid = new Boolean(false);
            }

            charsetValidCacheMap.put(charsetName, isValid);
        }
        return isValid;
    }
    
    
    /**
     * An unsupported name is ignored silently: neither the static name nor this decoder changes,
     * and this body never throws the declared UnsupportedEncodingException. A supported name
     * replaces the charset for all instances but rebuilds only this instance's decoder.
     */
    public void setCharsetName(String charsetName) throws UnsupportedEncodingException{
        if (!isValidCharsetName(charsetName)) {
            return;
        }
        
        IOUtil.charsetName = charsetName;
        charsetDecoder = Charset.forName(charsetName).newDecoder();
    }

	/** socket.write 최대사이즈 */
    private static final int MAX_SOCKET_WRITE_SIZE = 10240;

    /**
     * Starting value of the static charset until setCharsetName replaces it.
     */
    public static final String DEFAULT_CHARSET_NAME = "utf-8";

	/**
	 * A read that returns zero bytes is retried after sleeping the sleep time, and fails once the
	 * count of consecutive zero reads exceeds the max count. With 3 and 1000 ms, the fourth zero
	 * read in a row throws ReadZeroException after about three seconds of sleeping.
	 */
	private static final int DEFAULT_ZERO_READ_MAX_COUNT = 3;
	private static final long DEFAULT_ZERO_READ_SLEEP_TIME = 1000L;
	

	/**
	 * Per-instance copies of the retry settings, used by readToEOF and readBytesToEOL.
	 */
	private int zeroReadMaxCount = DEFAULT_ZERO_READ_MAX_COUNT;
	private long zeroReadSleepTime = DEFAULT_ZERO_READ_SLEEP_TIME;

	public int getZeroReadMaxCount() {
		return zeroReadMaxCount;
	}

	/**
	 * No range check: zero or a negative value makes the first zero-byte read fail at once,
	 * because 1 is already greater than the limit.
	 */
	public void setZeroReadMaxCount(int zeroReadMaxCount) {
		this.zeroReadMaxCount = zeroReadMaxCount;
	}

	public long getZeroReadSleepTime() {
		return zeroReadSleepTime;
	}

	/**
	 * Passed straight to Thread.sleep, which throws IllegalArgumentException for a negative value.
	 */
	public void setZeroReadSleepTime(long zeroReadSleepTime) {
		this.zeroReadSleepTime = zeroReadSleepTime;
	}

	/**
	 * Static, so every encode and decode in this class uses it, on all instances. The only
	 * exception is readByteString, which decodes with the platform default.
	 */
	private static String charsetName = DEFAULT_CHARSET_NAME;
	/**
	 * Rebuilt by setCharsetName; each instance holds its own decoder even though the charset name
	 * is shared.
	 */
	private CharsetDecoder charsetDecoder;
	
    /**
     * Default split points for the row and column parsers when no separator has been set.
     */
    public static final byte   DEFAULT_COLUMN_SEPARATOR_BYTE = 17;
    public static final byte   DEFAULT_ROW_SEPARATOR_BYTE = 18;
    
    /**
     * Byte forms of the separators, returned by the getters. The parse methods split on the String
     * forms instead, so each setter updates both forms.
     */
    private byte   columnSeparatorByte    = DEFAULT_COLUMN_SEPARATOR_BYTE;
    private byte   rowSeparatorByte       = DEFAULT_ROW_SEPARATOR_BYTE;

	/**
	 * The default string forms are decoded with the platform default charset, while the setters
	 * decode with the static charsetName.
	 */
	private String   rowSeparatorString       = new String(new byte[]{DEFAULT_ROW_SEPARATOR_BYTE});
	private String   columnSeparatorString    = new String(new byte[]{DEFAULT_COLUMN_SEPARATOR_BYTE});

	/**
	 * The text first goes through escape, so a two-character backslash-t becomes a tab. That tab
	 * encodes to {9}, and 9 becomes the column byte. Only the first encoded byte is kept as the
	 * byte form: "ab" sets the string to "ab" but the byte to 'a'.
	 */
	public void setColumnSeparator(String columnSeparator) {
	    byte[] columnSeparatorBytes = bytesCacheMap.get(columnSeparator);
	    columnSeparatorString = escape(columnSeparator);
	    if (columnSeparatorBytes == null) {
            try {
                // The bytes are cached under the raw, unescaped text, using the charset current at
                // that moment. A later call with the same text reuses those bytes even if the
                // charset has changed since.
                columnSeparatorBytes = columnSeparatorString.getBytes(charsetName);
            } catch (java.io.UnsupportedEncodingException e) {
            }
            bytesCacheMap.put(columnSeparator, columnSeparatorBytes);
	    }
	    // An empty separator encodes to zero bytes. The string form becomes empty while the byte
	    // form keeps its previous value.
	    if (columnSeparatorBytes != null && columnSeparatorBytes.length > 0) {
	        this.columnSeparatorByte = columnSeparatorBytes[0];
	    }
	}
		
	/**
	 * Decodes the single byte with the static charset. Both forms change together, or neither
	 * changes if the charset is unsupported.
	 */
	public void setColumnSeparator(byte columnSeparatorByte) {
		try {
			this.columnSeparatorString = new String( new byte[]{columnSeparatorByte}, charsetName);
			this.columnSeparatorByte = columnSeparatorByte;
		} catch ( java.io.UnsupportedEncodingException e ) {
		}
	}

	public String getColumnSeparatorString() {
		return this.columnSeparatorString;
	}

	/**
	 * Same steps as setColumnSeparator(String), applied to the row separator: escaped text, cached
	 * encoding, first byte kept.
	 */
	public void setRowSeparator(String rowSeparator) {
        byte[] rowSeparatorBytes = bytesCacheMap.get(rowSeparator);
        this.rowSeparatorString = escape(rowSeparator);
        if (rowSeparatorBytes == null) {
            try {
                rowSeparatorBytes = rowSeparatorString.getBytes(charsetName);
            } catch (java.io.UnsupportedEncodingException e) {
            }
            bytesCacheMap.put(rowSeparator, rowSeparatorBytes);
        }
        if (rowSeparatorBytes != null && rowSeparatorBytes.length > 0) {
            this.rowSeparatorByte = rowSeparatorBytes[0];
        }
    }
	
	/**
	 * Same as setColumnSeparator(byte): both row forms change together, or neither does.
	 */
	public void setRowSeparator(byte rowSeparatorByte) {
        try {
            this.rowSeparatorString = new String( new byte[]{rowSeparatorByte}, charsetName);
            this.rowSeparatorByte = rowSeparatorByte;
        } catch ( java.io.UnsupportedEncodingException e ) {
        }
    }

    public String getRowSeparatorString() {
		return this.rowSeparatorString;
	}
	
	public byte getColumnSeparatorByte() {
		return this.columnSeparatorByte;
	}

	public byte getRowSeparatorByte() {
		return this.rowSeparatorByte;
	}
	
	/**
	 * Ends every frame written by sendMessage. As a signed byte it equals -1, which is the value
	 * readToEOF tests for.
	 */
	public static final byte TERMCODE = (byte) 0xFF;

	/**
	 * DecimalFormat pattern that pads to at least six digits; a longer number is printed in full,
	 * so 1234567 stays "1234567".
	 */
	public static final String LENGTH_FORMAT = "000000";

	public static final byte CARRIGE_RETURN_BYTE = '\r';
	public static final byte LINE_FEED_BYTE = '\n';
	public static final String LINE_FEED_STRING = "\n";
	public static final String CARRIGE_RETURN_STRING = "\r";
	
	public static final String LFCR = new String("\r\n");

	/**
	 * Public and not final, so changing it resizes the line buffer, and the line length limit, for
	 * every later readBytesToEOL call.
	 */
	public static int MAX_READ_SIZE = 4096;

	/**
	 * Shared by all instances and created by the first constructor. It holds both encoded
	 * separators and encoded length prefixes, keyed by their text.
	 */
	private static TimeLimitedCache<String, byte[]> bytesCacheMap = null;
    /**
     * Caches the result of isValidCharsetName for each charset name.
     */
    private static Map<String, Boolean> charsetValidCacheMap = new Hashtable<String, Boolean>();
    /**
     * Maps the decimal text of a frame length, such as "6", to its padded form "000006".
     */
    private static Map<String, String> lengthStringCacheMap = null;
    
	/**
	 * Re-applies the current static charset to build this instance's decoder, then creates the
	 * shared caches if no earlier instance has.
	 */
	public IOUtil() {
	    try {
            setCharsetName(charsetName);
        } catch (java.io.UnsupportedEncodingException e) {
        }
	    
	    if (bytesCacheMap == null) {
    	    bytesCacheMap = new TimeLimitedCache<String, byte[]>();
	    }
	    
	    if (lengthStringCacheMap == null) {
            lengthStringCacheMap = new Hashtable<String, String>();
        }
	}

	/**
	 * Turns the argument into an action and a body. For an Object[], element 0 is the action and
	 * element 1 the body; non-strings go through toString, and null or missing elements stay null.
	 * Any other object is cast to String, so a non-String throws ClassCastException. A null
	 * argument sends a frame of only "000001" and TERMCODE.
	 */
	public void sendMessage(SocketChannel socketChannel, final Object messages) throws MessageSendException {
        String[] actionAndMessage = new String[2];
        if (messages != null) {
            if (messages instanceof Object[]) {
                final Object[] socketMessages = (Object[]) messages;

                if (socketMessages.length > 0) {
                    if (socketMessages[0] != null) {
                        if (socketMessages[0] instanceof String) {
                            actionAndMessage[0] = (String) socketMessages[0];
                        } else {
                            actionAndMessage[0] = new String(socketMessages[0].toString());
                        }
                    }
                }
                if (socketMessages.length > 1) {
                    if (socketMessages[1] != null) {
                        if (socketMessages[1] instanceof String) {
                            actionAndMessage[1] = (String) socketMessages[1];
                        } else {
                            actionAndMessage[1] = new String(socketMessages[1].toString());
                        }
                    }
                } else {
                    actionAndMessage[1] = null;
                }
            } else {
                actionAndMessage[0] = (String) messages;
                actionAndMessage[1] = null;
            }
        }

        sendMessage(socketChannel, actionAndMessage);
	}

	/**
	 * Splits the pair into action and body for the String-body overload.
	 */
	private void sendMessage(SocketChannel socketChannel, final String[] messages) throws MessageSendException {

		String action = messages[0];
		String message = messages[1];
		sendMessage(socketChannel, action, message);
	}
	
	/**
	 * Every frame is written here: six-digit length, action bytes, body bytes, then TERMCODE, all
	 * encoded with the static charset.
	 */
	public void sendMessage(SocketChannel socketChannel, String action, byte[] messageBytes) throws MessageSendException {

		// The null check comes before any encoding, so a missing channel is reported as
		// MessageSendException rather than NullPointerException.
		if (socketChannel == null) {
			throw new MessageSendException("No available channel");
		}

		try {
			byte[] actionBytes = null;
			
			actionBytes = (action == null) ? null : action.getBytes(charsetName);

			if (actionBytes == null) {
				actionBytes = new byte[0];
			}
			
			if (messageBytes == null) {
				messageBytes = new byte[0];
			}

			// The length counts the action, the body and the terminator but not the prefix. Action
			// "AB" with body "xyz" gives 6, so the frame is "000006ABxyz" plus 0xFF, 12 bytes in
			// all.
			int length = actionBytes.length + messageBytes.length + 1;
			String lengthStr = lengthStringCacheMap.get(length + "");
			if (lengthStr == null) {
                NumberFormat format = new DecimalFormat(LENGTH_FORMAT);
                lengthStr = format.format(length);
                lengthStringCacheMap.put(length + "", lengthStr);
			}
            // The encoded prefix is cached under its padded text in the same cache used for
            // separators.
            byte[] lengthBytes = bytesCacheMap.get(lengthStr);
            if (lengthBytes == null) {
                lengthBytes = lengthStr.getBytes(charsetName);
                bytesCacheMap.put(lengthStr, lengthBytes);
            }
			
			// The buffer is sized to the exact frame, so after flip its remaining count equals the
			// frame length.
			ByteBuffer bb = ByteBuffer.allocate(  (length + lengthBytes.length) );
			bb.put(lengthBytes);
			if (actionBytes != null && actionBytes.length != 0) {
				bb.put(actionBytes);
			}
			if (messageBytes != null && messageBytes.length != 0) {
				bb.put(messageBytes);
			}
			bb.put(TERMCODE);
			bb.flip();
			
			// Locking on the channel object keeps frames from different threads sending through
			// this class on the same channel from interleaving.
			synchronized(socketChannel) {
                // The 30-second limit applies to each readiness wait, not to the whole frame. A
                // negative result or bytes left unsent afterwards are turned into an IOException,
                // and from there into MessageSendException.
                int rv = write(socketChannel, bb, 30000L);
                
                if (rv < 0) {
                    throw new java.io.IOException("end-of-stream");
                } else if (bb.hasRemaining()) {
                    throw new java.io.IOException("socket timeout");
                }
			}
		} catch (java.io.IOException e) {
			throw new MessageSendException(e);
		}
	}

	/**
	 * Charset.forName avoids the checked encoding exception. A null message becomes an empty body
	 * in the byte overload.
	 */
	private void sendMessage(SocketChannel socketChannel, String action, String message) throws MessageSendException {
		byte[] messageBytes = null;
		if (message == null) {
			messageBytes = null;
		} else {
			messageBytes = message.getBytes(Charset.forName(charsetName));
		}
		sendMessage(socketChannel, action, messageBytes);
	}

    /** larget body를 보내기 위해.
     * @param channel
     * @param byteString
     * @throws MessageSendException
     */
    public void write(SocketChannel channel, String byteString) throws MessageSendException {
        if (channel == null || byteString == null)
            throw new NullPointerException();

        // Slices by character count, 10240 characters at a time, and each slice is encoded and
        // sent by the recursive call. For example, 25000 characters go out as 10240, 10240 and
        // 4520 characters. With multi-byte characters a slice can exceed 10240 bytes.
        while (byteString.length() > MAX_SOCKET_WRITE_SIZE) {
            String slicedMessage = byteString.substring(0, MAX_SOCKET_WRITE_SIZE);
            byteString = byteString.substring(MAX_SOCKET_WRITE_SIZE);
            write(channel, slicedMessage);
        }

        // The tail, or a string of at most 10240 characters, is encoded with the static charset
        // and written with the untimed loop.
        byte[] messageBytes = byteString.getBytes(Charset.forName(charsetName));
        write(channel, messageBytes);
    }
	
	/**
	 * Uses the untimed write loop. A result of zero or less throws MessageSendException, so an
	 * empty array is reported as a failure.
	 */
	public void write(SocketChannel channel, byte[] bytes) throws MessageSendException {
		try {
			int rv = write(channel, ByteBuffer.wrap(bytes));
			
			if (rv <= 0) {
				throw new MessageSendException();
			}
		} catch (java.io.IOException e) {
			throw new MessageSendException(e);
		}
	}

    /**
     * A one-byte buffer lets readToEOF test every byte for the terminator instead of only the
     * first byte of each larger chunk.
     */
    public ByteBuffer createUnitByteBuffer() {
    	return ByteBuffer.allocate(1);
    }
	
	/**
	 * Reads exactly byteLength bytes and parses them as a decimal int, so "000012" gives 12.
	 * Non-digit text throws NumberFormatException, and a ReadZeroException maps to 0.
	 */
	public int readInt(SocketChannel channel, ByteBuffer buffer, int byteLength) throws IOException, ProtocolMismatchException, NumberFormatException, ConnectionClosedException {
	    String string;
        try {
            string = readString(channel, buffer, byteLength);
        } catch (ReadZeroException e) {
            return 0;
        }
		
		return Integer.parseInt(string);
	}

	/**
	 * The toString call returns the same String that readByteString produced.
	 */
	public String readString(SocketChannel channel, ByteBuffer buffer, int byteLength) throws IOException, ProtocolMismatchException, ConnectionClosedException, ReadZeroException {
		return readByteString(channel, buffer, byteLength).toString();
	}

	/**
	 * Decodes with the platform default charset, not the static charsetName used elsewhere.
	 */
	public String readByteString(SocketChannel channel, ByteBuffer buffer, int byteLength) throws IOException, ProtocolMismatchException, ConnectionClosedException, ReadZeroException {
		return new String(readBytes(channel, buffer, byteLength));
	}
	
	/**
	 * Swallows only the three listed exceptions; runtime exceptions still reach the caller.
	 */
	public void readToEOFSilently(SocketChannel channel, ByteBuffer buffer) {
	       try {
	            readToEOF(channel, buffer);
	        } catch (IOException | ConnectionClosedException | ReadZeroException e) {
	        }
	}
	
	/**
	 * Each outer pass clears the buffer and reads one non-empty chunk. Draining stops when that
	 * chunk's first byte is -1, the value of TERMCODE. Only the first byte of each chunk is
	 * tested, so a one-byte buffer from createUnitByteBuffer is what makes every byte count.
	 */
	public void readToEOF(SocketChannel channel, ByteBuffer buffer) throws IOException, ConnectionClosedException, ReadZeroException{
        do {
            buffer.clear();
            int readLen = 0;
            int zeroReadCount = 0;
            do {
                readLen =  channel.read(buffer);
                // A -1 from read means the peer has closed its side, and nothing more will arrive.
                if (readLen == -1) {
                    throw new ConnectionClosedException("connection closed by remote");
                }
                
                // The zero-read counter starts again at zero for each chunk, so the limit applies
                // to consecutive zero reads within one chunk.
                if (readLen == 0) {
                    zeroReadCount++;
                    if (zeroReadCount > zeroReadMaxCount ) {
                        throw new ReadZeroException("Stream read zero length.");
                    }
                    try {
                        Thread.sleep(zeroReadSleepTime);
                    } catch (InterruptedException e) {
                    }
                }
            } while (readLen == 0);
            buffer.flip();
        } while (-1 != buffer.get());
	}

    /**
     * One timed read fills a new buffer of exactly byteLength bytes, waiting up to 30 seconds for
     * each readiness check. A length of 0 returns an empty array, and a negative length makes
     * ByteBuffer.allocate throw IllegalArgumentException. The buffer parameter is only rewound and
     * receives no data.
     */
    public byte[] readBytes(
            SocketChannel channel, ByteBuffer buffer, int byteLength) throws IOException, ProtocolMismatchException,
            ConnectionClosedException, ReadZeroException {
	    ByteBuffer totalReadByteBuffer = ByteBuffer.allocate(byteLength);
	    
	    int totalReadLength = 0;
	    long timeout = 30000;
	    totalReadLength = read(channel, totalReadByteBuffer, timeout);
	    // End of stream maps to ConnectionClosedException; a short count means a wait timed out.
	    if (totalReadLength < 0) {
            throw new ConnectionClosedException("connection closed by remote");
        }
        if (totalReadLength < byteLength) {
            throw new IOException("socket timeout");
        }

		buffer.rewind();
		return totalReadByteBuffer.array();
	}
	

	/**
	 * Reads one byte per call, so bytes after the line feed stay unread in the channel. Zero reads
	 * are retried exactly as in readToEOF. The line ends at LF, and a trailing CRLF or LF is
	 * removed, so "OK\r\n" returns "OK" and a lone "\n" returns an empty array.
	 */
	public byte[] readBytesToEOL(SocketChannel channel) throws IOException, ProtocolMismatchException, ConnectionClosedException, ReadZeroException {
		ByteBuffer bb = ByteBuffer.allocate(1);

		int readCount = 0;
		byte[] tempBuffer = new byte[MAX_READ_SIZE];
		byte byteValue;
		
		do {
			bb.clear();
			int readLen = 0;
			int zeroReadCount = 0;
			do {
				readLen =  channel.read(bb);
				
				if (readLen == -1)
					throw new ConnectionClosedException();
				
				if (readLen == 0) {
				    zeroReadCount++;
				    if (zeroReadCount > zeroReadMaxCount ) {
				        throw new ReadZeroException("Stream read zero length.");
				    }
				    try {
                        Thread.sleep(zeroReadSleepTime);
                    } catch (InterruptedException e) {
                    }
				}
                
            } while (readLen == 0);
			
            if (readLen == 0) {
                return new byte[0];
            }

			// The check runs before the byte is stored: 4096 bytes fit, and the 4097th byte,
			// already consumed, throws ProtocolMismatchException.
			if (readCount >= MAX_READ_SIZE)
				throw new ProtocolMismatchException("too long packet.");
			
			bb.flip();
			byteValue = bb.get();
			tempBuffer[readCount] = byteValue;
			readCount++;
			
		} while ( LINE_FEED_BYTE != tempBuffer[readCount - 1]);
		
		// The loop exits only on LF, so exactly one branch applies: it drops two bytes when a CR
		// comes before the LF, otherwise one.
		if (readCount >= 2 && tempBuffer[readCount - 2] == CARRIGE_RETURN_BYTE && tempBuffer[readCount - 1] == LINE_FEED_BYTE) {
		    readCount -= 2;
		} else if (tempBuffer[readCount - 1] == LINE_FEED_BYTE) {
		    readCount -= 1;
		}
		
		byte[] out = new byte[readCount];
		System.arraycopy(tempBuffer, 0, out, 0, readCount);
		
		return out;
	}
	
	/**
	 * Decodes with the static charset. A null input or an unsupported charset yields null.
	 */
	public String bytesToString(byte[] bytes) {
	    if (bytes == null) {
	        return null;
	    }
	    
        String string = null;
        try {
            string = new String(bytes, charsetName);
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
        
        return string;
    }
	
    /**
     * Splits on the current column separator string.
     */
    public String[] bytesToStrings(byte[] bytes) {
        return bytesToStrings(bytes, getColumnSeparatorString());
    }
	
	/**
	 * Pattern.quote makes the separator literal, so "|" is not read as a regex. String.split drops
	 * trailing empty strings: "a|b||" gives ["a","b"], and empty input gives [""].
	 */
	public String[] bytesToStrings(byte[] bytes, String separator) {
		if (bytes == null) {
			return null;
		}
		
		String string = null;
		try {
			string = new String(bytes, charsetName);
		} catch (java.io.UnsupportedEncodingException e) {
			return null;
		}
		
		String[] strings = string.split(Pattern.quote(separator));

		return strings;
	}
	
	/**
	 * Null input and an unsupported charset both yield an empty array rather than null.
	 */
	public byte[] stringToBytes(String string) {
		if (string == null) {
			return new byte[0];
		}
		
		byte[] bytes;
		try {
			bytes = string.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			return new byte[0];
		}
		
		return bytes;
	}

	/**
	 * Byte-level split that keeps empty and trailing segments, unlike String.split. With separator
	 * S, {1,S,2,S} gives [{1},{2},{}]. Input without S gives one copy of the whole array, and null
	 * input throws NullPointerException.
	 */
	public List<byte[]> split(final byte[] bytes, final byte separatorByte) {
		
		List<byte[]> bytesList = new ArrayList<byte[]>();
		
		int newMessageStartIndex = 0;
		
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == separatorByte) {
				
				int messageLength = i - newMessageStartIndex;
				
				byte[] messageBytes = new byte[messageLength];
				
				for (int t = 0; t < messageLength; t++) {
					messageBytes[t] = bytes[newMessageStartIndex + t];
				}
				
				bytesList.add(messageBytes);
				
				newMessageStartIndex = i + 1;
			}
		}

		// The final segment after the last separator is always added, even when empty.
		int messageLength = bytes.length - newMessageStartIndex;
		byte[] messageBytes = new byte[messageLength];
        System.arraycopy(bytes, newMessageStartIndex, messageBytes, 0, messageLength);
		
		bytesList.add(messageBytes);
		
		return bytesList;
	}
	
	/**
	 * Splits the decoded text into rows on the row separator, then each row into columns. Null or
	 * empty input returns null. Trailing empty rows and columns are dropped by String.split, so
	 * "a" followed by only a row separator gives a single row.
	 */
	public List<String[]> parseBytesToByteStringsList(byte[] bytes) throws IOException {
		
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		
		String byteString = new String(bytes, charsetName);
		String[] rowByteStrings = byteString.split(Pattern.quote(rowSeparatorString));
		
		List<String[]> list = new ArrayList<String[]>(rowByteStrings.length);
		for (int i = 0; i < rowByteStrings.length; i++) {
			
			String[] columnByteStrings = rowByteStrings[i].split(Pattern.quote(columnSeparatorString));
			list.add(columnByteStrings);
		}
		
		return list;
	}

	/**
	 * Same steps as parseBytesToByteStringsList, so both return equal lists for the same input.
	 */
	public List<String[]> parseBytesToStringsList(byte[] bytes) throws IOException {
    	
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
	 * Turns backslash escapes for r, n and t, a doubled backslash and backslash-u sequences into
	 * characters. An unescaped "0x" followed by two hex digits becomes that character. Null or
	 * empty text is returned unchanged.
	 */
	public String escape(String str) {
        if(str == null || str.length() == 0) return str;
        StringBuffer buf = new StringBuffer();
        boolean isEscape = false;
        final int max = str.length();
        for(int i=0; i<max; i++){
            char c = str.charAt(i);
            switch(c){
                case 'r':
                    if(isEscape){
                        isEscape = false;
                        buf.append('\r');
                    }else{
                        buf.append(c);
                    }
                    break;
                case 'n':
                    if(isEscape){
                        isEscape = false;
                        buf.append('\n');
                    }else{
                        buf.append(c);
                    }
                    break;
                case 't':
                    if(isEscape){
                        isEscape = false;
                        buf.append('\t');
                    }else{
                        buf.append(c);
                    }
                    break;
                // The six characters starting at the backslash go to convertString, and its result
                // is appended; i advances past the four hex digits. Fewer than four characters
                // after the 'u' throw StringIndexOutOfBoundsException.
                case 'u':
                    if(isEscape){
                        buf.append(
                            UnicodeHexBufferedReader.convertString(str.substring(i - 1, i + 5))
                        );
                        i += 4;
                        isEscape = false;
                    }else{
                        buf.append(c);
                    }
                    break;
                // A single backslash only sets the flag and appends nothing; a second backslash
                // appends one backslash.
                case '\\':
                    if(isEscape){
                        isEscape = false;
                        buf.append(c);
                    }else{
                        isEscape = true;
                    }
                    break;
                case '0':
                    if(isEscape){
                        isEscape = false;
                        buf.append(c);
                    }else{
                        // "0x09" parses "09" as hex into char 9. Adding 3 here plus the loop step
                        // skips all four characters. Fewer than two characters after the 'x' throw
                        // StringIndexOutOfBoundsException, and non-hex digits throw
                        // NumberFormatException.
                        if(i != max - 1 && str.charAt(i + 1) == 'x'){
                            buf.append(
                                (char)Short.parseShort(str.substring(i + 2, i + 4), 16)
                            );
                            i += 3;
                        }else{
                            buf.append(c);
                        }
                    }
                    break;
                default:
                    buf.append(c);
                    break;
            }
        }
        return buf.toString();
    }
	
	/**
	 * The session ID is the remote peer's address text built by getIpInfo.
	 */
	public String createSessionID(SocketChannel socketChannel) {
		
		return getIpInfo(socketChannel);
	}
	
	/**
	 * Returns the remote host address and remote port joined by a colon. It returns null when the
	 * channel, its socket or the remote address is null, as for an unconnected socket.
	 */
	public String getIpInfo(SocketChannel channel) {
		if (channel == null) {
			return null;
		}
		
		Socket socket = channel.socket();
		
		if (socket == null) {
			return null;
		}
		
		if (socket.getInetAddress() == null) {
		    return null;
		}
		
		String ipInfo = socket.getInetAddress().getHostAddress() 
						+ ':'
						+ socket.getPort();
		
		return ipInfo;
	}
	
	/**
	 * Adds a comma and the data channel's remote port after the control channel's address and
	 * port.
	 */
	public String getAllIpInfo(SocketChannel controlChannel, SocketChannel dataChannel) {
		
		String ipInfo = getIpInfo(controlChannel);
		
		if (dataChannel != null) {
			Socket dataSocket = dataChannel.socket();
			ipInfo += ("," + dataSocket.getPort());
		}
		
		return ipInfo;
	}
	
	/**
	 * lengthBytes를 반환한다. 006000 같은 형태임.
	 */
	public static byte[] getLengthBytes(long length) {
		// The cast keeps only the low 32 bits, so a long beyond the int range wraps before
		// formatting.
		return getLengthBytes((int) length);
	}
	
	/**
	 * lengthBytes를 반환한다. 006000 같은 형태임.
	 */
	public static byte[] getLengthBytes(int length) {
		
		final byte[] byteValueForNumbers = new byte[] {
				'0', '1', '2', '3', '4',
				'5', '6', '7', '8', '9'
		};
		// Counts the digits, then pads to six ASCII digits. For 6000, numberSize is 4, so two
		// leading zeros are written; position 2 takes 6000/1000 = 6 and the rest are 0, giving
		// "006000". Zero gives "000000". A negative value or one of 1,000,000 or more indexes
		// outside the digit table and throws ArrayIndexOutOfBoundsException.
		int numberSize = 0;
		if (length == 0) {
			numberSize = 0;
		} else if (length < 10) {
			numberSize = 1;
		} else if (length < 100) {
			numberSize = 2;
		} else if (length < 1000) {
			numberSize = 3;
		} else if (length < 10000) {
			numberSize = 4;
		} else if (length < 100000) {
			numberSize = 5;
		} else {
			numberSize = 6;
		}
			

		byte[] lengthBytes = new byte[6];
		int zeroCount = 6 - numberSize;

		int workingLength = length;
		for (int i = 0; i < 6; i++) {

			int digitNumber;
			if (i < zeroCount) {
				digitNumber = 0;
			} else {
				digitNumber = (workingLength / ((int) Math.pow(10, 5 - i)));
				workingLength -= digitNumber * ((int) Math.pow(10, 5 - i));
			}

			lengthBytes[i] = byteValueForNumbers[digitNumber];
		}

		return lengthBytes;
	}


	/**
	 * Read into byte array buffer exactly buffer.length i.e. fill the buffer.
	 * 
	 * @param in Stream to read from.
	 * @param buf Array of bytes to fill.
	 * @return Count of bytes read or -1 if end of stream reached.
	 * @throws IOException Problem reading or writing to file
	 */
	public static int read(InputStream in, byte[] buf) throws IOException {
		return read(in, buf, 0, buf.length);
	}

	/**
	 * Read exact length bytes in to byte array buffer starting at offset.
	 * 
	 * @param in Stream to read from.
	 * @param buf Array of bytes to fill.
	 * @param offset Offset at which to start writing in to buf.
	 * @param length How many bytes to read into buf.
	 * @return Count of bytes read or -1 if end of stream reached.
	 * @throws IOException Problem reading or writing to file
	 */
	public static int read(InputStream in, byte[] buf, int offset, int length) throws IOException {
		// Keeps reading until length bytes are in buf. If the stream ends partway, -1 is returned
		// and the count of bytes already stored in buf is lost.
		int tsz = 0;
		int rsz = 0;

		for (; tsz < length; tsz += rsz) {
			rsz = in.read(buf, offset + tsz, length - tsz);

			if (rsz < 0) {
				return rsz;
			}

			if (rsz == 0) {
				break;
			}
		}

		return tsz;
	}

	/**
	 * Read exact length bytes from input stream writing to output stream.
	 * 
	 * @param in Stream to read from.
	 * @param out Stream to write to.
	 * @param length How many bytes to read.
	 * @return Count of bytes read or -1 if end of stream reached.
	 * @throws IOException Problem reading or writing to file
	 */
	public static int read(InputStream in, OutputStream out, int length) throws IOException {
		// Each read asks for at most the bytes still wanted, so no more than length bytes are
		// taken from the stream.
		byte[] buf = new byte[8192];

		int tsz = 0;
		int rsz = 0;

		for (; tsz < length; tsz += rsz) {
			rsz = in.read(buf, 0, length - tsz >= 8192 ? 8192 : length - tsz);

			if (rsz < 0) {
				return rsz;
			}

			if (rsz == 0) {
				break;
			}

			out.write(buf, 0, rsz);
		}

		return tsz;
	}

	/**
	 * Write byte array buffer to output stream.
	 * 
	 * @param out Stream to write to.
	 * @param buf Array of bytes to write.
	 * @throws IOException Problem reading or writing to file
	 */
	public static void write(OutputStream out, byte[] buf) throws IOException {

		out.write(buf);
	}

	/**
	 * Write exact length bytes from byte array buffer to output stream starting at offset.
	 * 
	 * @param out Stream to write to.
	 * @param buf Array of bytes that contains data to write.
	 * @param offset Offset for starting point.
	 * @param size How many bytes to write.
	 * @throws IOException Problem reading or writing to file
	 */
	public static void write(OutputStream out, byte[] buf, int offset, int size) throws IOException {
		out.write(buf, offset, size);
	}

	/**
	 * Write exact length bytes from input stream to output stream.
	 * 
	 * @param out Stream to write to.
	 * @param in Stream to read from.
	 * @param size How many bytes to write.
	 * @throws IOException Problem reading or writing to file
	 */
	public static void write(OutputStream out, InputStream in, int size) throws IOException {
		// The count returned by read is discarded, so a short copy or an early end of stream is
		// not reported.
		read(in, out, size);
	}

	/**
	 * Registering with a Selector requires a non-blocking channel. If no connect readiness arrives
	 * within timeout, false is returned and the connection stays pending. A timeout of 0 waits
	 * indefinitely, as Selector.select does.
	 */
	public static boolean connect(SocketChannel channel, SocketAddress remote, long timeout) throws IOException {
		boolean finished = false;

		channel.connect(remote);

		Selector selector = Selector.open();

		channel.register(selector, SelectionKey.OP_CONNECT);

		try {
			if (selector.select(timeout) <= 0) {
				return finished;
			}

			return channel.finishConnect();
		} finally {
			selector.close();
		}
	}

	/**
	 * Reads into the given slice of the array, through the timed buffer read.
	 */
	public static int read(SocketChannel channel, byte[] out, int offset, int size, long timeout) throws IOException {
		return read(channel, ByteBuffer.wrap(out, offset, size), timeout);
	}

	/**
	 * Copies in chunks of at most 8192 bytes. End of stream returns -1 even after earlier chunks
	 * were written, and a timeout stops the loop with the partial total.
	 */
	public static int read(SocketChannel channel, OutputStream out, int size, long timeout) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(8192);

		int rsz = 0;
		int tsz = 0;

		while (tsz < size) {
			buf.limit(size - tsz >= 8192 ? 8192 : size - tsz);

			rsz = read(channel, buf, out, timeout);

			if (rsz < 0) {
				return -1;
			} else if (rsz == 0) {
				break;
			}

			tsz += rsz;
			buf.clear();
		}

		return tsz;
	}

	/**
	 * Writes from the buffer's backing array, so buf must be array-backed; a direct buffer makes
	 * array() throw UnsupportedOperationException.
	 */
	public static int read(SocketChannel channel, ByteBuffer buf, OutputStream out, long timeout) throws IOException {
		int sz = read(channel, buf, timeout);

		if (sz < 0) {
			return -1;
		} else if (sz == 0) {
			return 0;
		}

		buf.flip();

		out.write(buf.array(), buf.position(), buf.limit() - buf.position());

		return sz;
	}

	/**
	 * Waits up to timeout before each read and returns the bytes read so far on a timeout or a
	 * zero read. End of stream returns -1 even after partial data.
	 */
	public static int read(SocketChannel channel, ByteBuffer buf, long timeout) throws IOException {
		int rsz = 0;
		int tsz = 0;

		Selector selector = Selector.open();

		try {
			channel.register(selector, SelectionKey.OP_READ);
			while (buf.remaining() > 0) {
				int rc = selector.select(timeout);
				if (rc <= 0) {
					return tsz;
				}

				// select counts only keys newly added to the selected set. Without clearing, a
				// still-selected key would make the next select return 0 and end the loop early.
				selector.selectedKeys().clear();

				rsz = channel.read(buf);

				if (rsz < 0) {
					return -1;
				} else if (rsz == 0) {
					return tsz;
				}

				tsz += rsz;
			}

			return tsz;
		} finally {
			selector.close();
		}
	}

	/**
	 * Untimed: reads until the buffer is full or a read returns zero. Each call prints the size,
	 * the total and the elapsed time to standard output.
	 */
	public static int read(SocketChannel channel, ByteBuffer buf) throws IOException {
		int rsz = 0;
		int tsz = 0;

		int length = buf.remaining();
		long start = System.currentTimeMillis();
		while (buf.remaining() > 0) {

			rsz = channel.read(buf);

			if (rsz < 0) {
				return -1;
			} else if (rsz == 0) {
				break;
			}

			tsz += rsz;
		}

		System.out.println("buffer length = " + length + ", total read size = " + tsz + ", time = "
				+ (System.currentTimeMillis() - start) + " ms");

		return tsz;
	}

	/**
	 * Writes the given slice of the array, through the timed buffer write.
	 */
	public static int write(SocketChannel channel, byte[] in, int offset, int size, long timeout) throws IOException {
		return write(channel, ByteBuffer.wrap(in, offset, size), timeout);
	}

	/**
	 * Copies the stream to the channel in chunks of at most 8192 bytes, reusing one buffer. End of
	 * stream returns -1, and a chunk with zero bytes written stops the copy.
	 */
	public static int write(SocketChannel channel, InputStream in, int size, long timeout) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(8192);

		int wsz = 0;
		int tsz = 0;

		while (tsz < size) {
			buf.limit(size - tsz >= 8192 ? 8192 : size - tsz);

			wsz = write(channel, buf, in, timeout);

			if (wsz < 0) {
				return -1;
			} else if (wsz == 0) {
				break;
			}

			tsz += wsz;
			buf.clear();
		}

		return tsz;
	}

	/**
	 * Fills the backing array between position and limit from the stream, then trims the limit to
	 * what arrived. With limit 8192 and 100 bytes read, the limit becomes 100 and exactly those
	 * bytes are written.
	 */
	public static int write(SocketChannel channel, ByteBuffer buf, InputStream in, long timeout) throws IOException {
		int rsz = read(in, buf.array(), buf.position(), buf.limit() - buf.position());

		if (rsz < 0) {
			return -1;
		}
		buf.limit(buf.position() + rsz);

		return write(channel, buf, timeout);
	}

	/**
	 * A zero-byte write waits on select again, so only a timeout or a full drain ends the loop. On
	 * timeout the partial total is returned.
	 */
	public static int write(SocketChannel channel, ByteBuffer buf, long timeout) throws IOException {
		int wsz = 0;
		int tsz = 0;

		Selector selector = Selector.open();

		channel.register(selector, SelectionKey.OP_WRITE);

		try {
			while (buf.remaining() > 0) {
				int rc = selector.select(timeout);
				if (rc <= 0) {
					return tsz;
				}

				selector.selectedKeys().clear();

				wsz = channel.write(buf);

				if (wsz < 0) {
					return -1;
				}

				tsz += wsz;
			}

			return tsz;
		} finally {
			selector.close();
		}
	}

	/**
	 * Untimed: when the channel accepts zero bytes, the loop retries at once without waiting.
	 */
	public static int write(SocketChannel channel, ByteBuffer buf) throws IOException {
		int wsz = 0;
		int tsz = 0;

		while (buf.remaining() > 0) {
			wsz = channel.write(buf);

			if (wsz < 0) {
				return -1;
			}

			tsz += wsz;
		}

		return tsz;
	}

	/**
	 * Copies only the references, so the returned array shares its buffers and their positions
	 * with bufs.
	 */
	static ByteBuffer[] subsequence(ByteBuffer[] bufs, int offset, int length) {
		ByteBuffer[] sub = new ByteBuffer[length];

		System.arraycopy(bufs, offset, sub, 0, sub.length);

		return sub;
	}

	static long remaining(ByteBuffer[] bufs) {
		return remaining(bufs, 0, bufs.length);
	}

	/**
	 * The third argument is used as an exclusive end index, not a count: remaining(bufs, 2, 3)
	 * sums index 2 alone.
	 */
	static long remaining(ByteBuffer[] bufs, int offset, int length) {
		long remain = 0L;

		for (int i = offset; i < length; i++) {
			remain += bufs[i].remaining();
		}

		return remain;
	}

	public static long write(SocketChannel channel, List<ByteBuffer> bufs, long timeout) throws IOException {
		return write(channel, bufs.toArray(new ByteBuffer[bufs.size()]), timeout);
	}

	public static long write(SocketChannel channel, ByteBuffer[] bufs, long timeout) throws IOException {
		return write(channel, bufs, 0, bufs.length, timeout);
	}

	/**
	 * Gathering write over bufs[offset] to bufs[offset+length-1]. After each write, pos moves past
	 * drained buffers so the next write starts at the first one with data. A buffer at offset that
	 * is already empty ends the loop before any write and returns 0. A timeout or a zero-byte
	 * write stops with the partial total.
	 */
	public static long write(SocketChannel channel, ByteBuffer[] bufs, int offset, int length, long timeout) throws IOException {
		long wsz = 0L;
		long tsz = 0L;

		Selector selector = Selector.open();

		channel.register(selector, SelectionKey.OP_WRITE);

		try {
			for (int pos = offset; (pos < length + offset) && (bufs[pos].remaining() > 0);) {
				int rc = selector.select(timeout);
				if (rc <= 0) {
					break;
				}

				selector.selectedKeys().clear();

				wsz = channel.write(bufs, pos, length - (pos - offset));

				if (wsz < 0L) {
					return -1L;
				} else if (wsz == 0L) {
					break;
				}

				tsz += wsz;

				while (true) {
					if (bufs[pos].remaining() > 0) {
						break;
					}
					pos++;

					// Stops pos at the array end once the last buffer is drained, so bufs[pos] is
					// never read out of range.
					if (pos >= bufs.length) {
						break;
					}
				}

			}

			return tsz;
		} finally {
			selector.close();
		}
	}

	public static long write(SocketChannel channel, List<ByteBuffer> bufs) throws IOException {
		return write(channel, bufs.toArray(new ByteBuffer[bufs.size()]));
	}

	public static long write(SocketChannel channel, ByteBuffer[] bufs) throws IOException {
		return write(channel, bufs, 0, bufs.length);
	}

	/**
	 * Same traversal as the timed version without a Selector: writes retry at once, and a
	 * zero-byte write ends the loop with the partial total.
	 */
	public static long write(SocketChannel channel, ByteBuffer[] bufs, int offset, int length) throws IOException {
		long wsz = 0L;
		long tsz = 0L;

		for (int pos = offset; (pos < length + offset) && (bufs[pos].remaining() > 0);) {
			wsz = channel.write(bufs, pos, length - (pos - offset));

			if (wsz < 0L) {
				return -1L;
			} else if (wsz == 0L) {
				break;
			}

			tsz += wsz;

			while (true) {
				if (bufs[pos].remaining() > 0) {
					break;
				}
				pos++;

				if (pos >= bufs.length) {
					break;
				}
			}

		}

		return tsz;
	}

}
