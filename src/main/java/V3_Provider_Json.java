/*
 * Acts as a command-line client that logs in to a push server over TCP and then sends one push
 * request. Every message in either direction is framed as a 2-byte version (0x00 0x03), a 4-byte
 * big-endian body length and a UTF-8 JSON body. main writes the AUTH frame and reads the reply's
 * 6-byte header through readTimed. It checks the version, decodes the length with byteToInt, reads
 * the body one byte at a time and parses it as JSON. It then frames and writes a PUSH message and
 * does a single read into a fresh 6-byte header buffer.
 */
import com.talrifen.xpush.api.ProtocolMismatchException;
import com.talrifen.xpush.api.type.ProviderType;
import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.io.ReadZeroException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class V3_Provider_Json {

	public static void main(String[] argv) throws IOException, ConnectionClosedException, ReadZeroException, ProtocolMismatchException {
		
		// Applied before connect; false leaves Nagle's algorithm on.
		boolean TCP_NODELAY = false;

		// host, port, id and password from the arguments, when given
		String host = argv.length > 0 ? argv[0] : "localhost";
		// A non-numeric second argument makes parseInt throw NumberFormatException before any
		// socket is opened.
		int port = argv.length > 1 ? Integer.parseInt(argv[1]) : 10082;

		SocketChannel socketChannel = SocketChannel.open();

		socketChannel.setOption(StandardSocketOptions.TCP_NODELAY, TCP_NODELAY);
		socketChannel.connect(new InetSocketAddress(host, port));
		// readTimed reads through the socket's input stream, where this 3-second limit applies to
		// each blocking read.
		socketChannel.socket().setSoTimeout(3000);
		
		JSONObject authObj = new JSONObject();
		authObj.put("Action","AUTH");
		authObj.put("UseProject",false);
		authObj.put("UseResponse",false);
		authObj.put(ProviderType.ID, argv.length > 2 ? argv[2] : "demo-provider");
		authObj.put(ProviderType.PW, argv.length > 3 ? argv[3] : "YOUR_PASSWORD");
		
		// The frame length counts encoded bytes, not characters, so the text is encoded before it
		// is sized.
		byte[] jsonbytes = authObj.toString().getBytes("utf-8");
		
		// ByteBuffer is big-endian by default, so a 42-byte body gives 00 00 00 2A.
		byte[] byteLength = ByteBuffer.allocate(4).putInt(jsonbytes.length).array();		
		byte[] VERSION3 = new byte[] {0x00, 0x03};
		
		/* [VERSION 2byte] */
		byte[] header = new byte[VERSION3.length+byteLength.length];
		System.arraycopy(VERSION3,0,header,0,VERSION3.length);
		System.arraycopy(byteLength,0,header,VERSION3.length,byteLength.length);
		
		// With a 6-byte header and a 42-byte body, the frame is 48 bytes.
		byte[] authMessage = new byte[header.length + jsonbytes.length];
		System.arraycopy(header,0,authMessage,0,header.length);
		System.arraycopy(jsonbytes,0,authMessage,header.length,jsonbytes.length);

		ByteBuffer writeBuffer = ByteBuffer.wrap(authMessage);
		socketChannel.write(writeBuffer);
		

		/* Response */
		byte[] headerArray = new byte[6];
		ByteBuffer headerReadByteBuffer  = ByteBuffer.wrap(headerArray);
		// Loops because one read may return fewer than 6 bytes; -1 means the peer closed the
		// connection.
		while(headerReadByteBuffer.hasRemaining()){
			if(readTimed(socketChannel, headerReadByteBuffer) == -1){
				throw new ConnectionClosedException("connection closed by remote");
			}
		}
		headerReadByteBuffer.position(0);
		headerReadByteBuffer.get(headerArray);
		
		byte[] version = new byte[2];
		System.arraycopy(headerArray,0,version,0,2);

		// Only the first two header bytes are compared; on a mismatch main prints a message and
		// returns without reading the body.
		if(!Arrays.equals(version, VERSION3)){
			System.out.println("protocol version not matching");
			return;
		}
		
		byte[] body = null;
		// Capacity 1 makes each outer iteration read exactly one body byte, so the 0xFF check
		// below sees every byte.
		ByteBuffer byteBuffer = ByteBuffer.allocate(1);
		// Header bytes 2 to 5 give the body length.
		int length = byteToInt(headerArray);
		ByteBuffer totalReadByteBuffer = ByteBuffer.allocate(length);
		int totalReadLength = 0;
		int readLen;
		while(totalReadLength < length){
			// try read size info
			int zeroReadCount = 0;
			readLen = 0;
			// Zero-length reads are retried: the first three each sleep one second, and a fourth
			// in a row throws ReadZeroException.
			do {
				// reset buffer
				byteBuffer.clear();
				readLen = readTimed(socketChannel, byteBuffer);
				if(readLen == -1){
					// closed by remote
					throw new ConnectionClosedException("connection closed by remote");
				}
				if(readLen == 0) {

					zeroReadCount++;

					if(zeroReadCount > 3){
						throw new ReadZeroException("Stream read zero length.");
					}else{
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							//ignore
						}
					}

				}
			}while(readLen == 0);

			// flip sets the limit to the one byte just read so that get returns it.
			byteBuffer.flip();
			
			//check terminate code
			byte TERMCODE = (byte)0xFF;
			// A 0xFF byte at any position in the body aborts the read with
			// ProtocolMismatchException.
			if(TERMCODE == byteBuffer.get()) {
				throw new ProtocolMismatchException("Stream EOF.");
			}
			
			// get moved the position past the byte; rewind puts it back so that put copies it.
			byteBuffer.rewind();
			totalReadByteBuffer.put(byteBuffer);
			totalReadLength += readLen;
		}
		
		byteBuffer.rewind();
		// Once the loop ends, the backing array holds exactly length bytes.
		body = totalReadByteBuffer.array();
		String response = new String(body,"utf-8");
		System.out.println("response : " + response);
		JSONParser jsonParser = new JSONParser();
		JSONObject jsonObject = null;
		
		try {
			jsonObject = (JSONObject) jsonParser.parse(response);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Each field is cast to String; a missing key gives null.
		String action = (String)jsonObject.get("Action");
		String result = (String)jsonObject.get("Result");
		String sessionID = (String)jsonObject.get("SessionID");
		
		System.out.println("action:" + action);
		System.out.println("result:" + result);
		System.out.println("sessionID:" + sessionID);


		/* PUSH */
	
		JSONObject pushObj = new JSONObject();
		pushObj.put("Action","PUSH");
		pushObj.put("ProjectID","red");
		
		JSONObject topic = new JSONObject();
		topic.put("type","NOTI");
		topic.put("id","TOBE");
		
		JSONArray jsonArray = new JSONArray();
		jsonArray.add(topic);
		
		// The body carries Action, ProjectID, a Topics array with one type/id object and a Message
		// array of three strings.
		pushObj.put("Topics",jsonArray);
		
		JSONArray jsonArrayMessage = new JSONArray();
		jsonArrayMessage.add("111");
		jsonArrayMessage.add("222");
		jsonArrayMessage.add("333");
		
		pushObj.put("Message",jsonArrayMessage);
		
		byte[] messageJsonBytes = pushObj.toString().getBytes("utf-8");
		byte[] messageLength = ByteBuffer.allocate(4).putInt(messageJsonBytes.length).array();		
		byte[] versionBytes = new byte[] {0x00, 0x03};
		
		/* [VERSION 2byte] */
		byte[] messageHeader = new byte[versionBytes.length + messageLength.length];
		System.arraycopy(versionBytes,0,messageHeader,0,versionBytes.length);
		System.arraycopy(messageLength,0,messageHeader,versionBytes.length,messageLength.length);
		
		
		// Same framing as the AUTH message: version, big-endian length, then the JSON bytes.
		byte[] messagebytes = new byte[messageHeader.length + messageJsonBytes.length];
		System.arraycopy(messageHeader,0,messagebytes,0,messageHeader.length);
		System.arraycopy(messageJsonBytes,0,messagebytes,messageHeader.length,messageJsonBytes.length);
		
		// write
		ByteBuffer messageBuffer = ByteBuffer.wrap(messagebytes);
		socketChannel.write(messageBuffer);
		
		
		/* Response */
		byte[] readHeaderArray = new byte[6];
		ByteBuffer readHeaderBuffer = ByteBuffer.wrap(readHeaderArray);

		System.out.println("check point 1");
		// The count returned by this single read is not used. Reaching check point 2 shows the
		// read returned, while a 3-second wait with no data throws SocketTimeoutException.
		readTimed(socketChannel, readHeaderBuffer);
		System.out.println("check point 2");
		
	}
	
	/**
	 * Reads straight into the buffer's backing array at its current position, then advances the
	 * position by the count. On 0 or -1 the position stays put. The buffer must be array-backed.
	 */
	private static int readTimed(SocketChannel ch, ByteBuffer bb) throws IOException {
		int n = ch.socket().getInputStream().read(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining());
		if(n > 0){
			bb.position(bb.position() + n);
		}
		return n;
	}
	
	/**
	 * Bytes 0 and 1 hold the version and are skipped. An array shorter than 6 bytes throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int byteToInt(byte[] headerArray){
		
		byte[] sizeBytes = new byte[4];
		sizeBytes[0] = headerArray[2];
		sizeBytes[1] = headerArray[3];
		sizeBytes[2] = headerArray[4];
		sizeBytes[3] = headerArray[5];
		
		int value = 0x00000000;
		// sizeBytes always has length 4, so only case 4 runs. Each byte is masked so sign extension
		// of negative bytes cannot set higher bits. 00 00 01 2C gives 300.
		switch (sizeBytes.length) {
	        case 1:
	            value |= (sizeBytes[0]       & 0x000000FF);
	            break;
	 
	        case 2:
	            value |= (sizeBytes[0] << 8  & 0x0000FF00);
	            value |= (sizeBytes[1]       & 0x000000FF);
	            break;
	 
	        case 3:
	            value |= (sizeBytes[0] << 16 & 0x00FF0000);
	            value |= (sizeBytes[1] << 8  & 0x0000FF00);
	            value |= (sizeBytes[2]       & 0x000000FF);
	            break;
	 
	        case 4:
	            value |= (sizeBytes[0] << 24 & 0xFF000000);
	            value |= (sizeBytes[1] << 16 & 0x00FF0000);
	            value |= (sizeBytes[2] << 8  & 0x0000FF00);
	            value |= (sizeBytes[3]       & 0x000000FF);
	            break;
		}
		return value;
	}
}
