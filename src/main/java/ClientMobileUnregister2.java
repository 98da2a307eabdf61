/*
 * Sends three framed requests over one socket to a server on localhost port 10081 (AUTH, ADDF,
 * then UNRG) and prints each reply body. Every request is a 6-byte header (2-byte type, 4-byte
 * big-endian body length) followed by an ISO-8859-1 body whose fields are separated by 0x11 and
 * ended by 0xff. Every reply is read the same way: the header first, then exactly the declared
 * number of body bytes through readFully. The socket and its buffered streams sit in one
 * AboutRectSocket shared by all three exchanges, so the exchanges run strictly in order and each
 * request is flushed before its reply is awaited. A failure in one exchange is printed and the
 * next request is still sent.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import v28x.AboutRectSocket;

public class ClientMobileUnregister2
{
    /**
     * Keeps calling read until len bytes have landed in b from off onward, since a single read may
     * return fewer; if the stream ends first it raises EOFException, so a short reply is never
     * taken as complete. Returns len on success.
     */
    private static int readFully(InputStream in, byte[] b, int off, int len) throws IOException
    {
        int total = 0;
        while (total < len) {
            int n = in.read(b, off + total, len - total);
            if (n < 0) {
                throw new EOFException();
            }
            total += n;
        }
        return total;
    }

    public static void main(String[] argv)
    {
    	AboutRectSocket aboutSocket = new AboutRectSocket();
    	String host = "localhost";
        int port = Integer.parseInt("10081");
        // connect
        try
        {
        	// An unknown host or an I/O failure ends main here, since every later step needs this
        	// socket.
        	aboutSocket.socket = new Socket( host, port );
        } catch (NumberFormatException e)
        {
			e.printStackTrace();
	    } catch (UnknownHostException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
        
        try {
        	// The buffered streams are wrapped once and reused by all three exchanges; written
        	// bytes stay in the buffer until flush.
        	aboutSocket.bis = new BufferedInputStream(aboutSocket.socket.getInputStream());
        	aboutSocket.bos = new BufferedOutputStream(aboutSocket.socket.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        
        //Request AUTH		
  		StringBuffer sbData = new StringBuffer();
	  	
		// AUTH body: command, user id, 0x11 separator, password, 0xff terminator, 10 chars in all.
		sbData.append("AUTH");
		sbData.append("id");
		sbData.append((char)0x11);
		sbData.append("pw");
		sbData.append((char)0xff);
		
		// The zero-padded length only reserves six leading chars; length 10 gives "000010", whose
		// bytes are overwritten after encoding.
		NumberFormat append0form = new DecimalFormat("000000");
		String head = append0form.format(sbData.length());
		
		// Body length taken before the header is added, so 10 becomes {0,0,0,10}.
		byte[] sizeBytes = ConversionReqd.IntToByte(sbData.length());
		byte[] byteHeadAndData = null;
		
		StringBuffer sbPacket = new StringBuffer();
		sbPacket.append(head);
		sbPacket.append(sbData.toString());
		
		try {
			// ISO-8859-1 turns each char, including 0x11 and 0xff, into exactly one byte, so the
			// array length equals the char count (16 here).
			byteHeadAndData = sbPacket.toString().getBytes("8859_1");
			// the 6-char placeholder head is replaced by a 2-byte type and a 4-byte big-endian body length
			byteHeadAndData[0] = 0;
			// Type bytes 0,2 are also sent for UNRG; ADDF sends 0,0.
			byteHeadAndData[1] = 2;
			byteHeadAndData[2] = sizeBytes[0];
			byteHeadAndData[3] = sizeBytes[1];
			byteHeadAndData[4] = sizeBytes[2];
			byteHeadAndData[5] = sizeBytes[3];
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
        // write 
        try {
        	aboutSocket.bos.write(byteHeadAndData);
        	aboutSocket.bos.flush();
        } catch (IOException e) {
			e.printStackTrace();
		}
        
        // The reply header has the same layout; bytes 0–1 are not inspected, and only bytes 2–5,
        // the body length, are used.
        byte[] byteReadHead = new byte[6]; 
        byte[] byteReadBody = null;
        int readHeadSize = 0;
        int readDataSize = 0;
		try {
			readDataSize = readFully(aboutSocket.bis, byteReadHead, 0, 6);
		
			sizeBytes = null;
			sizeBytes = new byte[4];
			sizeBytes[0] = byteReadHead[2];
			sizeBytes[1] = byteReadHead[3];
			sizeBytes[2] = byteReadHead[4];
			sizeBytes[3] = byteReadHead[5];
			
			readDataSize = ConversionReqd.ByteToInt(sizeBytes);
			
			// The body buffer is sized from the server's length, so {0,0,0,5} reads exactly 5 more
			// bytes.
			byteReadBody = new byte[readDataSize];
			
			readDataSize = readFully(aboutSocket.bis, byteReadBody, 0, readDataSize);
			// new String decodes with the platform default charset, not ISO-8859-1.
			System.out.println("AUTH response data : " + new String(byteReadBody));
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Empties the AUTH body so the same builder holds the ADDF body.
		sbData.setLength(0);
		
		//Request sUserID: NOTI, sRcverID: TOBE
  		sbData.append("ADDF");		// interface command
  		/* user id*/
  		sbData.append("NOTI");
		//구분자 입력
		sbData.append((char)0x11);
		/* Receiver id*/
  		sbData.append("TOBE");
		sbData.append((char)0xff);
		
		append0form = new DecimalFormat("000000");
		head = append0form.format(sbData.length());
		
		sizeBytes = null;
		sizeBytes = ConversionReqd.IntToByte(sbData.length());
		
		// head and sizeBytes were taken before this insert, so they hold the body length alone (14
		// for ADDF), not 20.
		sbData.insert(0, head);

		byteHeadAndData = null;
		String packetText = sbData.toString();
		
		try {
			byteHeadAndData = packetText.getBytes("8859_1");
		
			byteHeadAndData[0] = 0;
			byteHeadAndData[1] = 0;
			
			byteHeadAndData[2] = sizeBytes[0];
			byteHeadAndData[3] = sizeBytes[1];
			byteHeadAndData[4] = sizeBytes[2];
			byteHeadAndData[5] = sizeBytes[3];
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
        // write 
        try {
        	// sbData.length() now counts header plus body (20), and with one byte per char this
        	// equals the whole array.
        	aboutSocket.bos.write(byteHeadAndData, 0, sbData.length());
        	aboutSocket.bos.flush();
        } catch (IOException e) {
			e.printStackTrace();
		}
        
        byteReadHead = new byte[6]; 
        byteReadBody = null;
        readHeadSize = 0;
        readDataSize = 0;
		try {
			readDataSize = readFully(aboutSocket.bis, byteReadHead, 0, 6);
		
			sizeBytes = null;
			sizeBytes = new byte[4];
			sizeBytes[0] = byteReadHead[2];
			sizeBytes[1] = byteReadHead[3];
			sizeBytes[2] = byteReadHead[4];
			sizeBytes[3] = byteReadHead[5];
			
			readDataSize = ConversionReqd.ByteToInt(sizeBytes);
			
			byteReadBody = new byte[readDataSize];
			
			readDataSize = readFully(aboutSocket.bis, byteReadBody, 0, readDataSize);
			System.out.println("ADDF response data : " + new String(byteReadBody));			
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		sbData =  new StringBuffer();
		
		// UNRG body: five fields joined by 0x11 and ended by 0xff, 44 chars, so header bytes 2–5
		// become {0,0,0,44}.
		sbData.append("UNRG");
		sbData.append("0000000001");
		//구분자 입력
		sbData.append((char)0x11);		
		sbData.append("test-device-token-iOS3");
		sbData.append((char)0x11);
		sbData.append("1");
		sbData.append((char)0x11);
		sbData.append("4.3");
		sbData.append((char)0xff);
		
		append0form = new DecimalFormat("000000");
		head = append0form.format(sbData.length());
		
		// ConversionRect yields the same big-endian bytes as ConversionReqd.
		byte[] dataSize = ConversionRect.IntToByte(sbData.length());
		byteHeadAndData = null;
		
		sbPacket = new StringBuffer();
		sbPacket.append(head);
		sbPacket.append(sbData.toString());
		
		try {
			byteHeadAndData = sbPacket.toString().getBytes("8859_1");
			byteHeadAndData[0] = 0;
			byteHeadAndData[1] = 2;
			byteHeadAndData[2] = dataSize[0];
			byteHeadAndData[3] = dataSize[1];
			byteHeadAndData[4] = dataSize[2];
			byteHeadAndData[5] = dataSize[3];
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		    
        // write 
        try {
        	aboutSocket.bos.write(byteHeadAndData);
        	aboutSocket.bos.flush();
        } catch (IOException e) {
			e.printStackTrace();
		}
        
        byteReadHead = new byte[6]; 
        byteReadBody = null;
        readHeadSize = 0;
        readDataSize = 0;
		try {
			readDataSize = readFully(aboutSocket.bis, byteReadHead, 0, 6);
			
			dataSize = null;
			dataSize = new byte[4];
			dataSize[0] = byteReadHead[2];
			dataSize[1] = byteReadHead[3];
			dataSize[2] = byteReadHead[4];
			dataSize[3] = byteReadHead[5];
			
			readDataSize = ConversionRect.ByteToInt(dataSize);
			
			byteReadBody = new byte[readDataSize];
			
			readDataSize = readFully(aboutSocket.bis, byteReadBody, 0, readDataSize);
			System.out.println("UNRG response data : " + new String(byteReadBody));
		} catch (IOException e) {
			e.printStackTrace();
		}
       
    }
}
