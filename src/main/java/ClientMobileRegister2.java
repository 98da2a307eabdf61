/*
 * Sends three framed requests in order on one connection to port 10081 of the local host: AUTH
 * with an id and password, then ADDF, then RGST, printing each reply body. Each frame has a
 * six-byte header (a zero byte, a type byte, four length bytes) before the body. The code builds
 * it by prefixing six zero-padded length digits to the body, encoding in ISO-8859-1 and
 * overwriting those six bytes. AUTH and RGST set the second header byte to 0x02 and ADDF sets it
 * to 0x00; AUTH and ADDF convert lengths with ConversionReqd, RGST with ConversionRect. Each reply
 * is read completely before the next request is sent, so the shared buffered input stays aligned
 * on frame boundaries.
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

// AUTH, ADDF 후 RGST 요청..

public class ClientMobileRegister2 {

public static void main(String []argv) {
		
		AboutRectSocket aboutSocket = new AboutRectSocket();
		
		// Socket 생성
		try {
			aboutSocket.socket = new Socket("localhost", Integer.parseInt("10081"));
		
		} catch(NumberFormatException e) {
			
			e.printStackTrace();
		
		} catch(UnknownHostException e) { // InetAddress.getByName() 전용
		
			e.printStackTrace();
		} catch(IOException e) { // 소켓 생성 실패
		
			e.printStackTrace();
		}
		
		
		// Any connect failure above is only printed and leaves socket null, so this check is what
		// stops the run before the streams are opened.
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
		// The AUTH body is 10 characters (4+2+1+2+1), so lengthText is "000010" and the packet is
		// 16 bytes.
		stringBufferData.append((char)0xFF); // HEX 'FF'		
			
		
		// 총 사이즈
		NumberFormat format = new DecimalFormat("000000");
		String lengthText = format.format(stringBufferData.length());
		byte[] lengthBytes = null;
		
		// Convert lenth to byte array
		lengthBytes = ConversionReqd.IntToByte(stringBufferData.length());
		
		byte[] byteHeadAndData = null;
		StringBuffer packet = new StringBuffer();
		packet.append(lengthText);
		packet.append(stringBufferData.toString());
		
		// String -> byte array
		try {
			byteHeadAndData = packet.toString().getBytes("8859_1");
					
			// Rect의 header부 정보를 소스에 직접 기입
			byteHeadAndData[0] = 0x00;
			byteHeadAndData[1] = 0x02;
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
			lengthBytes[0] = byteReadHead[2];
			lengthBytes[1] = byteReadHead[3];
			lengthBytes[2] = byteReadHead[4];
			lengthBytes[3] = byteReadHead[5];

			// DATA 값을 읽기 위한 준비
			readDataSize = ConversionReqd.ByteToInt(lengthBytes);
			byteReadBody = new byte[readDataSize];
			// DATA 값 읽기
			new DataInputStream(aboutSocket.bis).readFully(byteReadBody, 0, byteReadBody.length);
			// new String decodes with the platform default charset, not ISO-8859-1, so bytes above
			// 0x7F may print differently from how they were sent.
			System.out.println("AUTH response data : " + new String(byteReadBody));

			
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		
		// Contents 생성
		stringBufferData.setLength(0);
		stringBufferData.append("ADDF");
		stringBufferData.append("NOTI");
		stringBufferData.append((char)17);
		stringBufferData.append("TOBE");
		stringBufferData.append((char)0xFF);

		// 총 사이즈
		format = new DecimalFormat("000000");
		lengthText = format.format(stringBufferData.length());
		lengthBytes = null;
		
		// Convert lenth to byte array
		lengthBytes = ConversionReqd.IntToByte(stringBufferData.length());
		// Unlike the AUTH step, the length digits are inserted into the same buffer, so its length
		// grows from 14 to 20. The write below takes stringBufferData.length() as its count and so
		// sends the whole 20-byte frame; taking the count before the insert would drop the last
		// six bytes.
		stringBufferData.insert(0, lengthText);
				
		byteHeadAndData = null;
		String packetText = stringBufferData.toString();
		
		// String -> byte array
		try {
			byteHeadAndData = packetText.getBytes("8859_1");
					
			// Rect의 header부 정보를 소스에 직접 기입
			byteHeadAndData[0] = 0x00;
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
			System.out.println("ADDF response data : " + new String(byteReadBody));
		
		} catch (IOException e) {

			e.printStackTrace();
		}
	
	// A fresh buffer replaces the ADDF one, which still starts with the inserted length digits.
	stringBufferData = new StringBuffer();
	// temp 데이터 1번 모델 등록
	stringBufferData.append("RGST");
	stringBufferData.append("0000000001");
	stringBufferData.append((char)17);
	stringBufferData.append("sample-device-iOS3");
	stringBufferData.append((char)17);
	stringBufferData.append("1");
	stringBufferData.append((char)17);
	stringBufferData.append("4.3");
	stringBufferData.append((char)0xFF);
	
	
	// 총 사이즈
	format = new DecimalFormat("000000");
	lengthText = format.format(stringBufferData.length());
	lengthBytes = null;
	
	// Convert lenth to byte array
	lengthBytes = ConversionRect.IntToByte(stringBufferData.length());
	
	byteHeadAndData = null;
	packet = new StringBuffer();
	packet.append(lengthText);
	packet.append(stringBufferData.toString());
	

	// String -> byte array
	try {
		// The RGST body is 40 characters, giving lengthText "000040" and a 46-byte packet whose
		// first six bytes are replaced next.
		byteHeadAndData = packet.toString().getBytes("8859_1");

		// Rect의 header부 정보를 소스에 직접 기입
		byteHeadAndData[0] = 0x00;
		byteHeadAndData[1] = 0x02;
		byteHeadAndData[2] = lengthBytes[0];
		byteHeadAndData[3] = lengthBytes[1];
		byteHeadAndData[4] = lengthBytes[2];
		byteHeadAndData[5] = lengthBytes[3];
		
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	}
	
	// Rect 서버에 RGST 요청
	try {
		aboutSocket.bos.write(byteHeadAndData);
		aboutSocket.bos.flush();
	} catch (IOException e) {
		e.printStackTrace();
	}
	
	
	// TEST:: RESPONSE DATA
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
		readDataSize = ConversionRect.ByteToInt(lengthBytes);
		byteReadBody = new byte[readDataSize];
		// DATA 값 읽기
		new DataInputStream(aboutSocket.bis).readFully(byteReadBody, 0, byteReadBody.length);
		System.out.println("REQD response data : " + new String(byteReadBody));

		
	} catch (IOException e) {
		e.printStackTrace();
	}
	
		}	

}
