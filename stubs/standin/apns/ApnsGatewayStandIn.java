/*
 * Stand-in for Apple's legacy APNs binary gateway (gateway[.sandbox].push.apple.com:2195) and its
 * feedback service (feedback[.sandbox].push.apple.com:2196), which cannot be reached from here: a
 * local server for the push server's binary connectors (apns.Provider, javapns). Both ports speak
 * TLS with a client certificate (trusted when its key store holds it).
 * Gateway: reads notifications in command 1 (enhanced) and command 2 (frame) format; a bad one is
 * answered with the error frame [8][status][identifier] and the connection closes, as Apple's
 * does: MissingDeviceToken, InvalidTokenSize (not 32 bytes), MissingPayload, InvalidPayloadSize
 * (over 2048 bytes), InvalidToken (a token given as unregistered); good ones get no answer.
 * Feedback: writes [time 4][length 2][token 32] for each unregistered token not reported yet,
 * then closes.
 *
 *   java -cp ... standin.apns.ApnsGatewayStandIn gatewayPort feedbackPort keystore password [unregistered-token ...]
 */
package standin.apns;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class ApnsGatewayStandIn {

	/** One notification as received, with the status it was answered (0: none sent). */
	public static class Notification {
		public final String token;
		public final String payload;
		public final int status;

		Notification(String token, String payload, int status) {
			this.token = token;
			this.payload = payload;
			this.status = status;
		}
	}

	private final int gatewayPort;
	private final int feedbackPort;
	private final String keyStore;
	private final char[] password;
	// unregistered token (lower-case hex) -> when (s); reported tokens leave the feedback list
	private final Map<String, Integer> unregistered = new LinkedHashMap<String, Integer>();
	private final Map<String, Integer> feedback = new LinkedHashMap<String, Integer>();
	private final List<Notification> received = new CopyOnWriteArrayList<Notification>();
	private ServerSocket gateway;
	private ServerSocket feedbackService;

	public ApnsGatewayStandIn(int gatewayPort, int feedbackPort, String keyStore, String password, Collection<String> unregisteredTokens) {
		this.gatewayPort = gatewayPort;
		this.feedbackPort = feedbackPort;
		this.keyStore = keyStore;
		this.password = password.toCharArray();
		for (String token : unregisteredTokens) {
			unregistered.put(token.toLowerCase(), (int) (System.currentTimeMillis() / 1000));
		}
		feedback.putAll(unregistered);
	}

	public ApnsGatewayStandIn start() throws Exception {
		KeyStore ks = KeyStore.getInstance(new File(keyStore), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		gateway = listen(context, gatewayPort);
		feedbackService = listen(context, feedbackPort);
		accept(gateway, true);
		accept(feedbackService, false);
		return this;
	}

	private ServerSocket listen(SSLContext context, int port) throws IOException {
		SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		socket.setNeedClientAuth(true);
		return socket;
	}

	private void accept(final ServerSocket server, final boolean isGateway) {
		Thread thread = new Thread("APNs " + (isGateway ? "gateway" : "feedback") + " stand-in") {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						new Thread(getName() + " connection") {
							@Override
							public void run() {
								try {
									((SSLSocket) socket).startHandshake();
									if (isGateway) {
										readNotifications(socket);
									} else {
										writeFeedback(socket);
									}
								} catch (IOException e) {
									// the client went away
								} finally {
									try {
										socket.close();
									} catch (IOException e) {
										// closed already
									}
								}
							}
						}.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/** Reads notifications until the client closes or one is bad. */
	private void readNotifications(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		while (true) {
			int command;
			try {
				command = in.readUnsignedByte();
			} catch (EOFException e) {
				return;
			}
			byte[] token = null;
			byte[] payload = null;
			int identifier = 0;
			if (command == 1) {
				identifier = in.readInt();
				in.readInt(); // expiry
				token = new byte[in.readUnsignedShort()];
				in.readFully(token);
				payload = new byte[in.readUnsignedShort()];
				in.readFully(payload);
			} else if (command == 2) {
				DataInputStream frame = new DataInputStream(new java.io.ByteArrayInputStream(readBytes(in, in.readInt())));
				while (frame.available() > 0) {
					int item = frame.readUnsignedByte();
					byte[] data = readBytes(frame, frame.readUnsignedShort());
					if (item == 1) {
						token = data;
					} else if (item == 2) {
						payload = data;
					} else if (item == 3 && data.length == 4) {
						identifier = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
					}
				}
			} else {
				error(socket, 1, 0); // ProcessingError: an unknown command
				return;
			}

			String hex = token == null ? null : toHex(token);
			int status = token == null ? 2 // MissingDeviceToken
					: token.length != 32 ? 5 // InvalidTokenSize
					: payload == null || payload.length == 0 ? 4 // MissingPayload
					: payload.length > 2048 ? 7 // InvalidPayloadSize
					: isUnregistered(hex) ? 8 // InvalidToken
					: 0;
			received.add(new Notification(hex, payload == null ? null : new String(payload, StandardCharsets.UTF_8), status));
			System.out.println("[APNs gateway stand-in] notification for " + hex + " -> status " + status);
			if (status != 0) {
				error(socket, status, identifier);
				return;
			}
		}
	}

	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		in.readFully(data);
		return data;
	}

	private static void error(Socket socket, int status, int identifier) throws IOException {
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeByte(8);
		out.writeByte(status);
		out.writeInt(identifier);
		out.flush();
	}

	private synchronized boolean isUnregistered(String token) {
		return unregistered.containsKey(token);
	}

	private void writeFeedback(Socket socket) throws IOException {
		Map<String, Integer> tuples;
		synchronized (this) {
			tuples = new LinkedHashMap<String, Integer>(feedback);
			feedback.clear();
		}
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		for (Map.Entry<String, Integer> tuple : tuples.entrySet()) {
			byte[] token = new byte[32];
			for (int i = 0; i < 32; i++) {
				token[i] = (byte) Integer.parseInt(tuple.getKey().substring(2 * i, 2 * i + 2), 16);
			}
			out.writeInt(tuple.getValue());
			out.writeShort(token.length);
			out.write(token);
		}
		out.flush();
		System.out.println("[APNs feedback stand-in] reported " + tuples.keySet());
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** The notifications so far, in arrival order. */
	public List<Notification> received() {
		return received;
	}

	public void stop() throws IOException {
		gateway.close();
		feedbackService.close();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.out.println("usage: gatewayPort feedbackPort keystore password [unregistered-token ...]");
			return;
		}
		new ApnsGatewayStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3],
				Arrays.asList(args).subList(4, args.length)).start();
		System.out.println("APNs gateway stand-in on " + args[0] + ", feedback on " + args[1]);
		Thread.currentThread().join();
	}
}
