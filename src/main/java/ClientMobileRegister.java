/*
 * Sends one RGST request to a server on port 10081 of the local host and reads its framed reply
 * without printing it. Each frame is a six-byte header followed by the body. The body string is
 * prefixed with its length as six zero-padded digits and encoded in ISO-8859-1. Those six header
 * slots are then overwritten with 0x00, 0x02 and four length bytes from ConversionRect.IntToByte.
 * The reply is read the same way: its header bytes 2 to 5 go through ConversionRect.ByteToInt to
 * size the body read.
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

public class ClientMobileRegister {

public static void main(String []argv) {
		
		AboutRectSocket aboutSocket = new AboutRectSocket();
		
		// Socket 생성
		try {
			aboutSocket.socket = new Socket("localhost", Integer.parseInt("10081"));
		
		} catch(NumberFormatException e) {
			
			e.printStackTrace();
		
		} catch(UnknownHostException e) { // InetAddress.getByName() 전용
		
			e.printStackTrace();
			// An unknown host or a failed connect ends main here, before any stream is opened.
			return;
		} catch(IOException e) { // 소켓 생성 실패
		
			e.printStackTrace();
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
		
	
		// temp 데이터 1번 모델 등록
		stringBufferData.append("RGST");
		// Body fields are separated by char 17 and closed by char 0xFF; with these values the body
		// is 40 characters (4+10+1+18+1+1+1+3+1), so lengthText is "000040".
		stringBufferData.append("0000000001");
		stringBufferData.append((char)17);
		stringBufferData.append("sample-device-iOS3");
		stringBufferData.append((char)17);
		stringBufferData.append("1");
		stringBufferData.append((char)17);
		stringBufferData.append("4.3");
		stringBufferData.append((char)0xFF);
		
		
		// 총 사이즈
		NumberFormat format = new DecimalFormat("000000");
		String lengthText = format.format(stringBufferData.length());
		byte[] lengthBytes = null;
		
		// Convert lenth to byte array
		lengthBytes = ConversionRect.IntToByte(stringBufferData.length());
		
		byte[] byteHeadAndData = null;
		StringBuffer packet = new StringBuffer();
		packet.append(lengthText);
		packet.append(stringBufferData.toString());
		
		// String -> byte array
		try {
			// ISO-8859-1 turns each char into exactly one byte, 17 and 0xFF included, so the
			// 46-character packet becomes 46 bytes and the six digit characters become the header
			// slots overwritten next.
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
			readDataSize = ConversionRect.ByteToInt(lengthBytes);
			byteReadBody = new byte[readDataSize];
			// DATA 값 읽기
			new DataInputStream(aboutSocket.bis).readFully(byteReadBody, 0, byteReadBody.length);

			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		}	

}
