/*
 * Stand-in for the real license server, which can't be had here. It listens on this machine only:
 * plain HTTP on port 8002 (the dev URL) and HTTPS on port 443 (the production URL), with the key
 * pair in the PKCS12 store given as its first argument and that store's password as its second.
 * It reads the JSON request that the client sends and always refuses: its reply names the
 * hardware id and version that were refused, and carries no licenses.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LicenseServer {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static void main(String[] args) throws Exception {
		char[] password = args[1].toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[0])) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 8002), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", LicenseServer::refuse);
			server.start();
		}
		System.out.println("Stand-in license server on " + loopback.getHostAddress() + " ports 8002 (http) and 443 (https)");
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		JsonNode request = MAPPER.readTree(exchange.getRequestBody());
		String hwid = request.path("hardwareId").asText();
		String version = request.path("skybotVersion").asText();
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + request);

		ObjectNode reply = MAPPER.createObjectNode();
		reply.put("result", hwid.isEmpty() || version.isEmpty() ? "INVALID" : "DENIED");
		reply.put("message", "No license for hardware id '" + hwid + "', version '" + version + "'.");
		reply.putArray("licenses");
		byte[] body = MAPPER.writeValueAsBytes(reply);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
