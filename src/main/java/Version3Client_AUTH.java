/*
 * Connects to the server named by the first two arguments and sends one AUTH frame carrying a
 * project id, a user id and a password. It then prints the bodies of the next two frames the
 * server sends. Each frame has a 6-byte head whose bytes 0 and 1 are 0 and 3 and whose bytes 2 to
 * 5 hold the body length. The body follows, with its fields split by char 17 and closed by char
 * 255.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import v28x.AboutRectSocket;

public class Version3Client_AUTH {

	public static void main(String[] argv) {
		System.out.println("X-PUSH Version3 Client Test");

		String PROJECTID = "PRO#000";
		String BUNDLEID = "com.example.test03";
		
		String USERID = "testuser";

		AboutRectSocket aboutSocket = new AboutRectSocket();

		// Server host and port from the arguments, this machine's client port by default.
		String info_ip = argv.length > 0 ? argv[0] : "localhost";
		String info_port = argv.length > 1 ? argv[1] : "10081";

		try {
			aboutSocket.socket = new Socket(info_ip, Integer.parseInt(info_port));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// None of the connect catch blocks return, so this check is what stops main when no Socket
		// was assigned, whether from a bad port number, an unknown host or a refused connection.
		if (aboutSocket.socket == null) {
			return;
		}
		try {
			aboutSocket.bis = new BufferedInputStream(aboutSocket.socket.getInputStream());
			aboutSocket.bos = new BufferedOutputStream(aboutSocket.socket.getOutputStream());

		} catch (IOException e) {
			e.printStackTrace();
		}

		// id접속에 관한 데이터
		StringBuffer stringBufferData = new StringBuffer();
		// The body is 24 chars: "AUTH" (4), "PRO#000" (7), char 17, "testuser" (8), char 17, "pw"
		// (2) and char 255.
		stringBufferData.append("AUTH");
		stringBufferData.append(PROJECTID);
		stringBufferData.append((char) 17);
		stringBufferData.append(USERID);
		stringBufferData.append((char) 17);
		stringBufferData.append("pw");
		stringBufferData.append((char) 255);

		NumberFormat format = new DecimalFormat("000000");
		// Only the length of this six-digit text matters: it reserves the head's six bytes, and
		// each of them is replaced below, with byte 1 set to 3.
		String head = format.format(stringBufferData.length());
		byte[] sizeBytes = ConversionRect.IntToByte(stringBufferData.length());
		byte[] byteHeadAndData = null;
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(head);
		stringBuffer.append(stringBufferData.toString());
		try {
			byteHeadAndData = stringBuffer.toString().getBytes("8859_1");
			byteHeadAndData[0] = (byte) 0;
			byteHeadAndData[1] = (byte) 3;
			byteHeadAndData[2] = sizeBytes[0];
			byteHeadAndData[3] = sizeBytes[1];
			byteHeadAndData[4] = sizeBytes[2];
			byteHeadAndData[5] = sizeBytes[3];

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// 서버에 접속요청
		try {
			aboutSocket.bos.write(byteHeadAndData);
			aboutSocket.bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		//서버로 부터 응답 대기
		byte[] byteReadHead = new byte[6];
		byte[] byteReadBody = null;
		int readDataSize = 0;
		try {
			// DataInputStream keeps no buffer of its own, so wrapping bis anew for each read loses
			// no bytes; readFully throws EOFException if the stream ends early.
			new DataInputStream(aboutSocket.bis).readFully(byteReadHead, 0, 6);
			int readHeadSize = 0;

			sizeBytes = null;
			sizeBytes = new byte[4];
			sizeBytes[0] = byteReadHead[2];
			sizeBytes[1] = byteReadHead[3];
			sizeBytes[2] = byteReadHead[4];
			sizeBytes[3] = byteReadHead[5];
			readDataSize = ConversionRect.ByteToInt(sizeBytes);
			byteReadBody = new byte[readDataSize];

			new DataInputStream(aboutSocket.bis).readFully(byteReadBody, 0, readDataSize);

			System.out.println("byteReadBody : " + new String(byteReadBody));

		} catch (IOException e) {
			e.printStackTrace();
		}		
		
		
		// A second frame is read with the same head-then-body steps, and readFully blocks until
		// the server sends it, so main waits here after printing the AUTH reply.
		byteReadHead = new byte[6];
		byteReadBody = null;
		readDataSize = 0;
		try {
			new DataInputStream(aboutSocket.bis).readFully(byteReadHead, 0, 6);
			int readHeadSize = 0;

			sizeBytes = null;
			sizeBytes = new byte[4];
			sizeBytes[0] = byteReadHead[2];
			sizeBytes[1] = byteReadHead[3];
			sizeBytes[2] = byteReadHead[4];
			sizeBytes[3] = byteReadHead[5];
			readDataSize = ConversionRect.ByteToInt(sizeBytes);
			byteReadBody = new byte[readDataSize];

			new DataInputStream(aboutSocket.bis).readFully(byteReadBody, 0, readDataSize);

			System.out.println("byteReadBody : " + new String(byteReadBody));

		} catch (IOException e) {
			e.printStackTrace();
		}		
		
		
		try {
			// Holds the connection open for 5 * 60000 ms, five minutes, before main returns.
			Thread.sleep(5 * 60000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}
}
