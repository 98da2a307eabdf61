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

//'MSGC'(MSG 전송 명령어) 전송 테스트..

public class ClientMSGC {

	/**
	 * Sends an AUTH request and then an MSGC request over one connection, printing each reply, and
	 * then sleeps forever so the connection stays open.
	 */
	public static void main(String []argv) {

		AboutRectSocket aboutSocket = new AboutRectSocket();

		// Socket 생성
		try {
			// Connects to port 10081 on the local host. A failure is only printed, which leaves
			// socket null, so main returns before the steps below.
			aboutSocket.socket = new Socket("localhost", Integer.parseInt("10081"));

		} catch(NumberFormatException e) {

			e.printStackTrace();

		} catch(UnknownHostException e) { // InetAddress.getByName() 전용

			e.printStackTrace();
		} catch(IOException e) { // 소켓 생성 실패

			e.printStackTrace();
		}

		if (aboutSocket.socket == null) {
			return;
		}

		// InputStream, OutputStream 활성화
		try {

			aboutSocket.bis = new BufferedInputStream(aboutSocket.socket.getInputStream());
			aboutSocket.bos = new BufferedOutputStream(aboutSocket.socket.getOutputStream());

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Contents 생성
		StringBuffer stringBufferData = new StringBuffer();

		// Authentication
		stringBufferData.append("AUTH");
		stringBufferData.append("id"); // ID
		stringBufferData.append((char)17); // HEX '11'
		stringBufferData.append("pw"); // PW
		stringBufferData.append((char)0xFF); // HEX 'FF'

		// 총 사이즈
		NumberFormat format = new DecimalFormat("000000");
		// The length counts the body only. "AUTH" + "id" + 0x11 + "pw" + 0xFF is 10 characters, so
		// lengthText is "000010".
		String lengthText = format.format(stringBufferData.length());
		byte[] lengthBytes = null;

		// Convert lenth to byte array
		lengthBytes = ConversionReqd.IntToByte(stringBufferData.length());

		byte[] byteHeadAndData = null;
		StringBuffer packet = new StringBuffer();
		// The six digits only reserve room for the 6-byte header, and all six are overwritten
		// after encoding, so the packet is 16 bytes.
		packet.append(lengthText);
		packet.append(stringBufferData.toString());

		// String -> byte array
		try {
			// ISO-8859-1 turns each char into exactly one byte, so 0x11 and 0xFF stay single bytes
			// and the header offsets hold.
			byteHeadAndData = packet.toString().getBytes("8859_1");

			// Rect의 header부 정보를 소스에 직접 기입
			byteHeadAndData[0] = 0x00;
			byteHeadAndData[1] = 0x02;
			// Bytes 2 to 5 carry the body length from IntToByte, which must return at least four
			// bytes.
			byteHeadAndData[2] = lengthBytes[0];
			byteHeadAndData[3] = lengthBytes[1];
			byteHeadAndData[4] = lengthBytes[2];
			byteHeadAndData[5] = lengthBytes[3];

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Rect에 AUTH 요청.
		try {
			aboutSocket.bos.write(byteHeadAndData);
			aboutSocket.bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// TEST:: RESPONSE DATA
		byte[] byteReadHead = new byte[6];
		byte[] byteReadBody = null;
		int readHeadSize = 0;
		int readDataSize = 0;


		try {
			// HEAD 값 읽기
			new DataInputStream(aboutSocket.bis).readFully(byteReadHead, 0, byteReadHead.length);
			lengthBytes = null;
			lengthBytes = new byte[4];
			// The reply uses the same 6-byte header, with the body length in bytes 2 to 5.
			lengthBytes[0] = byteReadHead[2];
			lengthBytes[1] = byteReadHead[3];
			lengthBytes[2] = byteReadHead[4];
			lengthBytes[3] = byteReadHead[5];

			// DATA 값을 읽기 위한 준비
			readDataSize = ConversionReqd.ByteToInt(lengthBytes);
			byteReadBody = new byte[readDataSize];
			// DATA 값 읽기
			new DataInputStream(aboutSocket.bis).readFully(byteReadBody, 0, byteReadBody.length);
			// The reply is decoded with the platform default charset, not ISO-8859-1.
			System.out.println("AUTH response data : " + new String(byteReadBody));

		} catch (IOException e) {

			e.printStackTrace();
		}


		// Contents 생성
		stringBufferData.setLength(0);
		// MSG 전송
		stringBufferData.append("MSGC");
		stringBufferData.append("*"); // DOSUMI
		stringBufferData.append((char)17); // HEX '11'
		stringBufferData.append("*"); // 수신자 ID
		stringBufferData.append((char)17); // HEX '11'
		stringBufferData.append("*"); // KEYDATA
		stringBufferData.append((char)0xFF); // HEX 'FF'



		// 총 사이즈
		format = new DecimalFormat("000000");
		lengthText = format.format(stringBufferData.length());
		lengthBytes = null;

		// Convert lenth to byte array
		lengthBytes = ConversionReqd.IntToByte(stringBufferData.length());
		// The length is taken before this insert so that it counts the body only. "MSGC" with
		// three "*" fields is 10 characters, so the buffer grows to 16 and the write below sends
		// the whole array.
		stringBufferData.insert(0, lengthText);

		byteHeadAndData = null;
		String packetText = stringBufferData.toString();

		// String -> byte array
		try {
			byteHeadAndData = packetText.getBytes("8859_1");

			// Rect의 header부 정보를 소스에 직접 기입
			byteHeadAndData[0] = 0x00;
			// Byte 1 is 0x00 for MSGC, while the AUTH header uses 0x02.
			byteHeadAndData[1] = 0x00;
			byteHeadAndData[2] = lengthBytes[0];
			byteHeadAndData[3] = lengthBytes[1];
			byteHeadAndData[4] = lengthBytes[2];
			byteHeadAndData[5] = lengthBytes[3];


		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		// Data 송신
		try {
			aboutSocket.bos.write(byteHeadAndData, 0, stringBufferData.length());
			aboutSocket.bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// RESPONSE DATA
		byteReadHead = new byte[6];
		byteReadBody = null;
		readHeadSize = 0;
		readDataSize = 0;


		try {
			// HEAD 값 읽기
			new DataInputStream(aboutSocket.bis).readFully(byteReadHead, 0, byteReadHead.length);
			lengthBytes = null;
			lengthBytes = new byte[4];
			lengthBytes[0] = byteReadHead[2];
			lengthBytes[1] = byteReadHead[3];
			lengthBytes[2] = byteReadHead[4];
			lengthBytes[3] = byteReadHead[5];

			// DATA 값을 읽기 위한 준비
			readDataSize = ConversionReqd.ByteToInt(lengthBytes);
			byteReadBody = new byte[readDataSize];
			// DATA 값 읽기
			new DataInputStream(aboutSocket.bis).readFully(byteReadBody, 0, byteReadBody.length);
			System.out.println("MSGC response data : " + new String(byteReadBody));

		} catch (IOException e) {

			e.printStackTrace();
		}

		// Keeps the process, and with it the socket, alive. main never returns.
		while(true) {

			try {

				Thread.sleep(1000);

			} catch (InterruptedException e1) {

				e1.printStackTrace();

			} // end of 'try' ~ 'catch' statement

		} // end of 'while(true)' statement
	}


}
