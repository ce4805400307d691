package fr.belmerix.gind.r.ioga;

import fr.belmerix.gind.launcher.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/** The service booted once for all the tests of the JVM, with src/test/resources/test-config.properties, and an HTTP client to it. */
public class RunningApp {

	public static final String BASE = "http://localhost:29180/rioga/";
	private static RIOGAService SERVICE = null;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	public static synchronized RIOGAService start() throws Exception {
		if (SERVICE == null) {
			FileUtils.deleteDirectory(new File("target/test-run"));
			Properties properties = new Properties();
			try (InputStream is = new FileInputStream("src/test/resources/test-config.properties")) {
				properties.load(is);
			}
			Map<String, Object> map = new HashMap<>();
			properties.forEach((k, v) -> map.put((String) k, v));
			SERVICE = new RIOGAService();
			SERVICE.boot(new Configuration(map));
		}
		return SERVICE;
	}

	public static Map<String, Object> conf() throws Exception {
		return start().getConfiguration().getProperties();
	}

	/** Sends the request as that user (password = login in the test configuration); a null body is a GET. */
	public static HttpResponse<String> send(String user, String method, String path, String contentType, String body) throws Exception {
		start();
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(BASE + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes()));
		if (contentType != null) {
			b.header("Content-Type", contentType);
		}
		b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		return CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static String call(String user, String method, String path, String json) throws Exception {
		HttpResponse<String> r = send(user, method, path, json == null ? null : "application/json", json);
		if (r.statusCode() >= 300) {
			throw new AssertionError(method + " " + path + " -> " + r.statusCode() + ": " + r.body());
		}
		return r.body();
	}
}
