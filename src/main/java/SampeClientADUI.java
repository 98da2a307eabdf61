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

//ADUI 동작 예제 클라이언트
public class SampeClientADUI{

	/**
	 * Sends AUTH and then ADUI over one socket, reading each reply before sending the next
	 * request.
	 */
	public static void main(String args[]){

		String host			= "localhost";
		String port			= "10081";

		//Push Exchanger 와의 소켓 연결
		AboutRectSocket aboutSocket = new AboutRectSocket();
		try{
			aboutSocket.socket = new Socket( host,Integer.parseInt(port));
		}catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (aboutSocket.socket == null) return;

		//Push Exchanger 와의 소켓 I/O 설정
		try{
			aboutSocket.bis = new BufferedInputStream(aboutSocket.socket.getInputStream());
			aboutSocket.bos = new BufferedOutputStream(aboutSocket.socket.getOutputStream());
		}catch(IOException e){
			e.printStackTrace();
		}

		//AUTH 전송 데이터 생성.
		//(Action(4)+사용자 아이디()+구분자(1)+사용자 비밀번호+끝자료(255))
		StringBuffer stringBufferData = new StringBuffer();
		// The AUTH body is 10 characters: AUTH(4) + id(2) + separator(1) + pw(2) + end(1).
		stringBufferData.append("AUTH");
		stringBufferData.append("id");
		stringBufferData.append('\u0011');
		stringBufferData.append("pw");
		stringBufferData.append('\u00ff');

		//Push Exchanger 로 전송할 데이터 크기 계산
		NumberFormat format = new DecimalFormat("000000");
		// The six-digit string only reserves room, and its bytes are overwritten below. The body
		// has to stay under 1,000,000 characters, or the placeholder grows past six and shifts the
		// body.
		String head = format.format(stringBufferData.length());
		byte[] sizeBytes = ConversionReqd.IntToByte(stringBufferData.length());
		//Push Exchanger 로 전송할 실제 데이터 생성
		byte[] byteHeadAndData = null;
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(head);
		stringBuffer.append(stringBufferData.toString());

		try {
			byteHeadAndData = stringBuffer.toString().getBytes("8859_1");
			byteHeadAndData[0] = 0;
			byteHeadAndData[1] = 2;
			// Bytes 2 to 5 carry the body length in place of the digit placeholder.
			byteHeadAndData[2] = sizeBytes[0];
			byteHeadAndData[3] = sizeBytes[1];
			byteHeadAndData[4] = sizeBytes[2];
			byteHeadAndData[5] = sizeBytes[3];
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		//생성된 데이터를 Push Exchanger 로 전송
		try {
			aboutSocket.bos.write(byteHeadAndData);
			aboutSocket.bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Push Exchanger로 부터 AUTH 전송 결과를 받는 작업.
		// 한 라인을 모두 수신하기 위한 작업.
		byte[] byteReadHead = new byte[6];
		byte[] byteReadBody = null;
		int readDataSize = 0;
		try{
			new DataInputStream(aboutSocket.bis).readFully(byteReadHead, 0, 6);
			int readHeadSize = 0;
			sizeBytes = null;
			sizeBytes = new byte[4];
			// The reply uses the same framing: a 6-byte header whose bytes 2 to 5 give the body
			// length.
			sizeBytes[0] = byteReadHead[2];
			sizeBytes[1] = byteReadHead[3];
			sizeBytes[2] = byteReadHead[4];
			sizeBytes[3] = byteReadHead[5];
			readDataSize = ConversionReqd.ByteToInt(sizeBytes);
			byteReadBody = new byte[readDataSize];
			new DataInputStream(aboutSocket.bis).readFully(byteReadBody, 0, readDataSize);
			System.out.println("AUTH response data : "+new String(byteReadBody));
		}catch(IOException e){
			e.printStackTrace();
		}

		System.out.println("----------------------");

		//'ADUI' 전송 데이터 생성
		//(action(4)+projectID()+구분자(1)+topicType()+구분자(1)+topicID()+끝자료(255))
		stringBufferData = new StringBuffer();

		stringBufferData.append("ADUI");
		// The ADUI body is 4 + 20 + 1 + 4 + 1 + 3 + 1 = 34 characters, so 40 bytes go out with the
		// header.
		stringBufferData.append("0002@project.example");	// projectID
		stringBufferData.append('\u0011');	// US
		stringBufferData.append("NOTI");			// topicType
		stringBufferData.append('\u0011');	// US
		stringBufferData.append("ALL"); 			// topicID
		stringBufferData.append('\u00ff');	// END

		//Push Exchanger 로 전송할 데이터 크기 계산
		format = new DecimalFormat("000000");
		head = format.format(stringBufferData.length());
		byte[] dataSize = ConversionRect.IntToByte(stringBufferData.length());
		//Push Exchanger 로 전송할 실제 데이터 생성
		byteHeadAndData = null;
		stringBuffer = new StringBuffer();
		stringBuffer.append(head);
		stringBuffer.append(stringBufferData.toString());
		try {
			byteHeadAndData = stringBuffer.toString().getBytes("8859_1");
			byteHeadAndData[0] = 0;
			byteHeadAndData[1] = 2;
			byteHeadAndData[2] = dataSize[0];
			byteHeadAndData[3] = dataSize[1];
			byteHeadAndData[4] = dataSize[2];
			byteHeadAndData[5] = dataSize[3];
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		//생성된 데이터를 Push Exchanger 로 전송
		try {
			aboutSocket.bos.write(byteHeadAndData);
			aboutSocket.bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Push Exchanger로 부터 ADUI 전송 결과를 받는 작업.
		// 한 라인을 모두 수신하기 위한 작업.
		byteReadHead = new byte[6];
		byteReadBody = null;
		readDataSize = 0;
		try{
			new DataInputStream(aboutSocket.bis).readFully(byteReadHead, 0, 6);
			int readHeadSize = 0;
			dataSize = null;
			dataSize = new byte[4];
			dataSize[0] = byteReadHead[2];
			dataSize[1] = byteReadHead[3];
			dataSize[2] = byteReadHead[4];
			dataSize[3] = byteReadHead[5];
			readDataSize = ConversionRect.ByteToInt(dataSize);
			byteReadBody = new byte[readDataSize];
			new DataInputStream(aboutSocket.bis).readFully(byteReadBody, 0, readDataSize);
			System.out.println("ADUI response data : "+new String(byteReadBody));

		}catch(IOException e){
			e.printStackTrace();
		}
	}
}
