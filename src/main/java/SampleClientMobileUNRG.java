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

//iOS 단말 UNRG 동작 예제 클라이언트
public class SampleClientMobileUNRG {
	/**
	 * Sends UNRG with the same device fields the RGST sample uses and prints the reply body.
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
			return;
		}

		//Push Exchanger 와의 소켓 I/O 설정
		try{
			aboutSocket.bis = new BufferedInputStream(aboutSocket.socket.getInputStream());
			aboutSocket.bos = new BufferedOutputStream(aboutSocket.socket.getOutputStream());
		}catch(IOException e){
			e.printStackTrace();
		}
		
		
		//'UNRG' 전송 데이터 생성
		//(action(4)+projectID()+구분자(1)+deviceID()+구분자(1)+osType(1)+구분자(1)+updtVer()+끝자료(255))
		StringBuffer stringBufferData = new StringBuffer();

		// The body is 4 + 20 + 1 + 16 + 1 + 1 + 1 + 5 + 1 = 51 characters, so head is "000051" and
		// 57 bytes are sent.
		stringBufferData.append("UNRG");
		stringBufferData.append("0001@project.example");	// projectID
		stringBufferData.append('\u0011');	// US
		stringBufferData.append("sampe-device-iOS");  			// deviceID
		stringBufferData.append('\u0011');	// US
		stringBufferData.append("1");				// osType (0:Android, 1:iOS)
		stringBufferData.append('\u0011');	// US
		stringBufferData.append("8.1.3"); 				// updtVer (user application version)
		stringBufferData.append('\u00ff');	// END

		//Push Exchanger 로 전송할 데이터 크기 계산
		NumberFormat format = new DecimalFormat("000000");
		String head = format.format(stringBufferData.length());
		byte[] dataSize = ConversionRect.IntToByte(stringBufferData.length());

		//Push Exchanger 로 전송할 실제 데이터 생성
		byte[] byteHeadAndData = null;
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(head);
		stringBuffer.append(stringBufferData.toString());
		try {
			byteHeadAndData = stringBuffer.toString().getBytes("8859_1");
			// The first six placeholder bytes are replaced: two fixed bytes, then the four length
			// bytes from IntToByte.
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

		// Push Exchanger로 부터 'UNRG' 전송 결과를 받는 작업.
		// 한 라인을 모두 수신하기 위한 작업.
		byte[] byteReadHead = new byte[6];
		byte[] byteReadBody = null;
		int readDataSize = 0;
		try{
			new DataInputStream(aboutSocket.bis).readFully(byteReadHead, 0, 6);
			int readHeadSize = 0;
			dataSize = null;
			dataSize = new byte[4];
			// Bytes 2 to 5 of the reply header give the body length to read next.
			dataSize[0] = byteReadHead[2];
			dataSize[1] = byteReadHead[3];
			dataSize[2] = byteReadHead[4];
			dataSize[3] = byteReadHead[5];
			readDataSize = ConversionRect.ByteToInt(dataSize);
			byteReadBody = new byte[readDataSize];
			int readBodyOffset = 0;
			while (readBodyOffset < readDataSize) {
				int readCount = aboutSocket.bis.read(byteReadBody, readBodyOffset, readDataSize - readBodyOffset);
				if (readCount < 0) {
					break;
				}
				readBodyOffset += readCount;
			}
			readDataSize = readBodyOffset;

			System.out.println("byteReadBody : "+new String(byteReadBody));

		}catch(IOException e){
			e.printStackTrace();
		}

		
	}
}
