/*
 * Boots the service once per JVM from a properties file and gives tests three ways to reach it:
 * authenticated HTTP requests, multipart uploads and websocket subscriptions. Every helper calls
 * start first, and start is synchronized and boots only while SERVICE is null, so the first caller
 * pays for the boot and BASE is set before any URI is built. The boot deletes the resources and
 * Neo4j data folders, so each run starts empty.
 */
package fr.belmerix.gind.r.ioga;

import fr.belmerix.gind.launcher.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * The service booted once for all the tests of the JVM, with the configuration
 * src/test/resources/test-config.properties, and clients to it. Users log in with their login as password.
 */
public class RunningApp {

	/**
	 * Written only inside the synchronized start; null means the service is not booted yet.
	 */
	private static RIOGAService SERVICE = null;
	private static String BASE = null;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	public static synchronized RIOGAService start() throws Exception {
		if (SERVICE == null) {
			Properties properties = new Properties();
			try (InputStream is = new FileInputStream("src/test/resources/test-config.properties")) {
				properties.load(is);
			}
			Map<String, Object> map = new HashMap<>();
			// Configuration takes a map, so the properties are copied with their keys cast to
			// String.
			properties.forEach((k, v) -> map.put((String) k, v));
			FileUtils.deleteDirectory(new File((String) map.get("resources-folder")));
			FileUtils.deleteDirectory(new File((String) map.get("neo4j-data-folder")));
			// The HTTP port is the first "port: N" in the Dropwizard configuration file; with no
			// match, group throws IllegalStateException and nothing boots.
			Matcher m = Pattern.compile("port: (\\d+)").matcher(Files.readString(Path.of((String) map.get("dropwizard-configuration"))));
			m.find();
			BASE = "localhost:" + m.group(1) + "/";
			SERVICE = new RIOGAService();
			SERVICE.boot(new Configuration(map));
		}
		return SERVICE;
	}

	public static Map<String, Object> conf() throws Exception {
		return start().getConfiguration().getProperties();
	}

	/** Sends the request as that user to http://host:port/rioga/PATH; a null body sends none. */
	public static HttpResponse<String> send(String user, String method, String path, String contentType, String body) throws Exception {
		start();
		// Basic credentials are login:login, for example alice:alice.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://" + BASE + "rioga/" + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes()));
		if (contentType != null) {
			b.header("Content-Type", contentType);
		}
		b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		return CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** As send, with a JSON body (or none), failing on an error status; answers the body. */
	public static String call(String user, String method, String path, String json) throws Exception {
		HttpResponse<String> r = send(user, method, path, json == null ? null : "application/json", json);
		// Any status from 300 up becomes an AssertionError holding the method, path, status and
		// body.
		if (r.statusCode() >= 300) {
			throw new AssertionError(method + " " + path + " -> " + r.statusCode() + ": " + r.body());
		}
		return r.body();
	}

	/** Posts a multipart form with one file part "file" (and the query string in path). */
	public static HttpResponse<String> upload(String user, String path, String fileName, byte[] content) throws Exception {
		// nanoTime makes the boundary differ on each call; the content must not contain it.
		String boundary = "----rioga" + System.nanoTime();
		byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		// Head, content and tail are laid end to end: a 90-byte head, 5-byte content and 10-byte
		// tail give 105 bytes, with the content at offset 90.
		byte[] body = new byte[head.length + content.length + tail.length];
		System.arraycopy(head, 0, body, 0, head.length);
		System.arraycopy(content, 0, body, head.length, content.length);
		System.arraycopy(tail, 0, body, head.length + content.length, tail.length);
		start();
		return CLIENT.send(HttpRequest.newBuilder(URI.create("http://" + BASE + "rioga/" + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes()))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** Opens the /pubsub websocket subscribed to the channel; what it receives lands in the queue. */
	public static BlockingQueue<String> subscribe(String channel) throws Exception {
		start();
		BlockingQueue<String> queue = new LinkedBlockingQueue<>();
		WebSocket ws = CLIENT.newWebSocketBuilder().buildAsync(URI.create("ws://" + BASE + "pubsub"), new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
				queue.add(data.toString());
				// Requesting one more message after each one keeps frames coming, and returning
				// null lets the text be released at once. A text sent in several frames lands as
				// several queue entries.
				webSocket.request(1);
				return null;
			}
		}).join();
		// The first text frame names the channel.
		ws.sendText(channel, true).join();
		// Gives the server time to register the subscription before the test sends anything.
		Thread.sleep(200);
		return queue;
	}
}
