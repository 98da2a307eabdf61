/*
 * Connects to a push server on localhost port 10081, sends one framed AUTH request with fixed
 * credentials, reads one framed response, and returns after ten seconds. Each frame is a six-byte
 * head followed by the ISO-8859-1 body. The head holds two zero bytes, then the four bytes from
 * ConversionRect.IntToByte for the body length.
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

public class DemoReliableAUTHClient {

    public static void main(String argv[]) {
        AboutRectSocket aboutSocket = new AboutRectSocket();
        try {
            // If the host cannot be resolved or the connection fails, main returns at once.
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

        // The body is "AUTH", "id", delimiter, "pw", end marker: 10 characters, so the frame sent
        // is 16 bytes.
        stringBufferData.append("AUTH");		// Action Type
        stringBufferData.append("id");				// User ID
        stringBufferData.append('\u0011');				// Delimit
        stringBufferData.append("pw");			// User Password
        stringBufferData.append('\u00ff');					// End
        NumberFormat format = new DecimalFormat("000000");
        // The formatted digits only reserve the six head positions; they are overwritten below.
        head = format.format(stringBufferData.length());
        sizeBytes = ConversionRect.IntToByte(stringBufferData.length());

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(head);
        stringBuffer.append(stringBufferData.toString());

        try {
            // ISO-8859-1 gives one byte per character, which keeps the size bytes at offsets 2 to
            // 5.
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
            // The response length comes from head bytes 2 to 5, and readFully then waits for
            // exactly that many body bytes. An early end of stream is printed as an IOException.
            new DataInputStream(aboutSocket.bis).readFully(byteReadHead, 0, 6);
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
        // 10초 대기 후 종료
        try {
            // The ten-second pause keeps the connection open before main returns.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
