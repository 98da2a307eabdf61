/*
 * Speaks a length-framed JSON protocol over a raw socket as a provider. Each frame is two version
 * bytes {0,3}, a four-byte big-endian body length and a UTF-8 JSON body. main sends an AUTH frame
 * with the provider id and password, reads the reply header, checks its version, decodes the
 * length with byteToInt, reads the body one byte at a time and prints the parsed Action, Result
 * and SessionID. It then sends a PUSH frame for one topic and waits only for the reply header.
 */
import com.talrifen.xpush.api.ProtocolMismatchException;
import com.talrifen.xpush.api.type.ProviderType;
import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.io.ReadZeroException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Low_Level_V3_Provider_Json {
	
	public static void main(String[] argv) throws IOException, ConnectionClosedException, ReadZeroException, ProtocolMismatchException{
		// false leaves Nagle's algorithm on, so small writes may be coalesced before they are
		// sent.
		boolean TCP_NODELAY = false;
		SocketChannel socketChannel = SocketChannel.open();
		socketChannel.setOption(StandardSocketOptions.TCP_NODELAY, TCP_NODELAY);
		// host, port, id and password from the arguments, when given
		String host = argv.length > 0 ? argv[0] : "localhost";
		int port = argv.length > 1 ? Integer.parseInt(argv[1]) : 10082;
		socketChannel.connect(new InetSocketAddress(host, port));
		socketChannel.socket().setSoTimeout(3000);
		// Reads go through the socket's input stream, which honours SO_TIMEOUT.
		ReadableByteChannel readChannel = Channels.newChannel(socketChannel.socket().getInputStream());
		
		// json-simple's JSONObject is a HashMap, so the key order in the sent text is not fixed.
		JSONObject authObj = new JSONObject();
		
		authObj.put("Action", "AUTH");
		authObj.put("UseProject", true);
		authObj.put(ProviderType.ID, argv.length > 2 ? argv[2] : "YOUR_PROVIDER_ID");
		authObj.put(ProviderType.PW, argv.length > 3 ? argv[3] : "YOUR_PROVIDER_PASSWORD");
		// The length field counts UTF-8 bytes, not characters.
		byte[] jsonbytes = authObj.toString().getBytes("utf-8");
		
		// ByteBuffer is big-endian by default, so a 300-byte body gives {0,0,1,44}.
		byte[] byteLength =  ByteBuffer.allocate(4).putInt(jsonbytes.length).array();
		
		byte[] VERSION3 = new byte[] {0,3};
		
		byte[] header = new byte[VERSION3.length+byteLength.length];
		System.arraycopy(VERSION3, 0, header, 0, VERSION3.length);
		System.arraycopy(byteLength, 0, header, VERSION3.length, byteLength.length);
		
		// A 50-byte body yields a 56-byte frame: 2 version bytes, 4 length bytes, then the JSON.
		byte[] authMessage = new byte[header.length+jsonbytes.length];
		System.arraycopy(header, 0, authMessage, 0, header.length);
		System.arraycopy(jsonbytes, 0, authMessage, header.length, jsonbytes.length);
		
		ByteBuffer writeBuffer = ByteBuffer.wrap(authMessage);
		
		socketChannel.write(writeBuffer);
		byte[] headerArray = new byte[6];
		ByteBuffer headerReadByteBuffer = ByteBuffer.wrap(headerArray);
		// Filled bytes land directly in headerArray, because that array backs this buffer.
		readChannel.read(headerReadByteBuffer);
		headerReadByteBuffer.position(0);
		headerReadByteBuffer.get(headerArray);
		
		byte[] version = new byte[2];
		System.arraycopy(headerArray, 0, version, 0, 2);
		// Only the first two bytes are compared with {0,3}; on a mismatch main returns before
		// reading any body.
		if(!Arrays.equals(version, VERSION3)){
			System.out.println("protocol version not matching");
			return;
		}
		
		byte[] body = null;
		// A one-byte buffer means each read below yields 0, 1 or -1.
		ByteBuffer byteBuffer = ByteBuffer.allocate(1);
		
		int length = byteToInt(headerArray);
		// Sized to exactly the announced length; a negative length from byteToInt makes allocate
		// throw IllegalArgumentException.
		ByteBuffer totalReadByteBuffer = ByteBuffer.allocate(length);
		int totalReadLength = 0;
		
		// Read the body one byte at a time
		while (totalReadLength < length) {
			int readLen = 0;
			// Reset for each byte, so only zero reads in a row count: the fourth in a row throws,
			// after three one-second sleeps.
			int zeroReadCount = 0;
			do {
				byteBuffer.clear();
				readLen = readChannel.read(byteBuffer);
				// Recv -1(connection closed)
				if (readLen == -1) {
					throw new ConnectionClosedException("connection closed by remote");
				}
				// Recv 0
				if (readLen == 0) {
					zeroReadCount++;
					if (zeroReadCount > 3) {
						throw new ReadZeroException("Stream read zero length.");
					}
					try {Thread.sleep(1000);} catch (InterruptedException ignored) {}
				}
			} while(readLen == 0);
			byteBuffer.flip();
			
			// A 0xFF byte marks the end of the stream
			byte TERMCODE = -1;
			// 0xFF never occurs in UTF-8, so a well-formed JSON body never triggers this check.
			if (TERMCODE == byteBuffer.get()) {
				throw new ProtocolMismatchException("Stream EOF.");
			} else {
				// Rewind so that the put below copies the byte just inspected.
				byteBuffer.rewind();
			}
			totalReadByteBuffer.put(byteBuffer);
			
			// readLen is always 1 here, so the loop ends after exactly length bytes.
			totalReadLength += readLen;
		} 
		byteBuffer.rewind();
		// Exactly length bytes were put, so the whole backing array is the body.
		body = totalReadByteBuffer.array();
		
		String response = new String(body, "utf-8");
		System.out.println("response : "+response);
		
		
		// Parse the AUTH response JSON
		JSONParser jsonParser = new JSONParser();
		JSONObject jsonObject = null;
    	try {
    	    	jsonObject = (JSONObject)jsonParser.parse(response); 
		} catch (ParseException e) {  e.printStackTrace();  }
    	// If parsing failed, jsonObject is still null and this get throws NullPointerException; a
    	// non-string value would throw ClassCastException.
    	String action = (String)jsonObject.get("Action");
    	String result = (String)jsonObject.get("Result");
        String sessionID = (String)jsonObject.get("SessionID");
		System.out.println("action:"+action);
		System.out.println("result:"+result);
		System.out.println("sessionID:"+sessionID);
		
		
		
		
	    	JSONObject pushObj = new JSONObject();   
	    	pushObj.put("Action", "PUSH");
	    	pushObj.put("ProjectID", "red");
	    	
	    	// The topic names type "NOTI" and id "TOBE", and Message below carries the three data
	    	// strings.
	    	JSONObject topic = new JSONObject();
	    	topic.put("type", "NOTI");
	    	topic.put("id", "TOBE");
	    	JSONArray jsonArray = new JSONArray();
	    	jsonArray.add(topic);
	    	pushObj.put("Topics", jsonArray);
	    	
	    	// Data(Message)--
	    	JSONArray jsonArrayMessage = new JSONArray();
	    	jsonArrayMessage.add("111");
	    	jsonArrayMessage.add("222");
	    	jsonArrayMessage.add("333");
	    	pushObj.put("Message", jsonArrayMessage);
	    	
	    	
	    	byte[] pushBytes = pushObj.toString().getBytes("utf-8");
	   		// Framed like the AUTH request: version {0,3}, a big-endian byte count, then the UTF-8
	   		// JSON.
	   		byte[] pushLength =  ByteBuffer.allocate(4).putInt(pushBytes.length).array();
	   		byte[] pushVersion = new byte[] {0,3};
	   		byte[] pushHeader = new byte[pushVersion.length+pushLength.length];
			System.arraycopy(pushVersion, 0, pushHeader, 0, pushVersion.length);
			System.arraycopy(pushLength, 0, pushHeader, pushVersion.length, pushLength.length);
			
			byte[] messagebytes = new byte[pushHeader.length+pushBytes.length];
			System.arraycopy(pushHeader, 0, messagebytes, 0, pushHeader.length);
			System.arraycopy(pushBytes, 0, messagebytes, pushHeader.length, pushBytes.length);
			ByteBuffer messageBuffer = ByteBuffer.wrap(messagebytes);
			socketChannel.write(messageBuffer);
			
			byte[] checkHeaderArray = new byte[6];
			ByteBuffer checkHeaderBuffer = ByteBuffer.wrap(checkHeaderArray);
			System.out.println("check point 1");
			// Reads up to six bytes of the PUSH reply header, which is never decoded; with no
			// reply, the 3-second timeout throws out of main and "check point 2" is not printed.
			readChannel.read(checkHeaderBuffer);
			System.out.println("check point 2");
		
	}
	/**
	 * Reads header bytes 2..5 as a big-endian int, so {0,3,0,0,1,44} gives 300. sizeBytes always
	 * has length 4, so only case 4 runs. The masks stop sign extension: (byte)0x90 is -112 and
	 * would otherwise set every high bit.
	 */
	public static int byteToInt(byte[] headerArray){
		byte[] sizeBytes = new byte[4];
		sizeBytes[0] = headerArray[2];
		sizeBytes[1] = headerArray[3];
		sizeBytes[2] = headerArray[4];
		sizeBytes[3] = headerArray[5];
		
		int value = 0;
		switch (sizeBytes.length) {
		case 4:
			// A top length byte of 0x80 or more sets the sign bit, so {0,3,(byte)0x80,0,0,0} gives
			// Integer.MIN_VALUE.
			value |= sizeBytes[0] << 24 & 0xff000000;
			value |= sizeBytes[1] << 16 & 0x00ff0000;
			value |= sizeBytes[2] << 8 & 0x0000ff00;
			value |= sizeBytes[3] & 0x000000ff;
			break;
		case 3:
			value |= sizeBytes[0] << 16 & 0x00ff0000;
			value |= sizeBytes[1] << 8 & 0x0000ff00;
			value |= sizeBytes[2] & 0x000000ff;
			break;
		case 2:
			value |= sizeBytes[0] << 8 & 0x0000ff00;
			value |= sizeBytes[1] & 0x000000ff;
			break;
		case 1:
			value |= sizeBytes[0] & 0x000000ff;
			break;
		}
		return value;
	}
}
