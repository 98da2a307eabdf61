package v28x;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;

/**
 * Socket and its buffered streams, shared by DemoClient's methods and threads.
 */
class AboutRectSocket {
	Socket socket;
	BufferedInputStream bis;
	BufferedOutputStream bos;

	AboutRectSocket() {
		socket = null;
		bis = null;
		bos = null;
	}
}
