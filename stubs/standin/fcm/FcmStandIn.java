/*
 * Stand-in for Google's FCM/GCM legacy HTTP send API (https://gcm-http.googleapis.com/gcm/send,
 * https://fcm.googleapis.com/fcm/send), which cannot be reached from here: a local plain-HTTP
 * server for the push server's GcmHttpConnector (gcm-server's Sender). POST /fcm/send or
 * /gcm/send with "Authorization: key=<server key>" and a JSON body with registration_ids (1 to
 * 1000). Answered from the request: 401 without a key, 400 for a body that is not such JSON,
 * otherwise 200 with one result per registration id, in request order: a message_id, or the error
 * NotRegistered (an id given as unregistered) or InvalidRegistration (empty, or characters other
 * than letters, digits, '_', '-' and ':').
 *
 *   java -cp ... standin.fcm.FcmStandIn port [unregistered-id ...]
 */
package standin.fcm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class FcmStandIn {

	private final int port;
	private final Set<String> unregistered;
	// the request bodies answered with 200, in arrival order
	private final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();
	private final AtomicLong messageIds = new AtomicLong();
	private HttpServer server;

	public FcmStandIn(int port, Collection<String> unregisteredIds) {
		this.port = port;
		this.unregistered = new HashSet<String>(unregisteredIds);
	}

	public FcmStandIn start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
		return this;
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String key = exchange.getRequestHeaders().getFirst("Authorization");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!path.equals("/fcm/send") && !path.equals("/gcm/send")) {
			reply(exchange, 404, "Not Found");
			return;
		}
		if (!"POST".equals(exchange.getRequestMethod())) {
			reply(exchange, 405, "Method Not Allowed");
			return;
		}
		if (key == null || !key.startsWith("key=") || key.length() == 4) {
			reply(exchange, 401, "Unauthorized");
			return;
		}
		Object ids;
		JSONObject request;
		try {
			request = (JSONObject) new JSONParser().parse(body);
			ids = request.get("registration_ids");
		} catch (ParseException | ClassCastException e) {
			reply(exchange, 400, "JSON_PARSING_ERROR: " + e);
			return;
		}
		if (!(ids instanceof JSONArray) || ((JSONArray) ids).isEmpty() || ((JSONArray) ids).size() > 1000) {
			reply(exchange, 400, "registration_ids must hold 1 to 1000 ids");
			return;
		}

		JSONArray results = new JSONArray();
		int success = 0;
		for (Object id : (JSONArray) ids) {
			JSONObject result = new JSONObject();
			String token = String.valueOf(id);
			if (unregistered.contains(token)) {
				result.put("error", "NotRegistered");
			} else if (!token.matches("[A-Za-z0-9_:\\-]+")) {
				result.put("error", "InvalidRegistration");
			} else {
				result.put("message_id", "0:" + messageIds.incrementAndGet() + "%" + Integer.toHexString(token.hashCode()));
				success++;
			}
			results.add(result);
		}
		received.add(request);
		JSONObject response = new JSONObject();
		response.put("multicast_id", System.nanoTime());
		response.put("success", success);
		response.put("failure", results.size() - success);
		response.put("canonical_ids", 0);
		response.put("results", results);
		System.out.println("[FCM stand-in] " + ids + " -> " + results);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		reply(exchange, 200, response.toJSONString());
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The accepted request bodies so far, in arrival order. */
	public List<JSONObject> received() {
		return received;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.out.println("usage: port [unregistered-id ...]");
			return;
		}
		new FcmStandIn(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length)).start();
		System.out.println("FCM stand-in on http://127.0.0.1:" + args[0] + "/fcm/send");
	}
}
