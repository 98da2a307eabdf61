package v28x;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;

/**
 * Socket and its buffered streams, shared by a client program's methods and threads.
 */
public class AboutRectSocket {
	public Socket socket;
	public BufferedInputStream bis;
	public BufferedOutputStream bos;

	public AboutRectSocket() {
		socket = null;
		bis = null;
		bos = null;
	}
}
