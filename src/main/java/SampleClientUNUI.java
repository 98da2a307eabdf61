/*
 * Sends an AUTH frame and then a UNUI frame over one TCP connection to port 10081 on this machine,
 * and prints the body of each reply. Each frame has a 6-byte head followed by a text body. The
 * body's fields are split by char 17 and closed by char 255, head bytes 0 and 1 are fixed, and
 * head bytes 2 to 5 hold the body length. Each reply is read in full before the next request is
 * written, all through the streams stored in aboutSocket.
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

public class SampleClientUNUI {

	public static void main(String[] argv) {

		AboutRectSocket aboutSocket = new AboutRectSocket();

		try {
			// On an I/O failure while connecting the error is printed and main returns.
			aboutSocket.socket = new Socket("localhost", Integer.parseInt("10081"));

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		try {
			// Both streams are buffered, so each write below needs the flush after it before the
			// server sees the frame.
			aboutSocket.bis = new BufferedInputStream(aboutSocket.socket.getInputStream());
			aboutSocket.bos = new BufferedOutputStream(aboutSocket.socket.getOutputStream());

		} catch (IOException e) {
			e.printStackTrace();
		}

		// AUTH
		StringBuffer stringBufferData = new StringBuffer();
		// The body is 10 chars: "AUTH" (4), "id" (2), char 17, "pw" (2) and char 255.
		stringBufferData.append("AUTH");
		stringBufferData.append("id");
		stringBufferData.append((char) 17);
		stringBufferData.append("pw");
		stringBufferData.append((char) 255);

		NumberFormat format = new DecimalFormat("000000");
		// The six-digit text only reserves room for the head, "000010" for a 10-char body, and all
		// six of its bytes are overwritten below.
		String head = format.format(stringBufferData.length());
		byte[] sizeBytes = ConversionReqd.IntToByte(stringBufferData.length());
		byte[] byteHeadAndData = null;
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(head);
		stringBuffer.append(stringBufferData.toString());
		try {
			// ISO-8859-1 encodes each char up to 255 as one byte, so the array holds 6 plus the
			// body length entries and char 255 becomes byte 0xFF.
			byteHeadAndData = stringBuffer.toString().getBytes("8859_1");
			// Head bytes 0 and 1 become 0 and 2, and bytes 2 to 5 take, in order, the four bytes
			// IntToByte returns for the body length.
			byteHeadAndData[0] = (byte) 0;
			byteHeadAndData[1] = (byte) 2;
			byteHeadAndData[2] = sizeBytes[0];
			byteHeadAndData[3] = sizeBytes[1];
			byteHeadAndData[4] = sizeBytes[2];
			byteHeadAndData[5] = sizeBytes[3];

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			aboutSocket.bos.write(byteHeadAndData);
			aboutSocket.bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// AUTH read

		byte[] byteReadHead = new byte[6];
		byte[] byteReadBody = null;
		int readDataSize = 0;
		try {
			// DataInputStream keeps no buffer of its own, so wrapping bis anew for each read loses
			// no bytes; readFully blocks until all 6 head bytes arrive and throws EOFException if
			// the stream ends first.
			new DataInputStream(aboutSocket.bis).readFully(byteReadHead, 0, 6);
			int readHeadSize = 0;

			sizeBytes = null;
			sizeBytes = new byte[4];
			sizeBytes[0] = byteReadHead[2];
			sizeBytes[1] = byteReadHead[3];
			sizeBytes[2] = byteReadHead[4];
			sizeBytes[3] = byteReadHead[5];
			// The reply length is decoded from head bytes 2 to 5, the same positions the request
			// uses, and sets the size of the body read next.
			readDataSize = ConversionReqd.ByteToInt(sizeBytes);
			byteReadBody = new byte[readDataSize];

			new DataInputStream(aboutSocket.bis).readFully(byteReadBody, 0, readDataSize);

			// The body is decoded with the platform default charset, not ISO-8859-1.
			System.out.println("AUTH response data : " + new String(byteReadBody));

		} catch (IOException e) {
			e.printStackTrace();
		}

		System.out.println("----------------------");

		// UNUI
		stringBufferData = new StringBuffer();
		stringBufferData.append("UNUI");
		// The UNUI body is 32 chars: "UNUI" (4), this 17-char address, char 17, "CPDT" (4), char
		// 17, "1002" (4) and char 255, so the head text is "000032" before it is overwritten.
		stringBufferData.append("0001@mail.example");
		stringBufferData.append((char) 17);
		stringBufferData.append("CPDT");
		stringBufferData.append((char) 17);
		stringBufferData.append("1002");
		stringBufferData.append((char) 255);

		format = new DecimalFormat("000000");
		head = format.format(stringBufferData.length());
		byte[] dataSize = ConversionRect.IntToByte(stringBufferData.length());
		byteHeadAndData = null;
		stringBuffer = new StringBuffer();
		stringBuffer.append(head);
		stringBuffer.append(stringBufferData.toString());
		try {
			byteHeadAndData = stringBuffer.toString().getBytes("8859_1");
			byteHeadAndData[0] = (byte) 0;
			byteHeadAndData[1] = (byte) 2;
			byteHeadAndData[2] = dataSize[0];
			byteHeadAndData[3] = dataSize[1];
			byteHeadAndData[4] = dataSize[2];
			byteHeadAndData[5] = dataSize[3];

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			aboutSocket.bos.write(byteHeadAndData);
			aboutSocket.bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// UNUI read

		byteReadHead = new byte[6];
		byteReadBody = null;
		readDataSize = 0;
		try {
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

			System.out.println("UNUI response data : " + new String(byteReadBody));

		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// Waits 360000 ms, six minutes, with the connection still open, then main returns.
			Thread.sleep(360000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}
}
