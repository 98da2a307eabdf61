/*
 * Opens a plain or TLS socket to a push server and sends framed requests over it: authentication,
 * topic subscription and message requests. connect must run first, because it creates the buffered
 * streams the request methods write to. It also starts an XPushClientListener thread that reads
 * server frames on the same connection and writes its own replies into the same output stream. SSL
 * choice and certificate details must be set before connect.
 */
package com.talrifen.xpush.client;

import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.service.certificate.CertificatesInfo;
import com.talrifen.xpush.ssl.SSLContextFactory;
import com.talrifen.xpush.util.BinaryConverter;
import com.talrifen.xpush.util.PushMessageUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class XPushClient {
	private Socket socket;
	private BufferedOutputStream bos;
	private BufferedInputStream bis;
	
	/**
	 * Read only by connect. When it is true, connect builds an SSL socket from the keystore in
	 * certificatesInfo if one is set, and otherwise from the default client context.
	 */
	private boolean isSsl;
	private CertificatesInfo certificatesInfo;

	public boolean connect(String host, int port) throws IOException {
		
		if(isSsl){
			if(certificatesInfo != null)
			{
				String path = certificatesInfo.getPath();
				String password = certificatesInfo.getPassword();
				SSLSocket sslSocket = createSSLSocket(path, password);
				setSocket(sslSocket);
			}
			else
			{
				SSLSocket sslSocket = createSSLSocket();
				setSocket(sslSocket);
			}
		}
		
		// Goes through getSocket so the SSL socket stored above is used; a plain Socket is created
		// only when none was set.
		Socket socket = getSocket();
		
		// Disables Nagle's algorithm so small frames go out at once; it is set on the still
		// unconnected socket.
		socket.setTcpNoDelay(true);
		socket.connect(new InetSocketAddress(host, port)); //소켓 연결
		
		bos = new BufferedOutputStream(socket.getOutputStream());
		bis = new BufferedInputStream(socket.getInputStream());
		
		// The listener shares bos so it can answer messages from its own thread. The thread object
		// is not kept, so nothing here stops or joins it.
		XPushClientListener xPushClientListener = new XPushClientListener(bos, bis);
		new Thread(xPushClientListener).start();
		
		// Socket.connect throws when it fails, so a normal return reports true.
		return socket.isConnected();
	}
	
	/**
	 * Must follow connect; before it bos is null and the write throws NullPointerException.
	 */
	public void login(String id, String pw) throws IOException {
		byte[] action = Constants.Action.AUTH.toString().getBytes();    // 4
		byte[] columnSeparator = Constants.COLUMN_SEPARATOR_ARRAY;
		byte[] terminator = Constants.TERMINATOR_ARRAY;
	
		// The length counts everything after the length field: the 4-byte action, the fields, the
		// separator and the terminator, but not the version or length bytes. With a 2-byte id and
		// a 3-byte password it is 4 + 2 + 3 plus the separator and terminator lengths.
		byte[] length = BinaryConverter.intToBin( 
							  Constants.ACTION_AUTH.length              // 4
							+ id.getBytes().length
							+ columnSeparator.length
							+ pw.getBytes().length
							+ terminator.length
				);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(21);
		baos.write(Constants.VERSION2);    // 2
		baos.write(length);             // 4
		baos.write(action);             // 4
		// getBytes uses the platform default charset, and the length above uses the same call, so
		// the declared and written sizes agree.
		baos.write(id.getBytes());
		baos.write(columnSeparator);
		baos.write(pw.getBytes());
		baos.write(terminator);
		
		byte[] authMessage = baos.toByteArray();
		
		System.out.println("authMessage: " + authMessage.length + " bytes");
		
		System.out.println("baos");
		
		bos.write(authMessage);
		
		System.out.println("write");
		
		// bos buffers its output, so without flush the frame could stay in memory and never reach
		// the server.
		bos.flush();
		
		System.out.println("flush");
	}
	
	public void subscribe(String topicType, String topicId) throws IOException {

		byte[] action = Constants.Action.ADDF.toString().getBytes();    // 4
		byte[] columnSeparator = Constants.COLUMN_SEPARATOR_ARRAY;
		byte[] terminator = Constants.TERMINATOR_ARRAY;

		byte[] length = BinaryConverter.intToBin( 
							  Constants.ACTION_AUTH.length              // 4
			 				+ topicType.getBytes().length
			 				+ columnSeparator.length
			 				+ topicId.getBytes().length
			 				+ terminator.length
				);

		ByteArrayOutputStream baos = new ByteArrayOutputStream(21);
		baos.write(Constants.VERSION2);    // 2
		baos.write(length);             // 4
		baos.write(action);             // 4
		baos.write(topicType.getBytes());
		baos.write(columnSeparator);
		baos.write(topicId.getBytes());
		baos.write(terminator);

		byte[] addfMessage = baos.toByteArray();
		
		System.out.println("authMessage: " + PushMessageUtil.makeReadable(addfMessage));
		
		System.out.println("baos");
		
		bos.write(addfMessage);
		
		System.out.println("write");
		
		bos.flush();
		
		System.out.println("flush");
	}
	
	/**
	 * Three fields are sent here, so the length adds the column separator twice.
	 */
	public void requestMessage(String userId, String topicType, String topicId) throws IOException{

		byte[] action = Constants.Action.REQD.toString().getBytes();    // 4
		byte[] columnSeparator = Constants.COLUMN_SEPARATOR_ARRAY;
		byte[] terminator = Constants.TERMINATOR_ARRAY;

		byte[] length = BinaryConverter.intToBin( 
							  Constants.ACTION_AUTH.length              // 4
							+ userId.getBytes().length
							+ columnSeparator.length
							+ topicType.getBytes().length
							+ columnSeparator.length
							+ topicId.getBytes().length
							+ terminator.length
				);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(21);
		baos.write(Constants.VERSION2);    // 2
		baos.write(length);             // 4
		baos.write(action);             // 4
		baos.write(userId.getBytes());
		baos.write(columnSeparator);
		baos.write(topicType.getBytes());
		baos.write(columnSeparator);
		baos.write(topicId.getBytes());
		baos.write(terminator);

		byte[] reqdMessage = baos.toByteArray();
		
		System.out.println("authMessage: " + PushMessageUtil.makeReadable(reqdMessage));
		
		System.out.println("baos");
		
		bos.write(reqdMessage);
		
		System.out.println("write");
		
		bos.flush();
		
		System.out.println("flush");
	}
	   
	/**
	 * Wraps the checked context-creation exceptions in IOException, so connect only has to declare
	 * IOException. The no-argument createSocket returns an unconnected socket, which connect then
	 * connects.
	 */
	private SSLSocket createSSLSocket() throws IOException
	{
		SSLContextFactory contextFactory = new SSLContextFactory();
		
		SSLContext sslContext = null;
		try {
			sslContext = contextFactory.createClientSSLContext();
		} 
		catch (KeyManagementException e) {
			throw new IOException(e);
		} 
		catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}

		SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
		return (SSLSocket) sslSocketFactory.createSocket();
	}
	
	private SSLSocket createSSLSocket(String keyStorePath, String keyStorePassword) throws IOException
	{
		SSLContextFactory contextFactory = new SSLContextFactory();
		SSLContext sslContext = contextFactory.createClientSSLContext(keyStorePath, keyStorePassword);
		SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

		return (SSLSocket) sslSocketFactory.createSocket();
	}

	public CertificatesInfo getCertificatesInfo() {
		return certificatesInfo;
	}

	public void setCertificatesInfo(CertificatesInfo certificatesInfo) {
		this.certificatesInfo = certificatesInfo;
	}

	/**
	 * Never returns null: if no socket has been set, the first call creates and keeps an
	 * unconnected plain Socket.
	 */
	public Socket getSocket() {
		if(socket == null){
			socket = new Socket();
		}
		return socket;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	public boolean useSsl() {
		return isSsl;
	}

	public void useSsl(boolean isSsl) {
		this.isSsl = isSsl;
	}
}
