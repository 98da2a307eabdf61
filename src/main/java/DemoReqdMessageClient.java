/*
 * Opens a socket to a push server on localhost port 10081 and sends three framed requests in
 * order: AUTH with fixed credentials, ADDF for the NOTI/TOBE topic, and REQD listing stock codes
 * for two groups. Each frame is a six-byte head followed by the ISO-8859-1 body. The head holds
 * two zero bytes, then four length bytes from ConversionReqd.IntToByte. The AUTH and ADDF
 * responses are read here in full. After REQD, a ReadMessageREQD thread is started on the same
 * aboutSocket, while main sleeps in an endless loop.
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
//REQD Test
//java DemoReqdMessageClient
//======================================================================
public class DemoReqdMessageClient {

    public static void main(String argv[]) {
        // Used only as the user field of the REQD body.
        String UserId = "040506601";

        AboutRectSocket aboutSocket = new AboutRectSocket();

        try {
            // If the host cannot be resolved or the connection fails, main ends before any
            // request; the streams below depend on this socket.
            aboutSocket.socket = new Socket( "localhost", Integer.parseInt("10081"));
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
            aboutSocket.bis = new BufferedInputStream(aboutSocket.socket.getInputStream());
            aboutSocket.bos = new BufferedOutputStream(aboutSocket.socket.getOutputStream());
        } catch (IOException e) {e.printStackTrace();}

        //-------------------------------------
        // Authenticate
        //-------------------------------------
        StringBuffer	stringBufferData 	= new StringBuffer();
        String			head				= null;
        byte[]			sizeBytes 				= null;
        byte[]			byteHeadAndData 	= null;

        // The AUTH body is 10 characters (4 + 2 + 1 + 2 + 1), so head becomes "000010" before its
        // bytes are replaced.
        stringBufferData.append("AUTH");	// Action Type
        stringBufferData.append("id");			// User ID
        stringBufferData.append('\u0011');				// Delimit
        stringBufferData.append("pw");		// User Password
        stringBufferData.append('\u00ff');					// End

        // Calculate the body size and set it.
        NumberFormat format = new DecimalFormat("000000");
        head = format.format(stringBufferData.length());

        // Body Size
        sizeBytes = ConversionReqd.IntToByte(stringBufferData.length());

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(head);
        stringBuffer.append(stringBufferData.toString());

        try {
            // ISO-8859-1 turns each character into one byte, so the array is 6 + 10 = 16 bytes and
            // offsets 2 to 5 fall inside the head.
            byteHeadAndData = stringBuffer.toString().getBytes("8859_1");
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
        byte[] byteReadHead = new byte[6];
        byte[] byteReadBody = null;
        int readDataSize = 0;
        try {
            // readFully blocks for the full six head bytes, and bytes 2 to 5 give the body length
            // through ConversionReqd.ByteToInt. The body is then read completely, so the next read
            // starts on a frame boundary.
            new DataInputStream(aboutSocket.bis).readFully(byteReadHead, 0, 6);
            int readHeadSize = 0;
            sizeBytes = null;
            sizeBytes = new byte[4];
            sizeBytes[0] = byteReadHead[2];
            sizeBytes[1] = byteReadHead[3];
            sizeBytes[2] = byteReadHead[4];
            sizeBytes[3] = byteReadHead[5];
            readDataSize = ConversionReqd.ByteToInt(sizeBytes);
            byteReadBody = new byte[readDataSize];
            new DataInputStream(aboutSocket.bis).readFully(byteReadBody, 0, readDataSize);
        } catch (IOException e) {
            e.printStackTrace();
        }

        //-------------------------------------
        // Topic 등록 (ADDF)
        //-------------------------------------
        // PUSH message Type, ID 입력
        stringBufferData.setLength(0);
        // The ADDF body is 4 + 4 + 1 + 4 + 1 = 14 characters, sent as a 20-byte frame.
        stringBufferData.append("ADDF");	// Action Type
        stringBufferData.append("NOTI");						// Push Message Topic Type
        stringBufferData.append('\u0011');				// Delimit
        stringBufferData.append("TOBE");						// Push Message Topic ID
        stringBufferData.append('\u00ff');					// End
        format = new DecimalFormat("000000");
        head = format.format(stringBufferData.length());

        sizeBytes = null;
        // Body Size
        sizeBytes = ConversionReqd.IntToByte(stringBufferData.length());


        // Inserting the head into the same buffer makes its length the whole frame, which is why
        // it serves as the write count below.
        stringBufferData.insert(0, head);// Body Size
        byteHeadAndData = null;

        String stringHeadAndData = stringBufferData.toString();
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

        try {
            aboutSocket.bos.write(byteHeadAndData, 0, stringBufferData.length());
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
            // This response is consumed on the main thread before REQD is sent and before the
            // ReadMessageREQD thread is started on the same socket.
            new DataInputStream(aboutSocket.bis).readFully(byteReadHead, 0, 6);
            int readHeadSize = 0;
            sizeBytes = null;
            sizeBytes = new byte[4];
            sizeBytes[0] = byteReadHead[2];
            sizeBytes[1] = byteReadHead[3];
            sizeBytes[2] = byteReadHead[4];
            sizeBytes[3] = byteReadHead[5];
            readDataSize = ConversionReqd.ByteToInt(sizeBytes);
            byteReadBody = new byte[readDataSize];
            new DataInputStream(aboutSocket.bis).readFully(byteReadBody, 0, readDataSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
        //--- 준비된 응답 처리 끝... ---//


        //-------------------------------------
        // REQD 정의 REQD
        //-------------------------------------
        stringBufferData.setLength(0);
        // The REQD body is the action, the user ID, then two groups split by the group delimiter.
        // Each group is a name ("cpdt", "opdt") followed by stock codes, with fields separated by
        // the field delimiter, and the end marker closes the body.
        stringBufferData.append("REQD");	// Action Type
        stringBufferData.append(UserId);						// User ID
        stringBufferData.append('\u0011');				// Delimit
        stringBufferData.append("cpdt");
        stringBufferData.append('\u0011');				// Delimit
        //---------------------------
        stringBufferData.append("1001");	// StockCode
        stringBufferData.append('\u0011');				// Delimit
        stringBufferData.append("1002");	// StockCode
        stringBufferData.append('\u0011');				// Delimit
        stringBufferData.append("1003");	// StockCode
        stringBufferData.append('\u0011');				// Delimit
        stringBufferData.append("1004");	// StockCode
        //---------------------------
        stringBufferData.append('\u0012');		// Group Delimit
        stringBufferData.append("opdt");
        stringBufferData.append('\u0011');				// Delimit
        //---------------------------
        stringBufferData.append("1001");						// StockCode
        stringBufferData.append('\u0011');				// Delimit
        stringBufferData.append("1002");	// StockCode
        stringBufferData.append('\u0011');				// Delimit
        stringBufferData.append("1003");	// StockCode
        stringBufferData.append('\u0011');				// Delimit
        stringBufferData.append("1004");	// StockCode
        //---------------------------
        stringBufferData.append('\u00ff');					// End

        // Worked size: 4 + 9 + 1, plus 24 per group (name 4, delimiter 1, four codes 16, three
        // delimiters 3), plus 1 group delimiter and 1 end marker, gives 64. The head is then
        // "000064" and the frame 70 bytes.
        int bodySize = stringBufferData.length();

        format = new DecimalFormat("000000");
        head = format.format(bodySize);

        sizeBytes = null;
        //Body Size
        sizeBytes = ConversionReqd.IntToByte(stringBufferData.length());

        stringBufferData.insert(0, head);												// Body Size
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

        try {
            // The write count equals the byte array length because ISO-8859-1 is one byte per
            // character.
            aboutSocket.bos.write(byteHeadAndData, 0, stringBufferData.length());
            aboutSocket.bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // ReadMessageREQD receives the same aboutSocket, so it shares the input stream the AUTH
        // and ADDF responses were read from.
        ReadMessageREQD readMessage = new ReadMessageREQD(aboutSocket);

        readMessage.start();

        // 종료되지 않도록...
        while (true) {
            // main never returns: the loop sleeps in 100 ms steps and prints any interruption, so
            // the process runs until killed.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
