package v28x;

import com.talrifen.xpush.util.BinaryConverter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Client speaking the framed protocol directly: a 6-byte header (00 03, then four length bytes)
 * followed by the body.
 */
public class DemoClient {
	private static AboutRectSocket aboutSocket = null;

	/**
	 * main : Client의 기본동작만 수행하는 Client
	 * 
	 * @param args
	 *            : args : Client 실행시 위와 같이 실행 java -classpath
	 *            ./classes DemoClient 127.0.0.1 10081 PRO#1 id pw
	 */
	public static void main(String[] args) {
		// These defaults cover positions not given; arguments are positional, so setting a later
		// one needs all earlier ones.
		String host = "localhost";
		int port = 10081;
		String projectID = "PRO#1";
		String id = "id";
		String password = "pw";

		if (args.length > 0) {
			host = args[0];
		}
		if (args.length > 1) {
			port = Integer.parseInt(args[1]);
		}
		if (args.length > 2) {
			projectID = (args[2]);
		}
		if (args.length > 3) {
			id = args[3];
		}
		if (args.length > 4) {
			password = args[4];
		}

		System.out.println("host=" + host + ", port=" + port + ", projectid=" + projectID + ", id=" + id + ", password=****");

		// Login and subscribe read their own replies, so the keep-alive and reader threads start
		// only after them; otherwise the reader thread would consume those replies.
		aboutSocket = new AboutRectSocket();
		try {
			// 1. Socket생성 및 접속 요청
			aboutSocket.socket = new Socket(host, port);

			// 2. 읽고 쓰는 스트림 설정(BufferedIntputSteam과 BufferedOutputStream으로 부터 socket impl에 직접 입력)
			aboutSocket.bis = new BufferedInputStream(aboutSocket.socket.getInputStream());
			aboutSocket.bos = new BufferedOutputStream(aboutSocket.socket.getOutputStream());

			// 3.특정 ProjectID에 대해 AUTH 요청
			login(projectID, id, password);

			// 4. 클라이언트가 정식으로 서버에 접속 처리됐으면 NOTI 토픽 ALL, OPDT 토픽 ALL, CPDT 토픽 1001~1005 구독(ADDF Action) 대기

			subscribe("NOTI", "ALL");
			subscribe("OPDT", "ALL");
			subscribe("CPDT", "1001");
			subscribe("CPDT", "1002");
			subscribe("CPDT", "1003");
			subscribe("CPDT", "1004");
			subscribe("CPDT", "1005");

			// 5. KEEP모드 전송(25초)
			doKEEP(25000);

			// 6. 서버 메시지 수신 스레드 시작
			new readClientXPMessage().start();

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 서버에 전달된 projectID, id, 패스워드를 가지고 접속 요청 및 인증을 함
	 * 
	 * @param projectID
	 *            프로젝트 ID
	 * @param id
	 *            아이디
	 * @param pw
	 *            패스워드
	 */
	public static void login(String projectID, String id, String pw) {

		// 2.1. 접속 요청 메시지 만들기
		StringBuffer stringBufferData = new StringBuffer();

		stringBufferData.append("AUTH"); // Action
		stringBufferData.append(projectID); // ProjectID
		stringBufferData.append((char) 0x11); // Separator
		stringBufferData.append(id); // ID
		stringBufferData.append((char) 0x11); // Separator
		stringBufferData.append(pw); // PW
		stringBufferData.append((char) 0xff);// End Data Mark

		// 2.2. 실제 보낼 Message를 만듬 6Byte Head + n Byte Data
		NumberFormat format = new DecimalFormat("000000");
		// The six digits only reserve header room and are overwritten below. Length counts
		// characters, which equals bytes under ISO 8859-1. Example: "PRO#1", "id", "pw" gives
		// 4+5+1+2+1+2+1 = 16, so 22 bytes in all.
		String head = format.format(stringBufferData.length()); // String형의 Body Data길이가 Header와 Body간 Separator가 아니라 Data길이에 들어감
		byte[] sizeBytes = BinaryConverter.intToBin(stringBufferData.length()); // stringBufferData.length()는 byte길이가 아니라 Body문자열의 길이임

		byte[] byteHeadAndData = null;
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(head);
		stringBuffer.append(stringBufferData.toString());
		try {
			// ISO 8859-1 turns the 0x11 and 0xFF marks into single bytes; characters outside that
			// set become '?', still one byte each.
			byteHeadAndData = stringBuffer.toString().getBytes("8859_1");
			// Bytes 0-1 are fixed at 00 03; bytes 2-5 take the body length from intToBin.
			byteHeadAndData[0] = 0x00;
			byteHeadAndData[1] = 0x03;

			byteHeadAndData[2] = sizeBytes[0];
			byteHeadAndData[3] = sizeBytes[1];
			byteHeadAndData[4] = sizeBytes[2];
			byteHeadAndData[5] = sizeBytes[3];
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// 2.3. 접속 요청 메시지 보냄
		try {
			aboutSocket.bos.write(byteHeadAndData);
			aboutSocket.bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reply header bytes 2-5 give the body length; the body is read in full and then
		// discarded.
		byte[] byteReadHead = new byte[6];
		byte[] byteReadBody = null;
		int readDataSize = 0;
		try {
			// 3.1. 클라이언트가 보내면 처리결과 읽기
			new DataInputStream(aboutSocket.bis).readFully(byteReadHead, 0, 6);

			int readHeadSize = 0;
			sizeBytes = null;
			sizeBytes = new byte[4];
			sizeBytes[0] = byteReadHead[2];
			sizeBytes[1] = byteReadHead[3];
			sizeBytes[2] = byteReadHead[4];
			sizeBytes[3] = byteReadHead[5];
			readDataSize = BinaryConverter.binToInt(sizeBytes);
			byteReadBody = readBody(readDataSize);
			readDataSize = byteReadBody.length;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 서버메시지 구독 요청을 수행하는 함수
	 * 
	 * @param topicType
	 *            topic type
	 * @param topicID
	 *            topic id
	 */
	public static void subscribe(String topicType, String topicID) {

		// 2.1. 구독 요청 메시지 만들기
		StringBuffer stringBufferData = new StringBuffer();

		stringBufferData.setLength(0);
		stringBufferData.append("ADDF"); // Action
		stringBufferData.append(topicType); // topic type
		stringBufferData.append((char) 0x11); // Separator
		stringBufferData.append(topicID); // topic id
		stringBufferData.append((char) 0xff);// End Data Mark

		// 2.2. 실제 보낼 Message를 만듬 6Byte Head + n Byte Data
		NumberFormat format = new DecimalFormat("000000");
		// Example: ("NOTI", "ALL") gives ADDF+NOTI+0x11+ALL+0xFF = 13 characters, 19 bytes with
		// the header.
		String head = format.format(stringBufferData.length()); // String형의 Body Data길이가 Header와 Body간 Separator가 아니라 Data길이에 들어감
		byte[] sizeBytes = BinaryConverter.intToBin(stringBufferData.length()); // stringBufferData.length()는 byte길이가 아니라 Body문자열의 길이임

		stringBufferData.insert(0, head);

		byte[] byteHeadAndData = null;
		String stringHeadAndData = stringBufferData.toString();
		try {
			byteHeadAndData = stringHeadAndData.getBytes("8859_1");
			byteHeadAndData[0] = 0x00;
			byteHeadAndData[1] = 0x03;
			byteHeadAndData[2] = sizeBytes[0];
			byteHeadAndData[3] = sizeBytes[1];
			byteHeadAndData[4] = sizeBytes[2];
			byteHeadAndData[5] = sizeBytes[3];
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// 2.3. 구독 요청 메시지 보냄
		try {
			// After the insert, length() covers header and body, so the whole frame is written.
			aboutSocket.bos.write(byteHeadAndData, 0, stringBufferData.length());
			aboutSocket.bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		byte[] byteReadHead = new byte[6];
		byte[] byteReadBody = null;
		int readDataSize = 0;
		try {
			// 3.1. 클라이언트가 보내면 처리결과 읽기
			new DataInputStream(aboutSocket.bis).readFully(byteReadHead, 0, 6);

			int readHeadSize = 0;
			sizeBytes = null;
			sizeBytes = new byte[4];

			sizeBytes[0] = byteReadHead[2];
			sizeBytes[1] = byteReadHead[3];
			sizeBytes[2] = byteReadHead[4];
			sizeBytes[3] = byteReadHead[5];
			readDataSize = BinaryConverter.binToInt(sizeBytes);
			byteReadBody = readBody(readDataSize);
			readDataSize = byteReadBody.length;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 클라이언트 절단 방지를 위해 생명연장 메시지를 일정주기로 전송하는 함수
	 * 
	 * @param time
	 *            전송 주기(ms)
	 */
	public static void doKEEP(final long time) {

		// Keep-alive frame whose one-byte body is only the 0xFF end mark.
		final byte[] keep = new byte[7];

		keep[0] = 0x00;
		keep[1] = 0x03;
		keep[2] = 0x00;
		keep[3] = 0x00;
		keep[4] = 0x00;
		keep[5] = 0x01;
		keep[6] = (byte) 0xFF;

		Thread thread = new Thread(new Runnable() { // KEEP상태 보내는 Thread

			@Override
			public void run() {
				try {
					// First frame goes out at once, then one per period, until a write fails or
					// the thread is interrupted.
					while (true) {

						aboutSocket.bos.write(keep);
						aboutSocket.bos.flush();

						Thread.sleep(time);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});

		thread.start();

	}

	/**
	 * Reads exactly size bytes across partial reads; negative size is rejected, zero returns an
	 * empty array. Capacity is capped at 8192 so a large declared length allocates nothing up
	 * front.
	 */
	private static byte[] readBody(int size) throws IOException {
		if (size < 0) {
			throw new IOException("Invalid body length: " + size);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
		byte[] chunk = new byte[8192];
		int remaining = size;
		while (remaining > 0) {
			int n = aboutSocket.bis.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException("Connection closed while reading message body");
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Reader thread: one frame per iteration, each body handed to parseMessage.
	 */
	static class readClientXPMessage extends Thread {

		@Override
		public void run() {
			while (true) {
				byte[] byteReadHead = new byte[6];
				byte[] byteReadBody = null;
				int readDataSize = 0;
				try {
					// 3.1. 클라이언트가 보내면 처리결과 읽기
					new DataInputStream(aboutSocket.bis).readFully(byteReadHead, 0, 6);
					// 연결이 끊기면 종료
					if (readDataSize < 0) {
						return;
					}

					byte[] sizeBytes = new byte[4];
					sizeBytes[0] = byteReadHead[2];
					sizeBytes[1] = byteReadHead[3];
					sizeBytes[2] = byteReadHead[4];
					sizeBytes[3] = byteReadHead[5];
					readDataSize = BinaryConverter.binToInt(sizeBytes);
					byteReadBody = readBody(readDataSize);
					readDataSize = byteReadBody.length;

					parseMessage(byteReadBody);

				} catch (Exception e) {
					// Any exception, including a missing field index in parseMessage, ends the
					// loop and the thread.
					e.printStackTrace();
					break;
				}
			}
		}

		private void parseMessage(byte[] readData) {
			// First four bytes are the action; a shorter body is zero-padded by copyOfRange and
			// falls to default.
			byte[] action = Arrays.copyOfRange(readData, 0, 4);

			try {
				switch (new String(action, "UTF-8")) {
				case "PUSH":
					byte[] body = Arrays.copyOfRange(readData, 4, readData.length);
					List<String> fieldsList = makeFields(body);
					System.out.println("action = '" + new String(action) + "'");
					// PUSH bodies are read as topic type, topic id and message, in that order.
					System.out.println("topic = '" + fieldsList.get(0) + "', '" + fieldsList.get(1) + "'");
					System.out.println("message = '" + fieldsList.get(2) + "'");
					break;
				case "RELI":
					byte[] body2 = Arrays.copyOfRange(readData, 4, readData.length);
					List<String> fieldsList2 = makeFields(body2);
					System.out.println("action = '" + new String(action) + "'");
					// RELI puts a message id ahead of the topic fields.
					System.out.println("messageID = '" + fieldsList2.get(0) + "'");
					System.out.println("topic = '" + fieldsList2.get(1) + "', '" + fieldsList2.get(2) + "'");
					System.out.println("message = '" + fieldsList2.get(3) + "'");
					break;
				// KEEP and unknown actions are ignored.
				case "KEEP":
					break;
				default:
					break;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}

		/**
		 * 0x11, 0x12 or 0x13 each close a field and 0xFF closes the last; bytes after the last
		 * delimiter are dropped. Example: 'A','B',0x11,'C',0xFF gives ["AB","C"].
		 */
		public synchronized List<String> makeFields(byte[] body) {
			List<String> fields = new ArrayList<String>();

			try {
				int sbyte = 0;
				int rbyte = 0;

				for (int i = 0; i < body.length; i++) {
					String data = "";
					switch (body[i]) {
					case 0x11:
					case 0x12:
					case 0x13:
						data = new String(Arrays.copyOfRange(body, sbyte, i), "UTF-8");
						fields.add(data);
						// rbyte equals i here, so the next field starts just past the separator.
						sbyte = rbyte + 1;
						break;
					// Cast needed because byte is signed; 0xFF as a byte is -1.
					case (byte) 0xFF:
						data = new String(Arrays.copyOfRange(body, sbyte, i), "UTF-8");
						fields.add(data);
						break;
					}
					rbyte++;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return fields;
		}

	}
}
