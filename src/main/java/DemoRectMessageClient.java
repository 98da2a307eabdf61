/*
 * Speaks a length-framed byte protocol directly over a socket to a push server on localhost port
 * 10081, in three steps: AUTH with fixed credentials, ADDF to register the NOTI/TOBE topic, then
 * RECT with the USER_ID and MESSAGE_ID constants. Each request body is a string of fields closed
 * by an end-marker character. It is prefixed by a six-byte head whose first two bytes are zero and
 * whose last four hold the body length from ConversionRect.IntToByte. After AUTH and after ADDF,
 * one framed response is read in full. After RECT nothing is read, and main sleeps forever to keep
 * the connection open.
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

//======================================================================
//RECT Test
//java DemoRectMessageClient
//======================================================================
public class DemoRectMessageClient {
    /**
     * Sent as the user field of the RECT request.
     */
    static public String USER_ID = "060693003";
    /**
     * Sent as the message-ID field of the RECT request, after the delimiter that follows USER_ID.
     */
    static public String MESSAGE_ID = "127.0.0.1:62396:1369295203232001";

    public static void main(String argv[]) {

        System.out.println("X-PUSH RECT Test");

        AboutRectSocket	aboutSocket = new AboutRectSocket();

        // X-PUSH에 접속
        try {
            // If the host cannot be resolved or the connection fails, main returns before anything
            // is sent.
            aboutSocket.socket = new Socket("localhost", Integer.parseInt("10081"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } 

        try {
            // The buffered streams are kept on aboutSocket and reused for every request and
            // response below; output reaches the socket only on flush.
            aboutSocket.bis = new BufferedInputStream(aboutSocket.socket.getInputStream());
            aboutSocket.bos = new BufferedOutputStream(aboutSocket.socket.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
        } 

        //-------------------
        // 인증
        //-------------------
        StringBuffer	stringBufferData 	= new StringBuffer();
        String			head				= null;
        byte[]			sizeBytes 				= null;
        byte[]			byteHeadAndData 	= null;
        String			stringHeadAndData			= null;
        byte[]			byteReadHead		= null;
        byte[]			byteReadBody		= null;
        int				readDataSize		= 0;

        // The AUTH body is "AUTH" + "id" + delimiter + "pw" + end marker, 10 characters, so head
        // becomes "000010".
        stringBufferData.append("AUTH");		// Action Type
        stringBufferData.append("id");				// User ID
        stringBufferData.append('\u0011');				// Delimit
        stringBufferData.append("pw");			// User Password
        stringBufferData.append('\u00ff');					// End
        NumberFormat format = new DecimalFormat("000000");
        // The six zero-padded digits only reserve six characters at the front; those bytes are
        // overwritten below with the binary length.
        head = format.format(stringBufferData.length());

        sizeBytes = ConversionRect.IntToByte(stringBufferData.length());

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(head);
        stringBuffer.append(stringBufferData.toString());

        try {
            // ISO-8859-1 maps each character, the end marker included, to exactly one byte. The
            // array therefore has 6 + body-length bytes, and the size bytes land at offsets 2 to
            // 5.
            byteHeadAndData = stringBuffer.toString().getBytes("8859_1");
            // The head keeps zeros in its first two bytes and the four IntToByte bytes after them,
            // so the decimal digits never reach the wire.
            byteHeadAndData[0] = 0;
            byteHeadAndData[1] = 0;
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

        //--------------------------------------------------------------------------------
        // 응답 Head 처리!!
        byteReadHead = new byte[6];
        byteReadBody = null;
        readDataSize = 0;
        
        try {
            // readFully blocks until all six head bytes arrive, and throws EOFException, an
            // IOException, if the stream ends first. Bytes 2 to 5 are then decoded with
            // ConversionRect.ByteToInt.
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
            // Reading the whole body leaves the stream at the start of the next frame, so the
            // following head read lines up.
            new DataInputStream(aboutSocket.bis).readFully(byteReadBody, 0, readDataSize);
        } catch (IOException e) {
            e.printStackTrace();
        } 

        //-------------------
        // Topic 등록 (ADDF)
        //-------------------
        stringBufferData.setLength(0);

        // The ADDF body is "ADDF" + "NOTI" + delimiter + "TOBE" + end marker, 14 characters,
        // giving head "000014" and a 20-byte frame.
        stringBufferData.append("ADDF");		// Action Type
        stringBufferData.append("NOTI");								// Push Message Topic Type
        stringBufferData.append('\u0011');				// Delimit
        stringBufferData.append("TOBE");								// Push Message Topic ID
        stringBufferData.append('\u00ff');					// End

        format = new DecimalFormat("000000");
        head = format.format(stringBufferData.length());

        sizeBytes = null;
        sizeBytes = ConversionRect.IntToByte(stringBufferData.length());

        // Here the head is inserted into the same buffer, so afterwards stringBufferData.length()
        // is the full frame length and serves as the write count.
        stringBufferData.insert(0, head);											// Body Size

        byteHeadAndData = null;
        stringHeadAndData = stringBufferData.toString();
        try {
            byteHeadAndData = stringHeadAndData.getBytes("8859_1");	// Convert String Type to Byte Type

            byteHeadAndData[0] = 0;
            byteHeadAndData[1] = 0;
            byteHeadAndData[2] = sizeBytes[0];
            byteHeadAndData[3] = sizeBytes[1];
            byteHeadAndData[4] = sizeBytes[2];
            byteHeadAndData[5] = sizeBytes[3];
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        try {
            aboutSocket.bos.write(byteHeadAndData, 0, stringBufferData.length());	// Total Send Data
            aboutSocket.bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } 

        //--------------------------------------------------------------------------------
        // 응답 Head 처리!!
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
        } catch (IOException e) {
            e.printStackTrace();
        } 

        //-------------------
        // RECT 설정
        //-------------------
        stringBufferData.setLength(0);
        stringBufferData.append("RECT");		// Action Type
        stringBufferData.append(USER_ID);								// User ID
        stringBufferData.append('\u0011');				// Delimit
        stringBufferData.append(MESSAGE_ID);							// Message ID
        stringBufferData.append('\u00ff');					// End

        int bodySize = stringBufferData.length();

        format = new DecimalFormat("000000");
        head = format.format(bodySize);

        sizeBytes = null;
        sizeBytes = ConversionRect.IntToByte(stringBufferData.length());

        stringBufferData.insert(0, head);				// Body Size

        byteHeadAndData = null;
        stringHeadAndData = stringBufferData.toString();
        try {
            byteHeadAndData = stringHeadAndData.getBytes("8859_1");

            byteHeadAndData[0] = 0;
            byteHeadAndData[1] = 0;
            byteHeadAndData[2] = sizeBytes[0];
            byteHeadAndData[3] = sizeBytes[1];
            byteHeadAndData[4] = sizeBytes[2];
            byteHeadAndData[5] = sizeBytes[3];

        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // Unlike AUTH and ADDF, no response is read after RECT is sent.
        try {
            aboutSocket.bos.write(byteHeadAndData, 0, stringBufferData.length());
            aboutSocket.bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } 	

        // 종료 안되라고...
        while (true) {
            // The endless sleep loop keeps main from returning, so the connection stays open until
            // the process is killed; an interruption is printed and the loop continues.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
